// Stand-in for Google Play Games services' GoogleApiClient: not the real SDK, which is not served here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A local sign-in client. connect() makes it connecting at once, then, in a task posted on
 * the main looper, connected with one local player, and tells every ConnectionCallbacks.
 * disconnect() signs out. It never fails, so OnConnectionFailedListener is never called.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Accepted and kept nowhere: the stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Adds a service; nothing to set up. */
        public Builder addApi(Api api) {
            return this;
        }

        /** Adds a scope; nothing to set up. */
        public Builder addScope(Scope scope) {
            return this;
        }

        /** Builds the client, not yet connected. */
        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    /** Connect: connecting now, connected once the main looper runs the posted task. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected (or already connected) in between
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** Disconnect: signed out, neither connected nor connecting. */
    public void disconnect() {
        connected = false;
        connecting = false;
    }

    /** Whether connected. */
    public boolean isConnected() {
        return connected;
    }

    /** Whether a connect is under way. */
    public boolean isConnecting() {
        return connecting;
    }
}
