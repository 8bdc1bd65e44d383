// Stand-in for the video session service's OpentokError (com.opentok.android): an error with its message.
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
