/*
 * Checks that WelcomeActivity shows its logo, starts HomeActivity2 and finishes. The flags are
 * compared exactly, so any flag beyond FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP fails
 * the test.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old splash: shows the logo and goes on to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void showsTheSplashAndOpensHome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertNotNull(welcome.findViewById(R.id.iv_welcome_logo));
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity2.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(welcome.isFinishing());
    }
}
