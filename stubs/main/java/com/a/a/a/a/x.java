// Stands in for the outside advertising-data parser library: the manufacturer-specific AD structure.
package com.a.a.a.a;

public final class x extends e {
    static final int TYPE = 0xFF;

    x(byte[] data) {
        super(TYPE, data);
    }

    /**
     * The payload: the two-byte company id, then the manufacturer's data.
     */
    public byte[] c() {
        return data;
    }
}
