// Stand-in for the Android Pay full wallet: the paid transaction with its payment token.
package com.google.android.gms.wallet;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable, AutoResolvableResult {
    private final String googleTransactionId;
    private final String token;

    FullWallet(String googleTransactionId, String token) {
        this.googleTransactionId = googleTransactionId;
        this.token = token;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return new PaymentMethodToken(token);
    }

    @Override
    public void putIntoIntent(Intent data) {
        data.putExtra(WalletConstants.EXTRA_FULL_WALLET, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the transaction id and the token go into the parcel. The Android Pay full wallet
        // also carries buyer, card and address details, which have no counterpart here.
        dest.writeString(googleTransactionId);
        dest.writeString(token);
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel source) {
            return new FullWallet(source.readString(), source.readString());
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}
