package tech.velreto.tpdirect.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;

import static tech.velreto.tpdirect.constant.TPDNetworkConstants.*;

/**
 * Asks for a prime for a Google Pay payment token. The token is JSON that must hold protocolVersion
 * and signature; a missing one throws JSONException out of the constructor.
 */
public class GetGooglePayPrimeTask extends NetworkHelper.PostTask {

    public GetGooglePayPrimeTask(Context context, String url, int appId, String appKey, String appName,
                                 String googlePayToken, String fraudId, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        super(context, url, appKey, listener, api);
        requestBody = NetworkHelper.createBaseRequest();
        requestBody.put(ARG_DASH_APP_ID, appId);
        requestBody.put(ARG_DASH_APP_KEY, appKey);
        requestBody.put(ARG_DASH_APP_NAME, appName);
        JSONObject tokenObject = new JSONObject(googlePayToken);
        JSONObject payTokenData = new JSONObject();
        payTokenData.put(ARG_GOOGLE_PAY_PRIME_PROTOCOL_VERSION, tokenObject.getString(ARG_GOOGLE_PAY_PRIME_PROTOCOL_VERSION));
        payTokenData.put(ARG_GOOGLE_PAY_PRIME_SIGNATURE, tokenObject.getString(ARG_GOOGLE_PAY_PRIME_SIGNATURE));
        // The signed message (if any) is sent on as it came.
        payTokenData.put("signedMessage", tokenObject.optString("signedMessage"));
        requestBody.put(ARG_DASH_PAY_TOKEN_DATA, payTokenData);
        requestBody.put(ARG_DASH_FRAUD_ID, fraudId);
    }
}
