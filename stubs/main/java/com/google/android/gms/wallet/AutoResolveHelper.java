// Stand-in for the Google Pay AutoResolveHelper: the wallet's answer to a request is delivered to
// the activity's onActivityResult under the request code, as the payment sheet's would be.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    public static <T extends AutoResolvableResult> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                if (task.isSuccessful()) {
                    Intent data = new Intent();
                    task.getResult(RuntimeException.class).putIntoIntent(data);
                    deliver(activity, requestCode, Activity.RESULT_OK, data);
                } else if (task.getException() instanceof ApiException
                        && ((ApiException) task.getException()).getStatusCode() == CommonStatusCodes.CANCELED) {
                    deliver(activity, requestCode, Activity.RESULT_CANCELED, null);
                } else {
                    // Any other failure gives RESULT_ERROR with an empty intent. The Google Play
                    // services helper would first try a resolvable failure's resolution, and its
                    // error intent holds a status that getStatusFromIntent reads.
                    deliver(activity, requestCode, RESULT_ERROR, new Intent());
                }
            }
        });
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
