/*
 * Builds the fraud id request on top of the body the base PostTask prepares. It adds the platform,
 * library version, OS version, the stored c1, the server type and the package name, then two
 * nested objects: one for identifiers and one for device details.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;

import static tech.velreto.tpdirect.constant.TPDNetworkConstants.*;

/**
 * Asks for a fraud id (c1), sending the stored one and the device's identifiers.
 */
public class GetFraudIdTask extends NetworkHelper.PostTask {

    public GetFraudIdTask(Context context, String url, int appId, String appKey, String c1, String identifier,
                          TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        super(context, url, appKey, listener, api);
        requestBody.put(ARG_FRAUD_ID_USER_PLATFORM, "android");
        requestBody.put(ARG_FRAUD_ID_SDK_VERSION_NAME, TPDSetup.getVersion());
        requestBody.put(ARG_FRAUD_ID_OS_VERSION, "Android " + Build.VERSION.RELEASE);
        requestBody.put(ARG_FRAUD_ID_STORED_C1, c1);
        // Sandbox maps to "sandbox"; any other server type, which here can only be Production,
        // maps to "production".
        requestBody.put(ARG_FRAUD_ID_SERVER_TYPE,
                TPDSetup.getServerType().equals(TPDServerType.Sandbox) ? "sandbox" : "production");
        requestBody.put(ARG_FRAUD_ID_PACKAGE_NAME, context.getPackageName());

        // The passed identifier and the system ANDROID_ID are grouped in one nested object under
        // the ids key.
        JSONObject ids = new JSONObject();
        ids.put(ARG_FRAUD_ID_IDENTIFIER, identifier);
        ids.put(ARG_FRAUD_ID_ANDROID_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        requestBody.put(ARG_FRAUD_ID_IDS, ids);

        // Device details come straight from android.os.Build fields and form a second nested
        // object.
        JSONObject userInfo = new JSONObject();
        userInfo.put(ARG_FRAUD_ID_DEVICE_BRAND, Build.BRAND);
        userInfo.put(ARG_FRAUD_ID_MANUFACTURER, Build.MANUFACTURER);
        userInfo.put(ARG_FRAUD_ID_DEVICE_MODEL, Build.MODEL);
        userInfo.put(ARG_FRAUD_ID_DEVICE_PRODUCT, Build.PRODUCT);
        userInfo.put(ARG_FRAUD_ID_DEVICE_DEVICE, Build.DEVICE);
        requestBody.put(ARG_FRAUD_ID_USER_INFO, userInfo);
    }
}
