// Stand-in for the Android Pay masked wallet: the buyer's choice, named by a transaction id.
package com.google.android.gms.wallet;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable, AutoResolvableResult {
    private final String googleTransactionId;

    MaskedWallet(String googleTransactionId) {
        this.googleTransactionId = googleTransactionId;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    @Override
    public void putIntoIntent(Intent data) {
        data.putExtra(WalletConstants.EXTRA_MASKED_WALLET, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the transaction id goes into the parcel. The Android Pay masked wallet also carries
        // the buyer's email, addresses and card details, which this one lacks.
        dest.writeString(googleTransactionId);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel source) {
            return new MaskedWallet(source.readString());
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
