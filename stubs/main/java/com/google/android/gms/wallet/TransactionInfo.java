// Stand-in for the Google Pay transaction info (price, its status and currency).
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values live in a JSON object; build() accepts any missing field, and the getters then give null,
 * or 0 for the status.
 */
public final class TransactionInfo {
    final JSONObject json = new JSONObject();

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getTotalPrice() {
        return json.optString("totalPrice", null);
    }

    public int getTotalPriceStatus() {
        return json.optInt("totalPriceStatus");
    }

    public String getCurrencyCode() {
        return json.optString("currencyCode", null);
    }

    public static final class Builder {
        private final TransactionInfo info = new TransactionInfo();

        private Builder put(String key, Object value) {
            try {
                info.json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            return put("totalPrice", totalPrice);
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            return put("totalPriceStatus", totalPriceStatus);
        }

        public Builder setCurrencyCode(String currencyCode) {
            return put("currencyCode", currencyCode);
        }

        public TransactionInfo build() {
            return info;
        }
    }
}
