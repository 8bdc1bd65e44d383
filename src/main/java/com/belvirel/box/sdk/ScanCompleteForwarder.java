package com.belvirel.box.sdk;

import com.belvirel.box.sdk.listener.OnScanCompleteListener;

import java.util.Set;

/**
 * Passes every scan result through unchanged, including null or empty sets.
 */
final class ScanCompleteForwarder implements OnScanCompleteListener {
    private PaymentPeripheralManager step;

    ScanCompleteForwarder(PaymentPeripheralManager step) {
        this.step = step;
    }

    @Override
    public final void onScanComplete(Set<DiscoveredDevice> devices) {
        step.scanCompleteListener.onScanComplete(devices);
    }
}
