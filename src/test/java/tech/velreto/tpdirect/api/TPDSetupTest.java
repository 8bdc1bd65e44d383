/*
 * Tests TPDSetup initialisation against a fresh GatewayStandIn, resetting earlier setup first.
 * After initInstance, setup fetches a c1 in the background, which must equal the one the gateway
 * issued for this device's identifier. Calling getFraudId before setup returns "" and posts a
 * function log. With no network, the fraud id fetch fails with -3 and is logged as an api failure
 * carrying server type and app id. find returns the first recorded log whose type and
 * get_prime_type both match, or null.
 */
package tech.velreto.tpdirect.api;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import tech.velreto.tpdirect.model.Securities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tech.velreto.tpdirect.api.TpdSupport.await;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPDSetupTest {
    private GatewayStandIn gateway;
    private Context app;

    @Before
    public void setUp() throws Exception {
        TpdSupport.resetSetup();
        gateway = GatewayStandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** T1: setup stores the app's keys and fetches the c1 the gateway issued for this device. */
    @Test
    public void initInstanceFetchesFraudId() throws Exception {
        TPDSetup.initInstance(app, 1234, "app-key", TPDServerType.Sandbox);
        // The fetch is asynchronous; an empty stored c1 means the reply has not arrived yet.
        await(() -> !TPDSetup.getInstance(app).getStoredC1().isEmpty());

        // getFraudId gives back the c1 the gateway tied to Securities.getIdentifier for this
        // device.
        assertEquals(gateway.c1For(Securities.getIdentifier(app)), TPDSetup.getInstance(app).getFraudId());
        assertEquals("app-key", TPDSetup.getInstance(app).getAppKey());
    }

    /** T1/T10: before setup getFraudId gives "" and a function report reaches the log endpoint. */
    @Test
    public void fraudIdBeforeSetupIsEmptyAndReported() throws Exception {
        assertEquals("", TPDSetup.getInstance(app).getFraudId());
        await(() -> find("function", "getFraudId") != null);
        assertEquals("TPDSetup must be initialized first.", find("function", "getFraudId").getJSONObject("response").getString("msg"));
    }

    /** T10: offline, the fraud id request fails with -3 and that is reported as an api failure. */
    @Test
    public void offlineFraudIdFailureIsReported() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the fraud id request cannot go out.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Production here, which the log must report as "production" with app id 1234.
        TPDSetup.initInstance(app, 1234, "app-key", TPDServerType.Production);
        await(() -> find("api", "GetFraudId") != null);

        JSONObject log = find("api", "GetFraudId");
        // The offline failure carries status -3 inside the log's response object.
        assertEquals(-3, log.getJSONObject("response").getInt("status"));
        assertEquals("production", log.getString("server_type"));
        assertEquals(1234, log.getInt("app_id"));
    }

    private JSONObject find(String type, String function) {
        for (JSONObject log : new ArrayList<>(gateway.logs)) {
            // The list is copied because the gateway may add logs while this loop runs.
            if (type.equals(log.optString("type")) && function.equals(log.optString("get_prime_type"))) return log;
        }
        return null;
    }
}
