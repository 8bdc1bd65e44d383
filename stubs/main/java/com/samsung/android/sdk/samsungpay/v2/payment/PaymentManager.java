// Stand-in for the Samsung Pay SDK in-app payment sheet, played by this host's wallet (see
// SpaySdk): with no wallet the payment fails; with one, the sheet shows its card (the caller may
// update the amount), then the user pays with its token or cancels.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager extends SpaySdk {
    private PaymentInfo shownPayment;

    public PaymentManager(Context context, PartnerInfo partnerInfo) {
        super(context, partnerInfo);
    }

    public void startInAppPay(PaymentInfo paymentInfo, final TransactionInfoListener listener) {
        shownPayment = paymentInfo;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (walletCardBrand == null) {
                    listener.onFailure(ERROR_SPAY_PKG_NOT_FOUND, new Bundle());
                    return;
                }
                listener.onCardInfoUpdated(new CardInfo(walletCardBrand));
                if (userCancels) {
                    listener.onFailure(ERROR_USER_CANCELED, new Bundle());
                    return;
                }
                try {
                    JSONObject threeDS = new JSONObject().put("type", "S").put("version", "100").put("data", walletToken);
                    String credential = new JSONObject().put("3DS", threeDS)
                            .put("payment_card_brand", walletCardBrand)
                            .put("payment_last4_fpan", walletCardLast4)
                            .put("merchant_ref", shownPayment.getOrderNumber())
                            .put("amount", shownPayment.getAmount().getTotalPrice())
                            .toString();
                    listener.onSuccess(shownPayment, credential, new Bundle());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Shows the new amount on the open sheet. */
    public void updateAmount(PaymentInfo.Amount amount) {
        shownPayment.amount = amount;
    }

    public interface TransactionInfoListener {
        void onAddressUpdated(PaymentInfo paymentInfo);

        void onCardInfoUpdated(CardInfo cardInfo);

        void onFailure(int errorCode, Bundle bundle);

        void onSuccess(PaymentInfo paymentInfo, String paymentCredential, Bundle bundle);
    }
}
