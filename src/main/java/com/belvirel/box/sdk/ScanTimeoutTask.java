/*
 * Ends a scan when its timeout fires and tells the caller the outcome, chosen by whether a device
 * id was given.
 */
package com.belvirel.box.sdk;

final class ScanTimeoutTask implements Runnable {
    private BleScanner scanner;
    private String deviceId;

    ScanTimeoutTask(BleScanner scanner, String deviceId) {
        this.scanner = scanner;
        this.deviceId = deviceId;
    }

    public final void run() {
        scanner.stop();
        // With a device id a match already notified the listener in processScanRecord, so only an
        // empty set leads to ERROR_CODE_SCAN_TIMEOUT here.
        if (this.deviceId != null && this.deviceId.length() > 0) {
            if (scanner.discoveredDevices == null || scanner.discoveredDevices.size() <= 0) {
                BoxHelper.notifyError(scanner.errorListener, new BoxError(ErrorCode.ERROR_CODE_SCAN_TIMEOUT));
            }
        } else {
            // Interval scans deliver whatever was collected, which may be an empty or null set.
            scanner.scanCompleteListener.onScanComplete(scanner.discoveredDevices);
        }
    }
}
