/*
 * Builds a LINE Pay prime request on a fresh base request from NetworkHelper, which discards
 * whatever body the parent constructor set. It then adds the app credentials, the fraud id and the
 * two LINE Pay fields.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;

import org.json.JSONException;

import tech.velreto.tpdirect.api.TPDAPIHelper;

import static tech.velreto.tpdirect.constant.TPDNetworkConstants.*;

/**
 * Asks for a LINE Pay prime. The reply carries the prime and its cs_key.
 */
public class GetLinePayPrimeTask extends NetworkHelper.PostTask {

    public GetLinePayPrimeTask(Context context, String url, int appId, String appKey, String appName, String clientBackUrl,
                               boolean hasRedirect, String fraudId, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        super(context, url, appKey, listener, api);
        requestBody = NetworkHelper.createBaseRequest();
        requestBody.put(ARG_APPID, appId);
        requestBody.put(ARG_APPKEY, appKey);
        requestBody.put(ARG_APPNAME, appName);
        requestBody.put(ARG_FRAUDID, fraudId);
        // The merchant's back URL and the hasRedirect flag are sent as the two LINE Pay-specific
        // fields.
        requestBody.put(ARG_LINE_PAY_PRIME_MERCHANT_APP_LAUNCH_URI, clientBackUrl);
        requestBody.put(ARG_LINE_PAY_PRIME_CAN_OPEN_LINE_APP, hasRedirect);
    }
}
