/*
 * Callback that receives a single BoxError when an operation fails.
 */
package com.belvirel.box.sdk.listener;

import com.belvirel.box.sdk.BoxError;

public interface OnErrorListener {
    void onError(BoxError error);
}
