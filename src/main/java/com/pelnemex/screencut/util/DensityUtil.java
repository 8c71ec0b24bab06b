/*
 * Static helpers: the display width in pixels from the resources' metrics, and a dp-to-pixel
 * conversion passed straight to DensityUtils.dp2px.
 */
package com.pelnemex.screencut.util;

import android.content.Context;

import com.pelnemex.screenrecord.util.DensityUtils;

/**
 * Screen measures for the cutter, on top of the app's DensityUtils.
 */
public class DensityUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        return DensityUtils.dp2px(context, dp);
    }
}
