/*
 * Lists the stages of a device connection, from connecting through service discovery to
 * disconnected; each label string is accepted but not kept.
 */
package com.belvirel.box.sdk.connection;

public enum ConnectionState {
    UNKNOW("unknow"),
    CONNECTING("connecting"), // 連接中
    CONNECTED("connected"), // 已經連接
    DISCOVERY("discovery"), // 相關服務與連接資訊已經建立完成
    DISCONNECTING("disconnecting"), // 正在斷線中
    DISCONNECTED("disconnected"); // 已斷線
    ConnectionState(String state) {
    }
}
