// Stand-in for the Android Pay full wallet request: the masked wallet's transaction and the cart.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private String googleTransactionId;
    private Cart cart;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public static final class Builder {
        private final FullWalletRequest request = new FullWalletRequest();

        public Builder setGoogleTransactionId(String googleTransactionId) {
            request.googleTransactionId = googleTransactionId;
            return this;
        }

        /**
         * The cart is stored, but there is no getCart to read it back as the Android Pay request
         * has.
         */
        public Builder setCart(Cart cart) {
            request.cart = cart;
            return this;
        }

        public FullWalletRequest build() {
            return request;
        }
    }
}
