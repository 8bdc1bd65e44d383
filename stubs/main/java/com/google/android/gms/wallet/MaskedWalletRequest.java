// Stand-in for the Android Pay masked wallet request, kept as JSON and read back by toJson.
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

public final class MaskedWalletRequest {
    final JSONObject json = new JSONObject();

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getEstimatedTotalPrice() {
        return json.optString("estimatedTotalPrice", null);
    }

    public String getCurrencyCode() {
        return json.optString("currencyCode", null);
    }

    public static final class Builder {
        private final MaskedWalletRequest request = new MaskedWalletRequest();

        private Builder put(String key, Object value) {
            try {
                request.json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /**
         * The merchant name, phone, shipping, cart and tokenization settings live only in the
         * JSON. The Android Pay request has getters for them, while this one offers only the
         * estimated total price and the currency code.
         */
        public Builder setMerchantName(String merchantName) {
            return put("merchantName", merchantName);
        }

        public Builder setPhoneNumberRequired(boolean required) {
            return put("phoneNumberRequired", required);
        }

        public Builder setShippingAddressRequired(boolean required) {
            return put("shippingAddressRequired", required);
        }

        public Builder setCurrencyCode(String currencyCode) {
            return put("currencyCode", currencyCode);
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            return put("estimatedTotalPrice", estimatedTotalPrice);
        }

        public Builder setCart(Cart cart) {
            return put("cart", cart.json);
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            return put("paymentMethodTokenizationParameters", parameters.json);
        }

        public MaskedWalletRequest build() {
            return request;
        }
    }
}
