/*
 * Tests FentaRel's REST calls for login, translator list, token and session, start and stop of a
 * talk, rating and GPS against a FentaRelServer, with a fresh server and BASE_URL for each test.
 * Every result and error goes to a Recorder listener, and tests read them in arrival order with
 * next(), which runs the main looper until a new event appears, so each call is followed by
 * reading its event. signInAndPick is the shared sign-in sequence that the call-screen tests
 * reuse.
 */
package tw.com.fentarel;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** F1–F4 against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library runs in any app; the app's own Application is not needed
public class FentaRelTest {

    /**
     * Each callback appends one event; onStopTalking packs its five arguments into {talk,
     * language, startTime, endTime, duration}, so callers read the duration at index 4.
     */
    static class Recorder implements FentaRelListener {
        /** Every result and error, in order of arrival. */
        final List<Object> events = new ArrayList<>();

        public void onGetTranslatorList(List<Translator> translatorList) { events.add(translatorList); }
        public void onLogin(User user) { events.add(user); }
        public void onGetTokenAndSession(TokenAndSession tokenAndSession) { events.add(tokenAndSession); }
        public void onStartToTalk(TalkConnection talkConnection) { events.add(talkConnection); }
        public void onStopTalking(TalkConnection talk, String language, Date startTime, Date endTime, int duration) {
            events.add(new Object[]{talk, language, startTime, endTime, duration});
        }
        public void onRate(int rate) { events.add(rate); }
        public void onError(FentaRelException exception) { events.add(exception); }

        /** Waits (running the main looper) for the next result or error and returns it. */
        Object next() {
            // Only events arriving after this point count: one already in the list when next() is
            // called is skipped and the wait is for the one after it.
            int seen = events.size();
            await(() -> events.size() > seen);
            return events.get(seen);
        }
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so posted callbacks run;
     * an interrupt becomes an AssertionError, so callers need no throws clause.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.shadowMainLooper().idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    FentaRelServer server;
    FentaRel fentaRel;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new FentaRelServer();
        // BASE_URL is static, so each test's server replaces the previous one before FentaRel is
        // created.
        FentaRel.BASE_URL = server.baseUrl();
        fentaRel = new FentaRel();
        fentaRel.setListener(recorder);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Login, list and token for the first translator of language "1": the caller's part before a call. */
    static Translator signInAndPick(FentaRel fentaRel, Recorder recorder) {
        fentaRel.login("0911000111", "secret1");
        recorder.next();
        fentaRel.getTranslatorList(Language.ENGLISH);
        Translator translator = ((List<Translator>) recorder.next()).get(0);
        fentaRel.getTokenAndSession(translator);
        return recorder.next() instanceof TokenAndSession ? translator : null;
    }

    @Test
    public void loginWithAndWithoutRentCard() {
        fentaRel.login("0911000111", "secret1");
        User user = (User) recorder.next();
        assertTrue(fentaRel.hasLoggedIn());
        assertEquals("M001", user.getId());
        assertEquals("FR-0001", user.getRentCard().getCardNumber());

        FentaRel other = new FentaRel();
        other.setListener(recorder);
        other.login("0922000222", "secret2", Language.JAPANESE);
        User ben = (User) recorder.next();
        assertTrue(other.hasLoggedIn());
        assertEquals("Ben", ben.getNickname());
        assertNull(ben.getRentCard());
    }

    @Test
    public void translatorListKeepsStatusOneTaggedWithLanguage() {
        fentaRel.login("0911000111", "secret1");
        recorder.next();
        fentaRel.getTranslatorList(Language.ENGLISH);
        List<Translator> list = (List<Translator>) recorder.next();
        assertEquals(2, list.size());
        assertEquals("T01", list.get(0).getId());
        assertEquals("T03", list.get(1).getId());
        assertEquals(Language.ENGLISH, list.get(1).getLanguage());
    }

    @Test
    public void tokenAndSessionForTranslator() {
        assertEquals("T01", signInAndPick(fentaRel, recorder).getId());
        // The token and session are also kept on the FentaRel itself, with a session id starting
        // "session-T01-".
        TokenAndSession tokenAndSession = fentaRel.tokenAndSession;
        assertTrue(tokenAndSession.getSession().startsWith("session-T01-"));
        assertFalse(tokenAndSession.getToken().isEmpty());
    }

    @Test
    public void startStopRateAndGpsReachTheService() {
        signInAndPick(fentaRel, recorder);
        // The server's call records T01 as callee, "V" for TalkMode.VIDEO and the coordinates as
        // "25.5,121.5".
        fentaRel.startToTalk(TalkMode.VIDEO, 25.5, 121.5);
        TalkConnection talk = (TalkConnection) recorder.next();
        Map<String, String> call = server.calls().get(talk.getId());
        assertEquals("T01", call.get("callee"));
        assertEquals("V", call.get("type"));
        assertEquals("25.5,121.5", call.get("gps"));

        // 61 s of talk counts as 2 minutes: part minutes round up, while talking and once stopped.
        ReflectionHelpers.setField(fentaRel, "startTime", new Date(System.currentTimeMillis() - 61000));
        assertEquals(2, fentaRel.getUsedMinutes());
        fentaRel.stopTalking();
        Object[] stop = (Object[]) recorder.next();
        assertEquals(Language.ENGLISH, stop[1]);
        assertEquals(2, stop[4]);
        assertEquals("2", call.get("duration"));

        // The rating reaches both the listener as 4 and the server's call as "4".
        fentaRel.rate(4);
        assertEquals(4, recorder.next());
        assertEquals("4", call.get("rate"));

        // updateGps raises no listener event, so the test waits on the server's list; only
        // latitude and longitude are stored, and no error was recorded over the whole test.
        fentaRel.updateGps(25.1, 121.6, 3f, 90f, 0f);
        await(() -> !server.gpsPoints("M001").isEmpty());
        assertEquals("25.1,121.6", server.gpsPoints("M001").get(0).get("gps"));
        assertFalse(recorder.events.stream().anyMatch(e -> e instanceof FentaRelException));
    }

    @Test
    public void httpErrorStatusesReachOnError() {
        Translator translator = signInAndPick(fentaRel, recorder);
        fentaRel.startToTalk(TalkMode.AUDIO, 25.5, 121.5);
        recorder.next();
        server.failWith(503);
        for (Runnable call : new Runnable[]{() -> fentaRel.login("0911000111", "secret1"),
                () -> fentaRel.getTranslatorList(Language.ENGLISH), () -> fentaRel.stopTalking(),
                () -> fentaRel.rate(5), () -> fentaRel.startToTalk(TalkMode.AUDIO, 25.5, 121.5),
                () -> fentaRel.getTokenAndSession(translator)}) {
            call.run();
            assertTrue(((FentaRelException) recorder.next()).getMessage().startsWith("HTTP 503"));
        }
    }

    @Test
    public void serviceRefusalsReachOnError() {
        fentaRel.login("0911000111", "wrong");
        assertEquals("wrong login or password", ((FentaRelException) recorder.next()).getMessage());
        assertFalse(fentaRel.hasLoggedIn());

        fentaRel.getTranslatorList(Language.ENGLISH);
        assertEquals("not signed in", ((FentaRelException) recorder.next()).getMessage());

        fentaRel.login("0911000111", "secret1");
        recorder.next();
        Translator nobody = new Translator();
        nobody.setId("T99");
        fentaRel.getTokenAndSession(nobody);
        assertEquals("no such translator", ((FentaRelException) recorder.next()).getMessage());
    }
}
