/*
 * Lists the errors reported to OnErrorListener, each pairing a numeric code with a readable
 * message.
 */
package com.belvirel.box.sdk;

public enum ErrorCode {

    /**
     * Reported by BleScanner.startScan when checkRssi lies outside -100 to 0.
     */
    ERROR_CODE_RSSI_VALUE(1001,"RSSI must between -100 ~ 0"),
    ERROR_CODE_PARAMETER_TIMEOUT(1002," Timeout value invalid "),
    ERROR_CODE_LOCATION_SERVICE(1003,"Location Service not enabled"),
    ERROR_CODE_BLE_SERVICE(1004,"Bluetooth not enabled"),
    ERROR_CODE_DEVICE_ID(1005,"Scan Device Id value invalid"),
    ERROR_CODE_SCAN_TIMEOUT(1006,"Device Not Found"),
    ERROR_CODE_TRANSACTION_ERROR(1007,"Transaction data Error"),
    ERROR_CODE_DEVICE_CONNECT_ERROR(1009,"Device connect fail"),
    ERROR_CODE_DEVICE_CONNECT_ERROR_DISCOVERY(1010,"Device connect fail (discovery service fail)"),
    ERROR_CODE_DEVICE_DISCONNECT(1011,"Device disconnect"),
    ERROR_CODE_DEVICE_ALREADY_CONNECT(1012,"Device connect already"),
    ERROR_CODE_DEVICE_NOT_CONNECT(1013,"Device not connected"),
    ERROR_CODE_DEVICE_COMMAND_TIMEOUT(1014,"Device command timeout"),
    ERROR_CODE_DEVICE_SCAN_ERROR(1015,"scan error"),
    ERROR_CODE_UNKNOW(9999,"UnKnow Error");


    private int code;
    private String message;

    ErrorCode(int code,String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the code boxed as an Integer, so comparing two results with == compares objects
     * rather than values; use equals or intValue.
     */
    public final Integer getCode (){
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }

}
