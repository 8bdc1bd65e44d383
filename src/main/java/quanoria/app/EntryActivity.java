/*
 * Launch gate that makes sure runtime permissions are granted before turning on Bluetooth,
 * starting the beacon service and opening MainActivity. On API 23 and above, checkPermission asks
 * only for permissions that are still denied, and onRequestPermissionsResult either continues or
 * closes this activity. Older versions grant permissions at install, so they go straight to
 * goToMain.
 */
package quanoria.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import quanoria.app.beacon.BeaconService;

import java.util.ArrayList;

public class EntryActivity extends AppCompatActivity {

    private String TAG ="Pay_EntryActivity" ;
    /**
     * Passed with the permission request and compared in onRequestPermissionsResult, so results
     * from other requests are ignored.
     */
    private int REQUEST_CODE_PERMISSION = 100 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        ///// 6.0以上版本要求permission; below it they were granted at install
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermission();
        } else {
            goToMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "onRequestPermissionsResult");
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Only the first result is checked, so the flow continues when the first requested
            // permission is granted even if later ones are denied. An empty array, as when the
            // request is interrupted, closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goToMain();
            } else {
                finish() ;
            }
        }
    }

    private void checkPermission() {
        Log.d(TAG, "=========================================================");
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
        };
        // Asking only for denied permissions means that if every one is already granted, no dialog
        // appears and the flow continues at once.
        ArrayList<String> unGranted = getUngrantedPermissions(permissions);
        if (unGranted.size() != 0) {
            requestPermissions(unGranted);
        } else {

            Log.d(TAG,"All Permission OK");
            goToMain();
        }
    }

    private ArrayList<String> getUngrantedPermissions(String[] permissions) {
        ArrayList<String> UngrantedPermissions = new ArrayList<String>();
        if (permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                // checkSelfPermission exists from API 23, so this helper is reached only through
                // the SDK_INT >= 23 branch.
                if (checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED) {
                    Log.d(TAG,"getUngrantedPermissions:" + permissions[i]);
                    UngrantedPermissions.add(permissions[i]);
                }
            }
        }
        return UngrantedPermissions;
    }


    private void requestPermissions(ArrayList<String> unGranted) {
        // ActivityCompat.requestPermissions takes an array, so the list is converted here.
        String[] stringArray = unGranted.toArray(new String[unGranted.size()]);
        ActivityCompat.requestPermissions(this, stringArray, REQUEST_CODE_PERMISSION);
    }

    /**
     * This activity is not finished after MainActivity starts, so it stays beneath it in the back
     * stack.
     */
    private void goToMain(){
        EnabledBluetooth();
        startBeaconScan();
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);

    }

    public void EnabledBluetooth(){
        Log.d(TAG,"EnabledBluetooth()");
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled. Turn it on.
            mBluetoothAdapter.enable();

        }
    }
    private void startBeaconScan() {
        Intent intent = new Intent(this, BeaconService.class);
        // Each call to goToMain starts the beacon service again.
        startService(intent);
    }
}
