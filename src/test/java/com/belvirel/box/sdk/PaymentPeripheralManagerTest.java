/*
 * Robolectric tests of PaymentPeripheralManager against simulated BoxDevice peripherals, covering
 * scanning, connecting, sending payment data and the error codes for bad input, disabled services,
 * timeouts and lost links. JUnit gives each test a new manager over the application context, with
 * Bluetooth switched on. Callbacks store results in fields, and tests poll those fields with
 * BoxDevice.runUntil after BoxDevice.awaitScan.
 */
package com.belvirel.box.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library runs without the app
public class PaymentPeripheralManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PaymentPeripheralManager manager = new PaymentPeripheralManager(context);
    /**
     * Every error listener in a test appends here, so the codes keep the order in which they were
     * reported.
     */
    private final List<BoxError> errors = new ArrayList<>();
    private Set<DiscoveredDevice> found;
    private String ivHex;
    private Map<String, Object> result;
    private int answeredAtResult;

    @Before
    public void bluetoothOn() {
        // Bluetooth is enabled before every test;
        // scanRejectsBadRssiThenLocationOffThenBluetoothOff turns it off to get its last error.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * n only fills the final digit of the address, e.g. 2 gives 00:11:22:33:44:02.
     */
    private static BoxDevice box(int n, String uniqueId, int rssi) {
        BoxDevice box = new BoxDevice("00:11:22:33:44:0" + n, uniqueId, rssi);
        box.powerOn();
        return box;
    }

    /**
     * Connects to BOX001 with a 5 s timeout and the weakest accepted RSSI floor, -100, and returns
     * once the IV has arrived in ivHex.
     */
    private BoxDevice connectedBox() throws InterruptedException {
        BoxDevice box = box(1, "BOX001", -50);
        manager.connect("BOX001", 5, -100, iv -> ivHex = iv, errors::add);
        BoxDevice.awaitScan();
        assertTrue(BoxDevice.runUntil(() -> ivHex != null, 50));
        return box;
    }

    private Set<String> foundIds() {
        return found.stream().map(DiscoveredDevice::getUniqueId).collect(Collectors.toSet());
    }

    private List<Integer> codes() {
        return errors.stream().map(BoxError::getCode).collect(Collectors.toList());
    }

    /**
     * Boxes at -50 and -90 both clear the -100 floor, so the interval scan reports both ids.
     */
    @Test
    public void intervalScanReportsEveryBoxFound() throws Exception {
        box(1, "BOX001", -50);
        box(2, "BOX002", -90);
        manager.startScanWithInterval(2, -100, d -> found = new HashSet<>(d), errors::add);
        BoxDevice.awaitScan();
        assertTrue(BoxDevice.runUntil(() -> found != null, 50));
        assertEquals(Set.of("BOX001", "BOX002"), foundIds());
    }

    /**
     * With no box powered on, the scan still completes, delivering an empty set and no error.
     */
    @Test
    public void intervalScanWithNoBoxReportsEmptySet() throws Exception {
        manager.startScanWithInterval(1, -100, d -> found = new HashSet<>(d), errors::add);
        BoxDevice.awaitScan();
        assertTrue(BoxDevice.runUntil(() -> found != null, 50));
        assertTrue(found.isEmpty());
        assertTrue(errors.isEmpty());
    }

    /**
     * FAR at -80 is below the -60 floor, so only NEAR is reported.
     */
    @Test
    public void scanUntilFoundReportsFirstBoxAtOrAboveRssiAndScansAgain() throws Exception {
        box(1, "FAR", -80);
        box(2, "NEAR", -55);
        manager.startScanUntilFound(-60, d -> found = new HashSet<>(d), errors::add);
        BoxDevice.awaitScan();
        assertTrue(BoxDevice.runUntil(() -> found != null, 50));
        assertEquals(Set.of("NEAR"), foundIds());
        // a second scan on the same manager finds the box again
        manager.connect("NEAR", 5, -100, iv -> ivHex = iv, errors::add);
        BoxDevice.awaitScan();
        assertTrue(BoxDevice.runUntil(() -> ivHex != null, 50));
    }

    @Test
    public void connectTimeoutDoesNotStopALaterScan() throws Exception {
        connectedBox();
        manager.sendPaymentData(120, r -> result = r, errors::add);
        assertTrue(BoxDevice.runUntil(() -> result != null, 50));
        manager.startScanUntilFound(-40, d -> found = new HashSet<>(d), errors::add);
        BoxDevice.awaitScan();
        // the connect's 5 s timeout passes while no box is near enough
        assertFalse(BoxDevice.runUntil(() -> !errors.isEmpty(), 60));
        // The box appears only after the wait; at -30 it clears the -40 floor that BOX001 at -50
        // missed, so the still-running scan reports it alone.
        box(2, "LATE", -30);
        assertTrue(BoxDevice.runUntil(() -> found != null, 50));
        assertEquals(Set.of("LATE"), foundIds());
    }

    @Test
    public void connectAuthenticatesAndGivesIvAsHex() throws Exception {
        BoxDevice box = connectedBox();
        // The IV bytes are written as 32 zero-padded uppercase hex digits; the positive sign
        // argument stops a leading byte of 0x80 or more from making the number negative.
        assertEquals(String.format("%032X", new BigInteger(1, box.iv())), ivHex);
        assertTrue(box.isLinked());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void paymentGivesAmountAndSequenceAndClosesLink() throws Exception {
        BoxDevice box = connectedBox();
        manager.sendPaymentData(120, r -> result = r, errors::add);
        assertTrue(BoxDevice.runUntil(() -> result != null, 50));
        // An amount of 120 comes back as the four-digit string "0120" with sequence number "1",
        // and the link closes after the reply.
        assertEquals(Map.of("amount", "0120", "sequenceNo", "1"), result);
        assertFalse(box.isLinked());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void paymentThenMachineDataGivesFirstReplyAfterSecond() throws Exception {
        BoxDevice box = connectedBox();
        // The result callback runs only after the box has answered the machine data too, yet the
        // map holds the payment reply.
        manager.sendPaymentAndMachineData(35, Map.of("machineId", "M7", "slot", 3), r -> {
            result = r;
            answeredAtResult = box.answered();
        }, errors::add);
        assertTrue(BoxDevice.runUntil(() -> result != null, 50));
        assertEquals(Map.of("amount", "0035", "sequenceNo", "1"), result);
        assertEquals(3, answeredAtResult); // validate, payment, machine data
        assertFalse(box.isLinked());
    }

    @Test
    public void errorReplyReachesErrorListenerAndClosesLink() throws Exception {
        BoxDevice box = connectedBox();
        // With 12345, the simulated box answers with an error reply instead of the amount, so only
        // the error listener runs, and the link still closes.
        manager.sendPaymentData(12345, r -> result = r, errors::add);
        assertTrue(BoxDevice.runUntil(() -> !errors.isEmpty(), 50));
        assertTrue(errors.get(0).getMessage().startsWith("Orbit sdk SendData Error [E"));
        assertEquals(List.of(ErrorCode.ERROR_CODE_UNKNOW.getCode()), codes());
        assertNull(result);
        assertFalse(box.isLinked());
    }

    @Test
    public void shortReplyReachesErrorListener() throws Exception {
        BoxDevice box = connectedBox();
        // A three-byte reply is reported with the same unknown code as an error reply, and no
        // result is given.
        box.answerNextWith("012".getBytes());
        manager.sendPaymentData(120, r -> result = r, errors::add);
        assertTrue(BoxDevice.runUntil(() -> !errors.isEmpty(), 50));
        assertEquals(List.of(ErrorCode.ERROR_CODE_UNKNOW.getCode()), codes());
        assertNull(result);
        assertFalse(box.isLinked());
    }

    @Test
    public void scanRejectsBadRssiThenLocationOffThenBluetoothOff() {
        // All four calls fail at once, before any scan: RSSI 5 and -101 are outside the accepted
        // range (1001 each), GPS off gives 1003 and Bluetooth off gives 1004.
        manager.startScanWithInterval(1, 5, d -> found = d, errors::add);
        manager.startScanUntilFound(-101, d -> found = d, errors::add);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.startScanWithInterval(1, -50, d -> found = d, errors::add);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.connect("BOX001", 1, -50, iv -> ivHex = iv, errors::add);
        assertEquals(List.of(1001, 1001, 1003, 1004), codes());
        assertNull(found);
        assertNull(ivHex);
    }

    @Test
    public void unknownUniqueIdTimesOut() throws Exception {
        box(1, "BOX001", -50);
        // No box is named BOX999, so after the 2 s timeout the connect reports 1006 and never
        // gives an IV.
        manager.connect("BOX999", 2, -100, iv -> ivHex = iv, errors::add);
        BoxDevice.awaitScan();
        assertTrue(BoxDevice.runUntil(() -> !errors.isEmpty(), 50));
        assertEquals(List.of(1006), codes());
        assertNull(ivHex);
    }

    @Test
    public void sendingWhileNotConnectedAndDroppedLinkReachErrorListener() throws Exception {
        // Sending with no connection reports 1013 at once.
        manager.sendPaymentData(10, r -> result = r, errors::add);
        BoxDevice box = connectedBox();
        // The dropped link reports 1011 through the connect's error listener, which writes to the
        // same list.
        box.dropLink();
        manager.sendPaymentAndMachineData(10, Map.of(), r -> result = r, errors::add);
        assertEquals(List.of(1013, 1011, 1013), codes());
        assertNull(result);
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        BoxDevice box = connectedBox();
        // A 60 000 ms reply delay outlasts the command timeout, which then reports 1014 and gives
        // no result.
        box.setReplyDelayMs(60_000);
        manager.sendPaymentData(10, r -> result = r, errors::add);
        assertTrue(BoxDevice.runUntil(() -> !errors.isEmpty(), 100));
        assertEquals(List.of(1014), codes());
        assertNull(result);
    }
}
