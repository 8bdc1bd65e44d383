/*
 * Drives the video and audio call screens under Robolectric against the FentaRelServer created in
 * setUp, checking ring, signalling, publishing and subscribing, the talk timer, hang-up and
 * release of the call. setUp points FentaRel.BASE_URL at the server, signs in and picks a
 * translator through FentaRelTest.signInAndPick, and installs the FentaRel as FentaRel.instance
 * before any screen opens. open grants the permissions and waits for the screen's waitingTimer,
 * and answer then plays the translator's side by calling the screen's signal and stream listener
 * methods directly. Results and errors are read from the shared Recorder in order of arrival.
 */
package tw.com.fentarel;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;

/** F5 and F6: the call screens against the video session and REST stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library runs in any app; the app's own Application is not needed
public class FentaRelCallScreenTest {

    /**
     * Granted to the application before a screen opens;
     * missingPermissionsAreAskedThenTheCallStarts builds a screen without them so it has to ask.
     */
    static final String[] PERMS = {Manifest.permission.INTERNET, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    FentaRelServer server;
    FentaRel fentaRel;
    /**
     * setUp consumes the login, list and token events, so next() in a test returns only what
     * happens after them.
     */
    FentaRelTest.Recorder recorder = new FentaRelTest.Recorder();

    @Before
    public void setUp() throws Exception {
        server = new FentaRelServer();
        FentaRel.BASE_URL = server.baseUrl();
        fentaRel = new FentaRel();
        fentaRel.setListener(recorder);
        FentaRelTest.signInAndPick(fentaRel, recorder);
        FentaRel.instance = fentaRel;
        // Robolectric's MediaPlayer needs media info for a data source; every source gets a 1000
        // ms duration and no preparation delay so the ring can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Reads a private field by name; the generic return lets callers assign it without a cast, so
     * a wrong type fails only at the assignment.
     */
    static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    <T extends Activity> T open(Class<T> screen) {
        // With the permissions granted first, setup() goes straight to the call; answer then
        // asserts the ring is playing and the session connected.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        T activity = Robolectric.buildActivity(screen).setup().get();
        FentaRelTest.await(() -> field(activity, "waitingTimer") != null);
        return activity;
    }

    /** Rings and connects, then plays the translator: allowed, accepted, a stream; the timer counts from the start. */
    <T extends Activity & Session.SessionListener & Session.SignalListener> Session answer(T screen, String mode) {
        Session session = field(screen, "session");
        MediaPlayer ring = field(screen, "ring");
        assertTrue(ring.isPlaying());
        assertTrue((Boolean) field(session, "connected"));

        // ConnectAllowed makes the screen send its profile as the first signal, typed "CmdProfile"
        // with the user's nickname in its JSON, and publish one stream.
        screen.onSignalReceived(session, "Cmd", "ConnectAllowed", null);
        String[] profile = ((List<String[]>) field(session, "signalsSent")).get(0);
        assertEquals("CmdProfile", profile[0]);
        assertTrue(profile[1].contains("\"nickname\":\"Amy\""));
        assertEquals(1, ((List<?>) field(session, "published")).size());

        // ConnectAccepted starts the talk: the recorder gets a TalkConnection, the server records
        // a call whose type is the given mode, and the ring stops.
        screen.onSignalReceived(session, "Cmd", "ConnectAccepted", null);
        TalkConnection talk = (TalkConnection) recorder.next();
        assertEquals(mode, server.calls().get(talk.getId()).get("type"));
        assertFalse(ring.isPlaying());

        screen.onStreamReceived(session, new Stream());
        assertEquals(1, ((List<?>) field(session, "subscribed")).size());
        // Moving startTime back 125 s makes the timer show 02:05; the pattern allows up to 02:07
        // for seconds that pass while waiting.
        ReflectionHelpers.setField(fentaRel, "startTime", new Date(System.currentTimeMillis() - 125000));
        TextView timer = screen.findViewById(R.id.timer);
        FentaRelTest.await(() -> timer.getText().toString().matches("通話時間\n02:0[5-7]"));
        return session;
    }

    /**
     * Slot 4 of the stop event is the duration in whole minutes; 125 s rounds up to 3, and the
     * server's call with id "1" stores the same number as text.
     */
    void assertStoppedAndClosed(Activity screen, int minutes) {
        Object[] stop = (Object[]) recorder.next();
        assertEquals(minutes, stop[4]);
        assertEquals(String.valueOf(minutes), server.calls().get("1").get("duration"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void videoCallPublishesSubscribesAndHangsUp() {
        FentaRelVideoActivity screen = open(FentaRelVideoActivity.class);
        Session session = answer(screen, TalkMode.VIDEO);
        assertEquals(1, ((FrameLayout) screen.findViewById(R.id.publisher_container)).getChildCount());
        assertEquals(1, ((FrameLayout) screen.findViewById(R.id.subscriber_container)).getChildCount());

        // A simulated GPS fix must make the screen report a point for user M001 to the server.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.2);
        location.setLongitude(121.7);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        FentaRelTest.await(() -> !server.gpsPoints("M001").isEmpty());

        screen.findViewById(R.id.fentarel_hang_up).performClick();
        assertStoppedAndClosed(screen, 3);
        assertFalse((Boolean) field(session, "connected"));
    }

    @Test
    public void audioCallTalksAndHangsUp() {
        FentaRelAudioActivity screen = open(FentaRelAudioActivity.class);
        Session session = answer(screen, TalkMode.AUDIO);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer).getVisibility());

        screen.findViewById(R.id.fentarel_hang_up).performClick();
        assertStoppedAndClosed(screen, 3);
        assertFalse((Boolean) field(session, "connected"));
    }

    @Test
    public void droppedStreamStopsTheTalk() {
        FentaRelAudioActivity screen = open(FentaRelAudioActivity.class);
        Session session = answer(screen, TalkMode.AUDIO);
        // A dropped stream alone ends the talk the same way a hang-up does.
        screen.onStreamDropped(session, new Stream());
        assertStoppedAndClosed(screen, 3);
    }

    @Test
    public void rejectedCallHangsUpWithoutTalk() {
        FentaRelVideoActivity screen = open(FentaRelVideoActivity.class);
        Session session = field(screen, "session");
        screen.onSignalReceived(session, "Cmd", "ConnectAllowed", null);
        // The screen finishes with RESULT_OK and has released its ring even though no talk began.
        screen.onSignalReceived(session, "Cmd", "ConnectRejected", null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(field(screen, "ring"));
        // No talk was started, so stopping it reaches onError and nothing is recorded.
        assertTrue(recorder.next() instanceof FentaRelException);
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void secondCallHungUpWhileRingingLeavesTheFirstTalk() {
        FentaRelAudioActivity first = open(FentaRelAudioActivity.class);
        answer(first, TalkMode.AUDIO);
        first.findViewById(R.id.fentarel_hang_up).performClick();
        assertStoppedAndClosed(first, 3);

        // A fresh token for the same translator; recorder.next() consumes its event so the next
        // read is the second screen's error.
        fentaRel.getTokenAndSession(field(fentaRel, "translator"));
        recorder.next();
        FentaRelVideoActivity second = open(FentaRelVideoActivity.class);
        // Hanging up while still ringing reports an error, leaves the first call's duration at "3"
        // and clears waitingTimer.
        second.findViewById(R.id.fentarel_hang_up).performClick();
        assertTrue(recorder.next() instanceof FentaRelException);
        assertEquals("3", server.calls().get("1").get("duration"));
        assertNull(field(second, "waitingTimer"));
    }

    @Test
    public void screensClosedWithoutHangUpReleaseTheCall() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        ActivityController<FentaRelVideoActivity> video = Robolectric.buildActivity(FentaRelVideoActivity.class).setup();
        FentaRelTest.await(() -> field(video.get(), "waitingTimer") != null);
        Session talking = answer(video.get(), TalkMode.VIDEO);
        // Taken before destroy so the location listeners can still be checked afterwards.
        LocationManager locations = (LocationManager) video.get().getSystemService(Context.LOCATION_SERVICE);
        video.get().onBackPressed();
        // Back press plus the rest of the lifecycle, with no hang-up, must still disconnect the
        // session and remove every location listener.
        video.pause().stop().destroy();
        assertFalse((Boolean) field(talking, "connected"));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        ActivityController<FentaRelAudioActivity> audio = Robolectric.buildActivity(FentaRelAudioActivity.class).setup();
        FentaRelTest.await(() -> field(audio.get(), "waitingTimer") != null);
        Session ringing = field(audio.get(), "session");
        // no answer in time: the busy dialog's button closes the screen
        ReflectionHelpers.callInstanceMethod(audio.get(), "showBusyDialog");
        ((Dialog) field(audio.get(), "busyDialog")).findViewById(R.id.busyButton).performClick();
        // The busy dialog's button path must likewise disconnect the ringing session and release
        // ring and waitingTimer.
        audio.pause().stop().destroy();
        assertFalse((Boolean) field(ringing, "connected"));
        assertNull(field(audio.get(), "ring"));
        assertNull(field(audio.get(), "waitingTimer"));
    }

    @Test
    public void missingPermissionsAreAskedThenTheCallStarts() {
        FentaRelVideoActivity screen = Robolectric.buildActivity(FentaRelVideoActivity.class).setup().get();
        // Without the permissions no session is created and the screen asks for them with request
        // code 124.
        assertNull(field(screen, "session"));
        assertEquals(124, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        int[] granted = new int[PERMS.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivering the granted result under the same code 124 starts the call, so the timer
        // appears and the ring plays.
        screen.onRequestPermissionsResult(124, PERMS, granted);
        FentaRelTest.await(() -> field(screen, "waitingTimer") != null);
        assertTrue(((MediaPlayer) field(screen, "ring")).isPlaying());
        ((java.util.Timer) field(screen, "waitingTimer")).cancel();
    }
}
