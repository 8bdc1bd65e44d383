/*
 * Tests TPDLinePay against a fresh GatewayStandIn for each test, once TPDSetup has been
 * initialised for the sandbox and has fetched its stored c1. primeThenConfirm follows the whole
 * flow: a prime with LINE installed, the payment URL opened, a refused return before payment and a
 * confirmed one after gateway.pay. errorPaths covers a missing LINE app, return URIs that don't
 * fit the launch URI or lack url_id, and an invalid launch URI. In got, index 0 takes success
 * values and index 1 failure codes, from both the getPrime callbacks and listener.
 */
package tech.velreto.tpdirect.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import tech.velreto.tpdirect.callback.TPDLinePayResultListener;
import tech.velreto.tpdirect.exception.TPDLinePayException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tech.velreto.tpdirect.api.TpdSupport.await;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPDLinePayTest {
    private static final String LAUNCH_URI = "merchantapp://linepay.example/done";
    private GatewayStandIn gateway;
    private Context app;
    private final Object[] got = new Object[2];

    @Before
    public void setUp() throws Exception {
        TpdSupport.resetSetup();
        gateway = GatewayStandIn.start();
        app = RuntimeEnvironment.getApplication();
        TPDSetup.initInstance(app, 1234, "app-key", TPDServerType.Sandbox);
        // getPrime sends the stored c1 as fraudid, so the test waits for setup's background fetch
        // before going on.
        await(() -> !TPDSetup.getInstance(app).getStoredC1().isEmpty());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** T5: prime with cs_key, payment URL opened, unpaid return refused, paid return confirmed. */
    @Test
    public void primeThenConfirm() throws Exception {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        // Installing a LINE package with version code 230 lets getPrime get past the check that
        // gives 88008 in errorPaths.
        shadowOf(app.getPackageManager()).installPackage(line);
        TPDLinePay linePay = new TPDLinePay(app, LAUNCH_URI);

        linePay.getPrime((prime, info) -> got[0] = prime, (code, msg) -> got[1] = code);
        await(() -> got[0] != null);
        String prime = (String) got[0];
        JSONObject request = gateway.primeRequest(prime);
        assertEquals(LAUNCH_URI, request.getString("merchant_app_launch_uri"));
        assertEquals(TPDSetup.getInstance(app).getStoredC1(), request.getString("fraudid"));
        // Getting a prime also leaves a key starting with "cs_" in setup.
        assertTrue(TPDSetup.getInstance(app).getCsKey().startsWith("cs_"));

        linePay.redirectWithUrl("https://pay.example/pay?prime=" + prime);
        // redirectWithUrl starts a view intent, which the application shadow records.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());

        // Before gateway.pay the return is refused: status 924 arrives through onParseFail.
        linePay.parseToLinePayResult(app, Uri.parse(gateway.returnUri(prime)), listener());
        await(() -> got[1] != null);
        assertEquals(924, got[1]);

        // Cleared so that the wait below sees the parse result rather than the prime still stored
        // there.
        got[0] = null;
        linePay.parseToLinePayResult(app, Uri.parse(gateway.pay(prime)), listener());
        await(() -> got[0] != null);
        TPDLinePayResult result = (TPDLinePayResult) got[0];
        assertEquals(0, result.getStatus());
        // A paid return parses into status 0 and a trade id starting with "D".
        assertTrue(result.getRecTradeId().startsWith("D"));
    }

    /** 88008 without LINE (reported as an exception), 88010 for foreign or incomplete URIs, bad app URI. */
    @Test
    public void errorPaths() throws Exception {
        TPDLinePay linePay = new TPDLinePay(app, LAUNCH_URI);
        linePay.getPrime((prime, info) -> fail(), (code, msg) -> got[1] = code);
        // Without LINE, 88008 arrives synchronously, while the exception log is posted in the
        // background.
        assertEquals(88008, got[1]);
        await(() -> hasLog("exception"));

        got[1] = null;
        // The scheme differs from the launch URI, giving 88010.
        linePay.parseToLinePayResult(app, Uri.parse("otherapp://x?action=confirm&url_id=1"), listener());
        assertEquals(88010, got[1]);
        got[1] = null;
        // The launch URI matches but url_id is absent, which also gives 88010.
        linePay.parseToLinePayResult(app, Uri.parse(LAUNCH_URI + "?action=confirm"), listener());
        assertEquals(88010, got[1]);

        try {
            // The constructor throws for a malformed launch URI and also posts a function log,
            // awaited in the catch.
            new TPDLinePay(app, "not a uri");
            fail();
        } catch (TPDLinePayException expected) {
            await(() -> hasLog("function"));
        }
    }

    private TPDLinePayResultListener listener() {
        // Both callbacks write into got, so the test can wait on whichever slot the outcome fills.
        return new TPDLinePayResultListener() {
            @Override
            public void onParseSuccess(TPDLinePayResult result) {
                got[0] = result;
            }

            @Override
            public void onParseFail(int status, String message) {
                got[1] = status;
            }
        };
    }

    private boolean hasLog(String type) {
        // The list is copied because the gateway may append to it while the loop runs.
        for (JSONObject log : new ArrayList<>(gateway.logs)) {
            if (type.equals(log.optString("type"))) return true;
        }
        return false;
    }
}
