/*
 * Holds the result of a box data operation as raw bytes and text; the bytes start null and the
 * text starts empty.
 */
package com.belvirel.box.sdk;

/**
 * 盒子返回的数据.
 */
public class BoxData {

    private byte[] data = null;

    private String text = "";

    public byte[] getData() {
        return data;
    }

    public String getText() {
        return text;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setText(String text) {
        this.text = text;
    }

}
