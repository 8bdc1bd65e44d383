/*
 * Runs a Bluetooth LE scan, filtered on API 21 and up by one service UUID, keeps devices at or
 * above an RSSI floor and hands them to an OnScanCompleteListener, then lets callers disconnect or
 * send data over the GATT connection kept for each device. startScan validates input and device
 * state, stores the filter fields, schedules a ScanTimeoutTask and starts a worker thread whose
 * run loop starts and stops the platform scan. The platform callbacks feed processScanRecord,
 * which either collects devices or, in find mode, stops at the first match. stopScanning ends both
 * the thread and the platform scan.
 */
package com.belvirel.box.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.example.apple1.mylibrary.PaymentPeripheral;
import com.belvirel.box.sdk.listener.GattCallbackListener;
import com.belvirel.box.sdk.listener.OnConnectCompleteListener;
import com.belvirel.box.sdk.listener.OnErrorListener;
import com.belvirel.box.sdk.listener.OnScanCompleteListener;
import com.belvirel.box.sdk.listener.OnSendDataCompleteListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

class BleScanner implements Runnable {
    final static String TAG = BleScanner.class.getSimpleName();

    PaymentPeripheral paymentPeripheral;
    /**
     * One DeviceGattCallback per DiscoveredDevice. Lookups depend on how DiscoveredDevice defines
     * equals and hashCode.
     */
    Hashtable<DiscoveredDevice, DeviceGattCallback> connections = new Hashtable<>();
    /**
     * Created in the constructor as a ScannerGattListener and given to each DeviceGattCallback, so
     * GATT results reach the public listeners below.
     */
    GattCallbackListener gattCallbackListener;

    /**
     * Must be set before any startScan call, which throws a RuntimeException otherwise; it
     * receives the discovered set from processScanRecord or ScanTimeoutTask.
     */
    public OnScanCompleteListener scanCompleteListener;
    public OnErrorListener errorListener;
    /**
     * sendDataCompleteListener must be set before sendData; it and connectCompleteListener are
     * called from ScannerGattListener.onFinish.
     */
    public OnSendDataCompleteListener sendDataCompleteListener;
    public OnConnectCompleteListener connectCompleteListener;

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Created on the first run and cleared each time the run loop starts the platform scan; the
     * listener receives this same instance, not a copy.
     */
    Set<DiscoveredDevice> discoveredDevices;
    /**
     * findRecord, checkRssi and scanDeviceId are written by startScan and read by the scan
     * callbacks on every result.
     */
    boolean findRecord;
    int checkRssi;
    String scanDeviceId;
    /**
     * Set true when run starts and false by stopScanning; volatile so a write from one thread is
     * seen by the scan thread, the callbacks and callers.
     */
    private volatile boolean mIsScanning = false;
    /**
     * Milliseconds the run loop sleeps between rounds; separate from startScan's scanInterval
     * parameter, which only sets the timeout.
     */
    private long scanInterval = 1000;
    private Thread scanThread;
    private Handler timeoutHandler;


    /**
     * Set true on API 23 and up, where the run loop leaves the platform scan running across rounds
     * instead of stopping and restarting it.
     */
    private boolean justScanOneTime = false;

    /**
     * Only the error listener is taken here; the other listeners are public fields assigned
     * afterwards.
     */
    public BleScanner(OnErrorListener errorListener) {
        super();
        this.gattCallbackListener = new ScannerGattListener(this);

        this.errorListener = errorListener;

    }

    /**
     * scanInterval is in seconds and only decides when ScanTimeoutTask fires; 0 or less means no
     * timeout. Checks run in order: listener, RSSI range, location service, Bluetooth adapter;
     * after the first, each failure is reported to errorListener and nothing starts.
     */
    private void startScan(Context context, String scanDeviceId, double scanInterval, int checkRssi, int timeoutSec, int command, boolean findRecord) {
        if (scanCompleteListener == null) {
            throw new RuntimeException("OnScanCompleteListener is not set");
        }

        /**
         * check RSSI value
         */
        if (checkRssi > 0 || checkRssi < -100) {
            // The accepted range is -100 to 0 inclusive: -100 and 0 pass, -101 and 1 are reported.
            BoxHelper.notifyError(errorListener, new BoxError(ErrorCode.ERROR_CODE_RSSI_VALUE));
            return;
        }

        if(!BoxHelper.isGpsEnabled(context)){
            BoxHelper.notifyError(errorListener, new BoxError(ErrorCode.ERROR_CODE_LOCATION_SERVICE));
            return;
        }

        /**
         * check Bluetooth LE enable or not
         */
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();


        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            BoxHelper.notifyError(errorListener, new BoxError(ErrorCode.ERROR_CODE_BLE_SERVICE));
            return;
        }


        /**
         * init variable
         */
        this.findRecord = findRecord;
        // Assigned only after every check passes, so a rejected call leaves the previous scan's
        // values in place.
        this.checkRssi = checkRssi;
        this.scanDeviceId = scanDeviceId;

        // Below API 21 a new LegacyScanCallback is made on each call; on API 21 and up run creates
        // the ScanResultCallback once and reuses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                justScanOneTime = true;
            }

        } else {
            mLeScanCallback = new LegacyScanCallback(this);
        }

        /**
         * schedule the scan timeout; without an interval the scan runs until a match is found.
         * An earlier scan's pending timeout is dropped first, so it cannot stop this scan.
         */
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (scanInterval > 0) {

            // new Handler() binds to the calling thread's Looper, so startScan needs a Looper
            // thread. The seconds are multiplied before the cast, so 2.5 s gives 2500 ms.
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(new ScanTimeoutTask(this, scanDeviceId), (long) (scanInterval * 1000));
        }

        /**
         * start scan
         */
        startThread();

    }

    /**
     * Called from the platform scan callbacks. In find mode while scanning, the first device
     * meeting the RSSI floor, and the id as well when scanDeviceId is non-empty, is added, the
     * scan is stopped and the listener gets the set. Otherwise every device meeting the floor is
     * collected. With checkRssi -70, a device at -65 is kept and one at -80 is dropped.
     */
    synchronized void processScanRecord(boolean findRecord, int checkRssi, String scanDeviceId, DiscoveredDevice discoveredDevice) {
        // Once mIsScanning is false, results fall to the else branch and are only collected, so
        // the listener is not called a second time.
        if (findRecord && mIsScanning) {
            if (scanDeviceId != null && scanDeviceId.length() > 0) {
                if (discoveredDevice != null && scanDeviceId.equals(discoveredDevice.getUniqueId()) && discoveredDevice.getRssi() >= checkRssi) {
                    discoveredDevices.add(discoveredDevice);
                    // stopScanning clears mIsScanning before the listener runs, and this method is
                    // synchronized, so results still in flight take the collecting branch.
                    stopScanning();
                    scanCompleteListener.onScanComplete(discoveredDevices);
                }
            } else {
                if (discoveredDevice != null && discoveredDevice.getRssi() >= checkRssi) {
                    discoveredDevices.add(discoveredDevice);
                    stopScanning();
                    scanCompleteListener.onScanComplete(discoveredDevices);

                }
            }
        } else {
            if (discoveredDevice != null && discoveredDevice.getRssi() >= checkRssi) {
                // The set is a HashSet, so repeated results for one device collapse according to
                // DiscoveredDevice equals and hashCode.
                discoveredDevices.add(discoveredDevice);
            }
        }


    }


    /**
     * Reports ERROR_CODE_DEVICE_NOT_CONNECT and returns false when the device has no entry in
     * connections or its callback is not connected; callers then return without acting.
     */
    private boolean isDeviceConnected(DiscoveredDevice discoveredDevice) {

        Log.d(TAG, "checkDeviceConnected mMyGattCallback.containsKey(discoveredDevice)=[" + connections.containsKey(discoveredDevice) + ") mMyGattCallback.get(discoveredDevice).isConnected()=[" + (connections.containsKey(discoveredDevice) && connections.get(discoveredDevice).isConnected()) + "]");
        /**
         * check this device has connected
         */
        if (connections == null || !connections.containsKey(discoveredDevice) || !connections.get(discoveredDevice).isConnected()) {
            BoxHelper.notifyError(errorListener, new BoxError(ErrorCode.ERROR_CODE_DEVICE_NOT_CONNECT));
            return false;
        }

        return true;
    }


    /**
     * True while the run loop has a platform scan started and not yet stopped; it keeps the loop
     * from starting the scan again on each round.
     */
    private volatile boolean justScan = false;
    /**
     * Does nothing if the scan thread is still alive, so a second startScan during a scan only
     * updates the filter fields and the timeout.
     */
    private synchronized void startThread() {
        if (this.scanThread != null && this.scanThread.isAlive()) {
            return;
        }
        if (this.scanThread != null) {
            this.scanThread.interrupt();
        }
        this.scanThread = new Thread(this);
        this.scanThread.setName(TAG);
        this.scanThread.start();
    }

    /**
     * Interrupting the thread wakes it from Thread.sleep so run leaves through its finally block;
     * the platform scan is also stopped here directly, without waiting for that.
     */
    private synchronized void stopScanning() {
        mIsScanning = false;
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }

        stopPlatformScan();
    }

    /**
     * Uses the same API level split as the start path, so it stops whichever of mScanCallback or
     * mLeScanCallback was registered; on API 21 and up it does nothing until mBluetoothLeScanner
     * has been set by run.
     */
    private void stopPlatformScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.mBluetoothLeScanner != null) {
                this.mBluetoothLeScanner.stopScan(mScanCallback);
                Log.d(TAG, "  mBluetoothLeScanner.stopScan");
            }
        } else {
            if (bluetoothAdapter != null) {
                Log.d(TAG, "  mBluetoothAdapter.stopLeScan");
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Public way to end the scan; ScanTimeoutTask calls it too.
     */
    public final void stop() {
        stopScanning();
    }


    /**
     * @param scanInterval second
     */
    public final void startScanWithInterval(Context context, double scanInterval, int checkRSSI, int timeoutSec, int command) {
        startScan(context, null, scanInterval, checkRSSI, 300, 402, false);
    }

    /**
     * Find mode with no timeout: the scan runs until the first device meets the RSSI floor.
     */
    public final void startScanUntilFound(Context context, int checkRSSI, int timeoutSec, int command) {
        startScan(context, null, 0, checkRSSI, 300, 402, true);
    }

    /**
     * Find mode for one uniqueId; timeout is in seconds and goes to startScan's scanInterval, so 0
     * means no timeout.
     */
    public final void startScanForDevice(Context context, long timeout, String uniqueId, int checkRSSI, int timeoutSec, int command) {
        startScan(context, uniqueId, timeout, checkRSSI, timeoutSec, command, true);
    }

    public final void disconnect(DiscoveredDevice discoveredDevice) {
        if (isDeviceConnected(discoveredDevice) == false) {
            return;
        }

        DeviceGattCallback connection = connections.get(discoveredDevice);
        connection.disconnect();
    }

    /**
     * The listener check comes first and throws even for a device that is not connected; the
     * result arrives later through ScannerGattListener.onFinish with WRITE_NOTIFY.
     */
    public final void sendData(DiscoveredDevice discoveredDevice, byte[] data) {
        if (sendDataCompleteListener == null) {
            throw new RuntimeException("OnSendDataCompleteListener is not set.");
        }

        if (isDeviceConnected(discoveredDevice) == false) {
            return;
        }

        DeviceGattCallback connection = connections.get(discoveredDevice);
        connection.writeNotify(data);

    }



    /**
     * Set by ScanCompleteHandler from the advertised data of the device it picks; null before any
     * scan has completed with a result.
     */
    public final PaymentPeripheral getPaymentPeripheral() {

        return paymentPeripheral;
    }

    /**
     * Each round starts the platform scan unless justScan shows it already running, then sleeps
     * scanInterval milliseconds. The loop ends when mIsScanning is false after a sleep, or after
     * one round when scanInterval is 0 or less.
     */
    @Override
    public void run() {


        try {

            mIsScanning = true;
            while (true) {
                if (!justScan) {
                    synchronized (this) {
                        try {
                            justScan = true;

                            if (discoveredDevices != null) {
                                // Cleared while holding the lock that processScanRecord also
                                // holds, so a callback never adds to the set during the reset.
                                discoveredDevices.clear();
                            } else {
                                discoveredDevices = new HashSet<>();
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String uuid = "6E400001-4A69-6D6D-796C-7557656E6479";
                                ScanFilter.Builder sf_builder = new ScanFilter.Builder();
                                ScanFilter scanFilter = sf_builder.setServiceUuid(new ParcelUuid(UUID.fromString(uuid))).build();
                                ArrayList<ScanFilter> scanFilterList = new ArrayList<>();
                                scanFilterList.add(scanFilter);

                                ScanSettings.Builder builder = new ScanSettings.Builder();
                                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                                }
                                ScanSettings settings = builder.build();
                                mBluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();
                                Log.d(TAG, " mBluetoothLeScanner.startScan");
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    throw new RuntimeException("Error Sdk Version");
                                }
                                // Created once and kept, so stopPlatformScan passes the same
                                // callback object that startScan registered.
                                if (mScanCallback == null) {
                                    mScanCallback = new ScanResultCallback(this);
                                }
                                mBluetoothLeScanner.startScan(scanFilterList, settings, mScanCallback);
                            } else {
                                Log.d(TAG, " mBluetoothLeScanner.startLeScan");
                                bluetoothAdapter.startLeScan(mLeScanCallback);
                            }


                        }catch (Throwable e){
                            // A failed start is reported; the loop carries on.
                            Log.d(TAG, "start scan fail");
                            BoxHelper.notifyError(errorListener, new BoxError(ErrorCode.ERROR_CODE_DEVICE_SCAN_ERROR));
                        }

                    }
                }

                if (scanInterval > 0) {
                    Thread.sleep(scanInterval);
                }

                // Below API 23 the scan is stopped after each sleep and justScan cleared, so the
                // next round restarts it with a cleared set.
                if (!justScanOneTime) {
                    synchronized (this) {
                        stopPlatformScan();
                        justScan = false;
                    }
                }

                if (mIsScanning == false || scanInterval <= 0) {
                    break;
                }

            }

        } catch (InterruptedException e) {
            // interrupted by stopScanning(); the platform scan is stopped below
        }finally {
            // Runs on every exit, including an interrupt, so the platform scan never outlives the
            // thread, and the next scan's thread starts its own.
            synchronized (this) {
                stopPlatformScan();
                justScan = false;
            }
        }



    }



}
