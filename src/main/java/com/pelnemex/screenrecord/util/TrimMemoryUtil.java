/*
 * Reacts to system memory-trim levels by stopping an active recording. The running-state levels
 * are ignored, while MODERATE, COMPLETE and BACKGROUND call stopRecordingIfLowMemory, which checks
 * RecordController and stops the recording on a new thread.
 */
package com.pelnemex.screenrecord.util;

import android.content.ComponentCallbacks2;
import android.util.Log;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.manager.EventDispatcher;

/**
 * @description: 内存压缩回调处理
 */

public class TrimMemoryUtil {
    public static void onTrimMemory(int level) {
        Logger.log("TrimMemoryUtil", "doLowLevel:" + level);
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                //内存不足时，停止录制
                stopRecordingIfLowMemory();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                //内存不足时，停止录制
                stopRecordingIfLowMemory();
                break;
        }
    }

    private static void stopRecordingIfLowMemory() {
        if (RecordController.getInstance().isRecording()) {
            // The stop and the dispatch of event 68 run off the callback thread, and only when a
            // recording was active at the time of the check.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RecordController.getInstance().stopRecord();
                    EventDispatcher.getInstance().dispatch(68, null);

                    Log.d("TrimMemoryUtil", "内存不足，停止录制");
                }
            }).start();
        }
    }
}
