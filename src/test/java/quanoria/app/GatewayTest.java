package quanoria.app;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import tech.velreto.tpdirect.api.GatewayStandIn;

import static org.junit.Assert.assertTrue;

/**
 * Points the payment SDK at the gateway stand-in before MyApplication sets it up, so no app test
 * calls the gateway's own host. It starts before the first test sets up Android, so both its ends
 * use the JVM's TLS rather than the provider Robolectric would add later.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class GatewayTest {
    static GatewayStandIn gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = GatewayStandIn.start();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    /** Runs the main looper until the background work it waits on is done (20 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
