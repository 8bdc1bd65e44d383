/*
 * Callback that receives the set of devices found when a scan ends.
 */
package com.belvirel.box.sdk.listener;

import com.belvirel.box.sdk.DiscoveredDevice;

import java.util.Set;

public interface OnScanCompleteListener {
    void onScanComplete(Set<DiscoveredDevice> deviceSet);
}
