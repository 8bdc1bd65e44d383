// Stands in for the outside codec library's hex helper.
package com.common.util.codec.hex;

public final class HexUtil {
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
