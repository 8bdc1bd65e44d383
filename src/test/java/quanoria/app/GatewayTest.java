package quanoria.app;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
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

    /** Tasks an earlier test left running would point the payment SDK back at that test's context. */
    @After
    public void finishTasks() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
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
