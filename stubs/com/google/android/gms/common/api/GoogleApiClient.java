// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not available
// here): a client of the in-process data layer (see Wearable). Connecting always reaches the local node.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            client = new GoogleApiClient(context, callbacks, failedListener);
        }

        public Builder addApi(Api api) {
            client.apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final List<Api> apis = new ArrayList<>();
    private boolean connected;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Calls onConnected synchronously, before connect returns; the real client connects
     * asynchronously and calls back later.
     */
    public void connect() {
        if (connected) {
            return;
        }
        if (apis.isEmpty()) {
            failedListener.onConnectionFailed(new ConnectionResult(13, "no API added"));
            return;
        }
        connected = true;
        callbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false here; the real client returns true while a connection is in progress.
     */
    public boolean isConnecting() {
        return false;
    }
}
