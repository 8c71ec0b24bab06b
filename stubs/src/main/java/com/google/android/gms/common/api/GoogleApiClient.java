// Stand-in for Google Play services' GoogleApiClient (play-services-base, not served on Maven
// Central). connect() reports connected on the main thread; disconnect() ends what the APIs
// started on the client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete class here, unlike Play services, where GoogleApiClient is abstract and the Builder
 * returns an implementation.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final Map<Api<?>, Object> options = new HashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final Map<Api<?>, Object> options;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Runnable> disconnectTasks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        options = builder.options;
        callbacks = builder.callbacks;
    }

    /**
     * Always succeeds here once the main looper runs the posted task. In Play services the
     * connection can fail and then reaches the failure listeners, which this stub collects in the
     * Builder but never calls.
     */
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        List<Runnable> tasks = new ArrayList<>(disconnectTasks);
        disconnectTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) options.get(api);
    }

    /** The stand-in APIs register here what a disconnect ends. */
    public void addDisconnectTask(Runnable task) {
        disconnectTasks.add(task);
    }
}
