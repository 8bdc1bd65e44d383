// Stand-in for the Google Play services result of a GoogleApiClient call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
