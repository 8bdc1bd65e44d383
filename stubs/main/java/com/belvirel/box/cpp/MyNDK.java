// Stands in for the box's native protocol library (a JNI library that can't be had here). It speaks
// the smallest protocol the SDK's listeners parse:
//   command = type byte, payload length (2 bytes, big-endian), payload
//   'V' validate: 4-byte challenge + unique id  -> reply 'A', the challenge, 16-byte IV
//   'P' payment:  IV + amount as 4 ASCII digits -> reply 4 ASCII amount bytes, status 0, sequence byte
//   'M' machine:  IV + "key=value;..." text     -> reply "OK" and the number of pairs
//   a command the box can't read                -> reply 'E' and text
package com.belvirel.box.cpp;

import com.example.apple1.mylibrary.PaymentPeripheral;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MyNDK {

    /**
     * The advertised data (company id already dropped) is the box's unique id in ASCII.
     */
    public PaymentPeripheral createPaymentPeripheralObjectFromNative(byte[] advertisedData) {
        return new PaymentPeripheral(new String(advertisedData, StandardCharsets.US_ASCII));
    }

    public byte[] getValidatePeripheralCommand(int challenge, PaymentPeripheral peripheral) {
        peripheral.setChallenge(challenge);
        byte[] id = peripheral.getUniqueId().getBytes(StandardCharsets.US_ASCII);
        return command('V', ByteBuffer.allocate(4 + id.length).putInt(challenge).put(id).array());
    }

    public byte[] getPaymentCommand(byte[] iv, int amount) {
        return command('P', iv, String.format("%04d", amount).getBytes(StandardCharsets.US_ASCII));
    }

    public byte[] getMachineDataCommand(byte[] iv, byte[] machineData) {
        return command('M', iv, machineData);
    }

    private static byte[] command(char type, byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer command = ByteBuffer.allocate(3 + length).put((byte) type).putShort((short) length);
        for (byte[] part : parts) {
            command.put(part);
        }
        return command.array();
    }
}
