/*
 * Runs a one-to-one audio call over an OpenTok session whose session id and token come from the
 * shared FentaRel instance. Once permissions are granted, it plays a ring tone and connects. A
 * waiting timer then shows a busy dialog unless a "ConnectAllowed" signal arrives first. Signals
 * of type "Cmd" drive the call: allowed sends the user's profile and publishes audio, accepted
 * stops the ring and reports the start with a location, and rejected hangs up. The first received
 * stream is subscribed and shown with an elapsed-time counter. hangOff or onDestroy releases the
 * session, location updates, ring and timers, and the activity ends with RESULT_OK.
 */
package tw.com.fentarel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class FentaRelAudioActivity extends AppCompatActivity
        implements Session.SessionListener, PublisherKit.PublisherListener, Session.SignalListener,
        View.OnClickListener, LocationListener {

    private static final String LOG_TAG = FentaRelAudioActivity.class.getSimpleName();
    private static final int RC_VIDEO_APP_PERM = 124;
    /**
     * Seconds after the session connects before the busy dialog appears, unless askForTalking has
     * run by then.
     */
    private static final int WAITING_SECONDS = 60;

    // Placeholder key bytes; replace with the real values.
    private short[] apiKeyParts = new short[]{0, 0, 0, 0};
    /**
     * Created only on the granted branch of requestPermissions, so it stays null while permissions
     * are pending.
     */
    private Session session;
    /**
     * Publisher is set in askForTalking and subscriber in onStreamReceived; hangOff destroys both
     * and clears them.
     */
    private Publisher publisher;
    private Subscriber subscriber;
    /**
     * Started in onConnected; cancelled and cleared by askForTalking, the busy button, hangOff and
     * onDestroy.
     */
    private Timer waitingTimer;

    private Dialog busyDialog;
    private TextView busyButton;
    private Dialog ratingDialog;
    private RatingBar ratingBar;
    private TextView ratingButton;

    private TextView timerTextView;
    private TextView connectingTextView;
    private MediaPlayer ring;
    private LocationManager locationManager;
    /**
     * Started by the first received stream; hangOff and onDestroy cancel it.
     */
    private Timer counterTimer;
    /**
     * Volatile because the waiting task reads it on the Timer's own thread, while askForTalking
     * sets it from a session callback.
     */
    private volatile boolean isConnected;

    private FentaRel fentaRel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        // FentaRel.instance must already hold tokenAndSession and user, since requestPermissions
        // and getSignalData read them without null checks.
        fentaRel = FentaRel.instance;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Reorders the key parts before use: the first two are swapped, then the whole array is
        // reversed, so parts a,b,c,d become d,c,a,b. This has to run before requestPermissions,
        // which assembles the key from the array.
        short tmp = apiKeyParts[1];
        apiKeyParts[1] = apiKeyParts[0];
        apiKeyParts[0] = tmp;
        short[] invert = new short[apiKeyParts.length];
        for (int i = 0; i < apiKeyParts.length; i++) {
            invert[apiKeyParts.length - i - 1] = apiKeyParts[i];
        }
        apiKeyParts = invert;
        requestPermissions();

        timerTextView = (TextView) findViewById(R.id.timer);
        timerTextView.setVisibility(View.INVISIBLE);
        connectingTextView = (TextView) findViewById(R.id.connecting);

        // Stays false until askForTalking, so the waiting timer can tell whether the call was
        // allowed in time.
        isConnected = false;
    }

    @Override
    public void onClick(View view) {
        // Any view that uses this activity as its click listener ends the call.
        hangOff();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Called from onCreate, and again after the grant. Only the granted branch starts the ring and
     * builds the session, so nothing connects until all four permissions are held.
     */
    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            ring = MediaPlayer.create(this, R.raw.ring);
            ring.start();

            // Assemble the key from the reordered bytes (shift done in int, then widened).
            long apiKey = 0;
            for (int i = 0; i < apiKeyParts.length; i++) {
                // Part i fills bits 8i upward, so index 0 is the lowest byte; parts {1,2,0,0} give
                // 1 | 2<<8 = 513. The key is then passed to the builder as a decimal string.
                apiKey |= apiKeyParts[i] << (i * 8);
            }
            session = new Session.Builder(this,
                    String.valueOf(apiKey),
                    fentaRel.tokenAndSession.getSession()).build();
            session.setSessionListener(this);
            session.setSignalListener(this);
            // The ring keeps playing until startToTalk, hangOff or onDestroy stops it.
            session.connect(fentaRel.tokenAndSession.getToken());
        } else {
            EasyPermissions.requestPermissions(this, "This app needs access to your camera and mic to make video calls",
                    RC_VIDEO_APP_PERM, perms);
        }
    }

    /**
     * Opens a dialog that cannot be cancelled by back or outside touch. Its button reports the
     * stars as an int, so 3.5 becomes 3, then closes both the dialog and the activity.
     */
    private void showRatingDialog() {
        ratingDialog = new Dialog(this);
        ratingDialog.setCancelable(false);
        ratingDialog.setCanceledOnTouchOutside(false);
        ratingDialog.setContentView(R.layout.dialog_rating);
        ratingBar = (RatingBar)ratingDialog.findViewById(R.id.rating);
        ratingButton = (TextView)ratingDialog.findViewById(R.id.ratingButton);
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int rate = (int)ratingBar.getRating();
                fentaRel.rate(rate);
                ratingDialog.dismiss();
                dismissActivity();
            }
        });
        ratingDialog.show();
    }

    /**
     * Shown by the waiting timer when no permission to talk has arrived. Its button stops that
     * timer and closes the screen; onDestroy then disconnects the session and stops the ring.
     */
    private void showBusyDialog() {
        busyDialog = new Dialog(this);
        busyDialog.setCancelable(false);
        busyDialog.setCanceledOnTouchOutside(false);
        busyDialog.setContentView(R.layout.dialog_busy);
        busyButton = (TextView)busyDialog.findViewById(R.id.busyButton);
        busyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (waitingTimer != null) {
                    waitingTimer.cancel();
                    waitingTimer = null;
                }
                busyDialog.dismiss();
                dismissActivity();
            }
        });
        busyDialog.show();
    }

    /**
     * Runs on "ConnectAccepted". It stops and releases the ring before reporting the start, so the
     * tone ends as talking begins.
     */
    private void startToTalk() {
        if (ring != null) {
            ring.stop();
            ring.release();
            ring = null;
        }
        // The last GPS fix is sent when there is one; otherwise the fixed point is.
        Location location = locationManager == null ? null : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // locationManager is only set in askForTalking when a location permission is held; without
        // it, the default coordinates are always sent.
        fentaRel.startToTalk(TalkMode.AUDIO, location == null ? 25.066614 : location.getLatitude(),
                location == null ? 121.5205278 : location.getLongitude());
    }

    /**
     * Runs on "ConnectAllowed". It sends the profile JSON as a "CmdProfile" signal, starts
     * location updates when permitted, publishes audio without video, then disarms the busy check.
     */
    private void askForTalking() {
        String signalData = getSignalData();
        session.sendSignal("CmdProfile", signalData);
        connectingTextView.setText("語音通話中 ...");
        // Updates are requested when either location permission is held. They come from GPS at
        // most every 10 s or 5 m, and hangOff or onDestroy removes them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, this);
        }
        publisher = new Publisher.Builder(this).build();
        publisher.setPublisherListener(this);
        publisher.setPublishAudio(true);
        publisher.setPublishVideo(false);
        session.publish(publisher);

        // Cancelling stops a timer task that has not run yet. Setting isConnected below covers a
        // task that is already running, because that task checks the flag.
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
        isConnected = true;
    }

    /**
     * Tears down the subscriber, publisher, session, location updates and ringtone, then reports
     * the stop, cancels the call and waiting timers and closes the screen. Each nullable part is
     * checked, so this can run from whatever state the call reached.
     */
    private void hangOff() {
        // Media objects are released and cleared before the session is disconnected.
        if (subscriber != null) {
            subscriber.destroy();
            session.unsubscribe(subscriber);
            subscriber = null;
        }
        if (publisher != null) {
            publisher.destroy();
            session.unpublish(publisher);
            publisher = null;
        }
        session.disconnect();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        if (ring != null) {
            ring.stop();
            ring.release();
            ring = null;
        }
        // Called whether or not startToTalk ran, so a rejected or never-accepted call is also
        // reported as stopped.
        fentaRel.stopTalking();
        if (counterTimer != null) {
            counterTimer.cancel();
        }
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
        // finish leads to onDestroy, which skips every field cleared here.
        dismissActivity();
    }

    private void dismissActivity() {
        // The result is RESULT_OK in every case: a finished, rejected, busy or rated call.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A screen closed without hangOff (the back key, the busy button) still releases the session,
     * location updates, ring and timers.
     */
    @Override
    protected void onDestroy() {
        if (session != null) {
            session.disconnect();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        if (ring != null) {
            ring.stop();
            ring.release();
            ring = null;
        }
        if (counterTimer != null) {
            counterTimer.cancel();
        }
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Builds {"status":"200","records":1,"results":[profile]}. The profile holds the user's fields
     * plus fixed values: likes "", rentCardStatus "1", rentCard "" and usesPoint "100". Gson
     * writes HashMap entries in that map's iteration order, not insertion order.
     */
    private String getSignalData() {
        User user = fentaRel.user;
        Map<String, Object> data = new HashMap<>();
        data.put("point", user.getPoint());
        data.put("id", user.getId());
        data.put("type", user.getType());
        data.put("nickname", user.getNickname());
        data.put("nation", user.getNation());
        data.put("language", user.getLanguage());
        data.put("sex", user.getSex());
        data.put("likes", "");
        data.put("rentCardStatus", "1");
        data.put("rentCard", "");
        data.put("usesPoint", "100");
        List<Map<String, Object>> results = new ArrayList<>();
        results.add(data);
        Map<String, Object> values = new HashMap<>();
        values.put("status", "200");
        values.put("records", 1);
        values.put("results", results);
        Gson gson = new Gson();
        return gson.toJson(values);
    }

    //==============================================================================================
    // interface implementation
    //==============================================================================================

    //------------------------ Session.SignalListener ------------------------//

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        Log.i(LOG_TAG, "Received signal: command=" + type + ", data=" + data);

        // Only signals of type "Cmd" are handled, in any letter case; other types, and any other
        // data value, leave the call unchanged.
        if (!type.equalsIgnoreCase("Cmd")) {
            return;
        }
        if (data.equalsIgnoreCase("ConnectAllowed")) {
            askForTalking();
        } else if (data.equalsIgnoreCase("ConnectAccepted")) {
            startToTalk();
        } else if (data.equalsIgnoreCase("ConnectRejected")) {
            hangOff();
        }
    }

    //------------------------ Session.SessionListener ------------------------//

    @Override
    public void onConnected(Session session) {
        Log.i(LOG_TAG, "Session Connected");

        // The busy check is armed only after the session connects, so the wait is counted from
        // connection, not from screen start.
        waitingTimer = new Timer();
        waitingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isConnected) {
                    // The task runs on the Timer's thread, so the dialog is shown on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBusyDialog();
                        }
                    });
                }
            }
        }, WAITING_SECONDS * 1000);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i(LOG_TAG, "Session Disconnected");
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.i(LOG_TAG, "Stream Received");

        // Only the first stream is subscribed; later streams are ignored while a subscriber
        // exists. The counter starts with it.
        if (subscriber == null) {
            subscriber = new Subscriber.Builder(this, stream).build();
            subscriber.setSubscribeToAudio(true);
            subscriber.setSubscribeToVideo(false);
            session.subscribe(subscriber);

            timerTextView.setVisibility(View.VISIBLE);
            counterTimer = new Timer();
            // Ticks every second, starting at once. Elapsed time comes from fentaRel's start time, so
            // 125 s shows "02:05". Minutes keep counting past 59 and do not roll over into hours.
            counterTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long duration = (System.currentTimeMillis() - fentaRel.getStartTime().getTime()) / 1000;
                            String timerText = String.format(Locale.getDefault(), "通話時間\n%02d:%02d", duration / 60, duration % 60);
                            timerTextView.setText(timerText);
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i(LOG_TAG, "Stream Dropped");
        // Any dropped stream ends the whole call through hangOff.
        hangOff();
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        // Session errors are only logged. The call is not ended, and the waiting timer keeps
        // running.
        Log.e(LOG_TAG, "Session error: " + opentokError.getMessage());
    }

    //------------------------ PublisherKit.PublisherListener ------------------------//

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.i(LOG_TAG, "Publisher onStreamCreated");
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.i(LOG_TAG, "Publisher onStreamDestroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        // Publisher errors are only logged and leave the call running.
        Log.e(LOG_TAG, "Publisher error: " + opentokError.getMessage());
    }

    //------------------------ LocationListener ------------------------//

    @Override
    public void onLocationChanged(Location location) {
        // Each GPS update forwards position, speed and bearing; the last argument is always 0.0f.
        fentaRel.updateGps(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getBearing(), 0.0f);
    }

    /**
     * The provider callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
