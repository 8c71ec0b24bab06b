/*
 * Gives the recording tests the system side of a capture: a shadowed MediaProjectionManager, a
 * screen image with padded rows, and an AudioRecord source that reads at real-time speed. Its
 * static helpers follow the order a test uses: grant what recording needs, launch the app, answer
 * the consent dialog, start the service, step the engine thread, and finally stop and clean up.
 * Shared static state lives in the shadows' volatile fields and in the
 * robolectric.bindRealServices system property, which allowRecording sets and
 * stopRecordingAndService clears.
 */
package com.pelnemex.recordmodule.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.screenrecord.activity.HomeActivity2;
import com.pelnemex.screenrecord.activity.LaunchActivity;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.manager.EventDispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system side of a recording, for tests: the consent answer (a MediaProjection for RESULT_OK,
 * none otherwise, through {@link ShadowProjectionManager}) and a microphone that delivers PCM in
 * real time.
 */
public class RecordHost {

    /**
     * Replaces the manager so a consent answer turns into a projection without a system service
     * behind it.
     */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        /** true once the app stopped the last projection handed out */
        public static volatile boolean stopped;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                return null;
            }
            // Reset for each new projection, so the flag reports only on the latest one handed
            // out.
            stopped = false;
            // A dynamic proxy stands in for the system's IMediaProjection binder: a call to stop
            // sets the flag, boolean methods return false, int methods return 0, and every other
            // call returns null.
            IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class[]{IMediaProjection.class}, (proxy, method, args) -> {
                        if (method.getName().equals("stop")) {
                            stopped = true;
                        }
                        return method.getReturnType() == boolean.class ? (Object) false
                                : method.getReturnType() == int.class ? (Object) 0 : null;
                    });
            return new MediaProjection(RuntimeEnvironment.getApplication(), system);
        }
    }

    /**
     * The screen the system mirrors into a capture's ImageReader: every frame it posts is one
     * colour, rows padded as many devices pad them, each pixel one ARGB int as this host's bitmaps
     * take them in.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Volatile so a colour set by the test thread is seen by the thread that reads frames.
         */
        public static volatile int color = Color.WHITE;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each row holds 4 bytes per pixel plus 64 bytes of padding; at a width of 720 that is
            // 2880 + 64 = 2944 bytes per row.
            final int rowStride = getWidth() * 4 + 64;
            final ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * getHeight());
            // The capacity is rowStride times height, and rowStride is a multiple of 4, so putInt
            // fills the buffer exactly, padding included. putInt uses the buffer's default
            // big-endian order, so each pixel lands as A, R, G, B.
            while (pixels.hasRemaining()) {
                pixels.putInt(color);
            }
            // Puts the position back to 0 so readers start at the first pixel instead of at the
            // end.
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }

    public static void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // 16-bit mono at 44.1 kHz is 88,200 bytes a second, about 88 bytes per
                    // millisecond, so a read of 4096 bytes sleeps 46 ms. Every request is reported
                    // as fully read.
                    Thread.sleep(sizeInBytes / 88); // 16-bit mono at 44.1 kHz
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so the recorder thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    /**
     * Answers the capture dialog that MpHostForCastActivity opened, as the user would.
     */
    public static void answerConsent(Application app, int resultCode) {
        answerConsent(app, MpHostForCastActivity.class, resultCode);
    }

    /**
     * Answers the capture dialog that the given projection host activity opened.
     */
    public static void answerConsent(Application app, Class<? extends Activity> hostClass, int resultCode) {
        Intent hostIntent;
        // Skips activities started before the host. If the queue runs out, hostIntent becomes null
        // and the loop throws.
        do {
            hostIntent = shadowOf(app).getNextStartedActivity();
        } while (!hostClass.getName().equals(hostIntent.getComponent().getClassName()));
        // Creating the host with the intent it was started with is what makes it ask for the
        // capture result.
        Activity host = Robolectric.buildActivity(hostClass, hostIntent).create().get();
        // Answers the host's first request for a result with the given code and an empty Intent.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, resultCode, new Intent());
    }

    /**
     * Runs what the engine thread has queued.
     */
    public static void idleEngine() {
        // Reads the controller's handlerThread field directly, which is possible because this
        // class is in the same package.
        shadowOf(RecordControlManager.getInstance().handlerThread.getLooper()).idle();
    }

    /**
     * What the app needs from the device to record: camera, microphone and storage granted, 500 MiB
     * free on the primary volume, a live microphone, and services bound as the system binds them.
     */
    public static void allowRecording(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 500 MiB divided by the shadow's block size; with 4096-byte blocks that comes to 128,000
        // blocks, used here for the total, free and available counts alike.
        int blocks = (int) (500L * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), blocks, blocks, blocks);
        feedMicrophone();
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * The app as the launcher starts it: LaunchActivity, storage granted, opens HomeActivity2 (its
     * update check goes to a closed local port).
     */
    public static HomeActivity2 launchHome(Application app) {
        Protocol.POST_URL = "http://127.0.0.1:9/api/client";
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // HomeActivity2 is built from the intent LaunchActivity actually started, so any extras in
        // that intent come along.
        return Robolectric.buildActivity(HomeActivity2.class, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    /**
     * Creates and starts, as the system does, the next service the app asked to start, which must be
     * of the given class.
     */
    public static <T extends Service> ServiceController<T> startedService(Application app, Class<T> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Runs onStartCommand with flags 0 and start id 1, as a first start would.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /**
     * Takes down the floating button a test had shown (event 41). Its manager is a process-wide
     * singleton that outlives the test's Application: left shown, it counts as shown in the next
     * test's fresh window manager and is never added there.
     */
    public static void hideFloatingButton() {
        EventDispatcher.getInstance().dispatch(41, null);
        // The hide is posted to the main looper, so the button is only gone after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends what a recording test left running: the recording, the floating button and the given
     * FloatWindowService (if one was created), and the real service binding.
     */
    public static void stopRecordingAndService(ServiceController<?> service) {
        // The recording is stopped and the engine idled before the service is destroyed; the
        // binding property is cleared last.
        RecordController.getInstance().stop();
        idleEngine();
        hideFloatingButton();
        if (service != null) {
            service.destroy();
        }
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * After a start was asked for (RecordPrepareManager): the user agrees to the capture and the
     * running FloatWindowService records once the engine is prepared.
     */
    public static void consentAndAwaitRecording(Application app) throws InterruptedException {
        // Delivers pending main-thread work so the consent host's start is queued before
        // answerConsent looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        answerConsent(app, Activity.RESULT_OK);
        RecordController controller = RecordController.getInstance();
        // Polls at most 100 times, about 2 s of real time; each pass also moves the main looper
        // clock on by 20 ms and runs the engine thread.
        for (int i = 0; i < 100 && controller.getState() != RecordState.RECORDING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            idleEngine();
        }
        assertEquals(RecordState.RECORDING, controller.getState());
    }
}
