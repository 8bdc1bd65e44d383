/*
 * Three static helpers that send a failure report of one kind (function, API or exception) through
 * TPDAPIHelper.sendReport. Each reads the app id and key from the TPDSetup instance for the
 * context, then fills the report's other arguments from its own inputs, using empty strings where
 * it has no value.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.util.Log;

import tech.velreto.tpdirect.constant.TPDErrorConstants;

/**
 * Sends failure reports to the log endpoint with the app id and key from TPDSetup.
 */
public class TPDReporter {

    public static void sendFunctionFailedReport(Context context, String function, String msg) {
        TPDSetup setup = TPDSetup.getInstance(context);
        TPDAPIHelper.sendReport(context, setup.getAppID(), setup.getAppKey(), TPDAPIHelper.SEND_REPORT_TYPE_FUNCTION,
                function, msg, TPDErrorConstants.ERROR_UNKNOWN, "", "", function, "");
    }

    public static void sendApiFailedReport(Context context, TPDAPIHelper.TPDAPI api, String hasForm, int status, String msg, String merchantId, String publicKey) {
        TPDSetup setup = TPDSetup.getInstance(context);
        TPDAPIHelper.sendReport(context, setup.getAppID(), setup.getAppKey(), TPDAPIHelper.SEND_REPORT_TYPE_API,
                api.name(), msg, status, merchantId, publicKey, hasForm, api.name());
    }

    /**
     * The exception's simple class name becomes the title and its full stack trace the message.
     */
    public static void sendExceptionHappendReport(Context context, Exception e) {
        TPDSetup setup = TPDSetup.getInstance(context);
        TPDAPIHelper.sendReport(context, setup.getAppID(), setup.getAppKey(), TPDAPIHelper.SEND_REPORT_TYPE_EXCEPTION,
                e.getClass().getSimpleName(), Log.getStackTraceString(e), TPDErrorConstants.ERROR_UNKNOWN, "", "", "", "");
    }
}
