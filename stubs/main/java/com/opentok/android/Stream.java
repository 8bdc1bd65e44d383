// Stand-in for the video session service's Stream (com.opentok.android): a remote or published
// stream, known only by the id it gets here.
package com.opentok.android;

import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
}
