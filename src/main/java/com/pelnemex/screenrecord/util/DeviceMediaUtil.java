/*
 * Wraps Android media, audio and brightness services in static helpers. scanFiles hands a path
 * list to the media scanner and blocks the calling thread until the scanner's callback has fired
 * once per path, counting through a shared ScanCounter. The volume helpers look up the audio
 * service through the application context on every call. Brightness is either read from a system
 * setting or read and written on a given activity's window attributes.
 */
package com.pelnemex.screenrecord.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.pelnemex.screenrecord.GlobalApplication;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceMediaUtil {
    /**
     * Holder whose atomic count the scan callback increments on the scanner's thread while
     * scanFiles polls it on the caller's thread.
     */
    public static class ScanCounter {
        final AtomicInteger count = new AtomicInteger();
    }

    public static void scanFiles(final Context context, List<String> pathList) {
        if (pathList == null || pathList.size() == 0) {
            return;
        }
        final int count = pathList.size();
        final ScanCounter counter = new ScanCounter();
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            paths[i] = pathList.get(i);
        }
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("MediaUtil", "scanFile path:" + path);
                Log.d("MediaUtil", "scanFile uri:" + uri);
                // Counted even when uri is null (the scanner reports a file it could not add that
                // way), so each path still releases its share of the wait.
                counter.count.incrementAndGet();
            }
        });

        // Block until every file has been reported by the scanner
        while (count > counter.count.get()) {
            // Polls every 200 ms; with three paths the loop ends once the third onScanCompleted
            // call has raised the count to 3.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d("MediaUtil", "scanFile finish");
    }

    /**
     * Returns the integer volume index as a float, in the range 0 to getStreamMaxVolume for the
     * same stream.
     */
    public static float getStreamVolume(int streamType) {
        AudioManager am = (AudioManager) GlobalApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(streamType);
    }

    public static float getStreamMaxVolume(int streamType) {
        AudioManager am = (AudioManager) GlobalApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamMaxVolume(streamType);
    }

    public static void adjustStreamVolume(int streamType, int direction) {
        AudioManager am = (AudioManager) GlobalApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // Flags of 0 move the volume one step in the given direction without showing the system
        // volume panel or playing a sound.
        am.adjustStreamVolume(streamType, direction, 0);
    }

    public static float getScreenBrightness(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // This is the window-level override; a negative value such as -1 means the window follows
        // the system brightness.
        return layoutParams.screenBrightness;
    }

    public static int getSystemBrightness(Context context) {
        // Returned unchanged as 0 when the setting is not found.
        int defVal = 0;
        try {
            defVal = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return defVal;
    }

    public static void setScreenBrightness(Activity activity, float value) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = value;
        // Writing the attributes back is what applies the change; editing layoutParams alone does
        // not update the window.
        window.setAttributes(layoutParams);
    }
}
