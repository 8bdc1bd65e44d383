// Stands in for the box's native protocol library (see com.belvirel.box.cpp.MyNDK): one box as the
// library knows it.
package com.example.apple1.mylibrary;

import java.nio.ByteBuffer;

public class PaymentPeripheral {
    private final String uniqueId;
    private int challenge;

    public PaymentPeripheral(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setChallenge(int challenge) {
        this.challenge = challenge;
    }

    /**
     * A validate reply is 'A', the challenge last sent to this box, then a 16-byte IV.
     */
    public boolean isValidPeripheralIvKey(byte[] reply) {
        return reply != null && reply.length == 21 && reply[0] == 'A'
                && ByteBuffer.wrap(reply, 1, 4).getInt() == challenge;
    }
}
