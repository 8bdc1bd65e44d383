/*
 * Callback that receives the device once connecting to it has finished.
 */
package com.belvirel.box.sdk.listener;

import com.belvirel.box.sdk.DiscoveredDevice;

public interface OnConnectCompleteListener {
    void onConnectComplete(DiscoveredDevice device);
}
