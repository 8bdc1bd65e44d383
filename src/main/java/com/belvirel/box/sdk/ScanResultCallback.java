/*
 * Receives API 21+ scan results, single or batched, and turns each into a DiscoveredDevice with
 * its RSSI and raw scan record bytes before passing it to BleScanner.processScanRecord with the
 * scanner's current filter fields.
 */
package com.belvirel.box.sdk;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import java.util.List;

final class ScanResultCallback extends ScanCallback {
    private BleScanner scanner;

    ScanResultCallback(BleScanner scanner) {
        super();
        this.scanner = scanner;
    }

    public final void onBatchScanResults(List<ScanResult> result) {
        Log.d(BleScanner.TAG, "got batch records");
        // Each batched result takes the same path as a single onScanResult, so find mode can stop
        // the scan partway through a batch and later entries are only collected.
        for (ScanResult scanResult : result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DiscoveredDevice discoveredDevice = BoxHelper.createDiscoveredDevice(scanResult.getRssi(), scanResult.getDevice(), scanResult.getScanRecord().getBytes());
                scanner.processScanRecord(scanner.findRecord, scanner.checkRssi, scanner.scanDeviceId, discoveredDevice);
            } else {
                throw new RuntimeException("Error Sdk Version");
            }
        }
    }

    /**
     * A failure is logged and reported to errorListener.
     */
    public final void onScanFailed(int errorCode) {
        Log.d(BleScanner.TAG, "Scan Failed i=[" + errorCode + "]");
        BoxHelper.notifyError(scanner.errorListener, new BoxError(ErrorCode.ERROR_CODE_DEVICE_SCAN_ERROR));
    }

    /**
     * callbackType is not read; with CALLBACK_TYPE_ALL_MATCHES set from API 23, a device can
     * arrive many times and the set removes repeats.
     */
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DiscoveredDevice discoveredDevice = BoxHelper.createDiscoveredDevice(scanResult.getRssi(), scanResult.getDevice(), scanResult.getScanRecord().getBytes());
            scanner.processScanRecord(scanner.findRecord, scanner.checkRssi, scanner.scanDeviceId, discoveredDevice);
        } else {
            throw new RuntimeException("Error Sdk Version");
        }
    }
}
