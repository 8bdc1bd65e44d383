/*
 * Wraps Google Pay for one activity. canUserPayWithGoogle creates the PaymentsClient and asks
 * whether card payment is possible. requestPayment builds a card request from the merchant's
 * networks and the consumer's required fields, then opens the Google Pay sheet. getPrime sends the
 * returned gateway token to the backend, with this instance as the task listener, so the answer
 * reaches onTaskSuccess or onTaskFailed and from there the callbacks saved by the latest getPrime.
 * Every prime answer, good or bad, is followed by a fraud id request whose c1 value is saved in
 * TPDSetup and sent with later requests.
 */
package tech.velreto.tpdirect.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDPayWithGoogleListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.SDKLog;

@Deprecated
public class TPDPayWithGoogle implements TPDTaskListener {
    private Context context;
    /**
     * Created only by canUserPayWithGoogle and reused by requestPayment, so that check must run
     * first.
     */
    private PaymentsClient paymentsClient;
    /**
     * Replaced on each getPrime call and read later when the backend answers.
     */
    private TPDTokenSuccessCallback successCallback;
    private TPDTokenFailureCallback failureCallback;
    private String paymentToken;
    private TPDMerchant merchant;
    private TPDConsumer consumer;
    /**
     * Keeps the test value when the constructor returns early; otherwise it is set from the server
     * type.
     */
    private int environment = WalletConstants.ENVIRONMENT_TEST;
    private Activity activity;
    private TPDSetup setup;
    
    @Deprecated
    public TPDPayWithGoogle(Activity activity, TPDMerchant merchant, TPDConsumer consumer) {
        // Any null argument leaves every other field null, so the later calls depend on values
        // that were never set.
        if (activity == null || merchant == null || consumer == null) {
            Log.e("TPDPayWithGoogle", "Incomplete parameters for TPDPayWithGoogle constructor.");
            return;
        }
        
        this.merchant = merchant;
        this.consumer = consumer;
        // Only TPDServerType.Production selects the production Wallet environment; any other
        // server type stays in test.
        this.environment = TPDSetup.getServerType().equals(TPDServerType.Production) ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST;
        this.activity = activity;
        // The application context serves resources, setup and reporting, while the activity itself
        // is needed for the payments client and to show the payment sheet.
        this.context = activity.getApplicationContext();
        this.setup = TPDSetup.getInstance(context);
    }
    
    /**
     * Allows both plain and tokenized cards, limited to the merchant's networks. Phone, email and
     * shipping address are asked for only as the consumer settings say. The token is made for a
     * payment gateway whose name comes from a string resource.
     */
    private PaymentDataRequest buildPaymentDataRequest(TransactionInfo tx) {
        List<Integer> googleNetworks = new ArrayList<>();
        // Copied into a list because CardRequirements takes a collection of network codes.
        int[] networkCodes = toGoogleNetworkCodes(merchant.getSupportedNetworks());
        for (int networkCode : networkCodes) {
            googleNetworks.add(networkCode);
        }
        
        PaymentDataRequest.Builder paymentDataRequestBuilder = PaymentDataRequest.newBuilder()
                .setTransactionInfo(tx)
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                .setPhoneNumberRequired(consumer.isPhoneNumberRequired())
                .setEmailRequired(consumer.isEmailRequired())
                .setShippingAddressRequired(consumer.isShippingAddressRequired())
                .setCardRequirements(CardRequirements.newBuilder()
                        .addAllowedCardNetworks(googleNetworks)
                        .build());
        
        paymentDataRequestBuilder.setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", context.getString(R.string.gateway_processor_name))
                .addParameter("gatewayMerchantId", "tappay")
                .build()
        );
        
        return paymentDataRequestBuilder.build();
    }
    
    /**
     * Returns an array of the same length and order as the input; for example Visa then JCB
     * (values 2, 1) gives the VISA code, then the JCB code.
     */
    private int[] toGoogleNetworkCodes(TPDCard.CardType[] networks) {
        int[] tokenNetworkCodes = new int[networks.length];
        for (int i = 0; i < networks.length; i++) {
            // Card type values: 1 JCB, 2 Visa, 3 MasterCard, 4 American Express; anything else is "other"
            switch (networks[i].getValue()) {
                case 1:
                    tokenNetworkCodes[i] = WalletConstants.CARD_NETWORK_JCB;
                    break;
                case 2:
                    tokenNetworkCodes[i] = WalletConstants.CARD_NETWORK_VISA;
                    break;
                case 3:
                    tokenNetworkCodes[i] = WalletConstants.CARD_NETWORK_MASTERCARD;
                    break;
                case 4:
                    tokenNetworkCodes[i] = WalletConstants.CARD_NETWORK_AMEX;
                    break;
                default:
                    tokenNetworkCodes[i] = WalletConstants.CARD_NETWORK_OTHER;
                    break;
            }
        }
        
        return tokenNetworkCodes;
    }
    
    @Deprecated
    public void canUserPayWithGoogle(final TPDPayWithGoogleListener listener) {
        try {
            // Without a listener there is nowhere to deliver the answer, so no client is created
            // either.
            if (listener == null) {
                Log.w("TPDPayWithGoogle", "Need to add TPDPayWithGoogleListener for checking Networks");
                return;
            }
            
            // Built in the environment chosen by the constructor and kept for requestPayment.
            paymentsClient = Wallet.getPaymentsClient(activity,
                    new Wallet.WalletOptions.Builder()
                            .setEnvironment(environment)
                            .build());
            
            IsReadyToPayRequest.Builder isReadyToPayRequestBuilder =
                    IsReadyToPayRequest.newBuilder()
                    .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                    .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD);
            
            paymentsClient.isReadyToPay(isReadyToPayRequestBuilder.build())
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            try {
                                // getResult rethrows a failed task as ApiException, which the
                                // catch below treats the same as a false answer: not ready, with
                                // an empty message.
                                boolean result = task.getResult(ApiException.class);
                                if (result) {
                                    listener.onReadyToPayChecked(true, "");
                                } else {
                                    listener.onReadyToPayChecked(false, "");
                                }
                            } catch (ApiException exception) {
                                listener.onReadyToPayChecked(false, "");
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception is sent to the reporter instead of reaching the caller, and the
            // listener then gets no answer.
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }
    
    @Deprecated
    public void getPrime(PaymentData paymentData, TPDTokenSuccessCallback successCallback, TPDTokenFailureCallback failureCallback) {
        try {
            // Saved before the null check so the same pair receives the result of the backend call
            // made below.
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;
            
            if (paymentData == null) {
                if (failureCallback != null) {
                    failureCallback.onFailure(TPDErrorConstants.ERROR_CAN_NOT_OBTAIN_PAYMENT_DATA, TPDErrorConstants.MSG_CAN_NOT_OBTAIN_PAYMENT_DATA);
                }
                return;
            }
            // The token string from Google Pay is what the backend exchanges for a prime.
            paymentToken = paymentData.getPaymentMethodToken()
                    .getToken();
            
            // The answer comes back tagged GetGooglePayPrime, and the c1 stored by an earlier
            // fraud id call is sent along.
            TPDAPIHelper.getGooglePayPrime(
                    context,
                    TPDSetup.getInstance(context).getAppID(),
                    TPDSetup.getInstance(context).getAppKey(),
                    paymentToken,
                    TPDSetup.getInstance(context).getStoredC1(),
                    this
            );
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }
    
    @Override
    public void onTaskFailed(int tpdErrorCode, String message, TPDAPIHelper.TPDAPI tpdAPI) {
        // Answers for any other API are only logged as errors.
        switch (tpdAPI) {
            case GetGooglePayPrime:
                if (failureCallback != null) {
                    failureCallback.onFailure(tpdErrorCode, message);
                }
                // A fraud id refresh follows even a failed prime request, so the next request
                // carries a fresh c1.
                TPDAPIHelper.getFraudId(
                        context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        TPDSetup.getInstance(context).getStoredC1(),
                        this
                );
                // The report names the API, code and message and leaves its other fields empty.
                TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetGooglePayPrime, "", tpdErrorCode, message, "", "");
                break;
            case GetFraudId:
                SDKLog.d("TPDPayWithGoogle", " Get fraud id failed :" + message);
                TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetFraudId, "", tpdErrorCode, message, "", "");
                break;
            default:
                SDKLog.e("TPDPayWithGoogle", "Wrong tpdApi:" + tpdAPI);
        }
    }
    
    @Override
    public void onTaskSuccess(JSONObject json, TPDAPIHelper.TPDAPI tpdAPI) {
        switch (tpdAPI) {
            case GetGooglePayPrime:
                try {
                    String prime = json.getString("prime");
                    if (successCallback != null) {
                        // Google Pay gives no card details here, so the card info is all empty
                        // strings and zeros.
                        successCallback.onSuccess(prime, new TPDCardInfo("", "", "", 0, 0, "", "", ""));
                    }
                } catch (JSONException e) {
                    // A response without a prime field reaches the caller as an unknown error.
                    if (failureCallback != null) {
                        failureCallback.onFailure(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN);
                    }
                }
    
                // Runs whether or not the prime could be read above.
                TPDAPIHelper.getFraudId(
                        context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        TPDSetup.getInstance(context).getStoredC1(),
                        this
                );
                break;
            case GetFraudId:
                try {
                    // The new c1 replaces the stored one; if the field is missing, only a log line
                    // is written and the old value stays.
                    String c1 = json.getString("c1");
                    TPDSetup.getInstance(context).saveC1(c1);
                } catch (Exception ex) {
                    SDKLog.d("TPDPayWithGoogle", " exception while get fraud id :" + ex.getMessage());
                }
                break;
            default:
                SDKLog.e("TPDPayWithGoogle", "Wrong tpdApi:" + tpdAPI);
        }
    }
    
    /**
     * The result comes back through the activity's onActivityResult under requestCode. If
     * canUserPayWithGoogle has not run, the client is unset and the exception is reported instead
     * of thrown.
     */
    @Deprecated
    public void requestPayment(TransactionInfo transactionInfo, int requestCode) {
        try {
            PaymentDataRequest request = buildPaymentDataRequest(transactionInfo);
            
            if (request != null) {
                // resolveTask shows the payment sheet over the activity and delivers the outcome
                // to its onActivityResult under requestCode, where the PaymentData for getPrime
                // can be read.
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request),
                        activity,
                        requestCode);
            }
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }
}
