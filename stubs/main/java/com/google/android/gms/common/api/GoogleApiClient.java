// Stand-in for the Google Play services GoogleApiClient: it keeps the activity that manages it,
// to which the wallet stand-ins deliver their results.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Context context;
    private final FragmentActivity activity;
    private final Map<Api<?>, Object> apis;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.activity = builder.activity;
        this.apis = builder.apis;
    }

    public Context getContext() {
        return context;
    }

    /** The activity given to enableAutoManage, or null. */
    public FragmentActivity getActivity() {
        return activity;
    }

    /** The options given with the api, or null when the api was not added. */
    public Object getApiOptions(Api<?> api) {
        return apis.get(api);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private FragmentActivity activity;
        private final Map<Api<?>, Object> apis = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        // Play services are always present on this host, so the connection never fails and the
        // listener is never called.
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.activity = activity;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
