/*
 * Callback that receives the BoxData produced once sending data completes.
 */
package com.belvirel.box.sdk.listener;

import com.belvirel.box.sdk.BoxData;

public interface OnSendDataCompleteListener {
    void onSendDataComplete(BoxData boxData);
}
