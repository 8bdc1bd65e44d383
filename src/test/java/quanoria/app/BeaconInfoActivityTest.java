/*
 * Drives BeaconInfoActivity under Robolectric with an intent carrying msgType and a JSON
 * msgContent, then checks which views show what for each message type. Before each test, an
 * HttpServer on an OS-chosen port serves a small PNG at /coupon.png, and base holds that server's
 * URL root; the server is stopped after each test. open builds and sets up one activity per case,
 * and text and shown read a view's text or visibility. Images load in the background, so image
 * checks go through waitFor from GatewayTest.
 */
package quanoria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BeaconInfoActivityTest extends GatewayTest {
    private HttpServer server;
    private String base;

    @Before
    public void serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is 3 pixels wide and 2 high; the coupon test checks the width 3 to prove the
        // decoded bitmap is this one.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the OS pick a free port, so repeated runs don't clash; the port actually
        // bound is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/coupon.png", ex -> {
            // The content length is the exact PNG size; any other path, such as /missing.png,
            // matches no context and gets the server's 404 reply.
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream out = ex.getResponseBody()) { out.write(png.toByteArray()); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Delay 0 stops at once and frees the port before the next test creates its own server.
        server.stop(0);
    }

    private static BeaconInfoActivity open(String type, String content) {
        Intent i = new Intent().putExtra("msgType", type).putExtra("msgContent", content);
        // setup() runs the activity through create, start, resume and visible, so the views are
        // filled before the returned activity is inspected.
        return Robolectric.buildActivity(BeaconInfoActivity.class, i).setup().get();
    }

    private static String text(BeaconInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(BeaconInfoActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void textMessageShowsTitleAndDesc() {
        BeaconInfoActivity a = open("Text", "{\"Title\":\"Welcome\",\"Desc\":\"Hello\"}");
        assertEquals("Text Message", text(a, R.id.txt_msgType));
        assertEquals("Welcome", text(a, R.id.txt_Title));
        assertEquals("Hello", text(a, R.id.txt_Desc));
        // A text message hides both the image and the link button.
        assertFalse(shown(a, R.id.img));
        assertFalse(shown(a, R.id.bt_link));
    }

    @Test
    public void linkButtonOpensLinkAndEmptyLinkShowsNone() {
        BeaconInfoActivity a = open("Link", "{\"Title\":\"T\",\"Desc\":\"D\",\"Link\":\"https://shop.example/x\"}");
        assertTrue(shown(a, R.id.bt_link));
        a.findViewById(R.id.bt_link).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/x", view.getDataString());

        // An empty Link string counts as no link: the type label still reads Link Message but the
        // button stays hidden.
        BeaconInfoActivity empty = open("Link", "{\"Title\":\"T\",\"Desc\":\"D\",\"Link\":\"\"}");
        assertEquals("Link Message", text(empty, R.id.txt_msgType));
        assertFalse(shown(empty, R.id.bt_link));
    }

    @Test
    public void couponImageLoadsFromServerAndBadProductImageOnlyLogs() throws Exception {
        BeaconInfoActivity a = open("Coupon",
                "{\"ImageUrl\":\"" + base + "/coupon.png\",\"Brief\":\"10% off\",\"Amount\":5}");
        // Amount 5 is shown after a fixed prefix in the description, while Brief goes into the
        // title.
        assertEquals("數量:5", text(a, R.id.txt_Desc));
        assertEquals("10% off", text(a, R.id.txt_Title));
        ImageView img = a.findViewById(R.id.img);
        // The download finishes off the main thread; waitFor idles the main looper until the
        // drawable is set or 20 s pass.
        waitFor(() -> img.getDrawable() != null);
        assertEquals(3, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());

        BeaconInfoActivity p = open("Product",
                "{\"ImageUrl\":\"" + base + "/missing.png\",\"Brief\":\"Tea\",\"SalePrice\":120}");
        assertEquals("Product Message", text(p, R.id.txt_msgType));
        assertEquals("NT$120", text(p, R.id.txt_Desc));
        // The 404 for the product image only produces a log entry under this tag, written in the
        // background, so the test waits for it.
        waitFor(() -> ShadowLog.getLogsForTag("y5City_BeaconInfo").stream()
                .anyMatch(l -> l.msg.startsWith("Error Loading Image")));
        assertNull(((ImageView) p.findViewById(R.id.img)).getDrawable());
        // After the failed load the image view stays visible but has no drawable.
        assertTrue(shown(p, R.id.img));
    }

    @Test
    public void unknownTypeShowsOnlyScreenTitle() {
        BeaconInfoActivity a = open("Video", "{}");
        // An unrecognised type leaves the screen title, an empty type label and every content view
        // hidden.
        assertEquals("Beacon DT", a.getSupportActionBar().getTitle());
        assertEquals("", text(a, R.id.txt_msgType));
        for (int id : new int[]{R.id.txt_Title, R.id.txt_Desc, R.id.img, R.id.bt_link}) {
            assertFalse(shown(a, id));
        }
    }
}
