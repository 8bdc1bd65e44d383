/*
 * Passes every scan result to the manager's scanCompleteListener unchanged, including null or
 * empty sets, which ScanCompleteFilter would drop.
 */
package com.belvirel.box.sdk;

import com.belvirel.box.sdk.listener.OnScanCompleteListener;

import java.util.Set;

final class ScanCompleteForwarder implements OnScanCompleteListener {
    private PaymentPeripheralManager manager;

    ScanCompleteForwarder(PaymentPeripheralManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onScanComplete(Set<DiscoveredDevice> devices) {
        manager.scanCompleteListener.onScanComplete(devices);
    }
}
