/*
 * Picks the first device of a completed scan, builds the scanner's PaymentPeripheral from its
 * advertised data, and connects to it through the DeviceGattCallback kept for that device in the
 * scanner's connections table.
 */
package com.belvirel.box.sdk;

import android.content.Context;

import com.belvirel.box.cpp.MyNDK;
import com.belvirel.box.sdk.listener.OnScanCompleteListener;

import java.util.Set;

final class ScanCompleteHandler implements OnScanCompleteListener {
    private BleScanner scanner;
    private Context context;

    ScanCompleteHandler(BleScanner scanner, Context context) {
        this.scanner = scanner;
        this.context = context;
    }

    public final void onScanComplete(Set<DiscoveredDevice> set) {
        // A null or empty set means nothing was found, so ERROR_CODE_SCAN_TIMEOUT is reported.
        if (set == null || set.size() <= 0) {
            BoxHelper.notifyError(scanner.errorListener, new BoxError(ErrorCode.ERROR_CODE_SCAN_TIMEOUT));
        } else {
            // Only one device is used; with a HashSet the element returned first is not tied to
            // RSSI or discovery order.
            DiscoveredDevice next = set.iterator().next();

            DeviceGattCallback connection = null;

            MyNDK myNDK = new MyNDK();
            // paymentPeripheral is replaced before any connection check, even when the connection
            // is then left as it is.
            scanner.paymentPeripheral = myNDK.createPaymentPeripheralObjectFromNative(next.getAdvertisedData());

            // Reuses the existing connection, so each device keeps exactly one DeviceGattCallback.
            if (!scanner.connections.containsKey(next)) {
                connection = new DeviceGattCallback(context, next, scanner.gattCallbackListener);
                scanner.connections.put(next, connection);
            } else {
                connection = scanner.connections.get(next);
            }

            // A link that is not disconnected is reported and left as it is.
            if (!connection.isDisconnected()) {
                BoxHelper.notifyError(scanner.errorListener, new BoxError(ErrorCode.ERROR_CODE_DEVICE_ALREADY_CONNECT));

            } else {
                connection.connect();
            }
        }
    }
}
