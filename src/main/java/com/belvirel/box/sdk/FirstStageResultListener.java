/*
 * Handles the payment device's reply to the machine data that FirstStageSendListener sent. A reply
 * starting with 'E', an empty reply (charAt(0) throws) or a decode failure resets the manager and
 * reports to errorListener. Any other reply passes the amount and sequence number parsed from the
 * earlier reply to resultListener.
 */
package com.belvirel.box.sdk;

import com.belvirel.box.sdk.listener.OnSendDataCompleteListener;

import java.util.Map;

final class FirstStageResultListener implements OnSendDataCompleteListener {
    private Map params;
    private FirstStageSendListener parentStage;

    FirstStageResultListener(FirstStageSendListener stageParent, Map params) {
        parentStage = stageParent;
        this.params = params;
    }

    @Override
    public final void onSendDataComplete(BoxData result) {
        // The connection is closed before the reply is examined, so it closes on success and on
        // error alike.
        parentStage.manager.bleScanner.disconnect(parentStage.manager.paymentDevice);
        byte[] data = result.getData();
        String resultString = null;
        try {
            resultString = new String(data, "UTF-8");
            if (resultString.charAt(0) == ('E')) {
                parentStage.manager.resetState();
                BoxHelper.notifyError(parentStage.manager.errorListener,
                        "Orbit sdk SendData Error [" + resultString + "]");
            } else {
                parentStage.manager.resultListener.onComplete(this.params);
            }
        } catch (Exception e) {
            parentStage.manager.resetState();
            BoxHelper.notifyError(parentStage.manager.errorListener,
                    "Orbit sdk SendData Error ", e);
        }
    }
}
