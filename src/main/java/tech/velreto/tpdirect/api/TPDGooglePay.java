/*
 * Wraps Google Pay card payments. isGooglePayAvailable builds a readiness request from the
 * merchant's card networks and auth methods, creates the PaymentsClient and reports the answer to
 * a listener. requestPayment then builds the full payment request and hands it to
 * AutoResolveHelper, so the result comes back to the activity's onActivityResult. getPrime takes
 * the gateway token from the returned PaymentData and posts it to the backend. This object is the
 * task listener for that call, so onTaskSuccess and onTaskFailed route the prime or the error to
 * the callbacks stored by getPrime. After each prime attempt, successful or not, a fraud id
 * request runs and any c1 it returns is saved in TPDSetup for the next call.
 */
package tech.velreto.tpdirect.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDGooglePayListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.exception.TPDGooglePayException;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

public class TPDGooglePay implements TPDTaskListener {
  // Wallet environment: 1 = production, 3 = test
  private int environment = WalletConstants.ENVIRONMENT_TEST;
  /**
   * Set only by isGooglePayAvailable and used by requestPayment, so availability must be checked
   * first on the same instance.
   */
  private PaymentsClient paymentsClient;
  private TPDMerchant merchant;
  private TPDConsumer consumer;
  private String paymentToken;
  private Activity activity;
  private Context context;
  private TPDSetup setup;
  /**
   * Stored by getPrime and read later by the task listener methods. A second getPrime made before
   * the first finishes replaces both callbacks.
   */
  private TPDTokenSuccessCallback successCallback;
  private TPDTokenFailureCallback failureCallback;

  /**
   * Needs all three arguments. If any of them is null, it only logs, and every field keeps its
   * default value.
   */
  public TPDGooglePay(Activity activity, TPDMerchant merchant, TPDConsumer consumer) {
    if (activity != null && merchant != null && consumer != null) {
      this.merchant = merchant;
      this.consumer = consumer;
      // The environment is read once, from the global TPDSetup server type. Changing the server
      // type afterwards does not affect this instance.
      environment = TPDSetup.getServerType().equals(TPDServerType.Production) ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST;
      this.activity = activity;
      // The application context serves string resources, reports and TPDSetup. The activity is
      // kept for the payments client and the resolution UI.
      this.context = activity.getApplicationContext();
      this.setup = TPDSetup.getInstance(context);
    } else {
      Log.e("TPDGooglePay", "Incomplete parameters for TPDGooglePay constructor.");
    }
  }

  /**
   * Assembles a Google Pay API version 2 request as JSON: the CARD method from cardPaymentMethod
   * plus a PAYMENT_GATEWAY tokenization spec, then the transaction, the merchant name and the
   * consumer contact options. The result is parsed with PaymentDataRequest.fromJson. A
   * TPDGooglePayException from cardPaymentMethod propagates to the caller.
   */
  private PaymentDataRequest buildPaymentDataRequest(TransactionInfo transactionInfo) throws Exception {
    JSONObject tokenizationSpecification = new JSONObject();
    tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
    tokenizationSpecification.put(
      "parameters",
      new JSONObject()
        .put("gateway", context.getString(R.string.gateway_processor_name))
        .put("gatewayMerchantId", "tappay"));
    JSONObject cardPaymentMethod = cardPaymentMethod();
    cardPaymentMethod.put("tokenizationSpecification", tokenizationSpecification);
    JSONObject paymentDataRequestJson = baseRequest();
    paymentDataRequestJson.put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod));
    JSONObject transactionInfoJsonObject = new JSONObject();
    // The price is passed through without reformatting. The integer status is mapped to the API's
    // string value, so status 2 becomes ESTIMATED.
    transactionInfoJsonObject.put("totalPrice", transactionInfo.getTotalPrice());
    transactionInfoJsonObject.put("totalPriceStatus", toTotalPriceStatus(transactionInfo.getTotalPriceStatus()));
    transactionInfoJsonObject.put("currencyCode", transactionInfo.getCurrencyCode());
    paymentDataRequestJson.put("transactionInfo", transactionInfoJsonObject);
    paymentDataRequestJson.put("merchantInfo", new JSONObject().put("merchantName", merchant.getMerchantName()));
    paymentDataRequestJson.put("emailRequired", consumer.isEmailRequired());
    // Shipping fields are added only when the consumer requires them. phoneNumberRequired sits
    // inside shippingAddressParameters, so a phone number is requested only together with a
    // shipping address.
    if (consumer.isShippingAddressRequired()) {
      paymentDataRequestJson.put("shippingAddressRequired", true);
      JSONObject shippingAddressParameters = new JSONObject();
      shippingAddressParameters.put("phoneNumberRequired", consumer.isPhoneNumberRequired());
      paymentDataRequestJson.put("shippingAddressParameters", shippingAddressParameters);
    }
    return PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
  }

  // Total price status: 1 = not currently known, 2 = estimated, anything else = final
  private String toTotalPriceStatus(int androidTotalPriceStatus) {
    switch (androidTotalPriceStatus) {
      case 1:
        return "NOT_CURRENTLY_KNOWN";
      case 2:
        return "ESTIMATED";
      default:
        return "FINAL";
    }
  }

  /**
   * Maps card types by their numeric value, 1 to 4, to network names, and skips any other value.
   * The set drops repeats, so the values 2, 2, 9 yield only VISA.
   */
  private HashSet<String> toCardNetworkNames(TPDCard.CardType[] supportedNetworks) {
    HashSet<String> cardNetworks = new HashSet<>();
    for (int i = 0; i < supportedNetworks.length; i++) {
      switch (supportedNetworks[i].getValue()) {
        case 1:
          cardNetworks.add("JCB");
          break;
        case 2:
          cardNetworks.add("VISA");
          break;
        case 3:
          cardNetworks.add("MASTERCARD");
          break;
        case 4:
          cardNetworks.add("AMEX");
          break;
      }
    }
    return cardNetworks;
  }

  /**
   * Keeps the order of the merchant's array and writes each method's getValue. Repeats are not
   * removed.
   */
  private JSONArray toAuthMethodsArray(TPDCard.AuthMethod[] supportedAuthMethods) {
    JSONArray array = new JSONArray();
    for (TPDCard.AuthMethod method : supportedAuthMethods) {
      array.put(method.getValue());
    }
    return array;
  }

  /**
   * Returns a new object on every call, so the readiness request and the payment request never
   * share one JSON instance.
   */
  private JSONObject baseRequest() throws JSONException {
    return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
  }

  /**
   * Builds the CARD payment method used by both requests. It has no tokenizationSpecification;
   * buildPaymentDataRequest adds one for the payment request only.
   */
  private JSONObject cardPaymentMethod() throws JSONException, TPDGooglePayException {
    JSONObject cardPaymentMethod = new JSONObject();
    cardPaymentMethod.put("type", "CARD");
    JSONArray cardNetworks = new JSONArray();
    for (String network : toCardNetworkNames(merchant.getSupportedNetworks())) {
      cardNetworks.put(network);
    }
    // TPDMerchant defaults to two auth methods, so this throws only when a caller has set a null
    // or empty array. isGooglePayAvailable turns that exception into a false result that carries
    // its message.
    if (merchant.getSupportedAuthMethods() != null && merchant.getSupportedAuthMethods().length > 0) {
      JSONArray authMethods = toAuthMethodsArray(merchant.getSupportedAuthMethods());
      JSONObject parameters =
        new JSONObject().put("allowedAuthMethods", authMethods).put("allowedCardNetworks", cardNetworks);
      cardPaymentMethod.put("parameters", parameters);
    } else {
      throw new TPDGooglePayException("Auth methods cannot be null or empty.");
    }
    return cardPaymentMethod;
  }

  /**
   * Stores the callbacks first so the task listener methods can reach them. It then reads
   * paymentMethodData.tokenizationData.token and posts it with the app id, the key and the stored
   * c1. A null PaymentData fails at once. Malformed JSON or any other exception is only reported,
   * and neither callback fires.
   */
  public void getPrime(PaymentData paymentData, TPDTokenSuccessCallback successCallback, TPDTokenFailureCallback failureCallback) {
    try {
      this.successCallback = successCallback;
      this.failureCallback = failureCallback;
      if (paymentData == null) {
        if (failureCallback != null) {
          failureCallback.onFailure(TPDErrorConstants.ERROR_CAN_NOT_OBTAIN_PAYMENT_DATA, TPDErrorConstants.MSG_CAN_NOT_OBTAIN_PAYMENT_DATA);
        }
        return;
      }
      JSONObject paymentDataJson = new JSONObject(paymentData.toJson());
      paymentToken = paymentDataJson.getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token");
      TPDAPIHelper.getGooglePayPrime(context, TPDSetup.getInstance(context).getAppID(), TPDSetup.getInstance(context).getAppKey(), paymentToken, TPDSetup.getInstance(context).getStoredC1(), this);
    } catch (Exception e) {
      TPDReporter.sendExceptionHappendReport(context, e);
    }
  }

  public void isGooglePayAvailable(TPDGooglePayListener listener) {
    // With no listener the check has nowhere to report, so nothing is requested.
    if (listener == null) {
      Log.w("TPDGooglePay", "Need to add TPDGooglePayListener for checking Networks");
      return;
    }
    try {
      JSONObject isReadyToPayJson = baseRequest();
      // cardPaymentMethod may throw TPDGooglePayException, which the handler below reports as
      // false with its message.
      isReadyToPayJson.put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod()));
      IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
      if (request == null) {
        return;
      }
      Wallet.WalletOptions options = new Wallet.WalletOptions.Builder().setEnvironment(environment).build();
      // The client created here is the one requestPayment reuses.
      paymentsClient = Wallet.getPaymentsClient(activity, options);
      Task<Boolean> task = paymentsClient.isReadyToPay(request);
      // Runs asynchronously. getResult(ApiException.class) rethrows a failed task as ApiException,
      // which is reported as false with the status code's name. A plain false result carries an
      // empty message.
      task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
        @Override
        public void onComplete(Task<Boolean> task) {
          try {
            if (task.getResult(ApiException.class)) {
              listener.onReadyToPayChecked(true, "");
            } else {
              listener.onReadyToPayChecked(false, "");
            }
          } catch (ApiException exception) {
            listener.onReadyToPayChecked(false, CommonStatusCodes.getStatusCodeString(exception.getStatusCode()));
          }
        }
      });
    } catch (TPDGooglePayException e) {
      listener.onReadyToPayChecked(false, e.getMessage());
    } catch (Exception e) {
      TPDReporter.sendExceptionHappendReport(context, e);
    }
  }

  @Override
  public void onTaskFailed(int errorCode, String message, TPDAPIHelper.TPDAPI tpdApi) {
    switch (tpdApi) {
      case GetGooglePayPrime:
        if (failureCallback != null) {
          failureCallback.onFailure(errorCode, message);
        }
        TPDAPIHelper.getFraudId(context, TPDSetup.getInstance(context).getAppID(), TPDSetup.getInstance(context).getAppKey(), TPDSetup.getInstance(context).getStoredC1(), this);
        TPDReporter.sendApiFailedReport(context, tpdApi, "", errorCode, message, "", "");
        break;
      case GetFraudId:
        SDKLog.d("TPDGooglePay", " Get fraud id failed :" + message);
        TPDReporter.sendApiFailedReport(context, tpdApi, "", errorCode, message, "", "");
        break;
      default:
        SDKLog.e("TPDGooglePay", "Wrong tpdApi:" + tpdApi);
    }
  }

  @Override
  public void onTaskSuccess(JSONObject data, TPDAPIHelper.TPDAPI tpdApi) {
    switch (tpdApi) {
      case GetGooglePayPrime:
        try {
          String prime = data.getString("prime");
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
          // The next prime request sends this c1 through getStoredC1. If c1 is missing, saveC1 is
          // not called and the stored value stays as it was.
          String c1 = data.getString("c1");
          TPDSetup.getInstance(context).saveC1(c1);
        } catch (Exception e) {
          SDKLog.d("TPDGooglePay", " exception while get fraud id :" + e.getMessage());
        }
        break;
      default:
        SDKLog.e("TPDGooglePay", "Wrong tpdApi:" + tpdApi);
        break;
    }
  }

  /**
   * paymentsClient is created in isGooglePayAvailable, so that method must run first on this
   * instance. The sheet's result arrives in the activity's onActivityResult under requestCode, and
   * the PaymentData found there is what getPrime takes. Configuration errors are only logged;
   * other exceptions are reported.
   */
  public void requestPayment(TransactionInfo transactionInfo, int requestCode) {
    try {
      PaymentDataRequest request = buildPaymentDataRequest(transactionInfo);
      if (request != null) {
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), activity, requestCode);
      }
    } catch (TPDGooglePayException e) {
      Log.e("TPDGooglePay", e.getMessage());
    } catch (Exception e) {
      TPDReporter.sendExceptionHappendReport(context, e);
    }
  }
}
