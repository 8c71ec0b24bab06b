/*
 * Checks BaseActivity's view delegate on JumpSystemSetActivity. After setup, delegate and
 * viewDelegate must be the same object, hold the activity and its root view, and find the same
 * views the activity finds. Clicks must reach the screen's handlers, opening accessibility
 * settings and finishing on back. Destroying the activity must clear both delegate fields.
 */
package com.pelnemex.screenrecord.activity;

import android.provider.Settings;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The delegate lifecycle of BaseActivity, on JumpSystemSetActivity with its tip delegate (class
 * from getBindingClass, listener set in init()).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void screenShowsItsDelegateHandsClicksToTheActivityAndDropsItOnDestroy() {
        ActivityController<JumpSystemSetActivity> controller = Robolectric.buildActivity(JumpSystemSetActivity.class).setup();
        JumpSystemSetActivity screen = controller.get();

        // the delegate's onInit has set the title
        assertEquals(screen.getString(R.string.pro_title),
                ((TextView) screen.delegate.findView(R.id.title_tv)).getText().toString());
        // The two fields must point to one object; a second delegate instance would inflate or
        // bind views the screen never shows.
        assertSame(screen.viewDelegate, screen.delegate);
        assertSame(screen.rootView, screen.viewDelegate.getRootView());
        assertSame(screen, screen.viewDelegate.getActivity());
        // the delegate's root view is the activity's content
        assertSame(screen.delegate.findView(R.id.tv_go_set), screen.findViewById(R.id.tv_go_set));

        // The click runs the listener that init() set on the delegate's view, so the started
        // intent shows the delegate passed clicks to the activity.
        screen.findViewById(R.id.tv_go_set).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.back_layout).performClick();
        assertTrue(screen.isFinishing());

        // The controller runs pause, stop and destroy in order as the system would, so both fields
        // are checked after the real end of the lifecycle.
        controller.pause().stop().destroy();
        assertNull(screen.viewDelegate);
        assertNull(screen.delegate);
    }
}
