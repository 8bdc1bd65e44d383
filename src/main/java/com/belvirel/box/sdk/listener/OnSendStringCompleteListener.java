/*
 * Callback that receives a single string result after a string is sent.
 */
package com.belvirel.box.sdk.listener;

public interface OnSendStringCompleteListener {
    void onComplete(String result);
}
