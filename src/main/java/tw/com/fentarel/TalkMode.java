/*
 * Single-letter codes for audio and video talk; not instantiable.
 */
package tw.com.fentarel;

public final class TalkMode {

    public static final String AUDIO = "A";
    public static final String VIDEO = "V";

    private TalkMode() {
    }

}
