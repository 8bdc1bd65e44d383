/*
 * Pass-through screen that receives the return from a LINE Pay flow. It forwards the same intent,
 * with its data, to the activity class that MyApplication records as the current LINE Pay caller,
 * brings an existing instance of that activity to the front, and then closes itself without
 * animation.
 */
package quanoria.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import quanoria.app.custom.MyApplication;

public class LinePayFinishActivity extends AppCompatActivity {
    private String TAG= "Y5City_LinePayFinish";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_pay_finish);
        Log.d(TAG,"onCreate");
        Activity callLinePay =MyApplication.getInstance().getCurrentCallLinePay();
        Intent intent = getIntent() ;
        // This check only writes a log line; the intent is forwarded the same way whether or not
        // it matches.
        if (intent.getDataString() != null && intent.getDataString().contains("matsuapp://linepay.example")) {
            Log.d(TAG, "contains LinePay");
        }

        // Reusing the incoming intent keeps its data URI for the target. getCurrentCallLinePay
        // must have been set before this screen opens.
        intent.setClass(this,callLinePay.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent) ;
        // Zero animations keep this screen from being visible during the hand-off.
        overridePendingTransition(0, 0);
        finish();
    }
}
