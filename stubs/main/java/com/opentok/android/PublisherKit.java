// Stand-in for the video session service's PublisherKit (com.opentok.android): no camera or mic is
// captured; it keeps what is to be published and gives a plain View in place of the camera preview.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    private PublisherListener listener;
    private View view;
    private Stream stream;
    private boolean publishAudio = true;
    private boolean publishVideo = true;

    PublisherKit(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public View getView() {
        return view;
    }

    public void destroy() {
        view = null;
    }

    void streamCreated(Stream stream) {
        this.stream = stream;
        if (listener != null) {
            listener.onStreamCreated(this, stream);
        }
    }

    void streamDestroyed() {
        if (listener != null) {
            listener.onStreamDestroyed(this, stream);
        }
        stream = null;
    }
}
