/*
 * Sends card details to a server over HTTPS on a background thread and reports the reply to a
 * TPDTaskListener on the main thread. The constructor builds the whole JSON body up front.
 * startTask hands that body to AsyncTask.execute, doInBackground posts it and parses the reply,
 * and onPostExecute chooses success or failure from the HTTP code and the body's status. The card
 * StringBuffers are the caller's own objects, and the task empties them once the request has
 * finished or failed.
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

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.constant.TPDNetworkConstants;
import tech.velreto.tpdirect.utils.SDKLog;

public class GetPrimeTask extends AsyncTask<JSONObject, Void, JSONObject> {
    private TPDAPIHelper.TPDAPI api;
    private TPDTaskListener listener;
    private final String appKey;
    private WeakReference<Context> contextRef;
    private String url;
    private JSONObject requestBody;
    /**
     * Held by reference, not copied, so clearBuffers also empties the buffers the caller passed
     * in.
     */
    private StringBuffer cardNumber;
    private StringBuffer expiryYear;
    private StringBuffer expiryMonth;
    private StringBuffer dueDate;
    private StringBuffer ccv;
    /**
     * Milliseconds: 4 seconds to connect and 30 seconds to read the reply.
     */
    private int connectTimeout = 4000;
    private int readTimeout = 30000;

    public GetPrimeTask(Context context, String url, int appid, String appKey, String appName,
                        String identifier, StringBuffer cardNumber, StringBuffer expiryYear, StringBuffer expiryMonth,
                        StringBuffer ccv, String fraudId, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        this.contextRef = new WeakReference<>(context);
        this.url = url;
        this.listener = listener;
        this.api = api;

        this.appKey = appKey;
        this.cardNumber = cardNumber;
        this.expiryYear = expiryYear;
        this.expiryMonth = expiryMonth;
        dueDate = new StringBuffer();
        // The due date is "20", then the two-digit year, then the month, so year "25" and month
        // "07" give "202507".
        dueDate.append("20").append(expiryYear).append(expiryMonth);
        this.ccv = ccv;

        requestBody = NetworkHelper.createBaseRequest();
        requestBody.put("appid", appid);
        requestBody.put("appkey", appKey);
        requestBody.put("appname", appName);
        requestBody.put("identifier", identifier);
        requestBody.put("devicetype", 2);
        requestBody.put("sdkversion", 24);
        requestBody.put("osversion", "Android " + Build.VERSION.RELEASE);
        requestBody.put("devicemodel", android.os.Build.MODEL);
        requestBody.put("geoloc", "UNKNOWN");
        requestBody.put("cardnumber", cardNumber);
        requestBody.put("cardduedate", dueDate);
        requestBody.put("fraudid",fraudId);

        // The CCV is optional; when it is null or empty the body has no cardccv key at all.
        if (ccv!=null && ccv.length()>0){
            requestBody.put("cardccv",ccv);
        }
    }

    /**
     * Empties each buffer in place, which also empties the caller's objects because the same
     * objects are shared; ccv may be null and is then skipped.
     */
    private void clearBuffers() {
        cardNumber.delete(0, cardNumber.length());
        expiryYear.delete(0, expiryYear.length());
        expiryMonth.delete(0, expiryMonth.length());
        dueDate.delete(0, dueDate.length());
        if (ccv != null) {
            ccv.delete(0, ccv.length());
        }
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        StringBuilder sb = new StringBuilder("");
        JSONObject jsonObject = new JSONObject();

        try {
            // Integer.MAX_VALUE is not an HTTP status. It stays in place when anything fails
            // before a reply is parsed, and onPostExecute then takes the network-failure branch
            // whenever it differs from NETWORK_OK.
            jsonObject.put("respcode", Integer.MAX_VALUE);
            Context context = contextRef.get();
            // A collected Context ends the task with a null result; getInt in onPostExecute then
            // throws, and ERROR_UNKNOWN is reported.
            if (context == null) return null;

            URL url = new URL(this.url);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json");
            // The x-api-key header comes from the TPDSetup singleton, while origin uses the key
            // passed to this task.
            conn.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());
            conn.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
            conn.setRequestProperty("origin", this.appKey);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            // setup TLS
            NetworkHelper.setupTls(context, conn);

            // pinning certificate
            NetworkHelper.pinCertificate(conn);

            // pinCertificate has already opened the connection, so setupTls had to run first; the
            // socket factory and headers cannot change once connected.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            SDKLog.d("GetPrimeTask", "x-api-key=[ Not showing api key here.]");
            SDKLog.d("GetPrimeTask", "request url=" + this.url);
            SDKLog.d("GetPrimeTask", "request=" + "[ Not showing request params here for avoiding toString method.]");
            wr.write(params[0].toString());
            wr.flush();
            wr.close();

            // For codes of 400 and above, getInputStream below throws, so those replies end in the
            // catch with respcode still Integer.MAX_VALUE.
            int responseCode = conn.getResponseCode();

            // 讀取 response
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                sb.append(responseLine);
            }
            br.close();

            // Runs only after the body is written and the reply read, because requestBody was
            // built from these same buffers.
            clearBuffers();

            SDKLog.d("GetPrimeTask", "response=" + sb.toString());
            jsonObject = new JSONObject(sb.toString());
            // Replaces any respcode in the server's body with the real HTTP status, so
            // onPostExecute reads the transport result and the body's status from one object.
            jsonObject.put("respcode", responseCode);
            return jsonObject;

        } catch (Exception e) {
            // The buffers are cleared on this path too, so card data is wiped whether or not the
            // request succeeded.
            clearBuffers();
            SDKLog.e("GetPrimeTask", "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            // HTTP code NETWORK_OK with body status TPC_OK hands the whole reply to onTaskSuccess.
            // An OK code with any other status passes the server's status and msg to onTaskFailed.
            // Any other HTTP code becomes ERROR_INTERNET_UNAVAILABLE.
            int respcode = jsonObject.getInt("respcode");
            if (listener == null) return;
            if (respcode == TPDNetworkConstants.NETWORK_OK) {
                // A reply missing status or msg throws here and is reported as ERROR_UNKNOWN.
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
            listener.onTaskFailed(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN, api);
        }
    }

    /**
     * AsyncTask allows execute only once per instance, so each request needs a new task.
     */
    public void startTask() {
        this.execute(requestBody);
    }
}
