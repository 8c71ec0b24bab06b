// Stand-in for Google Play services' Cast API (play-services-cast, not served on Maven Central).
// It answers as a connected Cast device would: launching a receiver application succeeds while the
// client is connected.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class Cast {
    public static final Api<CastOptions> API = new Api<>("Cast.API");

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public abstract static class Listener {
        /**
         * Never called in this stub, unlike the library, which calls it when the receiver
         * application disconnects.
         */
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        final Listener listener;

        private CastOptions(Builder builder) {
            castDevice = builder.castDevice;
            listener = builder.listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener listener;

            private Builder(CastDevice castDevice, Listener listener) {
                this.castDevice = castDevice;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public static final class CastApi {
        /** Message callbacks by namespace, for each client. */
        private static final Map<GoogleApiClient, Map<String, MessageReceivedCallback>> CHANNELS =
                new WeakHashMap<>();

        private CastApi() {
        }

        public static PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient client, final String applicationId, LaunchOptions options) {
            final Status status = status(client);
            final String sessionId = status.isSuccess() ? UUID.randomUUID().toString() : null;
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public ApplicationMetadata getApplicationMetadata() {
                    return status.isSuccess() ? new ApplicationMetadata(applicationId) : null;
                }

                @Override
                public String getSessionId() {
                    return sessionId;
                }

                @Override
                public boolean getWasLaunched() {
                    // True on every connected launch, even where the library would report joining
                    // an application already running; the launch options are ignored.
                    return status.isSuccess();
                }
            });
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                       MessageReceivedCallback callback) throws IOException {
            if (!status(client).isSuccess()) {
                throw new IOException("not connected to a Cast device");
            }
            Map<String, MessageReceivedCallback> channels = CHANNELS.get(client);
            if (channels == null) {
                channels = new HashMap<>();
                CHANNELS.put(client, channels);
            }
            // Kept but never called, since no message ever arrives here, whereas the library
            // delivers the receiver's messages on this namespace.
            channels.put(namespace, callback);
        }

        public static PendingResult<Status> stopApplication(GoogleApiClient client) {
            // Only reports the connection state; nothing is stopped, and the message callbacks
            // stay registered.
            return new PendingResult<>(status(client));
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
                throws IOException {
            if (!status(client).isSuccess()) {
                throw new IOException("not connected to a Cast device");
            }
            Map<String, MessageReceivedCallback> channels = CHANNELS.get(client);
            if (channels != null) {
                channels.remove(namespace);
            }
        }

        static Status status(GoogleApiClient client) {
            if (client == null || !client.isConnected() || client.getOptions(API) == null) {
                return new Status(Status.NOT_CONNECTED, "not connected to a Cast device");
            }
            return new Status(Status.SUCCESS, null);
        }
    }
}
