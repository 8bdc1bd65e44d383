/*
 * Forwards GATT results from DeviceGattCallback to the scanner's public listeners: errors go to
 * errorListener and finished operations are routed by GattOperation.
 */
package com.belvirel.box.sdk;

import com.belvirel.box.sdk.listener.GattCallbackListener;

final class ScannerGattListener implements GattCallbackListener {
    private BleScanner scanner;

    ScannerGattListener(BleScanner scanner) {
        this.scanner = scanner;
    }

    public final void onError(DiscoveredDevice discoveredDevice, BoxError boxError) {
        BoxHelper.notifyError(scanner.errorListener, boxError);
    }

    public final void onFinish(DiscoveredDevice discoveredDevice, BoxData boxData, GattOperation gattOperation) {
        // CONNECT goes to connectCompleteListener and WRITE_NOTIFY to sendDataCompleteListener;
        // UN_KNOW is ignored.
        if (gattOperation.equals(GattOperation.CONNECT)) {
            scanner.connectCompleteListener.onConnectComplete(discoveredDevice);
        } else if (gattOperation.equals(GattOperation.WRITE_NOTIFY)) {
            scanner.sendDataCompleteListener.onSendDataComplete(boxData);
        }
    }
}
