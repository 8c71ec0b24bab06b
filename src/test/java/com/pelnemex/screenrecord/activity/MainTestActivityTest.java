/*
 * Tests MainTestActivity's Cast flow through the shared MediaRouter. setUp builds the activity,
 * idles the looper so setup callbacks finish, and keeps the router. castToDevice adds a route
 * carrying a CastDevice in its extras under a Cast control category, selects it, and idles the
 * looper so the activity's callbacks run. The tests then check castReady, the number of
 * presentation displays, the remote client's loaded content, and the teardown after the route is
 * removed.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouter;
import android.view.MenuItem;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.pelnemex.screenrecord.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTestActivityTest {
    private ActivityController<MainTestActivity> controller;
    private MainTestActivity activity;
    private MediaRouter router;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainTestActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        router = MediaRouter.getInstance(activity);
    }

    /** A Cast device that runs the default receiver appears and the user picks it. */
    private MediaRouter.RouteInfo castToDevice() {
        Bundle extras = new Bundle();
        // The device is packed into the route's extras, which is where a selected Cast route
        // carries its CastDevice.
        new CastDevice("tv-1", "Living room").putInBundle(extras);
        MediaRouter.RouteInfo route = router.addRoute("tv-1", "Living room", extras,
                CastMediaControlIntent.categoryForCast("CC1AD845"));
        router.selectRoute(route);
        shadowOf(getMainLooper()).idle();
        return route;
    }

    private int presentationDisplays() {
        // Counts presentation displays: one while remote display runs after a cast starts, zero
        // once the session has ended.
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length;
    }

    @Test
    public void opensWithButtonsAndCastMenuItem() {
        assertNotNull(activity.findViewById(R.id.main_nextbutton));
        assertNotNull(activity.findViewById(R.id.main_prevbutton));
        // The shadow keeps the options menu the activity built, so the cast item and its action
        // provider can be read without a visible action bar.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        assertNotNull(provider.getRouteSelector());
    }

    @Test
    public void selectingACastRouteLaunchesTheReceiverAndStartsRemoteDisplay() {
        castToDevice();

        assertTrue(activity.castReady);
        assertEquals(1, presentationDisplays());
    }

    @Test
    public void afterARotationOnlyTheNewScreenCasts() {
        // The old instance is kept, so the test can check that the recreated-away activity did not
        // also react to the route chosen afterwards.
        MainTestActivity old = activity;
        controller.recreate();
        activity = controller.get();
        castToDevice();

        assertFalse(old.castReady);
        assertTrue(activity.castReady);
        // Exactly one display shows that only the new activity started remote display.
        assertEquals(1, presentationDisplays());
    }

    @Test
    public void nextLoadsTheVideoAndTheStatusCallbackRuns() {
        castToDevice();

        activity.findViewById(R.id.main_nextbutton).performClick();
        shadowOf(getMainLooper()).idle();

        // The content id read back from the remote client's media status shows which media the
        // next button loaded.
        assertEquals("http://img1.peiyinxiu.com/2014121211339c64b7fb09742e2c.mp4",
                activity.remoteMediaClient.getMediaStatus().getMediaInfo().getContentId());
        // isPlaying is set by the activity's status callback, so true shows that callback ran
        // after the load.
        assertTrue(activity.isPlaying);
    }

    @Test
    public void losingTheRouteEndsTheSession() {
        MediaRouter.RouteInfo route = castToDevice();

        // Removing the selected route unselects it; the session must end, remoteMediaClient must
        // be cleared and the presentation display must go away.
        router.removeRoute(route);
        shadowOf(getMainLooper()).idle();

        assertNull(activity.remoteMediaClient);
        assertEquals(0, presentationDisplays());
    }
}
