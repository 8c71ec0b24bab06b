/*
 * Checks the older menu screen: its grid holds eight items, positions 1, 3 and 4 open the
 * feedback, about and settings screens, position 6 opens a store page through ACTION_VIEW, and
 * back finishes the screen.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.widget.GridView;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old menu screen over the menu tab's delegate. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void itemsOpenTheirScreensOrTheStoreAndBackCloses() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        GridView grid = (GridView) menu.findViewById(R.id.gv_menu);
        assertEquals(8, grid.getAdapter().getCount());

        // Indexed by grid position; the null slots are positions this test never clicks, so only
        // indexes 1, 3 and 4 are read.
        String[] screens = {null, FeedBackActivity.class.getName(), null, AboutUsActivity.class.getName(),
                SettingActivity.class.getName()};
        for (int i : new int[]{1, 3, 4}) {
            grid.performItemClick(null, i, i);
            assertEquals(screens[i], shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // Position 6 has no screen class; it starts a view intent on a store address instead.
        grid.performItemClick(null, 6, 6);
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=PELNEMEX+LTD", store.getDataString());

        menu.findViewById(R.id.iv_back).performClick();
        assertTrue(menu.isFinishing());
    }
}
