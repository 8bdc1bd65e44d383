// Stand-in for the Samsung Pay SDK card the user picked on the payment sheet.
package com.samsung.android.sdk.samsungpay.v2.payment;

public class CardInfo {
    CardInfo(String brand) {
    }
}
