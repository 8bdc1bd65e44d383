// Stand-in for the Google Pay payment request; kept as JSON (built or given), read back by toJson.
package com.google.android.gms.wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentDataRequest {
    private final JSONObject json;

    private PaymentDataRequest(JSONObject json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        try {
            return new PaymentDataRequest(new JSONObject(json));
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
        private final JSONObject json = new JSONObject();
        private final JSONArray allowedPaymentMethods = new JSONArray();

        private Builder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /**
         * The settings are kept only in the JSON and read back by toJson. The Google Pay request
         * also has getters such as getTransactionInfo, isEmailRequired and getCardRequirements,
         * which this one lacks.
         */
        public Builder setTransactionInfo(TransactionInfo transactionInfo) {
            return put("transactionInfo", transactionInfo.json);
        }

        public Builder addAllowedPaymentMethod(int paymentMethod) {
            allowedPaymentMethods.put(paymentMethod);
            return put("allowedPaymentMethods", allowedPaymentMethods);
        }

        public Builder setPhoneNumberRequired(boolean required) {
            return put("phoneNumberRequired", required);
        }

        public Builder setEmailRequired(boolean required) {
            return put("emailRequired", required);
        }

        public Builder setShippingAddressRequired(boolean required) {
            return put("shippingAddressRequired", required);
        }

        public Builder setCardRequirements(CardRequirements cardRequirements) {
            return put("cardRequirements", cardRequirements.json);
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return put("paymentMethodTokenizationParameters", parameters.json);
        }

        public PaymentDataRequest build() {
            return new PaymentDataRequest(json);
        }
    }
}
