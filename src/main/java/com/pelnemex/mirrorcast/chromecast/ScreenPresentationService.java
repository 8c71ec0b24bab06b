/*
 * Runs the Cast remote display service used for screen mirroring. On destruction it unregisters
 * its projection callback, then stops and clears any held MediaProjection. When the Cast framework
 * asks for the presentation to be dismissed, it dismisses and clears the current one. The
 * projection callback only forwards a stop to CastEventBus as a MEDIA_PROJECTION_STOP event with
 * no payload.
 */
package com.pelnemex.mirrorcast.chromecast;

import android.annotation.SuppressLint;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.CastPresentation;

public class ScreenPresentationService extends CastRemoteDisplayLocalService {

    private static final String TAG = "SPresentationService";

    private CastPresentation presentation;
    private MediaProjection mediaProjection;

    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();

            CastEventBus.getInstance().post("MEDIA_PROJECTION_STOP", null);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()->开始屏幕投射服务");
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()->结束屏幕投射服务");

        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            // Clearing the field makes a repeated onDestroy skip this block instead of stopping
            // the projection a second time.
            mediaProjection = null;
        }
    }

    @Override
    public void onDismissPresentation() {

        dismissPresentation();
    }

    private void dismissPresentation() {
        Log.d(TAG, "dismissPresentation() -> Presentation = " + presentation);
        if (presentation != null) {
            presentation.dismiss();
            // Dropping the reference turns later dismiss requests into no-ops until a new
            // presentation is set.
            presentation = null;
        }
    }

}
