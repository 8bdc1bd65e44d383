// Stand-in for the video session service's client Session (com.opentok.android): the service can't be
// had here, so this session "connects" on the main thread, keeps what is published and subscribed and
// the signals sent. The far side (signals, streams arriving or dropping) is played by whoever runs the
// screen, through the screen's listener methods.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Session callbacks are posted to the main looper and skipped if no session listener is set when
 * they run; nothing reaches the network.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are ignored, unlike the library, which needs the key to connect.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private boolean connected;
    private final List<PublisherKit> published = new ArrayList<>();
    private final List<Subscriber> subscribed = new ArrayList<>();
    private final List<String[]> signalsSent = new ArrayList<>();

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void connect(String token) {
        if (sessionId == null || token == null) {
            post(() -> sessionListener.onError(this, new OpentokError("no session id or token")));
            return;
        }
        connected = true;
        post(() -> sessionListener.onConnected(this));
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        published.clear();
        subscribed.clear();
        post(() -> sessionListener.onDisconnected(this));
    }

    public void sendSignal(String type, String data) {
        if (!connected) {
            throw new IllegalStateException("sendSignal before the session is connected");
        }
        // The signal is only recorded; unlike the library, it is delivered over no connection and
        // reaches no signal listener.
        signalsSent.add(new String[]{type, data});
    }

    public void publish(PublisherKit publisher) {
        if (!connected) {
            throw new IllegalStateException("publish before the session is connected");
        }
        published.add(publisher);
        // The stream is created synchronously, before publish returns, where the library reports
        // it later, once the service accepts it.
        publisher.streamCreated(new Stream());
    }

    public void unpublish(PublisherKit publisher) {
        if (published.remove(publisher)) {
            publisher.streamDestroyed();
        }
    }

    public void subscribe(Subscriber subscriber) {
        if (!connected) {
            throw new IllegalStateException("subscribe before the session is connected");
        }
        subscribed.add(subscriber);
    }

    public void unsubscribe(Subscriber subscriber) {
        subscribed.remove(subscriber);
    }

    private void post(Runnable runnable) {
        handler.post(() -> {
            if (sessionListener != null) {
                runnable.run();
            }
        });
    }
}
