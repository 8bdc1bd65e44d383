// Stand-in for the Android Pay wallet fragment options.
package com.google.android.gms.wallet.fragment;

/**
 * Options sit in package fields with no getters; the fragment reads only the style, for its buy
 * button's width.
 */
public final class WalletFragmentOptions {
    int environment;
    WalletFragmentStyle fragmentStyle = new WalletFragmentStyle();
    int theme;
    int mode;

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final WalletFragmentOptions options = new WalletFragmentOptions();

        public Builder setEnvironment(int environment) {
            options.environment = environment;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle fragmentStyle) {
            options.fragmentStyle = fragmentStyle;
            return this;
        }

        public Builder setTheme(int theme) {
            options.theme = theme;
            return this;
        }

        public Builder setMode(int mode) {
            options.mode = mode;
            return this;
        }

        public WalletFragmentOptions build() {
            return options;
        }
    }
}
