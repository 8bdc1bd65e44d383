/*
 * Turns each legacy LE scan hit into a DiscoveredDevice and passes it to
 * BleScanner.processScanRecord along with the scanner's current filter fields.
 */
package com.belvirel.box.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

/**
 * Registered only on API levels below 21. The callback's RSSI argument becomes the device RSSI.
 */
final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    private BleScanner scanner;

    LegacyScanCallback(BleScanner scanner) {
        this.scanner = scanner;
    }

    public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DiscoveredDevice discoveredDevice = BoxHelper.createDiscoveredDevice(rssi, bluetoothDevice, scanRecord);
            // The filter fields are read at callback time, so a startScan that changes them during
            // a running scan affects later hits.
            scanner.processScanRecord(scanner.findRecord, scanner.checkRssi, scanner.scanDeviceId, discoveredDevice);
        } else {
            throw new RuntimeException("Error Sdk Version");
        }
    }
}
