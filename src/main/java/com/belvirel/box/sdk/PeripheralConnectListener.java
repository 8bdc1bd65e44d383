/*
 * Runs when a BLE connection completes: it records the device on the manager, builds the
 * validate-peripheral command with MyNDK from mCmdContent and the PaymentPeripheral, registers
 * PeripheralAuthListener before sending so the reply reaches it, then sends. If the scanner has no
 * PaymentPeripheral, nothing is sent.
 */
package com.belvirel.box.sdk;

import com.example.apple1.mylibrary.PaymentPeripheral;
import com.belvirel.box.cpp.MyNDK;
import com.belvirel.box.sdk.listener.OnConnectCompleteListener;

final class PeripheralConnectListener implements OnConnectCompleteListener {
    private int mCmdContent;
    final PaymentPeripheralManager manager;

    PeripheralConnectListener(PaymentPeripheralManager manager, int content) {
        this.manager = manager;
        mCmdContent = content;
    }

    @Override
    public final void onConnectComplete(DiscoveredDevice device) {
        manager.paymentDevice = device;
        PaymentPeripheral paymentPeripheral = manager.bleScanner.getPaymentPeripheral();
        if (paymentPeripheral != null) {
            // get validate peripheral command
            byte[] cmd = new MyNDK().getValidatePeripheralCommand(mCmdContent, paymentPeripheral);

            manager.bleScanner.sendDataCompleteListener =
                new PeripheralAuthListener(this);
            manager.bleScanner.sendData(manager.paymentDevice, cmd);
        }
    }
}
