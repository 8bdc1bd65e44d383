// Stand-in for the Google Play services class of the same name: why a GoogleApiClient could not
// connect. The stand-in client always connects, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
