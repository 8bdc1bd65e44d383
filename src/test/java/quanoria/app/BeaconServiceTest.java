/*
 * Creates BeaconService with Bluetooth enabled and feeds its registered BLE scan callback three
 * results: one address the service ignores and one listed address twice. The listed address must
 * start exactly one BeaconInfoActivity, as a new task with a Text message whose content renders
 * the title "Welcome". Destroying the service must then unregister the callback.
 */
package quanoria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import quanoria.app.beacon.BeaconService;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest extends GatewayTest {
    /**
     * Callback type passed with every hand-made result; the service's callback is invoked directly
     * rather than through a real scan.
     */
    private static final int ALL = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;

    private static ScanResult result(String address) {
        // RSSI -60 and timestamp 0 with no scan record, so only the device address tells these
        // results apart.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), null, -60, 0);
    }

    @Test
    public void listedBeaconOpensItsMessageOnce() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class).create();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Creating the service must register exactly one scan callback, which the test then
        // drives.
        assertEquals(1, scanner.getScanCallbacks().size());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();

        callback.onScanResult(ALL, result("11:22:33:44:55:66"));
        callback.onScanResult(ALL, result("AA:BB:CC:00:00:01"));
        // The repeat of the listed address checks that a beacon opens its message once: after one
        // start, the next getNextStartedActivity must return null.
        callback.onScanResult(ALL, result("AA:BB:CC:00:00:01"));

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BeaconInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The start comes from a service, not an activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Text", opened.getStringExtra("msgType"));
        BeaconInfoActivity info = Robolectric.buildActivity(BeaconInfoActivity.class, opened).setup().get();
        assertEquals("Welcome", ((TextView) info.findViewById(R.id.txt_Title)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        service.destroy();
        // Destroying the service must stop its scan, leaving no callbacks registered.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
