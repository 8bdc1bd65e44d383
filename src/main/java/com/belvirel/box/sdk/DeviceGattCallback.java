/*
 * Drives one BLE GATT session with a box peripheral and reports results through
 * GattCallbackListener. connect() opens the connection, onConnectionStateChange starts service
 * discovery, onServicesDiscovered turns on notifications for notifyCharUuid by writing its
 * clientConfigUuid descriptor, and onDescriptorWrite marks the state CONNECTED and calls onFinish.
 * writeNotify() queues a payload that sendNextChunk sends in 20-byte pieces, with each later piece
 * sent from onCharacteristicWrite. After the last piece a timeout is armed, and
 * processWriteNotifySuccess reports the notify data once BoxHelper says the command is done.
 * deviceState, writeData, waitNotifyType and notifyData are shared between the caller's thread and
 * the GATT callbacks.
 */
package com.belvirel.box.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.common.util.codec.hex.HexUtil;
import com.belvirel.box.sdk.connection.ConnectionState;
import com.belvirel.box.sdk.listener.GattCallbackListener;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 监听蓝牙的行为
 *
 */
public final class DeviceGattCallback extends BluetoothGattCallback {
    final String logTag = this.getClass().getSimpleName();
    private final UUID serviceUuid = UUID.fromString("6E400001-4A69-6D6D-796C-7557656E6479");
    private final UUID notifyCharUuid = UUID.fromString("6E400002-4A69-6D6D-796C-7557656E6479");
    private final UUID writeCharUuid = UUID.fromString("6E400003-4A69-6D6D-796C-7557656E6479");
    private final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Context context = null;
    DiscoveredDevice discoveredDevice = null;
    private BluetoothGatt gatt = null;
    GattCallbackListener listener = null;
    /**
     * Operation passed back with onFinish: connect sets CONNECT and writeNotify sets WRITE_NOTIFY,
     * and nothing resets it between calls.
     */
    private GattOperation apiType = null;
    /**
     * Moves from UNKNOW or DISCONNECTED to CONNECTING, DISCOVERY and then CONNECTED, and to
     * DISCONNECTING from disconnect(); connect only starts a connection from UNKNOW or
     * DISCONNECTED.
     */
    private ConnectionState deviceState = ConnectionState.UNKNOW;
    /**
     * Reentrant, so sendNextChunk can run inside onCharacteristicWrite while that callback holds
     * the lock; connect and the write and change callbacks take turns on it.
     */
    private Lock lock = new ReentrantLock();
    /**
     * A value of 1 means the last piece was acknowledged and a notify is awaited.
     * NotifyTimeoutRunnable reports only while it is 1, processWriteNotifySuccess sets 0, and
     * sendNextChunk turns 1 into 2 and anything else into 0.
     */
    int waitNotifyType = 0;
    private int retryCount = 0;
    /**
     * Latest notification value, set by onCharacteristicChanged and handed to the listener inside
     * BoxData.
     */
    private byte[] notifyData = null;
    /**
     * Built with no Looper argument, so it binds to the thread that constructs this object, and
     * the timeout task runs on that thread.
     */
    private Handler handler = new Handler();
    private final Runnable notifyTimeoutTask = new NotifyTimeoutRunnable(this);
    /**
     * How long the last chunk's write may wait for its notify before notifyTimeoutTask reports it.
     */
    private static final long NOTIFY_TIMEOUT_MS = 5000;
    /**
     * Set by disconnect() so that the next ordinary disconnect callback neither closes again nor
     * reports an error; that callback clears it.
     */
    private boolean disconnecting = false;
    /**
     * Bytes still to send; it becomes null once the final piece has been taken, which is what
     * isWriteDataFinished tests.
     */
    private byte[] writeData = null;

    public DeviceGattCallback(Context context, DiscoveredDevice discoveredDevice,
                              GattCallbackListener listener) {
        this.context = context;
        this.listener = listener;
        this.discoveredDevice = discoveredDevice;
    }

    /**
     * Returns the notify characteristic's value as UTF-8 text, or "" for any other characteristic
     * or when decoding fails; onCharacteristicRead drops the result, so it only reaches the log.
     */
    private String readCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        if(notifyCharUuid.equals(characteristic.getUuid()))
        {
            byte[] data = characteristic.getValue();

            String value = null;
            try {
                value = new String(data, "UTF-8");
                Log.d(logTag, "Value: "+value);
                return value;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Sets the connection state of the device.
     *
     * @param state The present state.
     */
    private void setDeviceState(final ConnectionState state) {
        Log.d(logTag, "setDeviceState deviceState=[" + state + "]");
        deviceState = state;
    }

    /**
     * Static accessor that lets NotifyTimeoutRunnable read the private retryCount.
     */
    static int getRetryCount(DeviceGattCallback callback) {
        return callback.retryCount;
    }

    private boolean isWriteDataFinished() {
        return (writeData == null);
    }

    /**
     * Takes the next piece from writeData and writes it. For example, 45 bytes go out as 20, 20
     * and 5, with writeData left holding 25 bytes, then 5, then null. Each later piece is sent
     * from onCharacteristicWrite after the previous write succeeds.
     */
    private void sendNextChunk() {
        BluetoothGattService gattService = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(writeCharUuid);
        byte[] dataChunk = writeData;
        if(dataChunk != null)
        {
            // the characteristic takes at most 20 bytes per write
            if(dataChunk.length > 20)
            {
                dataChunk = Arrays.copyOf(writeData, 20);
                writeData = Arrays.copyOfRange(writeData, 20, writeData.length);
            }
            else
            {
                writeData = null;
            }

            Log.d(logTag, "Sending Chunk: "+ Arrays.toString(dataChunk));
            gattCharacteristic.setValue(dataChunk);

            try{
                // Every piece waits 300 ms on the calling thread before it is written, so the
                // 45-byte example spends about 900 ms asleep.
                Thread.sleep(300);
            }catch (Exception e){
                Log.e(logTag, "Command Delay Error", e);
            }

            Log.d(logTag, "removeNotifyTimeout");
            // Before each write, BoxHelper's command state for this device is cleared and any
            // pending timeout is cancelled, so the completion check in processWriteNotifySuccess
            // starts over for this write.
            BoxHelper.resetCommandSuccess(discoveredDevice.getAddress());
            handler.removeCallbacks(notifyTimeoutTask);
            waitNotifyType = (waitNotifyType == 1) ? 2 : 0;
            gatt.writeCharacteristic(gattCharacteristic);
        }
    }

    /**
     * Called from both onCharacteristicWrite, after the last piece, and onCharacteristicChanged,
     * so the finish can come from either callback, depending on what BoxHelper has recorded by
     * then. It passes notifyData, which may be null, to onFinish.
     */
    private void processWriteNotifySuccess()
    {
        boolean isComplete = BoxHelper.isCommandSuccess(discoveredDevice.getAddress(), "011");
        Log.d(logTag, "writeNotifySuccessProcess checkCommandSuccess=["+isComplete+"]");

        if(isComplete)
        {
            handler.removeCallbacks(notifyTimeoutTask);
            waitNotifyType = 0;
            BoxData boxData = new BoxData();
            // The hex and UTF-8 forms are only logged; a decode failure is printed and does not
            // stop the finish.
            if (this.notifyData != null) {
                Log.d(logTag,"writeNotifySuccessProcess mNotifyData=["+ HexUtil.toHexString(this.notifyData)+"]");
                try {
                    String responseString = new String(this.notifyData, "UTF-8");
                    Log.d(logTag,"writeNotifySuccessProcess responseString=["+responseString+"]");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boxData.setData(this.notifyData);

            this.listener.onFinish(discoveredDevice, boxData, apiType);
        }
    }


    /**
     * Connect and discover service
     *
     */
    public final void connect() {
        try {
            lock.lock();

            // apiType is set even when the state check below skips the connection.
            apiType = GattOperation.CONNECT;
            Log.d(logTag, "connect mDeviceState=[" + this.deviceState.name() + "]");
            // In any state other than DISCONNECTED or UNKNOW, connect does nothing and calls no
            // listener.
            if (isDisconnected()) {
                setDeviceState(ConnectionState.CONNECTING);
                // Only API 23 and 24 take this branch, because the LOLLIPOP test is implied by the
                // M test. It asks for the LE transport; autoConnect is false in both branches.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT >= Build
                        .VERSION_CODES.LOLLIPOP
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //API version>=23
                    this.gatt = discoveredDevice.getBluetoothDevice()
                            .connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
                } else {
                    this.gatt = discoveredDevice.getBluetoothDevice()
                            .connectGatt(context, false, this);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A new call replaces any unsent remainder of an earlier payload; a null val sends nothing and
     * calls no listener.
     */
    public final void writeNotify(byte[] val) {
        apiType = GattOperation.WRITE_NOTIFY;
        writeData = val;
        sendNextChunk();
    }

    /**
     * Closes the GATT connection if connected.
     */
    public final void disconnect() {
        // Acts only when CONNECTED; from CONNECTING or DISCOVERY it does nothing.
        if (isConnected()) {
            disconnecting = true;
            setDeviceState(ConnectionState.DISCONNECTING);
            gatt.close();
        }
    }

    public final boolean isConnected() {
        return (deviceState == ConnectionState.CONNECTED);
    }

    public final boolean isDisconnected() {
        return (deviceState == ConnectionState.DISCONNECTED
                || deviceState == ConnectionState.UNKNOW);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic) {
        try {
            lock.lock();

            super.onCharacteristicChanged(gatt, characteristic);
            // The notify is recorded with BoxHelper before processWriteNotifySuccess checks for
            // completion.
            BoxHelper.addCommandSuccess(discoveredDevice.getAddress(), false, false, true);
            Log.d(logTag, "onCharacteristicChanged() addCommandSuccess notify");
            this.notifyData = characteristic.getValue();
            processWriteNotifySuccess();
        } finally {
            Log.d(logTag, ".........onCharacteristicChangedFinish....... apiType=[" + apiType + "] ");
            lock.unlock();
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.d(logTag, "onCharacteristicRead()");
        readCharacteristicValue(characteristic);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic, int status) {
        try {
            lock.lock();

            super.onCharacteristicWrite(gatt, characteristic, status);
            // The write is recorded with BoxHelper whatever its status.
            BoxHelper.addCommandSuccess(discoveredDevice.getAddress(), false, true, false);
            Log.d(logTag, "onCharacteristicWrite() addCommandSuccess");
            if (characteristic.getUuid().equals(writeCharUuid)
                    && status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "onCharacteristicWrite write success isFinishWriteData()=[" + isWriteDataFinished() + "]");
                // While data is still queued, the next piece goes out. Otherwise the timeout is
                // armed and completion is checked, since the notify may already have arrived.
                if(!isWriteDataFinished())
                {
                    sendNextChunk();
                }
                else
                {
                    waitNotifyType = 1;
                    // The timeout is posted before processWriteNotifySuccess so that, if the
                    // command is already complete, that call cancels it straight away.
                    handler.postDelayed(notifyTimeoutTask, NOTIFY_TIMEOUT_MS);
                    processWriteNotifySuccess();
                }

            } else {
                // A failed write is only logged: the rest of writeData stays queued and no
                // listener is called.
                Log.d(logTag, "onCharacteristicWrite write fail ");
            }
        } finally {
            lock.unlock();
            Log.d(logTag, ".........onCharacteristicWriteFinish..........apiType=[" + apiType + "] ");
        }
    }


    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                              final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Log.d(logTag, "onConnectionStateChange() status=[" + status + "] newState=["
                + newState + "] mDeviceState=[" + deviceState
                + "] mDiscoveredDevice=[" + this.discoveredDevice + "]");
        // The DISCOVERY and CONNECTED checks make a repeated connected event start discovery only
        // once.
        if (newState == BluetoothProfile.STATE_CONNECTED && !deviceState
                .equals(ConnectionState.DISCOVERY) && !this.isConnected()) { // connected
            Log.i(logTag, "Connected to GATT client");
            setDeviceState(ConnectionState.DISCOVERY);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // disconnected
            Log.d(logTag, "onConnectionStateChange received: " +
                    status);
            // For status 133 the state is set to DISCONNECTED first, because connect() only opens
            // a connection from that state; the old gatt is closed before the new one is opened.
            if (status == 133) {
                Log.i(logTag, "Disconnected from 133 doReconnect");
                setDeviceState(ConnectionState.DISCONNECTED);
                this.gatt.close();
                this.connect();
            } else {
                Log.i(logTag, "Disconnected from GATT client");
                setDeviceState(ConnectionState.DISCONNECTED);
                // An unexpected drop closes the gatt and reports ERROR_CODE_DEVICE_DISCONNECT; a
                // drop started by disconnect() reports nothing.
                if (!disconnecting) {
                    this.gatt.close();
                    this.listener.onError(discoveredDevice,
                        new BoxError(ErrorCode.ERROR_CODE_DEVICE_DISCONNECT));
                }
                disconnecting = false;
            }
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                       int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                        int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.d(logTag, "onDescriptorWrite()");
        // Any other descriptor, or a failed write, reports a connect error; on success onFinish
        // gets null data and the current apiType.
        if (descriptor.getUuid().equals(clientConfigUuid)
                && status == BluetoothGatt.GATT_SUCCESS) {

            this.setDeviceState(ConnectionState.CONNECTED);
            this.listener.onFinish(discoveredDevice, null, this.apiType);
        } else {
            this.listener.onError(discoveredDevice,
                new BoxError(ErrorCode.ERROR_CODE_DEVICE_CONNECT_ERROR));
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    /**
     * GATT client discovered remote services/characteristics
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status)  {
        super.onServicesDiscovered(gatt, status);
        Log.d(logTag, "onServicesDiscovered()");
        if (status != BluetoothGatt.GATT_SUCCESS) {
            listener.onError(discoveredDevice,
                new BoxError(ErrorCode.ERROR_CODE_DEVICE_CONNECT_ERROR_DISCOVERY));
        } else {

            // The local notification flag is set and the descriptor is written; the connection is
            // reported complete only when onDescriptorWrite confirms that write.
            BluetoothGattService gattService = gatt.getService(serviceUuid);
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(notifyCharUuid);
            gatt.setCharacteristicNotification(gattCharacteristic, true);

            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(clientConfigUuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            gatt.writeDescriptor(descriptor);
        }
    }



}
