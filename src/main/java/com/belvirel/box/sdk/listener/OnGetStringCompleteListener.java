/*
 * Callback that receives a single string result when a request completes.
 */
package com.belvirel.box.sdk.listener;

public interface OnGetStringCompleteListener {
    void onComplete(String result);
}
