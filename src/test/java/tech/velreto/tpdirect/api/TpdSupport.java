package tech.velreto.tpdirect.api;

import android.os.AsyncTask;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** Shared test steps: a fresh TPDSetup, waiting for tasks, and posting to the gateway. */
class TpdSupport {

    /**
     * TPDSetup is a process-wide singleton; each test starts without it, once the tasks an earlier
     * test left running are done (they would point TPDSetup back at that test's context).
     */
    static void resetSetup() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        for (String name : new String[]{"mTPDSetup", "appKey", "appId"}) {
            Field f = TPDSetup.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("appId") ? (Object) 0 : null);
        }
    }

    /** Runs the main looper until the condition holds (tasks post their results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** What the gateway answers to a request posted as a task would post it. */
    static JSONObject post(String url, JSONObject body) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }
}
