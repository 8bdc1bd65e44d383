// Stand-in for the Google Pay result that AutoResolveHelper puts into the activity result.
package com.google.android.gms.wallet;

import android.content.Intent;

public interface AutoResolvableResult {
    void putIntoIntent(Intent data);
}
