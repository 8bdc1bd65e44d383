package tech.velreto.tpdirect.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

/**
 * Singleton that keeps app id, app key and server type both in static fields and in the
 * "tech.velreto.tpdirect" preferences file. It also receives the result of the fraud id request.
 */
public final class TPDSetup implements TPDTaskListener {
    private static volatile TPDSetup mTPDSetup = null;
    private static Context mContext;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private static String appKey;
    private static int appId;
    private static TPDServerType serverType;

    private TPDSetup(Context context, String appKey, int appId, TPDServerType serverType) {
        // With a null context the constructor stops here. No static field is set, nothing is
        // saved, and sp and editor stay null.
        if (context == null)
            return;
        mContext = context.getApplicationContext();

        TPDSetup.appKey = appKey;
        TPDSetup.appId = appId;
        TPDSetup.serverType = serverType;

        sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = sp.edit();

        // The getters below read preferences, not the static fields. This write is what makes
        // getAppID and getAppKey return the new values.
        saveSetup(appId, appKey, serverType);
    }

    private void fetchFraudId(int appId, String appKey) {
        TPDAPIHelper.getFraudId(mContext, appId, appKey, getStoredC1(), this);
    }

    private void saveSetup(int appId, String appKey, TPDServerType serverType) {
        // Server type is stored as a boolean that is true only for Production. Every other value
        // reads back as Sandbox.
        editor.putString("TPD_APP_KEY",appKey).putInt("TPD_APP_ID", appId).putBoolean("TPD_SERVER_TYPE", isProduction(serverType)).apply();
    }

    private boolean isProduction(TPDServerType serverType) {
        return serverType == TPDServerType.Production;
    }

    /**
     * @param context 用來讀取已儲存設定的 Context
     * @return TPDSetup
     */

    public static TPDSetup getInstance(Context context) {
        // This must run before the lock because getServerType, called in the constructor
        // arguments, reads through mContext. It is replaced on every call, even when the instance
        // already exists. The application context is kept, so no activity is held.
        mContext = context.getApplicationContext();
        if (mTPDSetup == null) {
            synchronized (TPDSetup.class) {
                if (mTPDSetup == null) {
                    SharedPreferences sp = context.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
                    // Rebuilds the instance from stored values. With nothing stored yet, the key
                    // is "NA" and the id is 0, which getFraudId treats as not initialized.
                    mTPDSetup = new TPDSetup(context, sp.getString("TPD_APP_KEY","NA"), sp.getInt("TPD_APP_ID",0), getServerType());
                    // Sends the last stored c1 with the request. The answer comes back through
                    // onTaskSuccess or onTaskFailed.
                    mTPDSetup.fetchFraudId(mTPDSetup.getAppID(), mTPDSetup.getAppKey());
                }
            }
        }

        return mTPDSetup;
    }

    /**
     * @return 從 Server Type 的 enum 中回傳 Server type
     */

    public static TPDServerType getServerType() {
        SharedPreferences sp;
        sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        // A missing entry reads as false, so a fresh install resolves to Sandbox.
        return sp.getBoolean("TPD_SERVER_TYPE", false) ? TPDServerType.Production : TPDServerType.Sandbox;
    }

    /**
     * @return 查看 SDK 版本
     */

    public static String getVersion() {
        return "2.2.4.8";
    }

    /**
     * @param appId   本次 SDK 所使用的 APP ID
     * @param appKey  本次 SDK 所使用的 App Key
     * @param serverType SANDBOX 或 PRODUCTION 所使用的網域
     */

    public static synchronized void initInstance(Context context, int appId, String appKey, TPDServerType serverType) {
        // Only the first call builds the instance. Later calls overwrite the static fields and
        // preferences in place.
        if (mTPDSetup == null)
            mTPDSetup = new TPDSetup(context, appKey, appId, serverType);
        else {
            TPDSetup.appKey = appKey;
            TPDSetup.appId = appId;
            TPDSetup.serverType = serverType;
            mTPDSetup.saveSetup(appId, appKey, serverType);
        }

        // Runs on every call, so each change of credentials starts a new fraud id request.
        mTPDSetup.fetchFraudId(appId, appKey);
    }

    /**
     * @return (int) appId
     */

    public int getAppID() {
        SharedPreferences sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        return sp.getInt("TPD_APP_ID",0);
    }

    /**
     * @return (String) 本次 SDK 所使用的 App key
     */

    public String getAppKey() {
        SharedPreferences sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        return sp.getString("TPD_APP_KEY","NA");
    }

    protected String getCsKey() {
        SharedPreferences sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        return sp.getString("TPD_CS_KEY", "");
    }

    /**
     * @return (String) fraudId
     */
    public String getFraudId() {
        // Checks the static fields rather than preferences. "NA" and 0 are the defaults
        // getInstance passes when nothing was saved.
        if (appId != 0 && !appKey.equals("NA")) {
            return getStoredC1();
        }
        TPDReporter.sendFunctionFailedReport(mContext, "getFraudId",TPDErrorConstants.MSG_TPDSETUP_MUST_INIT_FIRST);
        Log.e("TPDSetup", "TPDSetup must be initialized before getFraudId.");
        // Returns an empty string, never null, when setup is missing.
        return "";
    }

    protected String getMerchantAppLaunchUri() {
        SharedPreferences sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        return sp.getString("TPD_MERCHANT_APP_LAUNCH_URI", "");
    }

    protected String getStoredC1() {
        SharedPreferences sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        // Empty until a fraud id response has been stored.
        return sp.getString("TPD_C1", "");
    }

    @Override
    public void onTaskFailed(int status, String message, TPDAPIHelper.TPDAPI api) {
        SDKLog.e("TPDSetup", "GetFraudId failed ,status : " + status + ", msg : " + message);
        // Always reported as GetFraudId, whatever api was passed in.
        TPDReporter.sendApiFailedReport(mContext, TPDAPIHelper.TPDAPI.GetFraudId, "", status, message, "", "");
    }

    @Override
    public void onTaskSuccess(JSONObject data, TPDAPIHelper.TPDAPI api) {
        try {
            // A response without "c1" throws here and is only logged, which leaves the previously
            // stored value in place.
            saveC1(data.getString("c1"));
        } catch (Exception e) {
            SDKLog.e("TPDSetup", "exception occurred while " + api + " , e :" + Log.getStackTraceString(e));
        }
    }

    /**
     * @param C1 取得 Fraud ID 時由 Server 回傳的識別碼
     */

    protected void saveC1(String C1) {
        // Reopens preferences and builds a fresh editor on each save, so this does not depend on
        // the fields set in the constructor.
        sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putString("TPD_C1", C1).apply();
    }

    /**
     * @param csKey 要儲存的 CS key
     */

    protected void saveCsKey(String csKey) {
        sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putString("TPD_CS_KEY", csKey).apply();
    }

    protected void saveMerchantAppLaunchUri(String merchantAppLaunchUri) {
        sp = mContext.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putString("TPD_MERCHANT_APP_LAUNCH_URI", merchantAppLaunchUri).apply();
    }
}
