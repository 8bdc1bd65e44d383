package com.belvirel.box.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

/**
 * Registered only on API levels below 21. The callback's RSSI argument i becomes the device RSSI.
 */
final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    private BleScanner scanner;

    LegacyScanCallback(BleScanner scanner) {
        this.scanner = scanner;
    }

    public final void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bArr) {
        if (Build.VERSION.SDK_INT < 21) {
            DiscoveredDevice discoveredDevice = BoxHelper.createDiscoveredDevice(i, bluetoothDevice, bArr);
            scanner.processScanRecord(scanner.findRecord, scanner.checkRssi, scanner.scanDeviceId, discoveredDevice);
        } else {
            throw new RuntimeException("Error Sdk Version");
        }
    }
}
