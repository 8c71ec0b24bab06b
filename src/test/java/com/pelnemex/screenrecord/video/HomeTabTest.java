/*
 * Checks the home container's page switching. It starts on the page given by the viewpager_item
 * extra and moves between pages 0, 1 and 2 with back and the arrow links. It checks that the
 * protect link opens JumpSystemSetActivity while the protection service is off, and that back on
 * page 1 closes the screen.
 */
package com.pelnemex.screenrecord.video;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.HomeActivity2;
import com.pelnemex.screenrecord.activity.JumpSystemSetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home container and the Home tab's links: pages, arrows, back and the protect link.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Before
    public void grantStorage() {
        // Loopback target, so the update check home starts never reaches the network. It is set
        // before each test because the field is static.
        Protocol.POST_URL = "http://127.0.0.1:9/api/client"; // the update check home triggers
        // Granted before any home screen is built, so every test starts with storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void arrowsAndBackSwitchTabs() {
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class,
                new Intent().putExtra("viewpager_item", 2)).setup().get();
        ViewPager pager = home.findViewById(R.id.viewpager_home);
        assertEquals(2, pager.getCurrentItem());
        // Back from page 2 steps to page 1 rather than leaving the screen.
        home.onBackPressed();
        assertEquals(1, pager.getCurrentItem());

        // The menu arrow jumps straight to page 0.
        home.findViewById(R.id.main_menu).performClick();
        assertEquals(0, pager.getCurrentItem());
        home.onBackPressed();
        home.findViewById(R.id.main_open_video).performClick();
        assertEquals(2, pager.getCurrentItem());

        // protection service off: the link shows how to switch it on
        home.findViewById(R.id.tv_project).performClick();
        assertEquals(JumpSystemSetActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // On page 1, back finishes the activity instead of switching pages.
        home.switchTab(1);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
