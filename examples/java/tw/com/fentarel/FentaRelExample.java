/*
 * Plays a whole translator video call under Robolectric against a local FentaRelServer. The static
 * FentaRel instance is pointed at the server, and one listener records each callback's value in
 * last. Each request is followed by await, which pumps the main looper until last holds the type
 * that call reports: User, List, TokenAndSession, TalkConnection, then Integer. The translator's
 * side is played by calling the video screen's signal and stream handlers directly, and the
 * hang-up click ends the call. try-with-resources closes the server even when an await throws.
 */
package tw.com.fentarel;

import android.app.Application;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The caller's part against the REST stand-in (FentaRelServer) and the video session stand-in: set the
 * instance, log in, list translators, get token and session, then open the video screen; the translator's
 * side (allow, accept, a stream) is played here and the call is hung up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library runs in any app; the app's own Application is not needed
public class FentaRelExample {

    @Test
    public void videoCallWithATranslator() throws Exception {
        try (FentaRelServer server = new FentaRelServer()) {
            // BASE_URL and instance are static, and both are replaced here, so this run's calls
            // use the local server's base URL.
            FentaRel.BASE_URL = server.baseUrl();
            FentaRel.instance = new FentaRel();
            // Holds the latest callback value; every step overwrites it, so each await checks for
            // a type different from the one before. An error stores the exception, and the pending
            // await then fails with its timeout.
            AtomicReference<Object> last = new AtomicReference<>();
            FentaRel.instance.setListener(new FentaRelListener() {
                public void onGetTranslatorList(List<Translator> list) { print("translators", list); last.set(list); }
                public void onLogin(User user) { print("logged in", user); last.set(user); }
                public void onGetTokenAndSession(TokenAndSession t) { print("token and session", t); last.set(t); }
                public void onStartToTalk(TalkConnection talk) { print("talk started", talk); last.set(talk); }
                public void onStopTalking(TalkConnection talk, String lang, Date start, Date end, int minutes) {
                    print("talk stopped", talk + ", language " + lang + ", " + minutes + " minute(s)");
                    // Minutes are stored boxed as an Integer, which is what the wait after the
                    // hang-up looks for.
                    last.set(minutes);
                }
                public void onRate(int rate) { print("rated", rate); }
                public void onError(FentaRelException e) { print("error", e.getMessage()); last.set(e); }
            });

            FentaRel.instance.login("0911000111", "secret1");
            await(() -> last.get() instanceof User);
            System.out.println("hasLoggedIn: " + FentaRel.instance.hasLoggedIn());
            FentaRel.instance.getTranslatorList(Language.ENGLISH);
            await(() -> last.get() instanceof List);
            // The cast is unchecked, but the await above ensures a List; get(0) takes the first
            // translator and throws if the list is empty.
            FentaRel.instance.getTokenAndSession(((List<Translator>) last.get()).get(0));
            await(() -> last.get() instanceof TokenAndSession);

            // The user grants camera, mic and location; the ring is a short silent sound.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            // Every media source reports a duration of 1000 ms and no preparation delay, so the
            // ring can play without a real file.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            FentaRelVideoActivity screen = Robolectric.buildActivity(FentaRelVideoActivity.class).setup().get();
            // Runs the work the screen posted during setup before its fields and views are read.
            ShadowLooper.idleMainLooper();
            // Reads the private session field by reflection, so the signals below arrive with the
            // screen's own session.
            Session session = ReflectionHelpers.getField(screen, "session");
            TextView status = screen.findViewById(R.id.connecting);
            print("screen", status.getText());

            // The translator's side.
            screen.onSignalReceived(session, "Cmd", "ConnectAllowed", null);
            // After the two signals, allowed then accepted, the next await expects onStartToTalk
            // to have stored a TalkConnection.
            screen.onSignalReceived(session, "Cmd", "ConnectAccepted", null);
            await(() -> last.get() instanceof TalkConnection);
            screen.onStreamReceived(session, new Stream());
            // Lets a little over two seconds of real time pass, so the call timer has advanced
            // before the looper is idled and its text is read.
            Thread.sleep(2100);
            ShadowLooper.idleMainLooper();
            // Newlines in the timer text are flattened so that it prints on one line.
            print("screen", ((TextView) screen.findViewById(R.id.timer)).getText().toString().replace('\n', ' '));

            // The hang-up should lead to onStopTalking, whose minutes value ends the next wait.
            screen.findViewById(R.id.fentarel_hang_up).performClick();
            await(() -> last.get() instanceof Integer);
            print("screen finished", screen.isFinishing() + ", result code " + shadowOf(screen).getResultCode()
                    + ", call on the service " + server.calls());
        }
    }

    static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    /**
     * Tries up to 1000 times, 10 ms apart, about 10 seconds, idling the main looper each time; it
     * throws AssertionError if the condition still fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
