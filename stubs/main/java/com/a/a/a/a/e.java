// Stands in for the outside advertising-data parser library: one AD structure of a scan record.
package com.a.a.a.a;

import java.util.Arrays;

public class e {
    final int type;
    final byte[] data;

    e(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", data=" + Arrays.toString(data) + "}";
    }
}
