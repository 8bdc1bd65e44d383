/*
 * Drives PaymentPeripheralManager through one whole session under Robolectric. A scan finds the
 * powered-on BoxDevice, and connect authenticates it and yields an IV. A payment of 250 is sent,
 * then the code connects again and disconnects. Each manager call is asynchronous and reports
 * through its listener, which sets one of the fields found, iv or paid. After each call the code
 * waits with BoxDevice.awaitScan and runUntil until that field is set, because the next step reads
 * it.
 */
package com.belvirel.box.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.Set;

/**
 * The caller's part against the box stand-in: scan, connect, pay, disconnect.
 * Run: mvn -q test -Dtest=BoxExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library runs without the app
public class BoxExample {
    /**
     * Null until the scan listener fires; the runUntil after the scan polls for exactly that.
     */
    private Set<DiscoveredDevice> found;
    private String iv;
    private Map<String, Object> paid;

    @Test
    public void scanConnectPayDisconnect() throws Exception {
        // Marks the shadowed default Bluetooth adapter as enabled before the manager starts its
        // first scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BoxDevice box = new BoxDevice("00:11:22:33:44:55", "BOX042", -60);
        box.powerOn();
        PaymentPeripheralManager manager = new PaymentPeripheralManager(RuntimeEnvironment.getApplication());

        manager.startScanUntilFound(-80, devices -> found = devices,
                error -> System.out.println("scan error: " + error.getCode() + " " + error.getMessage()));
        BoxDevice.awaitScan();
        BoxDevice.runUntil(() -> found != null, 50);
        // Takes any one device from the reported set; an empty set would make next() throw
        // NoSuchElementException.
        String uniqueId = found.iterator().next().getUniqueId();
        System.out.println("found: " + uniqueId);

        // Searches for this uniqueId for up to 5 seconds, accepting RSSI -80 or stronger; the
        // listener receives the box's IV as hex.
        manager.connect(uniqueId, 5, -80, ivHex -> iv = ivHex,
                error -> System.out.println("connect error: " + error.getCode() + " " + error.getMessage()));
        BoxDevice.awaitScan();
        BoxDevice.runUntil(() -> iv != null, 50);
        System.out.println("authenticated, IV: " + iv);

        // Sends amount 250 to the box authenticated above; paid receives the box's reply map.
        manager.sendPaymentData(250, result -> paid = result,
                error -> System.out.println("payment error: " + error.getCode() + " " + error.getMessage()));
        BoxDevice.runUntil(() -> paid != null, 50);
        System.out.println("paid: " + paid + ", link open: " + box.isLinked());

        // The payment closed the link; connect again, then disconnect.
        iv = null;
        manager.connect(uniqueId, 5, -80, ivHex -> iv = ivHex,
                error -> System.out.println("connect error: " + error.getCode() + " " + error.getMessage()));
        BoxDevice.awaitScan();
        // Because iv was cleared before this connect, the first session's IV cannot end this wait
        // early.
        BoxDevice.runUntil(() -> iv != null, 50);
        System.out.println("connected again, link open: " + box.isLinked());
        // disconnect closes the link and resets the manager's device and IV, so the print after it
        // shows the link state that follows.
        manager.disconnect();
        System.out.println("disconnected, link open: " + box.isLinked());
    }
}
