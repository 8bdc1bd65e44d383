/*
 * Tests TPDCard and TPDForm from the payment SDK against a fresh GatewayStandIn for each test.
 * setUp resets earlier setup, starts the gateway and initialises setup with app id 1234 and key
 * "app-key" for the sandbox, and tearDown stops the gateway. The tests cover offline validation,
 * the form's live status codes and focus moves, a getPrime that fails when the pinned connection
 * rejects the certificate, parsing a real prime reply, and the SDK's error codes. failure collects
 * what the failure callback hands over. find searches the gateway's recorded log posts.
 */
package tech.velreto.tpdirect.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.model.TPDStatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tech.velreto.tpdirect.api.TpdSupport.await;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPDCardTest {
    /**
     * The last two digits of next year, so every expiry built from it is in the future whenever
     * the tests run; substring(2) assumes a four-digit year.
     */
    private static final String YY = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1).substring(2);
    private GatewayStandIn gateway;
    private Context app;
    /**
     * Index 0 holds the failure code and index 1 the message; errorPaths reuses it, each call
     * overwriting index 0.
     */
    private final Object[] failure = new Object[2];

    @Before
    public void setUp() throws Exception {
        TpdSupport.resetSetup();
        gateway = GatewayStandIn.start();
        app = RuntimeEnvironment.getApplication();
        TPDSetup.initInstance(app, 1234, "app-key", TPDServerType.Sandbox);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** T2: type from the leading digits; number, expiry and CCV rules per type. */
    @Test
    public void validateGivesTypeAndValidity() {
        // validate works on StringBuffers for number, month, year and CCV, with no network or form
        // involved.
        TPDCardValidationResult visa = TPDCard.validate(sb("4242424242424242"), sb("12"), sb(YY), sb("123"));
        assertEquals(TPDCard.CardType.Visa, visa.getCardType());
        assertTrue(visa.isCardNumberValid() && visa.isExpiryDateValid() && visa.isCCVValid());

        // American Express takes 15 digits and a 4-digit CCV; month 13 does not exist.
        TPDCardValidationResult amex = TPDCard.validate(sb("378282246310005"), sb("13"), sb(YY), sb("123"));
        assertEquals(TPDCard.CardType.AmericanExpress, amex.getCardType());
        assertTrue(amex.isCardNumberValid());
        assertFalse(amex.isExpiryDateValid());
        assertFalse(amex.isCCVValid());
    }

    /** T3: statuses, error colour, type icon and focus moves while typing into the form. */
    @Test
    public void formTracksTyping() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TPDForm form = new TPDForm(activity);
        activity.setContentView(form);
        // A one-element array, so the listener lambda can count updates.
        final int[] updates = new int[1];
        form.setOnFormUpdateListener(status -> updates[0]++);
        EditText part1 = form.findViewById(R.id.tpdCardEditText1);
        EditText part2 = form.findViewById(R.id.tpdCardEditText2);
        EditText part4 = form.findViewById(R.id.tpdCardEditText4);
        EditText month = form.findViewById(R.id.tpdMonthEditText);
        EditText ccv = form.findViewById(R.id.tpdCCVEditText);
        ImageView icon = form.findViewById(R.id.tpdCardTypeIcon);
        TPDStatus status = TPDStatus.getInstance();
        int defaultColor = part1.getCurrentTextColor();

        part1.requestFocus();
        // A full first group of four digits already sets the American Express icon and moves focus
        // on; the number status is 3 while the number is incomplete.
        part1.setText("3782");
        assertEquals(R.drawable.card_type_american_express, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(part2.hasFocus());
        assertEquals(3, status.getCardNumberStatus());

        part2.setText("8224");
        ((EditText) form.findViewById(R.id.tpdCardEditText3)).setText("6310");
        part4.setText("006");   // 15 digits, the last group of an American Express card is full at 3
        assertTrue(month.hasFocus());
        // Status 2 with red text: 378282246310006 has the right length but fails the checksum that
        // 378282246310005 passes.
        assertEquals(2, status.getCardNumberStatus());
        assertEquals(Color.RED, part1.getCurrentTextColor());

        // Correcting the last group brings back the default colour, checked once focus has moved
        // on to the CCV.
        part4.setText("005");
        month.setText("12");
        ((EditText) form.findViewById(R.id.tpdYearEditText)).setText(YY);
        assertTrue(ccv.hasFocus());
        assertEquals(defaultColor, part1.getCurrentTextColor());
        ccv.setText("123");
        assertEquals(3, status.getCcvStatus());   // American Express wants 4
        ccv.setText("1234");
        // A 4-digit CCV gives status 0, and with every field valid isCanGetPrime becomes true.
        assertEquals(0, status.getCcvStatus());
        assertTrue(status.isCanGetPrime());
        // Nine setText calls come before this check, so at least eight updates are required rather
        // than an exact count.
        assertTrue(updates[0] >= 8);

        // Replacing the first group with "4" switches the icon to Visa.
        part1.setText("4");
        assertEquals(R.drawable.card_type_visa, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * T4/T10: the form's card is posted; the pinned connection refuses the stand-in's certificate,
     * so the failure callback gets -3 and the failure is reported to the log endpoint.
     */
    @Test
    public void getPrimeFromFormEndsInPinFailure() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TPDForm form = new TPDForm(activity);
        activity.setContentView(form);
        String[] fields = {"4242", "4242", "4242", "4242", "12", YY, "123"};
        int[] ids = {R.id.tpdCardEditText1, R.id.tpdCardEditText2, R.id.tpdCardEditText3, R.id.tpdCardEditText4,
                R.id.tpdMonthEditText, R.id.tpdYearEditText, R.id.tpdCCVEditText};
        // Fills every field with a valid Visa card so that getPrime below has a complete card to
        // post.
        for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(fields[i]);

        TPDCard.setup(form).onSuccessCallback((prime, info) -> fail("pin passed"))
                .onFailureCallback((code, msg) -> { failure[0] = code; failure[1] = msg; }).getPrime();
        await(() -> failure[0] != null);
        assertEquals(-3, failure[0]);
        // The failure log reaches the gateway separately from the callback, so it gets its own
        // wait.
        await(() -> find("api", "GetPrime") != null);
        assertEquals(-3, find("api", "GetPrime").getJSONObject("response").getInt("status"));
        // The list is copied because the gateway may still append to it. No recorded request may
        // end with the prime path, since the connection failed before any request was sent.
        for (JSONObject request : new ArrayList<>(gateway.requests)) {
            assertFalse(request.getString("path").endsWith(TPDUrls.GET_PRIME_URL));
        }
    }

    /** T4: the gateway's reply to a card post parses into the prime and TPDCardInfo. */
    @Test
    public void primeReplyGivesPrimeAndCardInfo() throws Exception {
        // The card-post body: sandbox app id and key, a valid Visa card, and a due date made from
        // "20", YY and month "12".
        JSONObject body = new JSONObject().put("appid", 1234).put("appkey", "app-key")
                .put("cardnumber", "4242424242424242").put("cardduedate", "20" + YY + "12").put("cardccv", "123");
        // The raw reply is fed to onTaskSuccess below as if the card's own request had returned
        // it.
        JSONObject reply = TpdSupport.post(TPDUrls.SANDBOX_URL + TPDUrls.GET_PRIME_URL, body);
        final Object[] got = new Object[2];
        // Empty buffers: the card's own fields take no part in parsing the reply.
        TPDCard card = new TPDCard(app, sb(""), sb(""), sb(""));
        card.onSuccessCallback((prime, info) -> { got[0] = prime; got[1] = info; });

        card.onTaskSuccess(reply, TPDAPIHelper.TPDAPI.GetPrime);
        // The prime handed to the callback must be one the gateway recorded a request for.
        assertNotNull(gateway.primeRequest((String) got[0]));
        TPDCardInfo info = (TPDCardInfo) got[1];
        // The bin code is the first six digits of 4242424242424242, and the last four are its
        // final digits.
        assertEquals("424242", info.getBinCode());
        assertEquals("4242", info.getLastFour());
        assertEquals(TPDCard.CardType.Visa.getValue(), info.getCardType());
    }

    /** 88007 without a form, 88004 for a bad card (wiped), -3 offline, -4 for a reply without card info. */
    @Test
    public void errorPaths() throws Exception {
        TPDCard noForm = new TPDCard(app, sb("4242424242424242"), sb("12"), sb(YY), sb("123"));
        // A card built from buffers without a form rejects getPrime with 88007 synchronously, as
        // the assert right after shows.
        noForm.onFailureCallback((code, msg) -> failure[0] = code).getPrime();
        assertEquals(88007, failure[0]);

        StringBuffer badNumber = sb("4242424242424241");
        // 4242424242424241 fails the checksum, so createToken reports 88004 and empties the number
        // buffer.
        new TPDCard(app, badNumber, sb("12"), sb(YY)).onFailureCallback((code, msg) -> failure[0] = code).createToken("");
        assertEquals(88004, failure[0]);
        assertEquals(0, badNumber.length());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the SDK treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        StringBuffer number = sb("4242424242424242");
        new TPDCard(app, number, sb("12"), sb(YY)).onFailureCallback((code, msg) -> failure[0] = code).createToken("");
        assertEquals(-3, failure[0]);
        // The number buffer is emptied on the offline path as well.
        assertEquals(0, number.length());

        // A reply whose card object holds only a prime, with no card info, gives -4.
        noForm.onTaskSuccess(new JSONObject("{\"card\":{\"prime\":\"p\"}}"), TPDAPIHelper.TPDAPI.GetPrime);
        assertEquals(-4, failure[0]);
    }

    private JSONObject find(String type, String function) {
        for (JSONObject log : new ArrayList<>(gateway.logs)) {
            // Both the log type and get_prime_type must match; the first match is returned, or
            // null when none matches.
            if (type.equals(log.optString("type")) && function.equals(log.optString("get_prime_type"))) return log;
        }
        return null;
    }

    private static StringBuffer sb(String s) {
        return new StringBuffer(s);
    }
}
