// Stand-in for the Google Pay / Android Pay tokenization parameters (type and its parameters).
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the type and parameters only in a JSON object, nesting the parameters object by reference;
 * the Google Play services class has getters for both.
 */
public final class PaymentMethodTokenizationParameters {
    final JSONObject json = new JSONObject();
    private final JSONObject parameters = new JSONObject();

    private PaymentMethodTokenizationParameters() {
        try {
            json.put("parameters", parameters);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final PaymentMethodTokenizationParameters built = new PaymentMethodTokenizationParameters();

        public Builder setPaymentMethodTokenizationType(int type) {
            try {
                built.json.put("type", type);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder addParameter(String name, String value) {
            try {
                built.parameters.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return built;
        }
    }
}
