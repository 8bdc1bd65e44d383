/*
 * Runs the payment SDK end to end under Robolectric against a local GatewayStandIn. It initialises
 * TPDSetup and waits for a fraud id, then validates a card. It installs a LINE package so that
 * TPDLinePay can be built, and gets a prime. The gateway then pays that prime, and the answer is
 * parsed as the LINE Pay result. The SDK answers through callbacks, so each step stores its answer
 * in an array or reads it back from TPDSetup. waitFor pumps the main looper until that answer
 * appears.
 */
package tech.velreto.tpdirect;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import tech.velreto.tpdirect.api.GatewayStandIn;
import tech.velreto.tpdirect.api.TPDCard;
import tech.velreto.tpdirect.api.TPDCardValidationResult;
import tech.velreto.tpdirect.api.TPDLinePay;
import tech.velreto.tpdirect.api.TPDLinePayResult;
import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.callback.TPDLinePayResultListener;

import static org.robolectric.Shadows.shadowOf;

/** Setup, a card check and a LINE Pay payment against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TPDExample {

    @Test
    public void run() throws Exception {
        GatewayStandIn gateway = GatewayStandIn.start();
        Context context = RuntimeEnvironment.getApplication();

        TPDSetup.initInstance(context, 11327, "example-app-key", TPDServerType.Sandbox);
        // Polls until getFraudId returns a non-empty string; if waitFor runs out of tries the
        // print shows whatever is there.
        waitFor(() -> !TPDSetup.getInstance(context).getFraudId().isEmpty());
        System.out.println("fraud id: " + TPDSetup.getInstance(context).getFraudId());

        TPDCardValidationResult check = TPDCard.validate(new StringBuffer("4242424242424242"),
                new StringBuffer("12"), new StringBuffer("30"), new StringBuffer("123"));
        System.out.println("card: " + check.getCardType() + " number ok " + check.isCardNumberValid()
                + ", expiry ok " + check.isExpiryDateValid() + ", ccv ok " + check.isCCVValid());

        // Registers a package jp.naver.line.android with versionCode 230 in the shadow package
        // manager, so LINE appears installed when TPDLinePay is built.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        shadowOf(context.getPackageManager()).installPackage(line);
        TPDLinePay linePay = new TPDLinePay(context, "exampleapp://linepay.example");
        // One-element arrays let the lambdas and the anonymous listener hand results back, since
        // captured locals must be effectively final.
        String[] prime = new String[1];
        linePay.getPrime((p, info) -> prime[0] = p, (code, msg) -> System.out.println("prime failed: " + code + " " + msg));
        waitFor(() -> prime[0] != null);
        System.out.println("LINE Pay prime: " + prime[0]);

        Object[] result = new Object[1];
        // The gateway's pay answer for this prime is parsed as a URI and handed to the SDK; either
        // callback fills result[0], which ends the wait.
        linePay.parseToLinePayResult(context, Uri.parse(gateway.pay(prime[0])), new TPDLinePayResultListener() {
            @Override
            public void onParseSuccess(TPDLinePayResult r) {
                result[0] = "status " + r.getStatus() + ", rec trade id " + r.getRecTradeId() + ", order " + r.getOrderNumber();
            }

            @Override
            public void onParseFail(int status, String message) {
                result[0] = "failed " + status + " " + message;
            }
        });
        waitFor(() -> result[0] != null);
        System.out.println("LINE Pay result: " + result[0]);
        gateway.stop();
    }

    /**
     * Tries up to 500 times, 20 ms apart, so about 10 seconds at most; on timeout it returns
     * quietly instead of failing.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Callbacks posted to the main looper only run when it is idled, so sleeping alone
            // would never see them.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
