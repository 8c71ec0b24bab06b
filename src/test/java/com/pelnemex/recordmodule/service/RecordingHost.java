package com.pelnemex.recordmodule.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.pelnemex.recordmodule.RecordModuleManager;
import com.pelnemex.recordmodule.aidl.IRecordService;
import com.pelnemex.recordmodule.callback.ServiceConnectCallback;
import com.pelnemex.recordmodule.model.RecordConfig;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the system gives the recording engine in tests: the consent answer (a MediaProjection for
 * RESULT_OK, none otherwise), a microphone delivering PCM in real time, and the settings the app
 * hands to the module. Tests using it run with {@code @Config(shadows = RecordingHost.ShadowProjectionManager.class)}.
 */
public final class RecordingHost {

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        /** true once the app stopped the last projection handed out */
        public static volatile boolean stopped;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                return null;
            }
            stopped = false;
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

    private RecordingHost() {
    }

    /** The settings the app hands to the module when a recording starts, and the microphone. */
    public static void setUp(Application app) {
        RecordConfig config = new RecordConfig();
        config.setWidth(1080);
        config.setHeight(1920);
        config.setDensityDpi(420);
        config.setShowFab(true);
        config.setMicCanUse(true);
        config.setBitRate(5f);
        config.setFrameRate(30);
        config.setResolution(new int[]{720, 1280});
        RecordModuleManager.getInstance().init(app, config);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes / 88); // 16-bit mono at 44.1 kHz
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        // Robolectric creates and binds RecordService as the system would
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public static void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        RecordController.getInstance().stop();
        idleEngine();
    }

    /** The user answers the capture dialog that a projection host activity opened. */
    public static void answerConsent(Class<? extends Activity> hostClass, int resultCode) {
        Application app = RuntimeEnvironment.getApplication();
        Intent hostIntent;
        do {
            hostIntent = shadowOf(app).getNextStartedActivity();
            assertNotNull("no " + hostClass.getSimpleName() + " started", hostIntent);
        } while (!hostClass.getName().equals(hostIntent.getComponent().getClassName()));
        Activity host = Robolectric.buildActivity(hostClass, hostIntent).create().get();
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, resultCode, new Intent());
    }

    public static void idleEngine() {
        shadowOf(RecordControlManager.getInstance().handlerThread.getLooper()).idle();
    }

    /** A recording into path, set up as RecordPrepareManager and FloatWindowService do. */
    public static void startRecording(String path) {
        final RecordController controller = RecordController.getInstance();
        controller.setConnectCallback(new ServiceConnectCallback() {
            @Override
            public void onServiceConnected(IRecordService service) {
                controller.setOutputPath(path);
            }
        });
        controller.bindService(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        answerConsent(MpHostForCastActivity.class, Activity.RESULT_OK);
        record();
    }

    /** What FloatWindowService.startRecord does once the engine is prepared. */
    public static void record() {
        RecordController controller = RecordController.getInstance();
        RecordResourceInfo info = new RecordResourceInfo();
        info.setWidth(720);
        info.setHeight(1280);
        info.setShowFab(true);
        controller.setResourceInfo(info);
        controller.startRecord();
        idleEngine();
        assertEquals(RecordState.RECORDING, controller.getState());
    }
}
