/*
 * Checks shake-to-record. An accelerometer is registered on the shadow SensorManager and the shake
 * setting is turned on, then a strong synthetic reading is sent to FloatWindowService's listeners.
 * While idle that reading makes the service vibrate and request capture; while paused it makes the
 * service resume. Each shake is followed by a main-looper drain, and the engine is drained around
 * pause and resume, so the controller state has settled before it is asserted.
 */
package com.pelnemex.screenrecord.sensor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shake to record: with the shake setting on, FloatWindowService listens to the accelerometer.
 * A shake while idle starts a recording, a shake while paused resumes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class ShakeDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordController controller = RecordController.getInstance();
    private ServiceController<FloatWindowService> service;

    @After
    public void tearDown() {
        // Stops any recording and drains the engine before destroying the service, then clears the
        // bind property so it does not carry into later tests.
        controller.stop();
        RecordHost.idleEngine();
        service.destroy();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void shakingWhileIdleStartsARecordingAndWhilePausedResumesIt() throws Exception {
        RecordHost.allowRecording(app);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registering the sensor makes an accelerometer available when the service asks the
        // SensorManager for one.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SettingManager.getInstance().setCountDownType(app, 2);
        SettingManager.getInstance().setRecordShake(true);
        // Built only after the settings are written, so they are already in place when onCreate
        // and onStartCommand run.
        service = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);

        shake(sensors, accelerometer);
        // The shadow Vibrator keeps the duration of the last vibration; a 200 ms vibration shows
        // the shake was recognised.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The shake asked for capture; this answers the consent and waits until the controller is
        // recording.
        RecordHost.consentAndAwaitRecording(app);

        controller.pause();
        RecordHost.idleEngine();
        Thread.sleep(2000); // shakes closer together count as one
        shake(sensors, accelerometer);
        RecordHost.idleEngine();
        // The second shake resumed the paused recording instead of leaving it paused.
        assertEquals(RecordState.RECORDING, controller.getState());
        // no second recording asked for
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(MpHostForCastActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    private static void shake(SensorManager sensors, Sensor accelerometer) {
        // The reading (20, 0, 9.8) has a magnitude of about 22.3 m/s², roughly 2.3 times standard
        // gravity; it goes straight to the registered listeners, and the idle then runs any work
        // they posted.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{20f, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
