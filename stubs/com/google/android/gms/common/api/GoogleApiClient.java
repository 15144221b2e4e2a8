// Stand-in for Google Play services' GoogleApiClient: a client that always connects; connect()
// calls onConnected back later on the main looper, as the real one does, and never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** The connection never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Every API is available here. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
                c.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
    }

    /** The context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** Starts connecting unless connected or connecting already. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(connectTask);
    }

    public void disconnect() {
        mainHandler.removeCallbacks(connectTask);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
