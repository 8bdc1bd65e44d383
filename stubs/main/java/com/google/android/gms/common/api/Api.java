// Stand-in for the Google Play services API key that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

public final class Api<O> {
    public Api(String name) {
    }
}
