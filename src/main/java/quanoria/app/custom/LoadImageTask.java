/*
 * Loads a bitmap from the first URL passed to execute. doInBackground opens and decodes the stream
 * on the AsyncTask worker thread, and onPostExecute delivers the result on the main thread. Any
 * failure, including a stream that does not decode, turns into a null bitmap and reaches the
 * listener as onError.
 */
package quanoria.app.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes an image off the main thread, then tells the listener on the main thread.
 */
public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

    public interface Listener {
        void onImageLoaded(Bitmap bitmap);

        void onError();
    }

    private final Listener listener;

    /**
     * The context is not kept; only the listener is stored.
     */
    public LoadImageTask(Context context, Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only urls[0] is read; calling execute with no URL throws ArrayIndexOutOfBoundsException,
        // which the catch also turns into null.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            listener.onImageLoaded(bitmap);
        } else {
            listener.onError();
        }
    }
}
