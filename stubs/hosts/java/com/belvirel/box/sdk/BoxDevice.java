// Stands in for the payment box itself, a Bluetooth LE device, on Robolectric's Bluetooth shadows: it
// advertises to running scans, accepts a GATT connection and answers commands on its notify
// characteristic (protocol: see com.belvirel.box.cpp.MyNDK; the box reads it on its own).
package com.belvirel.box.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Acts as one payment box, with powerOn re-posting its advertisement on the main looper. Phone
 * writes build up until the two length bytes after the first byte, read big-endian, say a command
 * is whole; the reply is sent replyDelayMs later if notifications are on and the link is up. A 'V'
 * carrying the unique id after four payload bytes gets a new random 16-byte IV back, after 'A' and
 * those four bytes. 'P' and 'M' need that IV first: 'P' echoes four digits plus a zero and a
 * sequence byte that wraps to 0 after 255, and 'M' answers OK with its ';'-field count; others get
 * error text.
 */
public final class BoxDevice {
    private static final UUID SERVICE = UUID.fromString("6E400001-4A69-6D6D-796C-7557656E6479");
    private static final UUID NOTIFY = UUID.fromString("6E400002-4A69-6D6D-796C-7557656E6479");
    private static final UUID WRITE = UUID.fromString("6E400003-4A69-6D6D-796C-7557656E6479");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String uniqueId;
    private final int rssi;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertiser = this::advertise;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private boolean notifying;
    private byte[] iv;
    private int sequence;
    private int answered;
    private long replyDelayMs;
    private byte[] nextReply;

    public BoxDevice(String address, String uniqueId, int rssi) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.uniqueId = uniqueId;
        this.rssi = rssi;
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising, every 100 ms, to the scans running on this phone. */
    public void powerOn() {
        main.post(advertiser);
    }

    /** Drops the link from the box's side. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** A slow box: each reply comes this late. */
    public void setReplyDelayMs(long replyDelayMs) {
        this.replyDelayMs = replyDelayMs;
    }

    /** A faulty box: its next reply is these bytes, whatever the command. */
    public void answerNextWith(byte[] reply) {
        nextReply = reply;
    }

    public boolean isLinked() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The IV this box gave on its last authentication. */
    public byte[] iv() {
        return iv;
    }

    /** How many commands the box has answered. */
    public int answered() {
        return answered;
    }

    /**
     * Runs the main looper, where Android delivers Bluetooth callbacks, with its clock moving 100 ms
     * per step, until done or maxSteps steps. Call awaitScan first when a scan was just started.
     */
    public static boolean runUntil(BooleanSupplier done, int maxSteps) throws InterruptedException {
        for (int step = 0; step < maxSteps && !done.getAsBoolean(); step++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            if (!done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        return done.getAsBoolean();
    }

    /** Waits (real time, up to 5 s) until a platform scan is running. */
    public static void awaitScan() throws InterruptedException {
        for (int i = 0; i < 500 && scanner().getActiveScans().isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    private static ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    /** Flags, the 128-bit service UUID, and manufacturer data: company id, then the unique id. */
    private ScanRecord scanRecord() {
        byte[] id = uniqueId.getBytes(StandardCharsets.US_ASCII);
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits())
                .putLong(SERVICE.getLeastSignificantBits()).array();
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 4 + id.length)
                .put(new byte[] {2, 0x01, 0x06})
                .put((byte) 17).put((byte) 0x07).put(reverse(uuid))
                .put((byte) (3 + id.length)).put((byte) 0xFF).put(new byte[] {(byte) 0xFF, (byte) 0xFF})
                .put(id);
        return ScanRecord.parseFromBytes(record.array());
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    private void advertise() {
        BluetoothLeScanner leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (leScanner != null) {
            ScanResult result = new ScanResult(device, scanRecord(), rssi, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(leScanner).getActiveScans())) {
                if (scan.scanCallback() != null
                        && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        main.postDelayed(advertiser, 100);
    }

    /** A phone opened a GATT connection: offer the service and connect shortly after. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        notifying = false;
        received.reset();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        BluetoothGattCallback phone = link.getGattCallback();
        // The box sees what the phone writes; the shadow acknowledges each write to the phone.
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received.write(c.getValue(), 0, c.getValue().length);
                byte[] bytes = received.toByteArray();
                if (bytes.length >= 3 && bytes.length >= 3 + ByteBuffer.wrap(bytes, 1, 2).getShort()) {
                    received.reset();
                    byte[] reply = answer(bytes);
                    main.postDelayed(() -> notifyPhone(phone, reply), replyDelayMs);
                }
                phone.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> link.notifyConnection(device.getAddress()));
    }

    private void notifyPhone(BluetoothGattCallback phone, byte[] reply) {
        if (notifying && isLinked()) {
            notifyChar.setValue(reply);
            phone.onCharacteristicChanged(gatt, notifyChar);
        }
    }

    private byte[] answer(byte[] command) {
        answered++;
        if (nextReply != null) {
            byte[] reply = nextReply;
            nextReply = null;
            return reply;
        }
        byte[] payload = Arrays.copyOfRange(command, 3, command.length);
        String text = new String(payload, StandardCharsets.US_ASCII);
        if (command[0] == 'V' && payload.length > 4 && text.substring(4).equals(uniqueId)) {
            iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            return ByteBuffer.allocate(21).put((byte) 'A').put(payload, 0, 4).put(iv).array();
        }
        boolean session = iv != null && payload.length >= 16
                && Arrays.equals(iv, Arrays.copyOf(payload, 16));
        String data = session ? text.substring(16) : "";
        if (command[0] == 'P' && session && data.matches("[0-9]{4}")) {
            sequence = (sequence + 1) & 0xff;
            return ByteBuffer.allocate(6).put(data.getBytes(StandardCharsets.US_ASCII))
                    .put((byte) 0).put((byte) sequence).array();
        }
        if (command[0] == 'M' && session) {
            return ("OK" + data.split(";").length).getBytes(StandardCharsets.US_ASCII);
        }
        return ("E unreadable command " + (char) command[0]).getBytes(StandardCharsets.US_ASCII);
    }
}
