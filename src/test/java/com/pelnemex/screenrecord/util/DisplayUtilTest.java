/*
 * Checks how DisplayUtil maps stored settings to the entries of its choice lists, and how it
 * derives a recording size from the measured screen. setUp fixes a 1080 × 2340 screen in the
 * static AppInfo fields and initialises SettingManager. Every test therefore reads the same screen
 * and freshly loaded settings.
 */
package com.pelnemex.screenrecord.util;

import android.content.Context;

import com.pelnemex.screenrecord.manager.SettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilTest {
    private Context context;
    private SettingManager settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppInfo.screenWidth = 1080;
        AppInfo.screenHeight = 2340;
        settings = SettingManager.getInstance();
        settings.init(context);
    }

    @Test
    public void storedValuesSelectTheirItems() {
        settings.setVideoSpeed(context, -4);
        // A stored speed of -4 must select the list entry "1/4".
        assertEquals("1/4", DisplayUtil.getVideoSpeedItems().get(DisplayUtil.getVideoSpeedSelectedIndex()));
        // Choosing the last count-down entry turns count-down off, and reading the index back
        // gives that last entry.
        settings.setCountDownType(context, DisplayUtil.getTimeDownItems().size() - 1);
        assertTrue(!settings.isCountDownEnabled());
        assertEquals(DisplayUtil.getTimeDownItems().size() - 1, DisplayUtil.getTimeDownSelectedIndex());
        settings.setCastQuality(context, 3);
        assertEquals(3, DisplayUtil.getCastQualitySelectedIndex());
        assertEquals(DisplayUtil.getCastQualityItems(context).get(3), DisplayUtil.getCastQualityText(context));
    }

    @Test
    public void resolutionKeepsScreenProportions() {
        // The short side takes the requested value and the long side scales with the screen: 720 ×
        // 2340 / 1080 = 1560, and 480 × 2340 / 1080 = 1040.
        assertArrayEquals(new int[]{720, 1560}, DisplayUtil.getResolution(context, 720));
        assertArrayEquals(new int[]{480, 1040}, DisplayUtil.getResolution(context, 480));
        // landscape-measured screen gives the same portrait size
        AppInfo.screenWidth = 2340;
        AppInfo.screenHeight = 1080;
        assertArrayEquals(new int[]{720, 1560}, DisplayUtil.getResolution(context, 720));
    }

    @Test
    public void unlistedStoredValueSelectsNearestItem() {
        // Neither 700 nor 29 is a list value, so the nearest entries, 720P and 30FPS, are
        // selected.
        settings.setRecordResolution(context, 700);
        assertEquals("720P", DisplayUtil.getResolutionItems().get(DisplayUtil.getResolutionSelectedIndex()));
        settings.setFrameRate(context, 29);
        assertEquals("30FPS", DisplayUtil.getFrameRateItems().get(DisplayUtil.getFrameRateSelectedIndex()));
    }

    @Test
    public void defaultResolutionFollowsMeasuredScreen() {
        // Clears the app's preferences and initialises again. The default resolution must then
        // come from the measured 1080-pixel-wide screen, which gives 720.
        context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE).edit().clear().commit();
        settings.init(context);
        assertEquals(720, settings.getRecordResolution());
        assertEquals("720P", DisplayUtil.getResolutionItems().get(DisplayUtil.getResolutionSelectedIndex()));
    }
}
