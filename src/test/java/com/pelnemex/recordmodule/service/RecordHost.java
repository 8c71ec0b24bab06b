package com.pelnemex.recordmodule.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.pelnemex.screenrecord.activity.MpHostForCastActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system side of a recording, for tests: the consent answer (a MediaProjection for RESULT_OK,
 * none otherwise, through {@link ShadowProjectionManager}) and a microphone that delivers PCM in
 * real time.
 */
public class RecordHost {

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                return null;
            }
            IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class[]{IMediaProjection.class}, (proxy, method, args) ->
                            method.getReturnType() == boolean.class ? (Object) false
                                    : method.getReturnType() == int.class ? (Object) 0 : null);
            return new MediaProjection(RuntimeEnvironment.getApplication(), system);
        }
    }

    public static void feedMicrophone() {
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
    }

    /**
     * Answers the capture dialog that MpHostForCastActivity opened, as the user would.
     */
    public static void answerConsent(Application app, int resultCode) {
        Intent hostIntent;
        do {
            hostIntent = shadowOf(app).getNextStartedActivity();
        } while (!MpHostForCastActivity.class.getName().equals(hostIntent.getComponent().getClassName()));
        Activity host = Robolectric.buildActivity(MpHostForCastActivity.class, hostIntent).create().get();
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, resultCode, new Intent());
    }

    /**
     * Runs what the engine thread has queued.
     */
    public static void idleEngine() {
        shadowOf(RecordControlManager.getInstance().handlerThread.getLooper()).idle();
    }
}
