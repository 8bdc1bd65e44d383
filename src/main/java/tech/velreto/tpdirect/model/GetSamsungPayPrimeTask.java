/*
 * Posts a payment token to a server over HTTPS and reports the outcome to a TPDTaskListener, using
 * the same post-and-report flow as the card task. The constructor parses the token JSON, copies
 * five of its values to top-level keys and nests it in the request body. startTask runs the
 * request on a background thread, and onPostExecute reports on the main thread. No card buffers
 * are held, so nothing is cleared afterwards.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.constant.TPDNetworkConstants;
import tech.velreto.tpdirect.utils.SDKLog;

public class GetSamsungPayPrimeTask extends AsyncTask<JSONObject, Void, JSONObject> {
    private String appKey;
    private String url;
    private WeakReference<Context> contextRef;
    private JSONObject requestBody;
    private TPDAPIHelper.TPDAPI api;
    private TPDTaskListener listener;
    /**
     * Milliseconds: 4 seconds to connect and 30 seconds to read.
     */
    private int connectTimeout = 4000;
    private int readTimeout = 30000;

    public GetSamsungPayPrimeTask(Context context, String url, int appId, String appKey, String appName,
                                  String samsungPayToken, String samsungMerchantId,String fraudId, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        this.contextRef = new WeakReference<>(context);
        this.url = url;
        this.listener = listener;
        this.api = api;
        this.appKey = appKey;

        // The keys added here are snake_case (app_id, app_key), unlike the card task's appid and
        // appkey; the base fields from createBaseRequest keep their own names.
        requestBody = NetworkHelper.createBaseRequest();
        requestBody.put("app_id", appId);
        requestBody.put("app_key", appKey);
        requestBody.put("app_name", appName);
        requestBody.put("samsung_merchant_id", samsungMerchantId);
        // The token string must be JSON with a "3DS" object holding data, type and version, plus
        // top-level payment_card_brand and payment_last4_fpan. Bad JSON or any missing key throws
        // JSONException, and no task is built.
        JSONObject tokenObject = new JSONObject(samsungPayToken);
        String data = tokenObject.getJSONObject("3DS").getString("data");
        String type = tokenObject.getJSONObject("3DS").getString("type");
        String version = tokenObject.getJSONObject("3DS").getString("version");
        String card_brand = tokenObject.getString("payment_card_brand");
        String card_last_four = tokenObject.getString("payment_last4_fpan");
        // The copies sit beside the originals in the same object, so pay_token_data carries both
        // the nested "3DS" form and the flat keys.
        tokenObject.put("data", data);
        tokenObject.put("type", type);
        tokenObject.put("version", version);
        tokenObject.put("card_brand", card_brand);
        tokenObject.put("card_last_four", card_last_four);

        // The token is nested as an object, so it is serialized inside the body rather than as a
        // quoted string.
        requestBody.put("pay_token_data", tokenObject);
        requestBody.put("platform_type", 1);
        requestBody.put("fraud_id",fraudId);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        StringBuilder sb = new StringBuilder("");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("respcode", Integer.MAX_VALUE);
            Context context = contextRef.get();
            // With the Context collected, the null result makes onPostExecute throw on getInt and
            // report ERROR_UNKNOWN.
            if (context == null) return null;

            // 設定 http request 參數
            URL url = new URL(this.url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json");
            // x-api-key comes from the TPDSetup singleton; origin carries the key given to the
            // constructor.
            conn.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());
            conn.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
            conn.setRequestProperty("origin", this.appKey);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            // setup TLS
            NetworkHelper.setupTls(context, conn);

            // pinning certificate
            NetworkHelper.pinCertificate(conn);

            // pinCertificate has already connected; setupTls runs before it because the socket
            // factory is fixed once the connection is open.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            SDKLog.d("GetSamsungPayPrimeTask", "x-api-key=[ Not showing api key here.]");
            SDKLog.d("GetSamsungPayPrimeTask", "request url=" + this.url);
            SDKLog.d("GetSamsungPayPrimeTask", "request=[ Not showing request params here.]");
            wr.write(params[0].toString());
            wr.flush();
            wr.close();

            // Replies of 400 and above make getInputStream throw, so they arrive in onPostExecute
            // as a network failure.
            int responseCode = conn.getResponseCode();

            // 讀取 response
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                sb.append(responseLine);
            }
            br.close();

            SDKLog.d("GetSamsungPayPrimeTask", "response=" + sb.toString());
            jsonObject = new JSONObject(sb.toString());
            // The real HTTP status replaces any respcode the server sent.
            jsonObject.put("respcode", responseCode);
            return jsonObject;

        } catch (Exception e) {
            SDKLog.e("GetSamsungPayPrimeTask", "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
        }
        // On failure the returned object holds only respcode Integer.MAX_VALUE, with no status or
        // msg.
        return jsonObject;

    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            // NETWORK_OK with status TPC_OK gives success with the whole reply. Any other status
            // forwards the server's status and msg, and any other HTTP code reports
            // ERROR_INTERNET_UNAVAILABLE.
            int respcode = jsonObject.getInt("respcode");
            if (listener == null) return;
            if (respcode == TPDNetworkConstants.NETWORK_OK) {
                int status = jsonObject.getInt("status");
                String msg = jsonObject.getString("msg");
                if (status == TPDNetworkConstants.TPC_OK) {
                    listener.onTaskSuccess(jsonObject, api);
                } else {
                    listener.onTaskFailed(status, msg, api);
                }
            } else {
                listener.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, api);
            }
        } catch (Exception e) {
            // Missing status or msg, or a null result, lands here as ERROR_UNKNOWN.
            listener.onTaskFailed(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN, api);
        }
    }

    /**
     * Can be called only once per instance, since AsyncTask rejects a second execute.
     */
    public void startTask() {
        this.execute(requestBody);
    }
}
