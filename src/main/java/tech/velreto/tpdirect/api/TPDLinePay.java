/*
 * Drives a payment made by redirect to an outside app. The constructor validates the merchant
 * app's launch URI and stores it in TPDSetup. getPrime checks availability and asks the backend
 * for a prime, and redirectWithUrl opens a given URL through ACTION_VIEW. When the merchant app is
 * launched back, parseToLinePayResult checks the incoming Uri and asks the backend to confirm,
 * using its action and url_id parameters. This object is the task listener for all three backend
 * calls, so results go to the token callbacks or to the result listener. Each prime request is
 * followed by a fraud id fetch that saves c1.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDLinePayResultListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.exception.TPDLinePayException;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.TPDUtil;

public class TPDLinePay implements TPDTaskListener {

  private Context context;
  private TPDTokenSuccessCallback successCallback;
  private TPDTokenFailureCallback failureCallback;
  private TPDLinePayResultListener resultListener;

  /**
   * An invalid URI is reported and thrown before anything is stored. A valid URI is saved in
   * TPDSetup, where getPrime sends it and parseToLinePayResult matches returning Uris against it.
   */
  public TPDLinePay(Context context, String appUri) throws TPDLinePayException {
    if (!Validation.isUriValid(appUri)) {
      String javaException = TPDErrorConstants.MSG_TPDLINEPAY_INVALID_APP_URI + " : " + appUri;
      TPDReporter.sendFunctionFailedReport(context, "TPDLinePay", javaException);
      throw new TPDLinePayException(javaException);
    }
    this.context = context.getApplicationContext();
    TPDSetup.getInstance(context).saveMerchantAppLaunchUri(appUri);
  }

  /**
   * Counts the app as installed only when the package exists with version code 230 or higher. A
   * missing package is reported as an exception and yields false.
   */
  private static boolean isLinePayInstalled(Context context) {
    PackageManager packageManager;
    PackageInfo packageInfo;
    try {
      packageManager = context.getPackageManager();
      packageInfo = packageManager.getPackageInfo("jp.naver.line.android", 0);
      return 230 <= packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      TPDReporter.sendExceptionHappendReport(context, e);
      return false;
    }
  }

  /**
   * Tablets count as available even without the app. getPrime passes the installed flag to the
   * backend separately.
   */
  public static boolean isLinePayAvailable(Context context) {
    return TPDUtil.isTablet(context) || isLinePayInstalled(context);
  }

  /**
   * Callbacks are stored only on the available path. When the app is unavailable, the given
   * failure callback gets ERROR_LINE_PAY_IS_UNAVAILABLE directly. Exceptions are only reported,
   * and no callback fires.
   */
  public void getPrime(TPDTokenSuccessCallback successCallback, TPDTokenFailureCallback failureCallback) {
    try {
      if (isLinePayAvailable(context)) {
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
        TPDAPIHelper.getLinePayPrime(context,
          TPDSetup.getInstance(context).getAppID(),
          TPDSetup.getInstance(context).getAppKey(),
          TPDSetup.getInstance(context).getMerchantAppLaunchUri(),
          isLinePayInstalled(context),
          TPDSetup.getInstance(context).getStoredC1(),
          this);
      } else if (failureCallback != null) {
        failureCallback.onFailure(TPDErrorConstants.ERROR_LINE_PAY_IS_UNAVAILABLE, TPDErrorConstants.MSG_LINE_PAY_IS_UNAVAILABLE);
      }
    } catch (Exception e) {
      TPDReporter.sendExceptionHappendReport(context, e);
    }
  }

  @Override
  public void onTaskFailed(int errCode, String errMsg, TPDAPIHelper.TPDAPI tpdApi) {
    switch (tpdApi) {
      case GetLinePayPrime:
        if (failureCallback != null) {
          failureCallback.onFailure(errCode, errMsg);
        }
        TPDAPIHelper.getFraudId(context, TPDSetup.getInstance(context).getAppID(), TPDSetup.getInstance(context).getAppKey(), TPDSetup.getInstance(context).getStoredC1(), this);
        TPDReporter.sendApiFailedReport(context, tpdApi, "", errCode, errMsg, "", "");
        break;
      case GetFraudId:
        SDKLog.d("TPDLinePay", " Get fraud id failed :" + errMsg);
        TPDReporter.sendApiFailedReport(context, tpdApi, "", errCode, errMsg, "", "");
        break;
      case ConfirmLinePay:
        if (resultListener != null) {
          resultListener.onParseFail(errCode, errMsg);
        }
        TPDReporter.sendApiFailedReport(context, tpdApi, "", errCode, errMsg, "", "");
        break;
      default:
        SDKLog.e("TPDLinePay", "Wrong tpdApi:" + tpdApi);
    }
  }

  @Override
  public void onTaskSuccess(JSONObject data, TPDAPIHelper.TPDAPI tpdApi) {
    switch (tpdApi) {
      case GetLinePayPrime:
        try {
          String prime = data.getString("prime");
          String cs_key = data.getString("cs_key");
          TPDSetup.getInstance(context).saveCsKey(cs_key);
          if (successCallback != null) {
            successCallback.onSuccess(prime, new TPDCardInfo("", "", "", 0, 0, "", "", ""));
          }
        } catch (JSONException e) {
          if (failureCallback != null) {
            failureCallback.onFailure(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN);
          }
        }
        TPDAPIHelper.getFraudId(context, TPDSetup.getInstance(context).getAppID(), TPDSetup.getInstance(context).getAppKey(), TPDSetup.getInstance(context).getStoredC1(), this);
        break;
      case GetFraudId:
        try {
          String c1 = data.getString("c1");
          TPDSetup.getInstance(context).saveC1(c1);
        } catch (Exception e) {
          SDKLog.d("TPDLinePay", " exception while get fraud id :" + e.getMessage());
        }
        break;
      // Confirmation needs all four fields. status arrives as a string and is parsed to an int, so
      // a non-numeric status ends in onParseFail with ERROR_UNKNOWN, just as a missing field does.
      case ConfirmLinePay:
        try {
          String status = data.getString("status");
          String recTradeId = data.getString("rec_trade_id");
          String bankTransactionId = data.getString("bank_transaction_id");
          String orderNumber = data.getString("order_number");
          if (resultListener != null) {
            resultListener.onParseSuccess(TPDLinePayResult.generateTPDLinePayResult(
              Integer.parseInt(status),
              recTradeId,
              bankTransactionId,
              orderNumber));
          }
        } catch (Exception e) {
          if (resultListener != null) {
            resultListener.onParseFail(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN);
          }
        }
        break;
      default:
        SDKLog.e("TPDLinePay", "Wrong tpdApi:" + tpdApi);
    }
  }

  /**
   * Checks the returning Uri in order: it must be non-empty, contain the saved launch URI and
   * carry the action and url_id query parameters. The first failed check calls onParseFail and
   * stops. Only then is confirmLinePay sent; its reply reaches the listener stored here through
   * onTaskSuccess or onTaskFailed.
   */
  public void parseToLinePayResult(Context context, Uri uri, TPDLinePayResultListener linePayResultListener) {
    if (linePayResultListener == null) {
      Log.e("TPDLinePay", "TPDLinePayResultListener must be given.");
    }
    this.resultListener = linePayResultListener;

    if (uri == null || uri.toString().isEmpty()) {
      linePayResultListener.onParseFail(TPDErrorConstants.ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, TPDErrorConstants.MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
      return;
    }

    SDKLog.d("TPDLinePay", "Now parsing incoming intent:" + uri.toString());

    if (!uri.toString().contains(TPDSetup.getInstance(context).getMerchantAppLaunchUri())) {
      linePayResultListener.onParseFail(TPDErrorConstants.ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, TPDErrorConstants.MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
      return;
    }
    // getQueryParameter throws for non-hierarchical Uris such as mailto:x, and the catch turns
    // that into the same parse failure.
    try {
      if (uri.getQueryParameter("action") == null) {
        linePayResultListener.onParseFail(TPDErrorConstants.ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, TPDErrorConstants.MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
        return;
      }
      if (uri.getQueryParameter("url_id") == null) {
        linePayResultListener.onParseFail(TPDErrorConstants.ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, TPDErrorConstants.MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
        return;
      }
    } catch (Exception e) {
      linePayResultListener.onParseFail(TPDErrorConstants.ERROR_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT, TPDErrorConstants.MSG_TPDLINEPAY_INVALID_DATA_FOR_PARSING_LINEPAY_RESULT);
      return;
    }
    TPDAPIHelper.confirmLinePay(context, uri.getQueryParameter("action"), uri.getQueryParameter("url_id"), TPDLinePay.this);
  }

  /**
   * The stored context is the application context, so FLAG_ACTIVITY_NEW_TASK is required to start
   * an activity from it.
   */
  public void redirectWithUrl(String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
