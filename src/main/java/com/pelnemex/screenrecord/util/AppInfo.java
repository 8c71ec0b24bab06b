package com.pelnemex.screenrecord.util;

import android.view.View;

import com.pelnemex.screenrecord.BuildConfig;

/**
 * Process-wide screen and device state. GlobalApplication measures the screen into screenHeight,
 * screenWidth and screenDpi and reads the manifest meta-data into buildDate and category; the
 * other fields are written by the receivers and services that learn them.
 */
public class AppInfo {
    /**
     * Screen height in pixels (the long side in portrait), 0 until measured.
     */
    public static int screenHeight;
    /**
     * Screen width in pixels, 0 until measured.
     */
    public static int screenWidth;
    /**
     * Screen density in dpi.
     */
    public static int screenDpi;
    /**
     * Version of the connected cast receiver.
     */
    public static int castDeviceVersion;
    /**
     * Device type of the connected cast receiver.
     */
    public static int castDeviceType;
    /**
     * View.SCREEN_STATE_ON while the screen is on, SCREEN_STATE_OFF while it is off. The app
     * starts with the screen on.
     */
    public static int screenState = View.SCREEN_STATE_ON;

    public static String buildDate;
    public static String category;
    public static boolean isDebug = BuildConfig.DEBUG;
}
