// Stand-in for the Google Pay / Android Pay Wallet entry point. The wallet of this host holds no
// card by default: not ready to pay, and every payment request ends with no payment. Only tests
// put a card in it (the paymentToken field, set from the tests), whose token then pays every request.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class Wallet {
    public static final Api<WalletOptions> API = new Api<>("Wallet.API");
    public static final Payments Payments = new Payments();

    private static String paymentToken;

    private Wallet() {
    }

    static boolean hasCard() {
        return paymentToken != null;
    }

    /** A finished payment task: the wallet's data, or cancelled when the wallet has no card. */
    static <T> Task<T> pay(T paid) {
        return hasCard() ? Task.forResult(paid)
                : Task.<T>forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
    }

    static String getPaymentToken() {
        return paymentToken;
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {
        private final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_TEST;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }

    /** The Android Pay calls made through a GoogleApiClient. */
    public static final class Payments {
        private Payments() {
        }

        public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
            if (client.getApiOptions(API) == null) {
                return new PendingResult<>(new BooleanResult(new Status(CommonStatusCodes.DEVELOPER_ERROR), false));
            }
            return new PendingResult<>(new BooleanResult(new Status(CommonStatusCodes.SUCCESS), hasCard()));
        }

        /** What the buy button asks for: a masked wallet naming a new transaction. */
        public void loadMaskedWallet(Activity activity, MaskedWalletRequest request, int requestCode) {
            MaskedWallet maskedWallet = hasCard() ? new MaskedWallet(UUID.randomUUID().toString()) : null;
            AutoResolveHelper.resolveTask(pay(maskedWallet), activity, requestCode);
        }

        public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
            FullWallet fullWallet = hasCard() ? new FullWallet(request.getGoogleTransactionId(), paymentToken) : null;
            AutoResolveHelper.resolveTask(pay(fullWallet), client.getActivity(), requestCode);
        }
    }
}
