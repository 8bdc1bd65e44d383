/*
 * Checks the payment device's reply to the validate-peripheral command that
 * PeripheralConnectListener sent. If PaymentPeripheral accepts the reply, the bytes from index 5
 * to the end become manager.iv and go to authListener as upper-case hex; otherwise the manager is
 * reset and errorListener is told.
 */
package com.belvirel.box.sdk;

import android.util.Log;

import com.common.util.codec.hex.HexUtil;
import com.example.apple1.mylibrary.PaymentPeripheral;
import com.belvirel.box.sdk.listener.OnSendDataCompleteListener;

import java.util.Arrays;

final class PeripheralAuthListener implements OnSendDataCompleteListener {
    private PeripheralConnectListener connectListener;

    PeripheralAuthListener(PeripheralConnectListener listener) {
        connectListener = listener;
    }

    @Override
    public final void onSendDataComplete(BoxData result) {
        PaymentPeripheral paymentPeripheral = connectListener.manager.bleScanner
            .getPaymentPeripheral();
        boolean authenticationResult = paymentPeripheral.isValidPeripheralIvKey(result.getData());
        if (authenticationResult) {
            Log.d(connectListener.manager.tag, "true__" + result.getData().toString());
            // For example, a 21-byte reply gives a 16-byte iv (indices 5 to 20), which becomes 32
            // hex characters.
            connectListener.manager.iv = Arrays
                .copyOfRange(result.getData(), 5, result.getData().length);
            String ivString = HexUtil.toHexString(connectListener.manager.iv).toUpperCase();
            Log.d(connectListener.manager.tag, ivString);
            connectListener.manager.authListener.onComplete(ivString);
        } else {
            connectListener.manager.resetState();
            BoxHelper.notifyError(connectListener.manager.errorListener,
                "Orbit sdk VerifyPeripheralAuth Error [Wrong Iv Result]");
        }
    }
}
