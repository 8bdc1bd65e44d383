/*
 * Checks EntryActivity's startup. It requests only the permissions in ALL that are not yet
 * granted. When the request is answered with the first result granted, or when nothing needs
 * asking, it enables Bluetooth, starts BeaconService and opens MainActivity without finishing. A
 * denied first result finishes it instead, and neither the service nor MainActivity is started.
 * startedActivities drains the shadow's queue of started activities, so each call sees only what
 * started since the previous call.
 */
package quanoria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import quanoria.app.beacon.BeaconService;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest extends GatewayTest {
    /**
     * Order matters: tests pick entries by index, and the refusal test expects all five to be
     * requested when none is granted.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    private static void assertStartedMain(Activity entry) {
        // The first test switches Bluetooth off beforehand, so this check proves that entry turned
        // it on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BeaconService.class.getName(), service.getComponent().getClassName());
        assertTrue(startedActivities(entry).contains(MainActivity.class.getName()));
        assertFalse(entry.isFinishing());
    }

    /** Class names of the activities started so far (the permission dialog has none). */
    private static List<String> startedActivities(Activity entry) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(entry).getNextStartedActivity()) != null; ) {
            // Intents without a component are recorded by their action, so the list never holds
            // null for them.
            names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void asksOnlyMissingPermissionsAndFirstGrantOpensMain() {
        // With the two Bluetooth permissions granted, only location and phone state remain to be
        // asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL[3], ALL[4]);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(entry).getLastRequestedPermission();
        assertArrayEquals(new String[]{ALL[0], ALL[1], ALL[2]}, req.requestedPermissions);
        assertFalse(startedActivities(entry).contains(MainActivity.class.getName()));

        // Only the first result is a grant, yet main opens; the refusal test denies only the first
        // and entry closes, so the first result decides.
        entry.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        assertStartedMain(entry);
    }

    @Test
    public void nothingMissingOpensMainAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // With every permission granted no request is made at all.
        assertNull(shadowOf(entry).getLastRequestedPermission());
        assertStartedMain(entry);
    }

    @Test
    public void refusalClosesEntry() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(entry).getLastRequestedPermission();
        assertEquals(5, req.requestedPermissions.length);
        entry.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0, 0});
        assertTrue(entry.isFinishing());
        assertFalse(startedActivities(entry).contains(MainActivity.class.getName()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
