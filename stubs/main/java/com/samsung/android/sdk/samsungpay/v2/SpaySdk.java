// Stand-in for the Samsung Pay SDK base class (status and error constants, service types, card
// brands). It also plays this host's Samsung Pay wallet: by default there is none (not ready, and
// a payment fails); only tests put a card in it (the wallet* fields, set from the tests).
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;

public abstract class SpaySdk {
    public static final int SPAY_NOT_SUPPORTED = 0;
    public static final int SPAY_READY = 2;
    public static final String EXTRA_ERROR_REASON = "errorReason";

    public static final int ERROR_NONE = 0;
    public static final int ERROR_USER_CANCELED = -7;
    public static final int ERROR_DEVICE_NOT_SAMSUNG = -350;
    public static final int ERROR_SPAY_PKG_NOT_FOUND = -351;
    public static final int ERROR_SPAY_SETUP_NOT_COMPLETED = -356;
    public static final int ERROR_SPAY_APP_NEED_TO_UPDATE = -357;

    protected static String walletCardBrand;
    protected static String walletCardLast4;
    protected static String walletToken;
    protected static boolean userCancels;

    protected final Context context;
    protected final PartnerInfo partnerInfo;

    protected SpaySdk(Context context, PartnerInfo partnerInfo) {
        this.context = context;
        this.partnerInfo = partnerInfo;
    }

    public enum ServiceType {
        INAPP_PAYMENT
    }

    public enum Brand {
        UNKNOWN_CARD, VISA, MASTERCARD, AMERICANEXPRESS
    }
}
