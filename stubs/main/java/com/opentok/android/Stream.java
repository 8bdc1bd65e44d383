// Stand-in for the video session service's Stream (com.opentok.android): a remote or published
// stream, passed on to the screens as it is.
package com.opentok.android;

public class Stream {
}
