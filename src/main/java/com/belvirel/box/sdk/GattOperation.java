/*
 * Names the GATT operation that finished, so ScannerGattListener.onFinish can route it.
 */
package com.belvirel.box.sdk;

public enum  GattOperation {
        CONNECT,
        WRITE_NOTIFY,
        UN_KNOW
}
