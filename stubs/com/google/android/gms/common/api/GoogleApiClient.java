// Stand-in for Google Play services' GoogleApiClient: no Play services app exists here; connect()
// always succeeds and reports onConnected on the main thread, as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.nearby.messages.InProcessMessages;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        /**
         * The context is ignored in this stub; the real builder uses it to reach Play services.
         */
        public Builder(Context context) {
        }

        /**
         * The api is ignored in this stub, unlike the real builder, which connects only to the
         * APIs added and whose build() throws when none was added.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // A connection never fails here.
            return this;
        }

        public GoogleApiClient build() {
            return new LocalClient(new ArrayList<>(connectionCallbacks));
        }
    }

    private static class LocalClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> connectionCallbacks;
        private boolean connected;
        private boolean connecting;

        LocalClient(List<ConnectionCallbacks> connectionCallbacks) {
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public synchronized void connect() {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocalClient.this) {
                        if (!connecting) {
                            return;
                        }
                        connecting = false;
                        connected = true;
                    }
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public synchronized void disconnect() {
            connecting = false;
            connected = false;
            // Like the real client, disconnecting ends this client's Nearby publications and subscriptions.
            InProcessMessages.clientDisconnected(this);
        }

        @Override
        public synchronized boolean isConnected() {
            return connected;
        }

        @Override
        public synchronized boolean isConnecting() {
            return connecting;
        }
    }
}
