// Stand-in for the Android Pay cart (currency, total and line items), kept as JSON.
package com.google.android.gms.wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Unlike the library's Cart, this one has no getters such as getCurrencyCode, and its values live
 * only in the json field.
 */
public final class Cart {
    final JSONObject json = new JSONObject();

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Cart cart = new Cart();

        private Builder put(String key, Object value) {
            try {
                cart.json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return put("currencyCode", currencyCode);
        }

        public Builder setTotalPrice(String totalPrice) {
            return put("totalPrice", totalPrice);
        }

        public Builder setLineItems(List<LineItem> lineItems) {
            JSONArray items = new JSONArray();
            for (LineItem item : lineItems) {
                items.put(item.json);
            }
            return put("lineItems", items);
        }

        public Cart build() {
            return cart;
        }
    }
}
