/*
 * Runs a Samsung Pay in-app payment and turns its result into a prime from the backend.
 * isSamsungPayAvailable asks the Samsung Pay SDK for its status. getPrime saves the callbacks and
 * starts an InAppPayment, whose onSuccess reads the last four digits and brand from the Samsung
 * Pay result, stores them on the outer instance and sends the whole result to the backend. The
 * shared taskListener receives that answer, builds the card info from the stored digits and card
 * type, and calls the saved callbacks. After every prime answer it requests a fraud id and saves
 * the returned c1 in TPDSetup for later requests.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.callback.TPDSamsungPayStatusListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.constant.TPDErrorConstants;
import tech.velreto.tpdirect.model.TPDTaskListener;
import tech.velreto.tpdirect.utils.CardTypeMapper;
import tech.velreto.tpdirect.utils.SDKLog;
import tech.velreto.tpdirect.utils.SamsungPayErrorCodeUtil;

public class TPDSamsungPay {
    private Context context;
    private TPDTokenSuccessCallback successCallback;
    private TPDTokenFailureCallback failureCallback;
    /**
     * Written by InAppPayment.onSuccess and read when the prime arrives, so they hold the card of
     * the most recent payment.
     */
    private String lastFourDigits;
    /**
     * Holds the value from mapCardTypeCode, -1 when the mapper result is not one of the four
     * handled codes.
     */
    private int cardType;
    private TPDMerchant merchant;
    private String partnerId;

    /**
     * One listener for both backend calls. The fraud id requests pass this same listener, so their
     * answers return to its GetFraudId branches.
     */
    private TPDTaskListener taskListener = new TPDTaskListener() {
        @Override
        public void onTaskFailed(int tpdErrorCode, String message, TPDAPIHelper.TPDAPI tpdAPI) {
            // Other API values pass through the switch with no action.
            switch (tpdAPI) {
                case GetSamsungPayPrime:
                    if (failureCallback != null) {
                        failureCallback.onFailure(tpdErrorCode, message);
                    }
                    TPDAPIHelper.getFraudId(
                            context,
                            TPDSetup.getInstance(context).getAppID(),
                            TPDSetup.getInstance(context).getAppKey(),
                            TPDSetup.getInstance(context).getStoredC1(),
                            this
                    );
                    // The failure report carries the Samsung merchant id along with the code and
                    // message.
                    TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetSamsungPayPrime, "", tpdErrorCode, message, merchant.getSamsungMerchantId(), "");
                    break;
                case GetFraudId:
                    SDKLog.d("TPDSamsungPay", " Get fraud id failed :" + message);
                    TPDReporter.sendApiFailedReport(context, TPDAPIHelper.TPDAPI.GetFraudId, "", tpdErrorCode, message, "", "");
                    break;
            }
        }

        @Override
        public void onTaskSuccess(JSONObject json, TPDAPIHelper.TPDAPI tpdAPI) {
            switch (tpdAPI) {
                case GetSamsungPayPrime:
                    try {
                        String prime = json.getString("prime");
                        if (successCallback != null) {
                            // The card info carries only the last four digits and mapped card type
                            // saved by onSuccess; every other field is empty or zero.
                            successCallback.onSuccess(
                                    prime,
                                    new TPDCardInfo("",
                                            lastFourDigits,
                                            "",
                                            cardType,
                                            0,
                                            "", "", ""));
                        }
                    } catch (JSONException e) {
                        if (failureCallback != null) {
                            failureCallback.onFailure(TPDErrorConstants.ERROR_UNKNOWN, TPDErrorConstants.MSG_UNKNOWN);
                        }
                    }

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
                        String c1 = json.getString("c1");
                        // The new c1 replaces the stored one; if the field is missing, only a log
                        // line is written.
                        TPDSetup.getInstance(context).saveC1(c1);
                    } catch (Exception ex) {
                        SDKLog.d("TPDSamsungPay", " exception while get fraud id :" + ex.getMessage());
                    }
                    break;
            }
        }
    };

    public TPDSamsungPay(Context context, String partnerId, TPDMerchant merchant) {
        // Any null argument leaves all fields null, so later calls find no context, partner id or
        // merchant.
        if (context == null || partnerId == null || merchant == null) {
            Log.e("TPDSamsungPay", "Incomplete parameters for TPDSamsungPay constructor.");
            return;
        }

        this.context = context;
        this.merchant = merchant;
        this.partnerId = partnerId;
    }

    /**
     * The four amounts are strings passed unchanged to the Samsung Pay amount builder, with the
     * currency taken from the merchant. A new InAppPayment is made for each call, while the
     * callbacks live on this instance and are replaced each time. Exceptions go to the reporter,
     * not the caller.
     */
    public void getPrime(String itemTotalPrice, String shippingPrice, String tax, String totalPrice, final TPDTokenSuccessCallback successCallback, final TPDTokenFailureCallback failureCallback) {
        try {
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;
            InAppPayment inAppPayment = new InAppPayment(itemTotalPrice, shippingPrice, tax, totalPrice);
            inAppPayment.startPayment();
        } catch (Exception e) {
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }

    /**
     * Renumbers a card type from CardTypeMapper into the code stored in the card info: 1 becomes
     * 3, 2 becomes 1, 3 becomes 2, 4 becomes 5, and anything else -1.
     */
    private int mapCardTypeCode(int tdpCode) {
        switch (tdpCode) {
            case 1:
                return 3;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Holds the amounts for one payment and receives the Samsung Pay transaction events for it.
     * The payment manager made in startPayment is kept so the amount can be sent again later.
     */
    private class InAppPayment implements PaymentManager.TransactionInfoListener {
        private final String itemTotalPrice;
        private final String shippingPrice;
        private final String tax;
        private final String totalPrice;
        private PaymentManager paymentManager;

        InAppPayment(String itemTotalPrice, String shippingPrice, String tax, String totalPrice) {
            this.itemTotalPrice = itemTotalPrice;
            this.shippingPrice = shippingPrice;
            this.tax = tax;
            this.totalPrice = totalPrice;
        }

        private void startPayment() {
            Bundle extraPaymentInfo = new Bundle();

            // The partner info names the in-app payment service type; isSamsungPayAvailable builds
            // the same bundle.
            extraPaymentInfo.putString("PartnerServiceType", SpaySdk.ServiceType.INAPP_PAYMENT.toString());
            PartnerInfo partnerInfo = new PartnerInfo(partnerId, extraPaymentInfo);

            paymentManager = new PaymentManager(context, partnerInfo);

            PaymentInfo paymentInfo = buildPaymentInfo(itemTotalPrice, shippingPrice, tax, totalPrice);

            // Passes this object as the listener, so card changes, failure and success come back
            // to the methods below.
            paymentManager.startInAppPay(paymentInfo, this);
        }

        @Override
        public void onAddressUpdated(PaymentInfo paymentInfo) {
            SDKLog.d("TPDSamsungPay", "onAddressUpdated in  TransactionInfoListener");
        }

        @Override
        public void onCardInfoUpdated(CardInfo cardInfo) {
            SDKLog.d("TPDSamsungPay", "onCardInfoUpdated in  TransactionInfoListener");

            // Rebuilds the amount from the same strings and merchant currency used by
            // buildPaymentInfo, so the updated amount matches the one the payment started with.
            PaymentInfo.Amount amount = new PaymentInfo.Amount.Builder()
                    .setCurrencyCode(merchant.getCurrencyCode())
                    .setItemTotalPrice(itemTotalPrice)
                    .setShippingPrice(shippingPrice)
                    .setTax(tax)
                    .setTotalPrice(totalPrice)
                    .build();


            paymentManager.updateAmount(amount);

        }

        @Override
        public void onFailure(int samsungPayErrorCode, Bundle bundle) {
            SDKLog.d("TPDSamsungPay", "onFailure in  TransactionInfoListener");
            String error;
            int tpdErrorCode;
            // With no failure callback the Samsung Pay error is dropped after the log line above.
            if (failureCallback != null) {
                // -7: the user canceled the payment
                if (samsungPayErrorCode == SpaySdk.ERROR_USER_CANCELED) {
                    tpdErrorCode = TPDErrorConstants.ERROR_TPDSAMSUNGPAY_CANCELED_BY_USER;
                    error = "Samsung Pay canceled by user.";
                } else {
                    tpdErrorCode = TPDErrorConstants.ERROR_TPDSAMSUNGPAY_ERROR_HAPPENED;
                    // Other codes get their readable name from SamsungPayErrorCodeUtil added to
                    // the message.
                    error = "Samsung Pay Error. Error Code:" + samsungPayErrorCode + ", msg:" + SamsungPayErrorCodeUtil.getInstance().getErrorCodeName(samsungPayErrorCode);
                }

                failureCallback.onFailure(tpdErrorCode, error);
            }
        }

        @Override
        public void onSuccess(PaymentInfo paymentInfo, String sPayResultData, Bundle bundle) {
            SDKLog.d("TPDSamsungPay", "onSuccess in  TransactionInfoListener");
            try {
                // The result is parsed only for the last four digits and brand, while the unparsed
                // string is what goes to the backend. A missing field throws; the exception is
                // reported and the flow ends with no callback.
                JSONObject jsonObject = new JSONObject(sPayResultData);
                lastFourDigits = jsonObject.getString("payment_last4_fpan");
                String samsungPayCardType = jsonObject.getString("payment_card_brand");
                int cardTypeBySamsungPayCardType = CardTypeMapper.getCardTypeBySamsungPayCardType(samsungPayCardType);
                // For example, a brand that CardTypeMapper turns into 3 is stored as card type 2.
                cardType = mapCardTypeCode(cardTypeBySamsungPayCardType);

                // The answer goes to taskListener tagged GetSamsungPayPrime, together with the
                // Samsung merchant id and the stored c1.
                TPDAPIHelper.getSamsungPayPrime(
                        context,
                        TPDSetup.getInstance(context).getAppID(),
                        TPDSetup.getInstance(context).getAppKey(),
                        sPayResultData,
                        merchant.getSamsungMerchantId(),
                        TPDSetup.getInstance(context).getStoredC1(),
                        taskListener
                );
            } catch (Exception e) {
                TPDReporter.sendExceptionHappendReport(context, e);
            }
        }
    }

    public void isSamsungPayAvailable(final TPDSamsungPayStatusListener listener) {
        try {
            if (listener == null) {
                Log.w("TPDSamsungPay", "Need to add TPDSamsungPayStatusListener for checking Samsung Pay Availability");
                return;
            }
            Bundle extraPaymentInfo = new Bundle();
            extraPaymentInfo.putString("PartnerServiceType", SpaySdk.ServiceType.INAPP_PAYMENT.toString());
            PartnerInfo partnerInfo = new PartnerInfo(this.partnerId, extraPaymentInfo);

            //Instantiate SamsungPay SDK
            SamsungPay samsungPay = new SamsungPay(context, partnerInfo);
            samsungPay.getSamsungPayStatus(new StatusListener() {
                @Override
                public void onSuccess(int status, Bundle bundle) {
                    // Bundle.getInt gives 0 when the bundle has no errorReason entry.
                    int errorReason = bundle.getInt("errorReason");
                    // Only status 2 means Samsung Pay is ready
                    if (status == SpaySdk.SPAY_READY) {
                        listener.onReadyToPayChecked(true, "");
                    } else {
                        // Any status other than ready reports false, with the name of the error
                        // reason as the message.
                        listener.onReadyToPayChecked(false, SamsungPayErrorCodeUtil.getInstance().getErrorCodeName(errorReason));
                    }
                }

                @Override
                public void onFail(int errorCode, Bundle bundle) {
                    int errorReason = bundle.getInt("errorReason");
                    // A failed status query is reported the same way as a not-ready status.
                    listener.onReadyToPayChecked(false, SamsungPayErrorCodeUtil.getInstance().getErrorCodeName(errorReason));
                }
            });
        } catch (Exception e) {
            // Exceptions, including one thrown while creating the SDK, are reported and the
            // listener gets no answer.
            TPDReporter.sendExceptionHappendReport(context, e);
        }
    }

    /**
     * The merchant supplies the id, name and accepted brands. The request also sets the 3DS
     * protocol, a fixed order number, and no card holder name or recurring option.
     */
    private PaymentInfo buildPaymentInfo(String itemTotalPrice, String shippingPrice, String tax, String totalPrice) {
        final PaymentInfo.Amount amount = new PaymentInfo.Amount.Builder()
                .setCurrencyCode(merchant.getCurrencyCode())
                .setItemTotalPrice(itemTotalPrice)
                .setShippingPrice(shippingPrice)
                .setTax(tax)
                .setTotalPrice(totalPrice)
                .build();

        return new PaymentInfo.Builder()
                .setMerchantId(merchant.getSamsungMerchantId())
                .setOrderNumber("SRFORVISA")
                .setMerchantName(merchant.getMerchantName())
                .setPaymentProtocol(PaymentInfo.PaymentProtocol.PROTOCOL_3DS)
                .setAllowedCardBrands(toSpayBrands(merchant.getSupportedNetworks()))
                .setCardHolderNameEnabled(false)
                .setRecurringEnabled(false)
                .setAmount(amount)
                .build();
    }

    /**
     * The result may be shorter than the input or empty; for example Visa then JCB (values 2, 1)
     * gives a list holding only VISA.
     */
    private List<SpaySdk.Brand> toSpayBrands(TPDCard.CardType[] networks) {
        List<SpaySdk.Brand> spayNetworks = new ArrayList<>();
        for (int i = 0; i < networks.length; i++) {
            // Card type values: 0 unknown, 2 Visa, 3 MasterCard, 4 American Express; others are skipped
            switch (networks[i].getValue()) {
                case 0:
                    spayNetworks.add(SpaySdk.Brand.UNKNOWN_CARD);
                    break;
                case 2:
                    spayNetworks.add(SpaySdk.Brand.VISA);
                    break;
                case 3:
                    spayNetworks.add(SpaySdk.Brand.MASTERCARD);
                    break;
                case 4:
                    spayNetworks.add(SpaySdk.Brand.AMERICANEXPRESS);
                    break;
                default:
                    break;
            }
        }

        return spayNetworks;
    }
}
