// Stand-in for the Android Pay wallet fragment start parameters.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * Fields are package-visible with no getters and are read directly by SupportWalletFragment; the
 * Google Play services class has getters for them.
 */
public final class WalletFragmentInitParams {
    MaskedWalletRequest maskedWalletRequest;
    int maskedWalletRequestCode;
    String accountName;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final WalletFragmentInitParams params = new WalletFragmentInitParams();

        public Builder setMaskedWalletRequest(MaskedWalletRequest maskedWalletRequest) {
            params.maskedWalletRequest = maskedWalletRequest;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int maskedWalletRequestCode) {
            params.maskedWalletRequestCode = maskedWalletRequestCode;
            return this;
        }

        public Builder setAccountName(String accountName) {
            params.accountName = accountName;
            return this;
        }

        public WalletFragmentInitParams build() {
            return params;
        }
    }
}
