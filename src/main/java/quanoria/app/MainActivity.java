/*
 * Main screen for LINE Pay through the payment SDK. onCreate registers this activity with
 * MyApplication and builds a TPDLinePay with the return URI. The button asks for a prime, and the
 * prime or its failure is written to txt_result. A new intent's data is parsed as the LINE Pay
 * result, and the outcome goes to the same text view. This activity itself is the target of all
 * four SDK callbacks.
 */
package quanoria.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import quanoria.app.custom.MyApplication;
import tech.velreto.tpdirect.api.TPDCardInfo;
import tech.velreto.tpdirect.api.TPDLinePay;
import tech.velreto.tpdirect.api.TPDLinePayResult;
import tech.velreto.tpdirect.callback.TPDLinePayResultListener;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.exception.TPDLinePayException;

/**
 * Main screen: gets a LINE Pay prime and, when LinePayFinishActivity brings it back with the LINE
 * Pay return, confirms the result.
 */
public class MainActivity extends AppCompatActivity implements TPDTokenSuccessCallback,
        TPDTokenFailureCallback, TPDLinePayResultListener {
    private String TAG = "Y5City_Main";
    /** The app URI LinePayFinishActivity checks; LINE Pay returns to it. */
    private static final String LINE_PAY_URI = "matsuapp://linepay.example";
    private TPDLinePay tpdLinePay;
    private TextView txt_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lets other parts of the app reach the screen that started LINE Pay; each new
        // MainActivity overwrites it.
        MyApplication.getInstance().setCurrentCallLinePay(this);
        txt_result = (TextView) findViewById(R.id.txt_result);
        try {
            // On TPDLinePayException the message is only logged, and tpdLinePay stays null.
            tpdLinePay = new TPDLinePay(this, LINE_PAY_URI);
        } catch (TPDLinePayException e) {
            Log.e(TAG, e.getMessage());
        }
        findViewById(R.id.bt_linepay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is passed as both the success and the failure callback.
                tpdLinePay.getPrime(MainActivity.this, MainActivity.this);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this LINE Pay return rather than the intent that first
        // launched the screen.
        setIntent(intent);
        Log.d(TAG, "onNewIntent:" + intent.getDataString());
        // The intent's data is the return URI; the outcome reaches onParseSuccess or onParseFail
        // below.
        tpdLinePay.parseToLinePayResult(this, intent.getData(), this);
    }

    @Override
    public void onSuccess(String prime, TPDCardInfo cardInfo) {
        // Only the prime is shown; the card details passed with it go unused.
        txt_result.setText("prime: " + prime);
    }

    @Override
    public void onFailure(int status, String message) {
        txt_result.setText("failure: " + status + " " + message);
    }

    @Override
    public void onParseSuccess(TPDLinePayResult result) {
        txt_result.setText("LINE Pay result: status " + result.getStatus() + ", order "
                + result.getOrderNumber() + ", trade " + result.getRecTradeId() + ", bank "
                + result.getBankTransactionId());
    }

    @Override
    public void onParseFail(int status, String message) {
        txt_result.setText("LINE Pay failure: " + status + " " + message);
    }
}
