package com.belvirel.box.sdk;

import android.content.Context;

import com.belvirel.box.cpp.MyNDK;
import com.belvirel.box.sdk.listener.OnErrorListener;
import com.belvirel.box.sdk.listener.OnGetDataMapCompleteListener;
import com.belvirel.box.sdk.listener.OnGetStringCompleteListener;
import com.belvirel.box.sdk.listener.OnScanCompleteListener;
import com.belvirel.box.sdk.listener.OnSendDataCompleteListener;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * 支付盒子的入口: scans for boxes, connects to one by its unique id and authenticates it, and sends
 * it payment data (and machine data). Call it from a thread with a Looper; results and errors come
 * through the listeners given to each call.
 */
public class PaymentPeripheralManager {

    /**
     * The scanner ignores these two for scans; they are what its scan calls pass on.
     */
    private static final int TIMEOUT_SEC = 300;
    private static final int COMMAND = 402;

    final String tag = PaymentPeripheralManager.class.getSimpleName();
    final BleScanner bleScanner = new BleScanner(null);
    private final Context context;

    /**
     * The connected box, and the IV it gave on authentication. Empty until connected.
     */
    DiscoveredDevice paymentDevice = new DiscoveredDevice();
    byte[] iv = new byte[0];

    OnErrorListener errorListener;
    OnScanCompleteListener scanCompleteListener;
    OnGetStringCompleteListener authListener;
    OnGetDataMapCompleteListener resultListener;

    public PaymentPeripheralManager(Context context) {
        this.context = context;
    }

    /**
     * Scans for intervalSec seconds and reports every box at or above checkRssi, even none.
     */
    public void startScanWithInterval(double intervalSec, int checkRssi,
                                      OnScanCompleteListener listener, OnErrorListener errorListener) {
        setErrorListener(errorListener);
        scanCompleteListener = listener;
        bleScanner.scanCompleteListener = new ScanCompleteForwarder(this);
        bleScanner.startScanWithInterval(context, intervalSec, checkRssi, TIMEOUT_SEC, COMMAND);
    }

    /**
     * Scans until the first box at or above checkRssi and reports it.
     */
    public void startScanUntilFound(int checkRssi, OnScanCompleteListener listener,
                                    OnErrorListener errorListener) {
        setErrorListener(errorListener);
        scanCompleteListener = listener;
        bleScanner.scanCompleteListener = new ScanCompleteFilter(this);
        bleScanner.startScanUntilFound(context, checkRssi, TIMEOUT_SEC, COMMAND);
    }

    /**
     * Finds the box with this unique id within timeoutSec seconds, connects and authenticates it;
     * authListener gets the box's IV as upper-case hex.
     */
    public void connect(String uniqueId, long timeoutSec, int checkRssi,
                        OnGetStringCompleteListener authListener, OnErrorListener errorListener) {
        resetState();
        setErrorListener(errorListener);
        this.authListener = authListener;
        bleScanner.scanCompleteListener = new ScanCompleteHandler(bleScanner, context);
        bleScanner.connectCompleteListener =
                new PeripheralConnectListener(this, new SecureRandom().nextInt());
        bleScanner.startScanForDevice(context, timeoutSec, uniqueId, checkRssi, TIMEOUT_SEC, COMMAND);
    }

    /**
     * Sends the amount to the connected box; resultListener gets its amount and sequenceNo, and the
     * link is closed after the reply.
     */
    public void sendPaymentData(int amount, OnGetDataMapCompleteListener resultListener,
                                OnErrorListener errorListener) {
        send(new PeripheralSendListener(this), amount, resultListener, errorListener);
    }

    /**
     * Sends the amount, then machineData on the same link; resultListener gets the payment reply's
     * amount and sequenceNo once the box has taken the machine data.
     */
    public void sendPaymentAndMachineData(int amount, Map<String, Object> machineData,
                                          OnGetDataMapCompleteListener resultListener,
                                          OnErrorListener errorListener) {
        send(new FirstStageSendListener(this, machineData), amount, resultListener, errorListener);
    }

    public void disconnect() {
        bleScanner.disconnect(paymentDevice);
        resetState();
    }

    private void send(OnSendDataCompleteListener listener, int amount,
                      OnGetDataMapCompleteListener resultListener, OnErrorListener errorListener) {
        setErrorListener(errorListener);
        this.resultListener = resultListener;
        bleScanner.sendDataCompleteListener = listener;
        bleScanner.sendData(paymentDevice, new MyNDK().getPaymentCommand(iv, amount));
    }

    private void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
        bleScanner.errorListener = errorListener;
    }

    /**
     * Forgets the box: its connection is closed and dropped, so the next connect starts afresh.
     */
    void resetState() {
        DeviceGattCallback connection = bleScanner.connections.remove(paymentDevice);
        if (connection != null) {
            connection.disconnect();
        }
        paymentDevice = new DiscoveredDevice();
        iv = new byte[0];
    }

    /**
     * Machine data goes as "key=value" pairs in key order, joined by ';'.
     */
    static byte[] encodeMachineData(PaymentPeripheralManager manager, Map params) {
        StringBuilder text = new StringBuilder();
        for (Object entry : new TreeMap<Object, Object>(params).entrySet()) {
            text.append(text.length() > 0 ? ";" : "").append(entry);
        }
        return new MyNDK().getMachineDataCommand(manager.iv,
                text.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendMachineData(PaymentPeripheralManager manager, byte[] data,
                                OnSendDataCompleteListener listener) {
        manager.bleScanner.sendDataCompleteListener = listener;
        manager.bleScanner.sendData(manager.paymentDevice, data);
    }
}
