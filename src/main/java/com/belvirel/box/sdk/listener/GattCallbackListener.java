/*
 * Callback contract for a device's GATT operations: each completed operation reports the device,
 * its data and the operation, or an error.
 */
package com.belvirel.box.sdk.listener;

import com.belvirel.box.sdk.BoxData;
import com.belvirel.box.sdk.BoxError;
import com.belvirel.box.sdk.DiscoveredDevice;
import com.belvirel.box.sdk.GattOperation;

public interface GattCallbackListener {
    void onError(DiscoveredDevice device, BoxError error);
    void onFinish(DiscoveredDevice device, BoxData data, GattOperation operation);
}
