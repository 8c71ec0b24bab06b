package com.pelnemex.screenrecord.sensor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordingHost;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shake to record: with the shake setting on, FloatWindowService listens to the accelerometer
 * through a ShakeDetector. A shake while idle starts a recording (the capture consent is asked),
 * a shake while paused resumes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingHost.ShadowProjectionManager.class)
public class ShakeDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordController controller = RecordController.getInstance();

    @After
    public void tearDown() {
        RecordingHost.tearDown();
    }

    @Test
    public void shakingWhileIdleStartsARecordingAndWhilePausedResumesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), 100000, 50000, 50000);
        RecordingHost.setUp(app);
        RecordPrepareManager.getInstance().init(app); // FloatWindowService.onCreate
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // FloatWindowService.startSensorListener
        sensors.registerListener(new ShakeDetector(), sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        shake(sensors, accelerometer);
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        RecordingHost.answerConsent(MpHostForCastActivity.class, Activity.RESULT_OK);
        assertEquals(RecordState.PREPARED, controller.getState());
        RecordingHost.record();

        controller.pause();
        RecordingHost.idleEngine();
        Thread.sleep(2000); // shakes closer together count as one
        shake(sensors, accelerometer);
        RecordingHost.idleEngine();
        assertEquals(RecordState.RECORDING, controller.getState());
        // no second recording asked for
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(MpHostForCastActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    private static void shake(SensorManager sensors, Sensor accelerometer) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{20f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
