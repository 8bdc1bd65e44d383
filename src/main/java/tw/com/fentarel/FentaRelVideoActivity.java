/*
 * Runs one OpenTok video call screen. Once the camera, mic and location permissions are granted,
 * it plays a ring and connects a session using a key packed from apiKeyParts plus the session id
 * and token held by the shared FentaRel instance. From there, remote "Cmd" signals drive the call.
 * ConnectAllowed sends this user's profile as JSON, publishes camera and mic, and starts GPS
 * updates; ConnectAccepted stops the ring and reports the call start with a location;
 * ConnectRejected hangs up. If ConnectAllowed has not arrived 60 seconds after connecting, a busy
 * dialog offers to close the screen. The first remote stream is shown with a running call timer,
 * and hangOff and onDestroy release what the call holds.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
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

/**
 * Acts as its own listener for session, publisher, signal, click and location events, so every
 * callback below works on the fields of the same single call.
 */
public class FentaRelVideoActivity extends AppCompatActivity
        implements Session.SessionListener, PublisherKit.PublisherListener,
        Session.SignalListener, View.OnClickListener, LocationListener{

    final private static String LOG_TAG = FentaRelVideoActivity.class.getSimpleName();
    final private static int RC_VIDEO_APP_PERM = 124;
    /**
     * Seconds allowed between session connect and ConnectAllowed before the busy dialog appears.
     */
    final private static int WAITING_SECONDS = 60;

    /**
     * Stays null until all permissions are granted and requestPermissions builds it.
     */
    private Session session;
    private Publisher publisher;
    /**
     * Holds only the first remote stream; it stays null until onStreamReceived.
     */
    private Subscriber subscriber;
    private Dialog busyDialog;
    private TextView busyButton;

    private LocationManager locationManager;

    /**
     * Created when permissions are granted, then stopped and released by startToTalk, hangOff or
     * onDestroy, each of which sets it back to null.
     */
    private MediaPlayer ring;
    /**
     * Written on the UI thread by askForTalking and read on the waiting timer's own thread, so
     * volatile makes the write visible there.
     */
    private volatile boolean isConnected;

    // Placeholder parts of the service API key
    private short[] apiKeyParts = new short[]{0,0,0,0};
    /**
     * Shared instance that supplies the session id, token, user profile and call start time, and
     * receives the talk, rating and GPS reports.
     */
    private FentaRel fentaRel;
    /**
     * Runs once after WAITING_SECONDS; cancelled and nulled wherever the wait ends.
     */
    private Timer waitingTimer;

    private FrameLayout publisherViewContainer;
    private FrameLayout subscriberViewContainer;
    private Dialog ratingDialog;
    private TextView ratingButton;
    private RatingBar ratingBar;
    private TextView connectingTextView;
    /**
     * Fixed-rate ticker for the on-screen call time, started with the first remote stream.
     */
    private Timer counterTimer;
    private TextView timerTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        // Get param
        fentaRel = FentaRel.instance;

        // Hide Action Bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar.
        if (actionBar != null) actionBar.hide();

        // convert apiKeyParts
        short temp = apiKeyParts[1];
        // Swapping elements 0 and 1 and then reversing turns {a, b, c, d} into {d, c, a, b}.
        apiKeyParts[1] = apiKeyParts[0];
        apiKeyParts[0] = temp;
        short[] reversed = new short[apiKeyParts.length];
        for (int i = 0; i < apiKeyParts.length; i++) {
            reversed[apiKeyParts.length - i - 1] = apiKeyParts[i];
        }
        apiKeyParts = reversed;

        // This runs only after the swap and reverse, because it reads apiKeyParts in their
        // final order.
        requestPermissions();

        timerTextView = (TextView) findViewById(R.id.timer);
        // Hidden until a remote stream arrives and the call timer starts.
        timerTextView.setVisibility(View.INVISIBLE);

        connectingTextView = (TextView) findViewById(R.id.connecting);

        isConnected = false;
    }

    @Override
    public void onClick(View v) {
        // Any view that uses this activity as its click listener ends the call.
        hangOff();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets EasyPermissions call requestPermissions again after
        // the user grants everything.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private void requestPermissions() {
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Nothing starts, not even the ring, until all five permissions are held.
        if (EasyPermissions.hasPermissions(this, perms)) {
            ring = MediaPlayer.create(this, R.raw.ring);
            ring.start();
            publisherViewContainer = (FrameLayout) findViewById(R.id.publisher_container);
            subscriberViewContainer = (FrameLayout) findViewById(R.id.subscriber_container);

            // Create session
            long apiKey = 0;
            for (int i = 0; i < apiKeyParts.length; i++) {
                // Each part is shifted left by 8*i bits and ORed in, so parts {1, 2, 0, 0} give 1
                // | 512 = 513.
                apiKey |= apiKeyParts[i] << 8 * i;
            }

            // The packed key is passed as its decimal string; onConnected fires once connect
            // succeeds.
            session = new Session.Builder(this, String.valueOf(apiKey), fentaRel.tokenAndSession.getSession()).build();
            session.setSessionListener(this);
            session.setSignalListener(this);
            session.connect(fentaRel.tokenAndSession.getToken());
        } else {
            // Shows the rationale and asks the user; the grant comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "This app needs access to your camera and mic to make video calls", RC_VIDEO_APP_PERM, perms);
        }
    }

    private void showRatingDialog() {
        ratingDialog = new Dialog(this);
        ratingDialog.setCancelable(false);
        ratingDialog.setCanceledOnTouchOutside(false);
        ratingDialog.setContentView(R.layout.dialog_rating);

        ratingBar = (RatingBar) ratingDialog.findViewById(R.id.rating);

        ratingButton = (TextView)ratingDialog.findViewById(R.id.ratingButton);
        ratingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int rate = (int)ratingBar.getRating();
                fentaRel.rate(rate);
                ratingDialog.dismiss();
                dismissActivity();
            }
        });

        ratingDialog.show();
    }

    private void showBusyDialog() {
        busyDialog = new Dialog(this);
        // With cancel and outside touch disabled, the button is the only way to close this dialog.
        busyDialog.setCancelable(false);
        busyDialog.setCanceledOnTouchOutside(false);
        busyDialog.setContentView(R.layout.dialog_busy);
        busyButton = (TextView)busyDialog.findViewById(R.id.busyButton);
        busyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the wait so the timer cannot fire again after the screen closes.
                if (waitingTimer!=null) {
                    waitingTimer.cancel();
                    waitingTimer = null;
                }
                busyDialog.dismiss();
                dismissActivity();
            }
        });
        busyDialog.show();
    }

    private void askForTalking() {
        String data = getSignalData();
        // Sends this user's profile as a "CmdProfile" signal before publishing any media.
        session.sendSignal("CmdProfile", data);
        connectingTextView.setVisibility(View.INVISIBLE);

        // 開啟定位服務
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Updates come at most every 10 s and only after a move of 5 m. hangOff or onDestroy
            // removes them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, this);
        }

        publisher = new Publisher.Builder(this).build();
        publisher.setPublisherListener(this);
        publisher.setPublishAudio(true);
        publisher.setPublishVideo(true);
        publisherViewContainer.addView(publisher.getView());
        // Publishing starts only after the preview view is in its container.
        session.publish(publisher);

        // Ends the busy-dialog wait; if the timer is already running, isConnected below still
        // stops it from showing the dialog.
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }

        isConnected = true;
    }

    private void startToTalk() {
        // ring may already be null after an earlier accept or teardown.
        if (ring != null) {
            ring.stop();
            ring.release();
            ring = null;
        }
        // The last GPS fix is sent when there is one; otherwise the fixed point is.
        Location location = locationManager == null ? null : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Reports a video call start with either the last GPS fix or the fallback coordinates.
        fentaRel.startToTalk(TalkMode.VIDEO, location == null ? 25.066614 : location.getLatitude(),
                location == null ? 121.5205278 : location.getLongitude());
    }

    private String getSignalData() {
        User user = fentaRel.user;

        Map<String, Object> result = new HashMap<>();

        // Profile fields are copied from the current user; the four fields after them are fixed
        // values.
        result.put("point", user.getPoint());
        result.put("id", user.getId());
        result.put("type", user.getType());
        result.put("nickname", user.getNickname());
        result.put("nation", user.getNation());
        result.put("language", user.getLanguage());
        result.put("sex", user.getSex());

        result.put("likes", "");
        result.put("rentCardStatus", "1");
        result.put("rentCard", "");
        result.put("usesPoint", "100");

        List<Map<String, Object>> results = new ArrayList<>();
        results.add(result);

        // Wraps the profile as the single entry of "results", with "records" set to 1 to match.
        Map<String, Object> callingIn = new HashMap<>();
        callingIn.put("status", "200");
        callingIn.put("records", 1);
        callingIn.put("results", results);

        Gson gson = new Gson();

        // Produces, for example, {"status":"200","records":1,"results":[{"id":…,…}]}, though
        // HashMap does not fix key order.
        return gson.toJson(callingIn);
    }

    /**
     * Releases the subscriber, publisher, session, location updates, ring, talk state, call timer
     * and waiting timer, then closes the screen. Each step checks for null first, so this works
     * whether or not the call got as far as publishing.
     */
    private void hangOff() {
        // The remote view is removed so the container is empty once the call ends.
        if (subscriber!=null) {
            subscriber.destroy();
            session.unsubscribe(subscriber);
            subscriber = null;
            subscriberViewContainer.removeAllViews();
        }

        if (publisher!=null) {
            publisher.destroy();
            session.unpublish(publisher);
            publisher = null;
            publisherViewContainer.removeAllViews();
        }

        // The session is disconnected only after the streams above are released.
        session.disconnect();

        if (locationManager!=null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }

        if (ring != null) {
            ring.stop();
            ring.release();
            ring = null;
        }

        // Called on every hangup, even when the call never reached startToTalk.
        fentaRel.stopTalking();

        if (counterTimer != null) {
            counterTimer.cancel();
        }

        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }

        // Releasing happens before finish, so onDestroy later finds most fields already null.
        dismissActivity();
    }

    private void dismissActivity() {
        // hangOff and the busy button both end here, so each returns RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A screen closed without hangOff (the back key, the busy button) still releases the session,
     * location updates, ring and timers.
     */
    @Override
    protected void onDestroy() {
        // session is still null when the permissions were never granted.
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

    @Override
    public void onSignalReceived(Session session, String command, String data, Connection connection) {
        Log.i(LOG_TAG, "Received signal: command=" + command + ", data=" + data);
        // Only "Cmd" signals are handled; other commands and unknown data values are ignored, and
        // matching ignores case.
        if (!command.equalsIgnoreCase("Cmd")) {
            return;
        }
        if (data.equalsIgnoreCase("ConnectAllowed")) {
            // ConnectAllowed ends the waiting phase and starts publishing.
            askForTalking();
        } else if (data.equalsIgnoreCase("ConnectAccepted")) {
            startToTalk();
        } else if (data.equalsIgnoreCase("ConnectRejected")) {
            hangOff();
        }
    }

    @Override
    public void onConnected(Session session) {
        Log.i(LOG_TAG, "Session Connected");
        // Starts the 60-second wait each time the session connects.
        waitingTimer = new Timer();
        waitingTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                if (!isConnected) {
                    // The check runs on the Timer thread, so the dialog is shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBusyDialog();
                        }
                    });
                }
            }
        }, WAITING_SECONDS*1000);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i(LOG_TAG, "Session Disconnected");
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.i(LOG_TAG, "Stream Received");
        // Any later stream is ignored while the first subscriber exists.
        if (subscriber == null) {
            subscriber = new Subscriber.Builder(this, stream).build();
            subscriber.setSubscribeToAudio(true);
            subscriber.setSubscribeToVideo(true);
            session.subscribe(subscriber);
            subscriberViewContainer.addView(subscriber.getView());
            timerTextView.setVisibility(View.VISIBLE);

            counterTimer = new Timer();
            // Ticks every second from now. The elapsed time is measured from fentaRel's start time,
            // not from this call. For example, 125 s shows 02:05. Minutes are not wrapped into
            // hours, so 3725 s shows 62:05.
            counterTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The tick runs on the Timer thread, so the text is set on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long now = System.currentTimeMillis();
                            // Integer division drops the milliseconds, giving whole seconds.
                            long diff = (now - fentaRel.getStartTime().getTime())/1000;
                            String elapsedTime = String.format(Locale.getDefault(), "通話時間\n%02d:%02d", diff/60, diff%60);
                            timerTextView.setText(elapsedTime);
                        }
                    });
                }
            },0,1000);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i(LOG_TAG, "Stream Dropped");
        // When the remote side's stream goes away, this side hangs up too.
        hangOff();
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        // Session errors are only logged; the call is not torn down here.
        Log.e(LOG_TAG, "Session error: " + opentokError.getMessage());
    }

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
        // Publisher errors are only logged as well.
        Log.e(LOG_TAG, "Publisher error: " + opentokError.getMessage());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each GPS update is forwarded with speed and bearing.
        fentaRel.updateGps(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getBearing(),
                0);
    }

    /**
     * LocationListener requires this; provider status changes are not acted on.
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
