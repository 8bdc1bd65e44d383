/*
 * Passes a scan result to the manager's scanCompleteListener only when the set is non-null and
 * non-empty; other results get no callback at all.
 */
package com.belvirel.box.sdk;

import com.belvirel.box.sdk.listener.OnScanCompleteListener;

import java.util.Set;

final class ScanCompleteFilter implements OnScanCompleteListener {
    private PaymentPeripheralManager manager;

    ScanCompleteFilter(PaymentPeripheralManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onScanComplete(Set<DiscoveredDevice> devices) {
        if (devices != null && devices.size() > 0) {
            manager.scanCompleteListener.onScanComplete(devices);
        }
    }
}
