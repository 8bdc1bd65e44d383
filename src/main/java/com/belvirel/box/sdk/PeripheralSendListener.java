package com.belvirel.box.sdk;

import com.belvirel.box.sdk.listener.OnSendDataCompleteListener;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class PeripheralSendListener implements OnSendDataCompleteListener {
    private PaymentPeripheralManager manager;

    PeripheralSendListener(PaymentPeripheralManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSendDataComplete(BoxData result) {
        // Disconnects before parsing, so the link is dropped on both success and error.
        manager.bleScanner.disconnect(manager.paymentDevice);
        byte[] data = result.getData();
        String resultString = null;
        try {
            resultString = new String(data, "UTF-8");
            // A reply starting with 'E' is error text. Empty data throws and is reported as an
            // error below.
            if (resultString.charAt(0) == ('E')) {
                manager.resetState();
                BoxHelper.notifyError(manager.errorListener,
                    "Orbit sdk SendData Error [" + resultString + "]");
            } else {
                // Bytes 0-3 are the amount as UTF-8 text. Byte 4 is skipped. Byte 5 is an unsigned
                // sequence number, so 0xC8 gives "200". Fewer than 6 bytes throws and is reported
                // as an error below.
                byte[] amount = Arrays.copyOfRange(data, 0, 4);
                String amountString = new String(amount, "UTF-8");
                byte[] sequenceNo = Arrays.copyOfRange(data, 5, 6);
                String sequenceNoString = "" + ((int) sequenceNo[0] & 0xff);
                Map<String, Object> resObj = new HashMap<>();
                resObj.put("amount", amountString);
                resObj.put("sequenceNo", sequenceNoString);
                manager.resultListener.onComplete(resObj);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            manager.resetState();
            BoxHelper.notifyError(manager.errorListener, "Orbit sdk SendData Error ", e);
        }
    }
}
