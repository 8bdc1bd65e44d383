// Stand-in for the Android Pay wallet fragment style (buy button text, look and width).
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    int buyButtonText;
    int buyButtonAppearance;
    int buyButtonWidth = -2;

    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        this.buyButtonText = buyButtonText;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int buyButtonAppearance) {
        this.buyButtonAppearance = buyButtonAppearance;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int buyButtonWidth) {
        this.buyButtonWidth = buyButtonWidth;
        return this;
    }
}
