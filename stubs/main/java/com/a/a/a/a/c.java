// Stands in for the outside advertising-data parser library: c.a() gives the parser, a(scanRecord)
// splits a BLE scan record into its AD structures.
package com.a.a.a.a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class c {
    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    /**
     * Each structure is a length byte, a type byte and length-1 data bytes; a zero length or a
     * structure running past the record ends the list.
     */
    public List<e> a(byte[] scanRecord) {
        List<e> structures = new ArrayList<>();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xff;
            byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            structures.add(type == x.TYPE ? new x(data) : new e(type, data));
            i += 1 + length;
        }
        return structures;
    }
}
