/*
 * Turns the recording and cast settings into picker lists and back. Each items list fills a
 * picker; getXSelectedIndex maps the value stored in SettingManager to the row to preselect, and
 * getXForIndex maps the picked row back to the value to store. A stored number that falls between
 * entries selects the nearest one, with ties going to the lower index. Text options (screen type,
 * model, countdown, cast quality) store the row index itself. Cast width and frame rate, video
 * sizing from the screen, the launcher app list and the density complete the set.
 */
package com.pelnemex.screenrecord.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.FileEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Option lists of the settings screen and the values they stand for, plus screen-size helpers.
 * Item i of each list stands for value i of the matching array; the selected index is found from
 * the value SettingManager holds.
 */
public class DisplayUtil {

    /** Short side of the recorded video, shown as "<n>P". */
    private static final int[] RESOLUTIONS = {1080, 720, 480, 360};
    /** Megabits per second. */
    private static final float[] BIT_RATES = {1, 2, 3, 4, 5, 6, 8, 10};
    /**
     * Frames per second, shown as "<n>FPS".
     */
    private static final int[] FRAME_RATES = {15, 20, 24, 25, 30, 48, 60};
    /** Stored speed n > 0 reads "n", n < 0 reads "1/-n". */
    private static final String[] VIDEO_SPEEDS = {"1/4", "1/2", "1", "2", "4", "8"};
    /** Countdown type 0 = 3 s, 1 = 5 s, 2 = off. */
    private static final String[] TIME_DOWN = {"3s", "5s", "Off"};
    /** Cast width and frame rate for cast quality 0..3. */
    private static final int[] CAST_WIDTHS = {480, 720, 960, 1080};
    private static final int[] CAST_FRAME_RATES = {15, 20, 25, 30};

    public static List<String> getResolutionItems() {
        List<String> items = new ArrayList<>();
        for (int resolution : RESOLUTIONS) {
            items.add(resolution + "P");
        }
        return items;
    }

    public static int getResolutionSelectedIndex() {
        // A stored 1000 is 80 from 1080 and 280 from 720, so 1080P is preselected.
        return nearestIndex(RESOLUTIONS, SettingManager.getInstance().getRecordResolution());
    }

    public static int getResolutionForIndex(int index) {
        // No range check: the index must come from the same list, or the array access throws.
        return RESOLUTIONS[index];
    }

    /**
     * {width, height} of a portrait video whose short side is resolution and whose sides keep the
     * screen's proportions, both even. The screen is AppInfo's, or the context's display while
     * AppInfo is not measured yet.
     */
    public static int[] getResolution(Context context, int resolution) {
        int width = AppInfo.screenWidth;
        int height = AppInfo.screenHeight;
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        int shortSide = Math.min(width, height);
        int longSide = Math.max(width, height);
        // Multiplied as a long so the product cannot overflow before the divide; a 1080x2280
        // screen at 480 gives 480*2280/1080 = 1013.
        int videoHeight = (int) ((long) resolution * longSide / shortSide);
        // Halving and then doubling rounds down to even, so 1013 becomes 1012 and the result is
        // {480, 1012}.
        return new int[]{resolution / 2 * 2, videoHeight / 2 * 2};
    }

    public static List<String> getBitRateItems() {
        List<String> items = new ArrayList<>();
        for (float bitRate : BIT_RATES) {
            // All the rates are whole numbers, so the int cast only drops the ".0".
            items.add((int) bitRate + "Mbps");
        }
        return items;
    }

    public static int getBitRateSelectedIndex() {
        float bitRate = SettingManager.getInstance().getBitRate();
        int best = 0;
        for (int i = 1; i < BIT_RATES.length; i++) {
            // The same nearest search as nearestIndex, for floats: a stored 7 is 1 from both 6 and
            // 8, so 6 is kept.
            if (Math.abs(BIT_RATES[i] - bitRate) < Math.abs(BIT_RATES[best] - bitRate)) {
                best = i;
            }
        }
        return best;
    }

    public static float getBitRateForIndex(int index) {
        return BIT_RATES[index];
    }

    public static List<String> getFrameRateItems() {
        List<String> items = new ArrayList<>();
        for (int frameRate : FRAME_RATES) {
            items.add(frameRate + "FPS");
        }
        return items;
    }

    public static int getFrameRateSelectedIndex() {
        return nearestIndex(FRAME_RATES, SettingManager.getInstance().getFrameRate());
    }

    public static int getFrameRateForIndex(int index) {
        return FRAME_RATES[index];
    }

    /**
     * Index = stored screen type: 0 scales the video to the chosen resolution, 1 keeps the screen
     * size.
     */
    public static List<String> getScreenTypeItems(Context context) {
        return Arrays.asList(context.getString(R.string.set_screen_type_scaled),
                context.getString(R.string.set_screen_type_native));
    }

    public static CharSequence getScreenText(Context context) {
        // Expects a stored type of 0 or 1; any other value is outside the list's range and throws.
        return getScreenTypeItems(context).get(SettingManager.getInstance().getScreenType());
    }

    public static List<String> getVideoSpeedItems() {
        return Arrays.asList(VIDEO_SPEEDS);
    }

    public static int getVideoSpeedSelectedIndex() {
        int speed = SettingManager.getInstance().getVideoSpeed();
        // Builds the label the stored speed would have: -2 gives "1/2" (index 1), and 4 gives "4"
        // (index 4).
        String text = speed > 0 ? String.valueOf(speed) : "1/" + (-speed);
        int index = Arrays.asList(VIDEO_SPEEDS).indexOf(text);
        // Values with no entry, such as 0 ("1/0") or 3, fall back to normal speed "1", which is
        // index 2.
        return index >= 0 ? index : Arrays.asList(VIDEO_SPEEDS).indexOf("1");
    }

    /**
     * Index = stored cast quality 0..3.
     */
    public static List<String> getCastQualityItems(Context context) {
        return Arrays.asList(context.getString(R.string.cast_quality_low),
                context.getString(R.string.cast_quality_standard),
                context.getString(R.string.cast_quality_high),
                context.getString(R.string.cast_quality_ultra));
    }

    public static int getCastQualitySelectedIndex() {
        // The stored quality is used directly; it must be 0..3 to fit the cast arrays and the
        // quality list.
        return castQuality();
    }

    public static String getCastQualityText(Context context) {
        return getCastQualityItems(context).get(castQuality());
    }

    /**
     * Index = stored record model.
     */
    public static List<String> getModelItems(Context context) {
        return Arrays.asList(context.getString(R.string.set_model_standard),
                context.getString(R.string.set_model_hd));
    }

    public static String getModelText(Context context, int model) {
        // model must be 0 or 1, since it indexes the two-item list.
        return getModelItems(context).get(model);
    }

    /**
     * Index = stored countdown type; 2 switches the countdown off.
     */
    public static List<String> getTimeDownItems() {
        return Arrays.asList(TIME_DOWN);
    }

    public static int getTimeDownSelectedIndex() {
        // The stored type is used as the row index, with no clamping to the three rows.
        return SettingManager.getInstance().getCountDownType();
    }

    /**
     * The launcher apps, one entry per package, with name, package name and icon. Slow: call it
     * off the main thread.
     */
    public static List<FileEntry> getAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Activities that can be launched from the home screen; a package that has several of them
        // appears only once.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        List<FileEntry> apps = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            // Set.add returns false for a package already seen, so only its first launcher
            // activity is kept, in query order.
            if (!packages.add(packageName)) {
                continue;
            }
            FileEntry entry = new FileEntry();
            entry.setStrAppName(String.valueOf(info.loadLabel(pm)));
            entry.setStrAppPackageName(packageName);
            entry.setDrawable_icon(info.loadIcon(pm));
            apps.add(entry);
        }
        return apps;
    }

    /**
     * Width of the H.264 cast picture for the stored cast quality.
     */
    public static int getCastWidth() {
        // Quality 2 (high) gives width 960; this array and the frame-rate array must keep the same
        // order of qualities.
        return CAST_WIDTHS[castQuality()];
    }

    /**
     * Frame rate of the H.264 cast for the stored cast quality.
     */
    public static int getCastFrameRate() {
        return CAST_FRAME_RATES[castQuality()];
    }

    /**
     * Logical density of the screen (1.0 at 160 dpi).
     */
    public static float getDensity() {
        // Read from the system resources, so no Context is needed.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    private static int castQuality() {
        return SettingManager.getInstance().getCastQuality();
    }

    /**
     * The strict < keeps the earlier index on ties: a stored 22 is 2 from both 20 and 24, so 20
     * FPS is selected.
     */
    private static int nearestIndex(int[] values, int value) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) {
                best = i;
            }
        }
        return best;
    }
}
