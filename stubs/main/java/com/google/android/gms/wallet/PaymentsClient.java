// Stand-in for the Google Pay PaymentsClient, answering from this host's wallet (see Wallet).
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Task.forResult(Wallet.hasCard());
    }

    /** Pays with the wallet's card: the payment data carries its token under the request's API version. */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        PaymentData paid = null;
        if (Wallet.hasCard()) {
            try {
                JSONObject asked = new JSONObject(request.toJson());
                JSONObject tokenizationData = new JSONObject().put("type", "PAYMENT_GATEWAY").put("token", Wallet.getPaymentToken());
                paid = new PaymentData(new JSONObject()
                        .put("apiVersion", asked.optInt("apiVersion", 1))
                        .put("apiVersionMinor", asked.optInt("apiVersionMinor", 0))
                        .put("paymentMethodData", new JSONObject().put("type", "CARD").put("tokenizationData", tokenizationData))
                        .toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return Wallet.pay(paid);
    }
}
