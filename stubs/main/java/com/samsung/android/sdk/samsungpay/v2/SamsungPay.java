// Stand-in for the Samsung Pay SDK status check, answering from this host's wallet (see SpaySdk).
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Status comes from the service id and the test wallet, not from an installed Samsung Pay app.
 */
public class SamsungPay extends SpaySdk {
    public SamsungPay(Context context, PartnerInfo partnerInfo) {
        super(context, partnerInfo);
    }

    public void getSamsungPayStatus(final StatusListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                if (partnerInfo.getServiceId() == null || partnerInfo.getServiceId().isEmpty()) {
                    listener.onFail(ERROR_SPAY_SETUP_NOT_COMPLETED, bundle);
                } else if (walletCardBrand == null) {
                    bundle.putInt(EXTRA_ERROR_REASON, ERROR_SPAY_PKG_NOT_FOUND);
                    listener.onSuccess(SPAY_NOT_SUPPORTED, bundle);
                } else {
                    listener.onSuccess(SPAY_READY, bundle);
                }
            }
        });
    }
}
