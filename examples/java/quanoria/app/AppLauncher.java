/*
 * Walks through the app's launch under Robolectric. It starts EntryActivity from a launcher
 * intent, answers its permission request with every permission granted, and creates the next
 * service the app started. It then sets up each MainActivity the entry screen launched, delivers
 * one scan result to the registered LE scan callback, and opens the screen that result starts.
 * Robolectric only records started services and activities as intents, so each one is built by
 * hand, in the order the app produced them. After setup, show prints the non-empty texts of a
 * screen's visible views.
 */
package quanoria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quanoria.app.beacon.BeaconService;

/**
 * The app's start here: Robolectric plays the system. It opens the launcher activity, grants what the
 * user is asked for, runs the service and screens the app starts, plays one beacon in range, and prints
 * what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends GatewayTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, EntryActivity.class);
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();
        show(entry);

        // The last permission request the entry screen made; if it made none this is null and the
        // next line throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(entry).getLastRequestedPermission();
        System.out.println("asks for: " + Arrays.toString(asked.requestedPermissions));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The request is only recorded, so the result callback is invoked directly, with every
        // entry set to PERMISSION_GRANTED.
        entry.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        System.out.println("Bluetooth on: " + BluetoothAdapter.getDefaultAdapter().isEnabled());

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        System.out.println("service started: " + serviceIntent.getComponent().getClassName());
        // The start was only recorded, so the service is created here and given one start command
        // with flags 0 and start id 1.
        Robolectric.buildService(BeaconService.class, serviceIntent).create().startCommand(0, 1);

        // Drains every activity the entry screen started; only intents aimed at MainActivity are
        // built, and the others are skipped.
        for (Intent next; (next = shadowOf(entry).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                show(Robolectric.buildActivity(MainActivity.class, next).setup().get());
            }
        }

        // Takes the first callback registered with the shadowed LE scanner; BeaconService
        // registers one in onCreate when a scanner is available.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        // Plays one result from address AA:BB:CC:00:00:01 at RSSI -60 with no scan record;
        // BeaconService reacts only if that address is in its beacon data.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:01"), null, -60, 0));
        Intent beacon = shadowOf(app).getNextStartedActivity();
        // Null when the address is unlisted or was already shown, since BeaconService then starts
        // nothing.
        if (beacon != null) {
            show(Robolectric.buildActivity(BeaconInfoActivity.class, beacon).setup().get());
        }
    }

    private static void show(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println(screen.getClass().getSimpleName() + " shows: " + texts);
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; buttons and edit fields count too, because they extend
        // TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
