/*
 * Callback that receives a string-keyed map of values once fetching finishes.
 */
package com.belvirel.box.sdk.listener;

import java.util.Map;

public interface OnGetDataMapCompleteListener {
    void onComplete(Map<String, Object> data);
}
