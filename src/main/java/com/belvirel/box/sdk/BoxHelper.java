/*
 * Static helpers shared by the SDK turn a BLE scan result into a DiscoveredDevice, route errors to
 * an OnErrorListener, report whether GPS is on, and keep a per-device table of CommandSuccessState
 * flags. The command table is keyed by device id. addCommandSuccess raises flags, isCommandSuccess
 * reads them, and resetCommandSuccess or removeCommandState clear them, so flags persist across
 * commands until one of those two is called.
 */
package com.belvirel.box.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.belvirel.box.cpp.MyNDK;
import com.belvirel.box.sdk.listener.OnErrorListener;
import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;

import java.util.Arrays;
import java.util.Hashtable;

public class BoxHelper {

    private static final String TAG = BoxHelper.class.getSimpleName();


    /**
     * Process-wide table shared by every caller of the command-state methods; Hashtable rejects
     * null keys, so a null device id throws NullPointerException.
     */
    private static Hashtable<String, CommandSuccessState> commandStates = new Hashtable<>();

    /**
     * The unique id is filled in only when some manufacturer-specific structure in the scan record
     * carries at least two bytes.
     */
    public static DiscoveredDevice createDiscoveredDevice(
            final int rssi, final BluetoothDevice bluetoothDevice, final byte[] scanRecord) {
        final DiscoveredDevice scanResultData = new DiscoveredDevice();
        scanResultData.setBluetoothDevice(bluetoothDevice);
        scanResultData.setRssi(rssi);

        // Each manufacturer-specific structure overwrites the previous one, so the last structure
        // with at least two bytes decides the advertised data.
        for (final ADStructure adStructure : ADPayloadParser.getInstance().parse(scanRecord)) {
            if (adStructure instanceof ADManufacturerSpecific) {
                final ADManufacturerSpecific manufacturerSpecific = (ADManufacturerSpecific) adStructure;
                final byte[] advertisedData = manufacturerSpecific.getData();
                // A payload of exactly two bytes passes this check and yields an empty, non-null
                // array, which still triggers the native lookup below.
                if (advertisedData == null || advertisedData.length < 2) {
                    continue;
                }
                // skip the first two bytes of the advertised payload
                final byte[] actualAdvertisedData = Arrays.copyOfRange(advertisedData, 2, advertisedData.length);

                scanResultData.setAdvertisedData(actualAdvertisedData);

            }
        }

        if (scanResultData.getAdvertisedData() != null) {

            // The native parse runs only when some payload was kept; otherwise the device is
            // returned with just its RSSI and BluetoothDevice.
            final MyNDK ndk = new MyNDK();
            scanResultData.setUniqueId(
                    ndk.createPaymentPeripheralObjectFromNative(scanResultData.getAdvertisedData()).getUniqueId());
        }

        return scanResultData;
    }

    /**
     * Each notifyError overload hands the error to the listener, and with no listener throws a
     * RuntimeException, so a listener must be registered before any error can arise.
     */
    public static void notifyError(final OnErrorListener onErrorListener, final BoxError error) {
        if (onErrorListener != null) {
            onErrorListener.onError(error);
        } else {
            throw new RuntimeException("OnErrorListener is not set");
        }
    }

    public static void notifyError(final OnErrorListener onErrorListener, String errorMessage) {
        Log.d(TAG, "errorMessage=[" + errorMessage + "]");
        if (onErrorListener != null) {
            onErrorListener.onError(new BoxError(errorMessage));
        } else {
            throw new RuntimeException("OnErrorListener is not set");
        }
    }

    public static void notifyError(final OnErrorListener onErrorListener, String message, Exception ex) {
        Log.d(TAG, "errorMessage=[" + message + "]", ex);
        if (onErrorListener != null) {
            // Message and exception text are joined with the latter in brackets, e.g. "Write
            // failed" and "timeout" give "Write failed[timeout]".
            onErrorListener.onError(new BoxError(message + "[" + ex.getMessage() + "]"));
        } else {
            throw new RuntimeException("OnErrorListener is not set");
        }
    }


    /**
     * Remove command notify state from the hashtable
     *
     * @param deviceId
     */
    public static final void removeCommandState(final String deviceId) {
        BoxHelper.commandStates.remove(deviceId);
    }

    /**
     * Records a write or notify completion for the device. A write takes precedence over a notify.
     *
     * @param deviceId
     * @param read
     * @param write
     * @param notify
     */
    public static final void addCommandSuccess(
            final String deviceId, final boolean read, final boolean write, final boolean notify) {
        Log.d(TAG, "addCommandSuccess boolean write=[" + write + "] notify=[" + notify + "]");
        // Creates the device's entry on first use; flags are only ever set true here, so clearing
        // relies on resetCommandSuccess or removeCommandState.
        if (BoxHelper.commandStates.get(deviceId) == null) {
            BoxHelper.commandStates.put(deviceId, new CommandSuccessState());
        }

        if (write) {
            BoxHelper.commandStates.get(deviceId).setWrite(write);
        } else if (notify) {
            BoxHelper.commandStates.get(deviceId).setNotify(notify);
        }
    }

    public static boolean isGpsEnabled(final Context context) {
        // Any exception from these lookups, including a missing LocationManager, is caught and
        // leaves the result false.
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return gps_enabled;
    }


    /**
     * Checks whether the given command result has been recorded for the device
     *
     * @param macId
     * @param notifyResultValue = 001 notify 010 for write 100 read
     */
    public static final boolean isCommandSuccess(final String macId, final String notifyResultValue) {
        // Even a pure query creates an empty entry, so asking about an unknown device returns
        // false and leaves a state object in the table until removeCommandState.
        if (BoxHelper.commandStates.get(macId) == null) {
            BoxHelper.commandStates.put(macId, new CommandSuccessState());
        }

        if (BoxHelper.commandStates.get(macId).isSuccess(notifyResultValue)) {
            return true;
        } else {
            return false;
        }
    }

    public static final void resetCommandSuccess(final String macId) {
        // Unknown ids are ignored rather than given an entry; a known entry stays in the table
        // with all flags false.
        if (BoxHelper.commandStates.get(macId) != null) {
            Log.d(TAG, "resetCommandSuccess macId [" + macId + "]");
            BoxHelper.commandStates.get(macId).reset();
        }
    }
}
