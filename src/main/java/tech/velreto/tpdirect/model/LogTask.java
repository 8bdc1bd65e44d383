/*
 * Sends a report about the outcome of a request to a server, and only logs what comes back. The
 * constructor gathers app, SDK and device fields plus the given status and msg into a nested JSON
 * body. startTask posts that body on a background thread, and onPostExecute writes a success or
 * failure line to SDKLog. Unlike the other tasks, it takes no listener and does not call
 * pinCertificate; only the TLS setup runs before sending.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.constant.TPDNetworkConstants;
import tech.velreto.tpdirect.utils.SDKLog;

public class LogTask extends AsyncTask<JSONObject, Void, JSONObject> {
    private TPDAPIHelper.TPDAPI api;
    private String appKey;
    private WeakReference<Context> contextRef;
    private String url;
    private JSONObject requestBody;
    private int connectTimeout = 4000;
    private int readTimeout = 30000;

    /**
     * context must not be null here, since getPackageName is called on it while the body is built.
     */
    public LogTask(Context context, String url, int appId, String appKey, String appName, String type,
                   String getPrimeType, int respStatus, String respMsg, String androidMerchantId,
                   String androidPubKey, String c1, TPDAPIHelper.TPDAPI api) throws Exception {
        this.contextRef = new WeakReference<>(context);
        this.url = url;
        this.api = api;
        this.appKey = appKey;

        requestBody = new JSONObject();
        requestBody.put("name", appName);
        requestBody.put("type", type);
        requestBody.put("app_id", appId);
        requestBody.put("app_key", appKey);
        requestBody.put("server_type",
                TPDSetup.getServerType().equals(TPDServerType.Sandbox) ? "sandbox" : "production");
        requestBody.put("sdk_version", "2.2.4.8");
        requestBody.put("platform_type", "android");
        requestBody.put("get_prime_type", getPrimeType);
        requestBody.put("c1", c1);
        // respStatus and respMsg are nested under "response", apart from the top-level app fields.
        JSONObject resultObject = new JSONObject();
        resultObject.put("status", respStatus);
        resultObject.put("msg", respMsg);

        // user_info groups the device fields with the merchant id and public key passed in.
        JSONObject userInfo = new JSONObject();
        userInfo.put("package_name", context.getPackageName());
        userInfo.put("device", Build.DEVICE);
        userInfo.put("os_version", "Android " + Build.VERSION.RELEASE);
        userInfo.put("android_merchant_id", androidMerchantId);
        userInfo.put("android_pub_key", androidPubKey);

        requestBody.put("response", resultObject);
        requestBody.put("user_info", userInfo);
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        StringBuilder sb = new StringBuilder("");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("respcode", Integer.MAX_VALUE);
            Context context = contextRef.get();
            // A collected Context gives a null result; onPostExecute then throws on getInt and
            // only logs the exception.
            if (context == null) return null;

            // 設定 http request 參數
            URL url = new URL(this.url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());
            conn.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
            conn.setRequestProperty("origin", this.appKey);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // The JVM's connection refuses a body unless output is switched on.
            conn.setDoOutput(true);

            // setup TLS
            NetworkHelper.setupTls(context, conn);

            // Nothing has connected yet, so getOutputStream opens the connection here, after
            // setupTls has set the socket factory.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            SDKLog.d("LogTask", "x-api-key=[ Not showing api key here.]");
            SDKLog.d("LogTask", "request url=" + this.url);
            SDKLog.d("LogTask", "request=[ Not showing request params here.]");

            wr.write(params[0].toString());
            wr.flush();
            wr.close();

            // Replies of 400 and above make getInputStream throw; respcode stays
            // Integer.MAX_VALUE, and the "Internet Unavailable" line is logged.
            int responseCode = conn.getResponseCode();

            // 讀取 response
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                sb.append(responseLine);
            }
            br.close();

            SDKLog.d("LogTask", "response = " + sb.toString());
            jsonObject = new JSONObject(sb.toString());
            // The real HTTP status replaces any respcode in the reply body.
            jsonObject.put("respcode", responseCode);
            return jsonObject;

        } catch (Exception e) {
            SDKLog.e("LogTask", "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            int respcode = jsonObject.getInt("respcode");

            String message;
            // For example, an OK HTTP code with status 5 and msg "x" logs "send report failed,
            // status = 5, msg = x"; a reply missing status or msg throws and is logged by the
            // catch.
            if (respcode == TPDNetworkConstants.NETWORK_OK) {
                int status = jsonObject.getInt("status");
                String msg = jsonObject.getString("msg");
                message = (status == TPDNetworkConstants.TPC_OK)? "send report success." : "send report failed, " + "status = " + status + ", msg = " + msg;
            } else {
                message = "send report failed duet to  :" + "Internet Unavailable";
            }
            SDKLog.d("LogTask", message);
        } catch (Exception e) {
            SDKLog.e("LogTask", "exception occurred while sendReport , e :" + Log.getStackTraceString(e));
        }
    }

    /**
     * One report per instance; AsyncTask rejects a second execute.
     */
    public void startTask() {
        this.execute(requestBody);
    }
}
