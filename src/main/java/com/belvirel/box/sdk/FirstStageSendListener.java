/*
 * Handles the first reply in a two-send exchange with the payment device. An 'E' reply or any
 * exception resets the manager and goes to errorListener. Otherwise the reply's amount and
 * sequence number are kept, the caller's params are encoded as machine data and sent, and
 * FirstStageResultListener reports the kept values once the device answers that second send.
 */
package com.belvirel.box.sdk;

import android.util.Log;

import com.belvirel.box.sdk.listener.OnSendDataCompleteListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class FirstStageSendListener implements OnSendDataCompleteListener {
    private Map params;
    final PaymentPeripheralManager manager;

    FirstStageSendListener(PaymentPeripheralManager manager, Map params) {
        this.manager = manager;
        this.params = params;
    }

    @Override
    public final void onSendDataComplete(BoxData result) {
        byte[] data = result.getData();
        String resultString = null;
        try {
            resultString = new String(data, "UTF-8");
            if (resultString.charAt(0) == ('E')) {
                manager.resetState();
                BoxHelper.notifyError(manager.errorListener,
                        "Orbit sdk SendData Error [" + resultString + "]");
            } else {
                // Bytes 0-3 are the amount as UTF-8 text, byte 4 is skipped, and byte 5 is read
                // unsigned, so 0xC8 gives "200". A reply under 5 bytes makes the sequence copy
                // throw; exactly 5 bytes gives "0", because copyOfRange pads with zero.
                byte[] amount = Arrays.copyOfRange(data, 0, 4);
                String amountString = new String(amount, "UTF-8");
                byte[] sequenceNo = Arrays.copyOfRange(data, 5, 6);
                String sequenceNoString = "" + ((int) sequenceNo[0] & 0xff);

                Map resObj = new HashMap();
                resObj.put("amount", amountString);
                resObj.put("sequenceNo", sequenceNoString);

                FirstStageResultListener resultListener =
                        new FirstStageResultListener(this, resObj);
                // get machine data
                byte[] senddata =
                        PaymentPeripheralManager.encodeMachineData(manager, this.params);

                Log.d("machine data:", senddata.toString());
                PaymentPeripheralManager.sendMachineData(manager, senddata, resultListener);
            }
        } catch (Exception e) {
            manager.resetState();
            BoxHelper.notifyError(manager.errorListener,
                    "Orbit sdk SendData Error ", e);
        }
    }
}
