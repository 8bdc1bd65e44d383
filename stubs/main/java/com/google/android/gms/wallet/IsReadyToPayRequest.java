// Stand-in for the Google Pay readiness request; kept as JSON (built or given), read back by toJson.
package com.google.android.gms.wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IsReadyToPayRequest {
    private final JSONObject json;

    private IsReadyToPayRequest(JSONObject json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        try {
            return new IsReadyToPayRequest(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String toJson() {
        return json.toString();
    }

    public static final class Builder {
        private final JSONArray allowedPaymentMethods = new JSONArray();
        private final JSONArray allowedCardNetworks = new JSONArray();

        public Builder addAllowedPaymentMethod(int paymentMethod) {
            allowedPaymentMethods.put(paymentMethod);
            return this;
        }

        public Builder addAllowedCardNetwork(int cardNetwork) {
            allowedCardNetworks.put(cardNetwork);
            return this;
        }

        public IsReadyToPayRequest build() {
            try {
                return new IsReadyToPayRequest(new JSONObject()
                        .put("allowedPaymentMethods", allowedPaymentMethods)
                        .put("allowedCardNetworks", allowedCardNetworks));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
