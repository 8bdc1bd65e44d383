// Stand-in for the video session service's Connection (com.opentok.android): the sender of a signal;
// the screens read nothing from it.
package com.opentok.android;

public class Connection {
}
