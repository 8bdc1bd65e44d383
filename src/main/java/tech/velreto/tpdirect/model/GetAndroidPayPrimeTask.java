package tech.velreto.tpdirect.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;

import static tech.velreto.tpdirect.constant.TPDNetworkConstants.*;

/**
 * Asks for a prime for an Android Pay network token. The token is JSON that must hold
 * encryptedMessage, ephemeralPublicKey and tag; a missing one throws JSONException out of the
 * constructor.
 */
public class GetAndroidPayPrimeTask extends NetworkHelper.PostTask {

    public GetAndroidPayPrimeTask(Context context, String url, int appId, String appKey, String appName,
                                  String androidPayToken, String androidMerchantId, String fraudId,
                                  TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        super(context, url, appKey, listener, api);
        requestBody = NetworkHelper.createBaseRequest();
        requestBody.put(ARG_APPID, appId);
        requestBody.put(ARG_APPKEY, appKey);
        requestBody.put(ARG_APPNAME, appName);
        JSONObject tokenObject = new JSONObject(androidPayToken);
        requestBody.put(ARG_ANDROID_PAY_PRIME_ENCRYPTED_MESSAGE, tokenObject.getString(ARG_ANDROID_PAY_PRIME_ENCRYPTED_MESSAGE));
        requestBody.put(ARG_ANDROID_PAY_PRIME_EPHEMERAL_PUBLIC_KEY, tokenObject.getString(ARG_ANDROID_PAY_PRIME_EPHEMERAL_PUBLIC_KEY));
        requestBody.put(ARG_ANDROID_PAY_PRIME_TAG, tokenObject.getString(ARG_ANDROID_PAY_PRIME_TAG));
        requestBody.put(ARG_DASH_ANDROID_MERCHANT_ID, androidMerchantId);
        requestBody.put(ARG_FRAUDID, fraudId);
    }
}
