/*
 * Application that, when created, stores itself as the static instance and initialises TPDSetup
 * for the sandbox, using the app id and key from resources. It also holds the activity last
 * registered as the LINE Pay caller, which MainActivity sets in its onCreate.
 */
package quanoria.app.custom;

import android.app.Activity;
import android.app.Application;

import quanoria.app.R;
import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;

/**
 * The app's Application: sets up the payment SDK and keeps the activity that started LINE Pay.
 */
public class MyApplication extends Application {
    /**
     * Null until onCreate runs, so getInstance returns null before the application is created.
     */
    private static MyApplication instance;
    private Activity currentCallLinePay;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        TPDSetup.initInstance(this, getResources().getInteger(R.integer.app_tpd_app_id),
                getString(R.string.app_tpd_app_key), TPDServerType.Sandbox);
    }

    public Activity getCurrentCallLinePay() {
        return currentCallLinePay;
    }

    public void setCurrentCallLinePay(Activity activity) {
        currentCallLinePay = activity;
    }
}
