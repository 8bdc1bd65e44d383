/*
 * Describes one Bluetooth device found during a scan: the Android device object, its advertisement
 * bytes, a unique id string and its signal strength. It is Parcelable, so it can be passed between
 * Android components, and the Parcel constructor must read fields in exactly the order that
 * writeToParcel writes them. Equality and hashing use only the Bluetooth address, so two results
 * for the same device compare equal whatever their rssi or advertisement data.
 */
package com.belvirel.box.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * 发现的蓝牙设备
 */
public class DiscoveredDevice implements Parcelable {

    /**
     * 蓝牙对象
     */
    private BluetoothDevice bluetoothDevice = null;

    /**
     * 广播包中的数据
     */
    private byte[] advertisedData = null;

    /**
     * 当前设备的唯一标识
     */
    private String uniqueId = "";

    /**
     * 信号强度
     */
    private int rssi = 0;

    public DiscoveredDevice() {
    }


    /**
     * Reads in the same order that writeToParcel writes: device, bytes, id, then rssi. Changing
     * either side alone would shift every later field.
     */
    public DiscoveredDevice(Parcel src) {
        bluetoothDevice = src.readParcelable(BluetoothDevice.class.getClassLoader());
        advertisedData = src.createByteArray();
        uniqueId = src.readString();
        rssi = src.readInt();
    }

    /**
     * Instances without a BluetoothDevice all get the same fallback address from getAddress, so
     * they compare equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DiscoveredDevice) {
            DiscoveredDevice device = (DiscoveredDevice) obj;
            return getAddress().equals(device.getAddress());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bluetoothDevice, flags);
        dest.writeByteArray(advertisedData);
        dest.writeString(uniqueId);
        dest.writeInt(rssi);
    }

    public static final Creator CREATOR = new DiscoveredDeviceCreator();


    /**
     * 获取当前的蓝牙设备地址
     */
    public String getAddress() {
        // Returns a fallback string instead of null, so equals and hashCode can call methods on
        // the result without a null check.
        return bluetoothDevice != null ? bluetoothDevice.getAddress() : "";
    }

    /**
     * 广播包中的数据
     */
    public byte[] getAdvertisedData() {
        return advertisedData;
    }

    /**
     * 获取蓝牙设备对象
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * 获取信号强度
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * 当前设备的唯一标识
     */
    public String getUniqueId() {
        return uniqueId;
    }

    public void setAdvertisedData(byte[] advertisedData) {
        this.advertisedData = advertisedData;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }


    @Override
    public String toString() {
        // Arrays.toString prints the advertisement bytes element by element, or "null" when they
        // are unset.
        return "DiscoveredDevice{" +
                "bluetoothDevice=" + bluetoothDevice +
                ", advertisedData=" + Arrays.toString(advertisedData) +
                ", uniqueId='" + uniqueId + '\'' +
                ", rssi=" + rssi +
                '}';
    }
}
