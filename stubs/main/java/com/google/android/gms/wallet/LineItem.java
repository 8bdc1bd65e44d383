// Stand-in for the Android Pay cart line item, kept as JSON.
package com.google.android.gms.wallet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the library's LineItem, this one has no getters and no setRole, and its values live only
 * in the json field.
 */
public final class LineItem {
    final JSONObject json = new JSONObject();

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final LineItem item = new LineItem();

        private Builder put(String key, Object value) {
            try {
                item.json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return put("currencyCode", currencyCode);
        }

        public Builder setDescription(String description) {
            return put("description", description);
        }

        public Builder setQuantity(String quantity) {
            return put("quantity", quantity);
        }

        public Builder setUnitPrice(String unitPrice) {
            return put("unitPrice", unitPrice);
        }

        public Builder setTotalPrice(String totalPrice) {
            return put("totalPrice", totalPrice);
        }

        public LineItem build() {
            return item;
        }
    }
}
