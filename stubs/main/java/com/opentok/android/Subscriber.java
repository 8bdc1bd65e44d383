// Stand-in for the video session service's Subscriber (com.opentok.android): nothing is decoded; it
// keeps the stream and what to play, and gives a plain View in place of the remote video.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Subscriber {

    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }

    private final Stream stream;
    private View view;
    private boolean subscribeToAudio = true;
    private boolean subscribeToVideo = true;

    private Subscriber(Context context, Stream stream) {
        this.stream = stream;
        view = new View(context);
        view.setBackgroundColor(Color.GRAY);
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    public View getView() {
        return view;
    }

    public void destroy() {
        view = null;
    }
}
