/*
 * Exercises the four wallet classes of the payment API under Robolectric, from the readiness check
 * through the payment sheet to the prime request that reaches the gateway started in setUp. Each
 * test first clears the TPDSetup singleton and waits for leftover AsyncTasks through
 * TpdSupport.resetSetup, then starts the gateway, initialises TPDSetup with app id 1234, and
 * builds a PayActivity and a TPDMerchant. The wallet's contents are chosen per test by writing
 * static fields on Wallet and SpaySdk through reflection, and tearDown clears them so no test sees
 * another's card. Readiness listeners and token callbacks all append to the one list got, so
 * assertions index it in arrival order, while waitForGot and result block by running the main
 * looper.
 */
package tech.velreto.tpdirect.api;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDTokenFailureCallback;
import tech.velreto.tpdirect.callback.TPDTokenSuccessCallback;
import tech.velreto.tpdirect.exception.TPDAndroidPayException;
import tech.velreto.tpdirect.model.TPDTaskListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** T6-T9: the wallets against the wallet stand-ins and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletsTest {
    /**
     * Token placed in the wallet for the TPDGooglePay and TPDPayWithGoogle tests; the tests expect
     * its signature and protocolVersion to reach the gateway unchanged under pay_token_data.
     */
    private static final String GOOGLE_TOKEN = "{\"protocolVersion\":\"ECv2\",\"signature\":\"sig-1\",\"signedMessage\":\"msg-1\"}";
    /**
     * Token for the full-wallet flow; androidPayPrimeFromFullWallet expects encryptedMessage and
     * tag at the top level of the prime request rather than nested.
     */
    private static final String ANDROID_TOKEN = "{\"encryptedMessage\":\"enc-1\",\"ephemeralPublicKey\":\"epk-1\",\"tag\":\"tag-1\"}";

    /** The activity a merchant app pays from; it keeps the results the wallet sends it. */
    public static class PayActivity extends FragmentActivity {
        /**
         * Each entry is {requestCode, resultCode, data} in arrival order; result() searches it by
         * request code, so a second result with the same code would never be returned.
         */
        final List<Object[]> results = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Calling super keeps FragmentActivity's own handling of results, which passes them on
            // to its fragments, before the result is recorded.
            super.onActivityResult(requestCode, resultCode, data);
            results.add(new Object[]{requestCode, resultCode, data});
        }
    }

    /** What the readiness listeners and token callbacks got: "ready:msg", "prime" or "code:msg". */
    private final List<String> got = new ArrayList<>();
    /**
     * Filled by success alone, so its index counts successes, not entries in got: in
     * samsungPaySheetToPrime the prime is got index 2 but its card is cardInfos index 0.
     */
    private final List<TPDCardInfo> cardInfos = new ArrayList<>();
    /**
     * The prime is stored as a plain string so tests can pass it to gateway.primeRequest to find
     * the request the gateway received for it.
     */
    private final TPDTokenSuccessCallback success = new TPDTokenSuccessCallback() {
        @Override
        public void onSuccess(String prime, TPDCardInfo cardInfo) {
            got.add(prime);
            cardInfos.add(cardInfo);
        }
    };
    /**
     * Failures are stored as "status:message", so status 88009 with "Can not obtain payment data."
     * becomes "88009:Can not obtain payment data.".
     */
    private final TPDTokenFailureCallback failure = new TPDTokenFailureCallback() {
        @Override
        public void onFailure(int status, String message) {
            got.add(status + ":" + message);
        }
    };

    private GatewayStandIn gateway;
    private PayActivity activity;
    private TPDMerchant merchant;

    /**
     * resetSetup must run before initInstance so a new TPDSetup is built for this test's
     * application; the merchant ids set here are what the prime requests are later checked to
     * carry.
     */
    @Before
    public void setUp() throws Exception {
        TpdSupport.resetSetup();
        gateway = GatewayStandIn.start();
        TPDSetup.initInstance(RuntimeEnvironment.getApplication(), 1234, "app-key", TPDServerType.Sandbox);
        // setup() brings the activity to the resumed state, so it can host views and receive
        // activity results.
        activity = Robolectric.buildActivity(PayActivity.class).setup().get();
        merchant = new TPDMerchant();
        merchant.setMerchantName("Shop");
        merchant.setCurrencyCode("TWD");
        merchant.setSupportedNetworks(new TPDCard.CardType[]{TPDCard.CardType.Visa, TPDCard.CardType.MasterCard});
        merchant.setAndroidMerchantId("android-merchant-1");
        merchant.setSamsungMerchantId("samsung-merchant-1");
        merchant.setPublicKey("public-key-1");
    }

    /**
     * Both wallets are cleared before the gateway stops; the fields are static and would otherwise
     * carry a card into the next test.
     */
    @After
    public void tearDown() throws Exception {
        setPaymentToken(null);
        setWallet(null, null, null, false);
        gateway.stop();
    }

    /** Puts a card with this token in the host's Google wallet (null empties it). */
    private static void setPaymentToken(String token) throws Exception {
        set(Wallet.class, "paymentToken", token);
    }

    /** Puts a card in the host's Samsung Pay wallet (a null brand removes it). */
    private static void setWallet(String brand, String last4, String token, boolean cancels) throws Exception {
        set(SpaySdk.class, "walletCardBrand", brand);
        set(SpaySdk.class, "walletCardLast4", last4);
        set(SpaySdk.class, "walletToken", token);
        set(SpaySdk.class, "userCancels", cancels);
    }

    /**
     * Writes a static field; the null target in field.set works only because the field is static,
     * an instance field would make it throw.
     */
    private static void set(Class<?> holder, String name, Object value) throws Exception {
        Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until got has at least count entries, so callbacks posted there get
     * delivered; TpdSupport.await fails with "timed out" after 15 seconds.
     */
    private void waitForGot(final int count) throws Exception {
        TpdSupport.await(() -> got.size() >= count);
    }

    /** The result the activity got for requestCode: {resultCode, data}. */
    private Object[] result(final int requestCode) throws Exception {
        // The cast unboxes the Integer that onActivityResult stored in slot 0.
        TpdSupport.await(() -> activity.results.stream().anyMatch(r -> (int) r[0] == requestCode));
        // await has already found a match and results only grows, so this loop returns before the
        // final null is reached.
        for (Object[] r : activity.results) if ((int) r[0] == requestCode) return new Object[]{r[1], r[2]};
        return null;
    }

    /**
     * A total of "100" in TWD, the same currency as the merchant set up in setUp.
     */
    private static TransactionInfo transaction() {
        return TransactionInfo.newBuilder().setTotalPrice("100").setTotalPriceStatus(3).setCurrencyCode("TWD").build();
    }

    private void add(String s) {
        got.add(s);
    }

    /**
     * With no token and no Samsung card set, all four readiness checks answer false; they answer
     * asynchronously, hence waitForGot(4), and the assertions expect the answers in call order: an
     * empty message for both Google classes, a string resource for TPDAndroidPay and an SDK error
     * name for TPDSamsungPay.
     */
    @Test
    public void walletsAreUnpaidByDefault() throws Exception {
        TPDGooglePay googlePay = new TPDGooglePay(activity, merchant, new TPDConsumer());
        googlePay.isGooglePayAvailable((ready, msg) -> add(ready + ":" + msg));
        new TPDPayWithGoogle(activity, merchant, new TPDConsumer()).canUserPayWithGoogle((ready, msg) -> add(ready + ":" + msg));
        new TPDAndroidPay(activity, merchant, new TPDConsumer()).canUserPayWithNetworks((ready, msg) -> add(ready + ":" + msg), TPDCard.CardType.Visa);
        TPDSamsungPay samsungPay = new TPDSamsungPay(activity, "partner-1", merchant);
        samsungPay.isSamsungPayAvailable((ready, msg) -> add(ready + ":" + msg));
        waitForGot(4);
        assertEquals("false:", got.get(0));
        assertEquals("false:", got.get(1));
        assertEquals("false:" + activity.getString(R.string.want_to_use_android_pay), got.get(2));
        assertEquals("false:ERROR_SPAY_PKG_NOT_FOUND", got.get(3));

        // The payment sheet closes with no payment: no payment data, so 88009.
        googlePay.requestPayment(transaction(), 7);
        Object[] result = result(7);
        assertEquals(FragmentActivity.RESULT_CANCELED, result[0]);
        // getPrime fails synchronously here, which is why index 4 is read with no wait.
        googlePay.getPrime(PaymentData.getFromIntent((Intent) result[1]), success, failure);
        assertEquals("88009:Can not obtain payment data.", got.get(4));

        // Without Samsung Pay the payment fails with the SDK's error.
        samsungPay.getPrime("100", "0", "0", "100", success, failure);
        // The Samsung failure arrives asynchronously, so this waits; its message carries the SDK's
        // numeric error code and the same error name the readiness check gave.
        waitForGot(6);
        assertEquals("88011:Samsung Pay Error. Error Code:-351, msg:ERROR_SPAY_PKG_NOT_FOUND", got.get(5));
    }

    /**
     * The prime returned is the key for gateway.primeRequest; the request found must carry the
     * token fields under pay_token_data and app_id 1234 from initInstance.
     */
    @Test
    public void googlePayPrimeFromWalletToken() throws Exception {
        setPaymentToken(GOOGLE_TOKEN);
        TPDGooglePay googlePay = new TPDGooglePay(activity, merchant, new TPDConsumer());
        googlePay.isGooglePayAvailable((ready, msg) -> add(ready + ":" + msg));
        waitForGot(1);
        assertEquals("true:", got.get(0));

        googlePay.requestPayment(transaction(), 7);
        Object[] result = result(7);
        assertEquals(FragmentActivity.RESULT_OK, result[0]);
        googlePay.getPrime(PaymentData.getFromIntent((Intent) result[1]), success, failure);
        waitForGot(2);
        JSONObject request = gateway.primeRequest(got.get(1));
        assertEquals("sig-1", request.getJSONObject("pay_token_data").getString("signature"));
        assertEquals("ECv2", request.getJSONObject("pay_token_data").getString("protocolVersion"));
        assertEquals(1234, request.getInt("app_id"));
    }

    /**
     * Empty auth methods make the readiness check answer false at once, so index 0 is read with no
     * wait; with PanOnly and a token lacking its signature, waitForGot(3) counts that refusal, the
     * second readiness answer and the getPrime failure, which is index 2.
     */
    @Test
    public void googlePayRefusesMissingAuthMethodsAndMalformedToken() throws Exception {
        merchant.setSupportedAuthMethods(new TPDCard.AuthMethod[0]);
        new TPDGooglePay(activity, merchant, new TPDConsumer()).isGooglePayAvailable((ready, msg) -> add(ready + ":" + msg));
        assertEquals("false:Auth methods cannot be null or empty.", got.get(0));

        // A token without its signature is not sent.
        setPaymentToken("{\"protocolVersion\":\"ECv2\"}");
        merchant.setSupportedAuthMethods(new TPDCard.AuthMethod[]{TPDCard.AuthMethod.PanOnly});
        TPDGooglePay googlePay = new TPDGooglePay(activity, merchant, new TPDConsumer());
        googlePay.isGooglePayAvailable((ready, msg) -> add(ready + ":" + msg));
        googlePay.requestPayment(transaction(), 7);
        googlePay.getPrime(PaymentData.getFromIntent((Intent) result(7)[1]), success, failure);
        waitForGot(3);
        assertEquals("88004:Parameter Wrong Format", got.get(2));
    }

    /**
     * Same flow as TPDGooglePay but with request code 8; getPrime(null) then fails at once with
     * the same 88009 failure as a sheet closed without payment data.
     */
    @Test
    public void payWithGooglePrimeFromWalletToken() throws Exception {
        setPaymentToken(GOOGLE_TOKEN);
        TPDPayWithGoogle payWithGoogle = new TPDPayWithGoogle(activity, merchant, new TPDConsumer());
        payWithGoogle.canUserPayWithGoogle((ready, msg) -> add(ready + ":" + msg));
        waitForGot(1);
        assertEquals("true:", got.get(0));

        payWithGoogle.requestPayment(transaction(), 8);
        Object[] result = result(8);
        assertEquals(FragmentActivity.RESULT_OK, result[0]);
        payWithGoogle.getPrime(PaymentData.getFromIntent((Intent) result[1]), success, failure);
        waitForGot(2);
        assertEquals("sig-1", gateway.primeRequest(got.get(1)).getJSONObject("pay_token_data").getString("signature"));

        payWithGoogle.getPrime(null, success, failure);
        assertEquals("88009:Can not obtain payment data.", got.get(2));
    }

    /**
     * Two round trips through the activity: the buy button yields a masked wallet under code 5,
     * confirmWallet turns it into a full wallet under code 6, and the full wallet must keep the
     * masked wallet's transaction id.
     */
    @Test
    public void androidPayPrimeFromFullWallet() throws Exception {
        setPaymentToken(ANDROID_TOKEN);
        TPDAndroidPay androidPay = new TPDAndroidPay(activity, merchant, new TPDConsumer());
        androidPay.canUserPayWithNetworks((ready, msg) -> add(ready + ":" + msg), TPDCard.CardType.Visa);
        waitForGot(1);
        assertEquals("true:", got.get(0));

        TPDCart cart = new TPDCart();
        cart.addItem("Tea", 2, "45.50");
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(View.generateViewId());
        activity.setContentView(frame);
        androidPay.generateBuyButton(frame, 5, cart, null);
        // Idling the looper runs work posted while the button was generated before the frame's
        // first child is clicked.
        ShadowLooper.idleMainLooper();
        frame.getChildAt(0).performClick();
        Object[] masked = result(5);
        assertEquals(FragmentActivity.RESULT_OK, masked[0]);
        MaskedWallet maskedWallet = ((Intent) masked[1]).getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);

        androidPay.confirmWallet(maskedWallet, cart, 6);
        Object[] full = result(6);
        FullWallet fullWallet = ((Intent) full[1]).getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
        assertEquals(maskedWallet.getGoogleTransactionId(), fullWallet.getGoogleTransactionId());
        androidPay.getPrime(fullWallet, success, failure);
        waitForGot(2);
        // encryptedMessage and tag sit at the top level of the request, next to
        // android_merchant_id from the merchant set in setUp.
        JSONObject request = gateway.primeRequest(got.get(1));
        assertEquals("enc-1", request.getString("encryptedMessage"));
        assertEquals("tag-1", request.getString("tag"));
        assertEquals("android-merchant-1", request.getString("android_merchant_id"));
    }

    /**
     * generateBuyButton throws before canUserPayWithNetworks has been called; the second try
     * follows the check with no wait, so calling the check is enough to pass that guard, and the
     * cart's total of -1 is then refused.
     */
    @Test
    public void androidPayRefusesButtonBeforeCheckAndNegativeTotal() throws Exception {
        TPDAndroidPay androidPay = new TPDAndroidPay(activity, merchant, new TPDConsumer());
        TPDCart cart = new TPDCart();
        cart.addItem("Refund", 1, "-1");
        FrameLayout frame = new FrameLayout(activity);
        try {
            androidPay.generateBuyButton(frame, 5, cart, null);
            fail();
        } catch (TPDAndroidPayException e) {
            assertEquals("Whether Android Pay is available should be determined first", e.getMessage());
        }
        androidPay.canUserPayWithNetworks((ready, msg) -> add(ready + ":" + msg), TPDCard.CardType.Visa);
        try {
            androidPay.generateBuyButton(frame, 5, cart, null);
            fail();
        } catch (TPDAndroidPayException e) {
            assertEquals("Total amount can't be under zero.", e.getMessage());
        }
    }

    /**
     * With card brand "VI" and last four "4242" set, readiness is true; the real prime request
     * fails, so the test fetches the private taskListener and feeds it a reply with status 0 and
     * prime "sp-prime-1", which reaches the success callback synchronously together with a
     * TPDCardInfo built from the sheet's card.
     */
    @Test
    public void samsungPaySheetToPrime() throws Exception {
        setWallet("VI", "4242", "3ds-data-1", false);
        TPDSamsungPay samsungPay = new TPDSamsungPay(activity, "partner-1", merchant);
        samsungPay.isSamsungPayAvailable((ready, msg) -> add(ready + ":" + msg));
        waitForGot(1);
        assertEquals("true:", got.get(0));

        // The pinned prime task refuses the stand-in gateway's certificate.
        samsungPay.getPrime("100", "0", "0", "100", success, failure);
        waitForGot(2);
        assertEquals("-3:Internet Unavailable", got.get(1));

        // The gateway's reply, handed to the listener, gives the prime and the sheet's card.
        Field listener = TPDSamsungPay.class.getDeclaredField("taskListener");
        listener.setAccessible(true);
        ((TPDTaskListener) listener.get(samsungPay)).onTaskSuccess(
                new JSONObject().put("status", 0).put("prime", "sp-prime-1"), TPDAPIHelper.TPDAPI.GetSamsungPayPrime);
        assertEquals("sp-prime-1", got.get(2));
        assertEquals("4242", cardInfos.get(0).getLastFour());
        assertEquals(1, cardInfos.get(0).getCardType());
    }

    /**
     * getPrime is called without isSamsungPayAvailable first; with userCancels set it still
     * reaches the sheet and fails with 88012.
     */
    @Test
    public void samsungPayCancelledSheet() throws Exception {
        setWallet("VI", "4242", "3ds-data-1", true);
        new TPDSamsungPay(activity, "partner-1", merchant).getPrime("100", "0", "0", "100", success, failure);
        waitForGot(1);
        assertEquals("88012:Samsung Pay canceled by user.", got.get(0));
    }
}
