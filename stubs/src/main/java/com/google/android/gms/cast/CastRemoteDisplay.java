// Stand-in for Google Play services' CastRemoteDisplay API (play-services-cast, not served on
// Maven Central). Starting remote display on a connected client gives a presentation display (a
// virtual display standing for the Cast device's screen; with no device its content goes
// nowhere); disconnecting the client releases it and reports onRemoteDisplayEnded.
package com.google.android.gms.cast;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Display;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class CastRemoteDisplay {
    public static final Api<CastRemoteDisplayOptions> API = new Api<>("CastRemoteDisplay.API");

    /** Size of the device screen the stand-in presents: 720p at tv density. */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static final int DENSITY_DPI = 213;

    private CastRemoteDisplay() {
    }

    public interface CastRemoteDisplaySessionCallbacks {
        void onRemoteDisplayEnded(Status status);
    }

    public interface CastRemoteDisplaySessionResult extends Result {
        Display getPresentationDisplay();
    }

    public static final class CastRemoteDisplayOptions {
        final CastDevice castDevice;
        final CastRemoteDisplaySessionCallbacks callbacks;

        private CastRemoteDisplayOptions(Builder builder) {
            castDevice = builder.castDevice;
            callbacks = builder.callbacks;
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final CastRemoteDisplaySessionCallbacks callbacks;

            public Builder(CastDevice castDevice, CastRemoteDisplaySessionCallbacks callbacks) {
                this.castDevice = castDevice;
                this.callbacks = callbacks;
            }

            public CastRemoteDisplayOptions build() {
                return new CastRemoteDisplayOptions(this);
            }
        }
    }

    public static final class CastRemoteDisplayApi {
        private CastRemoteDisplayApi() {
        }

        public static PendingResult<CastRemoteDisplaySessionResult> startRemoteDisplay(
                GoogleApiClient client, String applicationId) {
            final CastRemoteDisplayOptions options = client == null ? null : client.getOptions(API);
            Status status = Cast.CastApi.status(client);
            if (status.isSuccess() && (options == null || applicationId == null)) {
                status = new Status(Status.NOT_CONNECTED, "no remote display for this client");
            }
            Display display = null;
            if (status.isSuccess()) {
                DisplayManager displayManager = (DisplayManager) client.getContext()
                        .getSystemService(Context.DISPLAY_SERVICE);
                final VirtualDisplay virtualDisplay = displayManager.createVirtualDisplay(
                        "Cast: " + options.castDevice.getFriendlyName(), WIDTH, HEIGHT, DENSITY_DPI,
                        null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
                display = virtualDisplay.getDisplay();
                // The session ends here only when the client disconnects; the library also ends it
                // when the Cast device stops the remote display.
                client.addDisconnectTask(new Runnable() {
                    @Override
                    public void run() {
                        virtualDisplay.release();
                        options.callbacks.onRemoteDisplayEnded(new Status(Status.SUCCESS, null));
                    }
                });
            }
            final Status resultStatus = status;
            final Display presentationDisplay = display;
            return new PendingResult<CastRemoteDisplaySessionResult>(new CastRemoteDisplaySessionResult() {
                @Override
                public Status getStatus() {
                    return resultStatus;
                }

                @Override
                public Display getPresentationDisplay() {
                    return presentationDisplay;
                }
            });
        }
    }
}
