/*
 * HTTPS plumbing shared by the request tasks in this package. createBaseRequest supplies the
 * device fields that the prime request bodies start from. setupTls installs a socket factory that
 * enables TLSv1.1 and TLSv1.2 on devices older than Lollipop. pinCertificate connects and compares
 * SHA-256 hashes of the platform-verified chain's public keys with one pinned value. PostTask
 * bundles the post-and-report flow so a subclass only fills requestBody, and setupTls must run
 * before anything that connects.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.constant.TPDNetworkConstants;
import tech.velreto.tpdirect.utils.SDKLog;

class NetworkHelper {

    /**
     * Returns a new object on each call, so callers can add keys without affecting one another.
     */
    protected static JSONObject createBaseRequest() throws JSONException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("devicetype", 2);
        requestBody.put("sdkversion", 24);
        requestBody.put("osversion", "Android " + Build.VERSION.RELEASE);
        requestBody.put("devicemodel", android.os.Build.MODEL);
        requestBody.put("geoloc", "UNKNOWN");

        return requestBody;
    }

    // Enables TLSv1.1 and 1.2 on devices before Lollipop
    protected static void setupTls(Context context, HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        // From API 21 up, the connection keeps its default factory. Below that, each socket it
        // opens gets TLSv1.1 and TLSv1.2 enabled through TLSSocketFactory.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SDKLog.d("TPNetworkHelper", "For supporting TLSv1.1 & 1.2 before Lollipop.");
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments make SSLContext use the default key managers, trust managers and
            // random source.
            sc.init(null, null, null);
            connection.setSSLSocketFactory(new TLSSocketFactory(sc.getSocketFactory()));
        }
    }

    /**
     * Connects and checks the SHA-256 hashes of the trusted chain's public keys against the pinned key.
     */
    protected static void pinCertificate(HttpsURLConnection connection) throws Exception {
        // X509TrustManagerExtensions exists only from API 17, so below that the method returns and
        // no pin is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return;

        // One Base64 SHA-256 hash; a key matches only when its hash string equals it exactly.
        Set<String> API_PUBKEY =
                Collections.singleton("grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=");

        String chainHash;
        // 檢查是否與我們的 pin 相同
        try {
            // connect() completes the TLS handshake so the server certificates can be read;
            // headers and method must already be set by then.
            connection.connect();
            // digest() resets the MessageDigest after each call, so each pin hashes a single
            // certificate's encoded public key, not the keys before it.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            List<X509Certificate> chain = getTrustedCertificates(connection);
            chainHash = "";
            // The chain runs from the server's own certificate toward the trusted root; the first
            // key anywhere in it that matches accepts the connection.
            for (Certificate x509Certificate : chain) {
                byte[] publicKey = x509Certificate.getPublicKey().getEncoded();
                md.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                // Each hash is collected for the failure message, one "sha256/" line per
                // certificate checked.
                chainHash += "    sha256/" + pin + "\n";

                if (API_PUBKEY.contains(pin)) {
                    return;
                }
            }
        } catch (Exception e) {
            // Every failure inside, including a chain the platform does not trust, surfaces as
            // SSLException, which the tasks catch and report as a failed request.
            throw new SSLException(e);
        }
        // Reached only when no key in the verified chain matches.
        throw new SSLPeerUnverifiedException("Certificate pinning failure\n" +
                "  Peer certificate chain:\n" + chainHash);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static List<X509Certificate> getTrustedCertificates(HttpsURLConnection connection)
            throws Exception {
        // Uses the platform's default trust store (init with a null KeyStore) and the first
        // X509TrustManager it offers.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());

        tmf.init((KeyStore) null);

        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        X509TrustManagerExtensions x509TrustManagerExtensions =
                new X509TrustManagerExtensions(x509TrustManager);

        Certificate[] chain = connection.getServerCertificates();
        X509Certificate[] x509Chain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);

        String host = connection.getURL().getHost();

        try {
            // Validates the server's certificates for this host and returns the chain the platform
            // built, which can end in a root the server did not send; pins are matched against
            // that chain, not the raw list.
            return x509TrustManagerExtensions.checkServerTrusted(x509Chain, "RSA", host);

        } catch (CertificateException e) {
            throw new SSLException(e);
        }

    }

    /**
     * The request flow of GetSamsungPayPrimeTask without the pin, shared by the fraud id and LINE
     * Pay tasks: POST requestBody as JSON and hand status and msg to the listener on the main
     * thread.
     */
    static class PostTask extends AsyncTask<JSONObject, Void, JSONObject> {
        /**
         * Starts empty; a subclass fills it before startTask, which posts it as params[0].
         */
        protected JSONObject requestBody = new JSONObject();
        /**
         * getClass() gives the runtime subclass, so log lines carry the subclass's simple name.
         */
        private final String tag = getClass().getSimpleName();
        private final WeakReference<Context> contextRef;
        private final String url;
        private final String appKey;
        private final TPDTaskListener listener;
        private final TPDAPIHelper.TPDAPI api;

        /**
         * Only a weak reference to the context is kept, so a pending task does not hold it alive;
         * once it is collected, doInBackground returns null.
         */
        PostTask(Context context, String url, String appKey, TPDTaskListener listener, TPDAPIHelper.TPDAPI api) {
            this.contextRef = new WeakReference<>(context);
            this.url = url;
            this.appKey = appKey;
            this.listener = listener;
            this.api = api;
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            StringBuilder sb = new StringBuilder();
            JSONObject jsonObject = new JSONObject();
            try {
                // Any failure before a reply is parsed reaches the listener as -3.
                jsonObject.put("respcode", Integer.MAX_VALUE);
                Context context = contextRef.get();
                if (context == null) return null;

                HttpsURLConnection conn = (HttpsURLConnection) new URL(this.url).openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("x-api-key", TPDSetup.getInstance(context).getAppKey());
                conn.setRequestProperty("Content-Language", Locale.getDefault().getLanguage());
                conn.setRequestProperty("origin", this.appKey);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // No pinCertificate call here, so getOutputStream below opens the connection.
                setupTls(context, conn);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                SDKLog.d(tag, "request url=" + this.url);
                wr.write(params[0].toString());
                wr.flush();
                wr.close();

                // Replies of 400 and above throw in getInputStream, leaving respcode at
                // Integer.MAX_VALUE.
                int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    sb.append(responseLine);
                }
                br.close();

                SDKLog.d(tag, "response=" + sb);
                jsonObject = new JSONObject(sb.toString());
                // The real HTTP status replaces any respcode the server sent.
                jsonObject.put("respcode", responseCode);
            } catch (Exception e) {
                SDKLog.e(tag, "Exception occurred in doInBackground ,exception :" + Log.getStackTraceString(e));
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null result or a reply missing status or msg throws, and the catch reports
            // ERROR_UNKNOWN when a listener is set.
            try {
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
                if (listener != null) listener.onTaskFailed(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN, api);
            }
        }

        /**
         * One request per instance; AsyncTask rejects a second execute.
         */
        public void startTask() {
            this.execute(requestBody);
        }
    }
}
