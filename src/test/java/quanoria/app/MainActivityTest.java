/*
 * Runs MainActivity's LINE Pay button against the GatewayStandIn that GatewayTest starts. With a
 * LINE package installed, a click yields a prime shown in txt_result. The return URI from
 * gateway.pay is then passed to LinePayFinishActivity, which must finish and relay the intent to
 * MainActivity with REORDER_TO_FRONT. Delivering that intent must show the confirmed result.
 * Without LINE, a click shows failure 88008 at once.
 */
package quanoria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GatewayTest {

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void linePayPrimeAndRelayedReturnIsConfirmed() throws Exception {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Registers a LINE package with version code 230 so the SDK treats LINE Pay as available;
        // the second test, lacking it, gets 88008.
        line.versionCode = 230;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView result = main.get().findViewById(R.id.txt_result);
        main.get().findViewById(R.id.bt_linepay).performClick();
        // The prime comes back asynchronously, so the test polls the result text for its prefix.
        waitFor(() -> text(result).startsWith("prime: "));
        String prime = text(result).substring("prime: ".length());
        // The prime request the gateway recorded must carry the app's launch URI.
        assertEquals("matsuapp://linepay.example",
                gateway.primeRequest(prime).getString("merchant_app_launch_uri"));

        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(gateway.pay(prime)));
        LinePayFinishActivity relay = Robolectric.buildActivity(LinePayFinishActivity.class, back).setup().get();
        assertTrue(relay.isFinishing());
        Intent relayed = shadowOf(relay).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relayed.getComponent().getClassName());
        assertTrue((relayed.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // newIntent hands the relayed intent to the running activity, as a REORDER_TO_FRONT start
        // would.
        main.newIntent(relayed);
        waitFor(() -> text(result).startsWith("LINE Pay result: status 0, order O"));
    }

    @Test
    public void withoutLineShowsUnavailableFailure() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_linepay).performClick();
        // No waiting is needed: without LINE the failure text is set synchronously during the
        // click.
        assertEquals("failure: 88008 Line Pay is unavailable", text(main.findViewById(R.id.txt_result)));
    }
}
