/*
 * Runs an LE scan for the service's lifetime and turns listed beacons into screens. onCreate loads
 * the beacon JSON once, before scanning starts, and every scan result is looked up in it by
 * address. Only the first sighting of each listed address starts BeaconInfoActivity. The shown set
 * lasts as long as this service object, so a beacon can appear again only after the service is
 * recreated. onDestroy stops the scan only when one was started.
 */
package quanoria.app.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import quanoria.app.BeaconInfoActivity;
import quanoria.app.R;

/**
 * Scans for beacons while it runs. A beacon listed in res/raw/beacons.json (keyed by its Bluetooth
 * address) opens BeaconInfoActivity with its msgType and msgContent, once per beacon.
 */
public class BeaconService extends Service {
    private String TAG = "Y5City_BeaconService";
    private JSONObject messages;
    private final Set<String> shown = new HashSet<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // optJSONObject returns null both for an unlisted address and for an entry that is not
            // a JSON object.
            JSONObject msg = messages.optJSONObject(address);
            // shown.add returns false on a repeat, so one call both records the address and
            // filters repeats; unlisted addresses are never added.
            if (msg == null || !shown.add(address)) return;
            Log.d(TAG, "beacon " + address + " " + msg);
            Intent intent = new Intent(BeaconService.this, BeaconInfoActivity.class);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // optString yields an empty string when a key is missing.
            intent.putExtra("msgType", msg.optString("msgType"));
            intent.putExtra("msgContent", msg.optString("msgContent"));
            startActivity(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream in = getResources().openRawResource(R.raw.beacons)) {
            // With the \A delimiter, next() returns the whole stream as one token.
            messages = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            // A missing or malformed file makes service creation fail with this exception.
            throw new IllegalStateException("bad beacon data", e);
        }
        // Null while Bluetooth is still off; the service then stops without a scan.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "Bluetooth is off, no beacon scan");
            stopSelf();
            return;
        }
        scanner.startScan(scanCallback);
    }

    @Override
    public void onDestroy() {
        // Mirrors onCreate, where no scan was started when the scanner was null.
        if (scanner != null) scanner.stopScan(scanCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
