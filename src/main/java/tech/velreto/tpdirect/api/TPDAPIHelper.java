/*
 * Static entry points that turn an SDK call into a network task. Each method picks its endpoint
 * through url(), gathers device values such as the package name or identifier, and starts the
 * matching task. Failures go to a TPDTaskListener, tagged with a TPDAPI value, so one listener can
 * serve several requests and tell them apart. The server type is read from TPDSetup on every call,
 * so changing it affects the next request. The card-number request keeps card data in
 * StringBuffers and empties them on each failure path.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.model.ConfirmLinePayTask;
import tech.velreto.tpdirect.model.GetAndroidPayPrimeTask;
import tech.velreto.tpdirect.model.GetFraudIdTask;
import tech.velreto.tpdirect.model.GetGooglePayPrimeTask;
import tech.velreto.tpdirect.model.GetLinePayPrimeTask;
import tech.velreto.tpdirect.model.GetPrimeTask;
import tech.velreto.tpdirect.model.GetSamsungPayPrimeTask;
import tech.velreto.tpdirect.model.LogTask;
import tech.velreto.tpdirect.model.Securities;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDUtil;

public class TPDAPIHelper {

    /**
     * Labels for the kind of report; sendReport forwards whatever type string it receives into
     * LogTask unchanged.
     */
    protected static final String SEND_REPORT_TYPE_EXCEPTION = "exception";
    protected static final String SEND_REPORT_TYPE_FUNCTION = "function";
    protected static final String SEND_REPORT_TYPE_API = "api";

    /**
     * Joins the redirect host for the given server type with the confirm-LINE-Pay path. A server
     * type that matches neither case leaves the prefix as the literal "NA", so the result is "NA"
     * followed by the path.
     */
    private static String buildLinePayRedirectUrl(TPDServerType tpdServerType) {
        String urlPrefix = "NA";
        switch (tpdServerType) {
            case Sandbox:
                urlPrefix = TPDUrls.REDIRECT_SANDBOX_URL;
                break;

            case Production:
                urlPrefix = TPDUrls.REDIRECT_PRODUCTION_URL;
                break;
        }

        return urlPrefix + TPDUrls.CONFIRM_LINE_PAY_URL;
    }

    /**
     * Empties each buffer in place with delete(0, length), so the StringBuffer objects the caller
     * passed in end up with length zero. All four must be non-null, or the first null one throws
     * NullPointerException and the buffers after it are left as they were.
     */
    protected static void clearCardData(StringBuffer cardNumber, StringBuffer dueYear, StringBuffer dueMonth, StringBuffer ccv) {
        cardNumber.delete(0, cardNumber.length());
        dueYear.delete(0, dueYear.length());
        dueMonth.delete(0, dueMonth.length());
        ccv.delete(0, ccv.length());
    }

    protected static void confirmLinePay(Context context, String action, String urlId, TPDTaskListener taskResult) {
        TPDAPI tpdApi = TPDAPI.ConfirmLinePay;
        // The task starts when the network is up or when no listener was given. With a listener on
        // an offline device, no request is made and the call ends in ERROR_INTERNET_UNAVAILABLE.
        // The wallet, LINE Pay and fraud-id methods below open with the same check.
        if (TPDUtil.isNetworkAvailable(context) || taskResult == null) {

            String url = url(TPDSetup.getServerType(), tpdApi);

            try {
                new ConfirmLinePayTask(context, url, action, urlId, taskResult, tpdApi).startTask();

            } catch (Exception e) {
                if (taskResult != null) {
                    taskResult.onTaskFailed(TPDErrorConstants.ERROR_FORMAT_MISMATCHED, TPDErrorConstants.MSG_FORMAT_MISMATCHED, tpdApi);
                }
            }

        } else {
            if (taskResult != null) {
                taskResult.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, tpdApi);
            }
        }

    }

    protected static void getAndroidPayPrime(Context context, int appID, String appKey, String merchantReferenceInfo, String merchantId, String c1, TPDTaskListener taskResult) {
        TPDAPI tpdApi = TPDAPI.GetAndroidPayPrime;
        if (TPDUtil.isNetworkAvailable(context) || taskResult == null) {

            String url = url(TPDSetup.getServerType(), tpdApi);
            // The app's own package name is handed to the task together with the caller's merchant
            // values.
            String packageName = context.getPackageName();

            try {
                new GetAndroidPayPrimeTask(context, url, appID, appKey, packageName, merchantReferenceInfo, merchantId, c1, taskResult, tpdApi).startTask();

            } catch (Exception e) {
                if (taskResult != null) {
                    taskResult.onTaskFailed(TPDErrorConstants.ERROR_FORMAT_MISMATCHED, TPDErrorConstants.MSG_FORMAT_MISMATCHED, tpdApi);
                }
            }

        } else {
            if (taskResult != null) {
                taskResult.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, tpdApi);
            }
        }
    }

    protected static void getFraudId(Context context, int appID, String appKey, String c1, TPDTaskListener taskResult) {
        TPDAPI tpdApi = TPDAPI.GetFraudId;
        if (TPDUtil.isNetworkAvailable(context) || taskResult == null) {

            String url = url(TPDSetup.getServerType(), tpdApi);
            // The device identifier is read from Securities on each call and passed to the task
            // beside the caller's c1.
            String identifier = Securities.getIdentifier(context);

            try {
                new GetFraudIdTask(context, url, appID, appKey, c1, identifier, taskResult, tpdApi).startTask();

            } catch (Exception e) {
                if (taskResult != null) {
                    int errorCode;
                    String errorMessage;
                    // Unlike the sibling methods, only a JSONException maps to
                    // ERROR_FORMAT_MISMATCHED here; every other exception becomes ERROR_UNKNOWN.
                    if (e instanceof JSONException) {
                        errorCode = TPDErrorConstants.ERROR_FORMAT_MISMATCHED;
                        errorMessage = TPDErrorConstants.MSG_FORMAT_MISMATCHED;
                    } else {
                        errorCode = TPDErrorConstants.ERROR_UNKNOWN;
                        errorMessage = TPDErrorConstants.MSG_UNKNOWN;
                    }
                    taskResult.onTaskFailed(errorCode, errorMessage, tpdApi);
                }
            }

        } else {
            if (taskResult != null) {
                taskResult.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, tpdApi);
            }
        }
    }

    protected static void getGooglePayPrime(Context context, int appID, String appKey, String clientPublicKey, String c1, TPDTaskListener taskResult) {
        TPDAPI tpdApi = TPDAPI.GetGooglePayPrime;
        if (TPDUtil.isNetworkAvailable(context) || taskResult == null) {

            String url = url(TPDSetup.getServerType(), tpdApi);
            String packageName = context.getPackageName();

            try {
                new GetGooglePayPrimeTask(context, url, appID, appKey, packageName, clientPublicKey, c1, taskResult, tpdApi).startTask();
            } catch (Exception e) {
                if (taskResult != null) {
                    taskResult.onTaskFailed(TPDErrorConstants.ERROR_FORMAT_MISMATCHED, TPDErrorConstants.MSG_FORMAT_MISMATCHED, tpdApi);
                }

            }
        } else {
            if (taskResult != null) {
                taskResult.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, tpdApi);
            }
        }
    }

    protected static void getLinePayPrime(Context context, int appID, String appKey, String clientBackUrl, boolean hasRedirect, String c1, TPDTaskListener taskResult) {
        TPDAPI tpdApi = TPDAPI.GetLinePayPrime;
        if (TPDUtil.isNetworkAvailable(context) || taskResult == null) {
            String url = url(TPDSetup.getServerType(), tpdApi);
            String packageName = context.getPackageName();

            try {
                new GetLinePayPrimeTask(context, url, appID, appKey, packageName, clientBackUrl, hasRedirect, c1, taskResult, tpdApi).startTask();
            } catch (Exception e) {
                if (taskResult != null) {
                    taskResult.onTaskFailed(TPDErrorConstants.ERROR_FORMAT_MISMATCHED, TPDErrorConstants.MSG_FORMAT_MISMATCHED, tpdApi);
                }
            }
        } else {
            if (taskResult != null) {
                taskResult.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, tpdApi);
            }
        }
    }

    protected static void getPrime(Context context, int appID, String appKey, StringBuffer cardNumber, StringBuffer dueYear, StringBuffer dueMonth, StringBuffer ccv, String c1, TPDTaskListener taskResult) {
        TPDAPI tpdApi = TPDAPI.GetPrime;

        // Unlike the wallet methods, a missing network fails here even when the listener is null.
        // The card buffers are cleared before the listener is told.
        if (TPDUtil.isNetworkAvailable(context)) {

            String url = url(TPDSetup.getServerType(), tpdApi);

            String appName = context.getPackageName();
            String identifier = Securities.getIdentifier(context);

            // Every value is checked before any request is made. The && chain stops at the first
            // invalid value, so, for example, a bad app key skips all the card checks.
            boolean isParamsValid = Validation.isAppIDValid(appID) &&
                    Validation.isAppKeyValid(appKey) &&
                    Validation.isAppNameValid(appName) &&
                    Validation.isIdentifierValid(identifier) &&
                    Validation.isCardNumberValid(cardNumber) &&
                    Validation.isDueDateValid(dueYear, dueMonth);

            // An empty CCV is accepted and skips its check; a non-empty one must also pass
            // isCCVValid.
            if (ccv.length() > 0) {
                isParamsValid = isParamsValid && Validation.isCCVValid(ccv);
            }

            SDKLog.d("TPDAPIHelper", "isParamsValid=" + isParamsValid);

            if (!isParamsValid) {
                // Invalid input wipes the card buffers before the listener hears of it, so the
                // caller's card data does not outlive a rejected call.
                TPDAPIHelper.clearCardData(cardNumber, dueYear, dueMonth, ccv);

                if (taskResult != null) {
                    taskResult.onTaskFailed(TPDErrorConstants.ERROR_FORMAT_MISMATCHED, TPDErrorConstants.MSG_FORMAT_MISMATCHED, tpdApi);
                }
            } else {
                try {
                    // On this path the buffers go to GetPrimeTask uncleared; this method does not
                    // wipe them after a successful start.
                    new GetPrimeTask(context, url, appID, appKey, appName, identifier, cardNumber, dueYear, dueMonth, ccv, c1, taskResult, tpdApi).startTask();
                } catch (Exception e) {
                    // If building or starting the task throws, the buffers are wiped, as on the
                    // other failure paths.
                    TPDAPIHelper.clearCardData(cardNumber, dueYear, dueMonth, ccv);

                    if (taskResult != null) {
                        taskResult.onTaskFailed(TPDErrorConstants.ERROR_FORMAT_MISMATCHED, TPDErrorConstants.MSG_FORMAT_MISMATCHED, tpdApi);
                    }
                }
            }
        } else {
            //Delete CardData

            TPDAPIHelper.clearCardData(cardNumber, dueYear, dueMonth, ccv);

            if (taskResult != null) {
                taskResult.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, tpdApi);
            }
        }
    }

    protected static void getSamsungPayPrime(Context context, int appID, String appKey, String merchantID, String serialID, String c1, TPDTaskListener taskResult) {
        TPDAPI tpdApi = TPDAPI.GetSamsungPayPrime;
        if (TPDUtil.isNetworkAvailable(context) || taskResult == null) {

            String url = url(TPDSetup.getServerType(), tpdApi);
            String packageName = context.getPackageName();

            try {
                new GetSamsungPayPrimeTask(context, url, appID, appKey, packageName, merchantID, serialID, c1, taskResult, tpdApi).startTask();

            } catch (Exception e) {
                if (taskResult != null) {
                    taskResult.onTaskFailed(TPDErrorConstants.ERROR_FORMAT_MISMATCHED, TPDErrorConstants.MSG_FORMAT_MISMATCHED, tpdApi);
                }
            }

        } else {
            if (taskResult != null) {
                taskResult.onTaskFailed(TPDErrorConstants.ERROR_INTERNET_UNAVAILABLE, TPDErrorConstants.MSG_INTERNET_UNAVAILABLE, tpdApi);
            }
        }

    }

    /**
     * Starts a LogTask with no listener and always uses the c1 currently stored in TPDSetup. Any
     * exception is only written to the SDK log, so a failed report never reaches the caller.
     */
    protected static void sendReport(Context context,int appID, String appKey, String type, String function, String errorMsg, int errorCode, String merchantId, String cardHolderIdentifier, String reportFunction, String api) {
        TPDAPI tpdApi = TPDAPI.LogTask;
        String url = url(TPDSetup.getServerType(), tpdApi);
        try {
            new LogTask(context, url, appID, appKey, context.getPackageName(), type, function, errorCode, errorMsg, merchantId, cardHolderIdentifier, TPDSetup.getInstance(context).getStoredC1(), tpdApi).startTask();
        } catch (Exception e) {
            SDKLog.e("TPDAPIHelper", "exception occurred while sendReport , e :" + Log.getStackTraceString(e));
        }
    }

    /**
     * Maps an API to its full URL. GetFraudId and LogTask always use their production hosts
     * whatever the server type, and ConfirmLinePay uses the redirect host. The remaining APIs join
     * SANDBOX_URL or PRODUCTION_URL with a per-API path; for example, Sandbox with GetPrime gives
     * SANDBOX_URL + GET_PRIME_URL.
     */
    protected static String url(TPDServerType tpdServerType, TPDAPI tpdApi) {
        String url = "NA";

        if (tpdApi.equals(TPDAPI.GetFraudId)) {
            url = TPDUrls.FRAUD_PRODUCTION_URL + TPDUrls.GET_FRAUD_ID_URL;

        } else if (tpdApi.equals(TPDAPI.LogTask)) {
            url = TPDUrls.LOG_PRODUCTION_URL + TPDUrls.LOG_URL;

        } else if (tpdApi.equals(TPDAPI.ConfirmLinePay)) {
            url = buildLinePayRedirectUrl(tpdServerType);

        } else {
            String urlPrefix = "NA";

            // A server type that matches neither case leaves urlPrefix as "NA", which then begins
            // the returned URL.
            switch (tpdServerType) {
                case Sandbox:
                    urlPrefix = TPDUrls.SANDBOX_URL;
                    break;

                case Production:
                    urlPrefix = TPDUrls.PRODUCTION_URL;
                    break;
            }

            switch (tpdApi) {
                case GetAndroidPayPrime:
                    url = urlPrefix + TPDUrls.GET_ANDROID_PAY_PRIME_URL;
                    break;

                case GetGooglePayPrime:
                    url = urlPrefix + TPDUrls.GET_GOOGLE_PAY_PRIME_URL;
                    break;

                case GetLinePayPrime:
                    url = urlPrefix + TPDUrls.GET_LINE_PAY_PRIME_URL;
                    break;

                case GetSamsungPayPrime:
                    url = urlPrefix + TPDUrls.GET_SAMSUNG_PAY_PRIME_URL;
                    break;

                case GetPrime:
                    url = urlPrefix + TPDUrls.GET_PRIME_URL;
                    break;
            }
        }
        return url;
    }

    /**
     * Tags every listener callback with the request it belongs to. TPDAndroidPay switches on it to
     * route prime and fraud-id results, and url() switches on it to choose the endpoint.
     */
    public enum TPDAPI {
        GetPrime,
        GetAndroidPayPrime,
        GetGooglePayPrime,
        GetLinePayPrime,
        GetSamsungPayPrime,
        GetFraudId,
        LogTask,
        ConfirmLinePay
    }
}
