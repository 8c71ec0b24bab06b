package com.pelnemex.screenrecord.util;

import com.pelnemex.screenrecord.BuildConfig;

/**
 * Process-wide screen and device state. GlobalApplication measures the screen into index, count
 * and mode and reads the manifest meta-data into buildDate and category; the other fields are
 * written by the receivers and services that learn them.
 */
public class AppInfo {
    /**
     * Screen height in pixels (the long side in portrait), 0 until measured.
     */
    public static int index;
    /**
     * Screen width in pixels, 0 until measured.
     */
    public static int count;
    /**
     * Screen density in dpi.
     */
    public static int mode;
    /**
     * Version of the connected cast receiver.
     */
    public static int frameRate;
    /**
     * Device type of the connected cast receiver.
     */
    public static int quality;
    /**
     * 1 while the screen is on, 0 while it is off. The app starts with the screen on.
     */
    public static int orientationMode = 1;

    public static String buildDate;
    public static String category;
    public static boolean isDebug = BuildConfig.DEBUG;
}
