/*
 * Runs NOTIFY_TIMEOUT_MS after DeviceGattCallback posts it; if the callback is still waiting for a
 * notify (waitNotifyType 1), it clears BoxHelper's command state for the device and reports
 * ERROR_CODE_DEVICE_COMMAND_TIMEOUT.
 */
package com.belvirel.box.sdk;

import android.util.Log;

final class NotifyTimeoutRunnable implements Runnable {
    private DeviceGattCallback gattCallback;

    NotifyTimeoutRunnable(DeviceGattCallback callback) {
        gattCallback = callback;
    }

    @Override
    public final void run() {
        Log.d(gattCallback.logTag, ".........mNotifyTimeoutHandler.........waitNotifyType=[" + gattCallback.waitNotifyType + "]");
        if (gattCallback.waitNotifyType == 1 && DeviceGattCallback.getRetryCount(gattCallback) >= 0) {
            BoxHelper.removeCommandState(gattCallback.discoveredDevice.getAddress());
            gattCallback.listener.onError(gattCallback.discoveredDevice,
                new BoxError(ErrorCode.ERROR_CODE_DEVICE_COMMAND_TIMEOUT));
        }
    }
}
