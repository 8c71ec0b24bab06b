/*
 * Attaches MenuPresenter to a bare FragmentActivity and checks its eight-item grid. Positions 2 to
 * 4 open the survey, about and settings screens, and position 7 opens a store page on
 * play.google.com. The survey is refused with a toast when no network is reported, and the back
 * arrow asks the tab switcher for page 1.
 */
package com.pelnemex.screenrecord.video;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.AboutUsActivity;
import com.pelnemex.screenrecord.activity.SettingActivity;
import com.pelnemex.screenrecord.activity.SurveyActivity;
import com.pelnemex.screenrecord.callback.HomeTabSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuPresenterTest {

    @Test
    public void itemsOpenTheirScreensOrStorePagesAndBackGoesHome() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MenuPresenter menu = new MenuPresenter();
        // Holds the page the switcher was asked for; -1 means it was never called.
        final int[] tab = {-1};
        menu.setNavigationListener(new HomeTabSwitcher() {
            @Override
            public void switchTab(int page) {
                tab[0] = page;
            }
        });
        // commitNow adds the fragment at once, so its grid can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu).commitNow();
        GridView grid = (GridView) host.findViewById(R.id.gv_menu);
        assertEquals(8, grid.getAdapter().getCount());

        // Indexed by grid position. The nulls pad positions 0 and 1, which this loop skips.
        String[] screens = {null, null, SurveyActivity.class.getName(), AboutUsActivity.class.getName(),
                SettingActivity.class.getName()};
        for (int i = 2; i <= 4; i++) {
            // No view is passed; the click reaches the grid's item listener with position and id
            // both set to i.
            grid.performItemClick(null, i, i);
            assertEquals(screens[i], shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        grid.performItemClick(null, 7, 7);
        // Each started intent is taken off the queue, so this one is the store page and not an
        // earlier screen.
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());

        // the survey needs a network
        ConnectivityManager net = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the Wi-Fi and the mobile entry leaves no network to report.
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        grid.performItemClick(null, 2, 2);
        // Nothing is started; only the toast shows.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.survey_check_net), ShadowToast.getTextOfLatestToast());

        host.findViewById(R.id.iv_back).performClick();
        // The back arrow asks the switcher for page 1.
        assertEquals(1, tab[0]);
    }
}
