/*
 * Reads accelerometer values and, when the screen is on and the x or y axis passes the threshold,
 * either resumes a paused recording or starts the preparation flow in RecordPrepareManager.
 * lastShakeTime debounces repeated readings, and every callback runs under lock.
 */
package com.pelnemex.screenrecord.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.AppInfo;

/**
 * Turns a strong sideways shake, only while the screen is on, into a recording action. Each
 * accepted shake vibrates for 200 ms.
 */
public class ShakeDetector implements SensorEventListener{

    private final String tag = "MySensorEventListener";
    /**
     * Starts at 0, so the first qualifying reading always passes the 2000 ms window.
     */
    long lastShakeTime = 0L;
    /**
     * Compared per axis in absolute value; gravity alone, about 9.8 on one axis, stays below it.
     */
    final int shakeThreshold = 17;   // m/S^2

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        synchronized (lock) {
            int sensorType = sensorEvent.sensor.getType();
            float[] values = sensorEvent.values;

            if (AppInfo.screenState == View.SCREEN_STATE_ON && sensorType == Sensor.TYPE_ACCELEROMETER) {
                if ((Math.abs(values[0]) > shakeThreshold || Math.abs(values[1]) > shakeThreshold )) {
                    Log.d(tag, "sensorChange:"+(System.currentTimeMillis() - lastShakeTime) +"mslastTime:"+lastShakeTime);
                    // A qualifying reading within 2000 ms of the previous one is dropped but still
                    // moves lastShakeTime, so steady shaking keeps extending the quiet window.
                    // Readings at t, t+1500 and t+3000 give one action, and the next needs a gap
                    // of at least 2000 ms.
                    if(System.currentTimeMillis() - lastShakeTime < 2000){
                    	lastShakeTime = System.currentTimeMillis();
                    	return;
                    }
                    lastShakeTime = System.currentTimeMillis();
                    Logger.debug(tag, "摇一摇！");
                    Vibrator vibrator = (Vibrator) GlobalApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if(vibrator != null){
                    	vibrator.vibrate(200);
                    }
                    // With a recording or session already active, a shake only resumes a paused
                    // recording and otherwise does nothing beyond the vibration.
                    if(RecordController.getInstance().isRecording() || SettingManager.getInstance().isSessionFlag()){
                    	if(RecordController.getInstance().isPaused()){
                    		RecordController.getInstance().resume();
                    	}
                    }else{
                    	RecordPrepareManager.getInstance().applyRecordScreen();
                    }
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Set up with the instance, before any sensor callback can reach the synchronized block.
     */
    Object lock = new Object();
}
