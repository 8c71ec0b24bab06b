/*
 * Checks that ShareUtil.shareText starts a chooser wrapping a send intent that carries the given
 * text.
 */
package com.pelnemex.screenrecord.util;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {

    @Test
    public void shareTextOpensAChooserWithTheText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ShareUtil.shareText(activity, "try this recorder");

        // Robolectric records started activities instead of launching them, so the next one can be
        // read back. The chooser holds the send intent in its EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("try this recorder", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
