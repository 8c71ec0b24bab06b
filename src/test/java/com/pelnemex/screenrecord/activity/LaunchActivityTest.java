package com.pelnemex.screenrecord.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's storage-permission gate, as a new user meets it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void refusedStorageShowsAlertThatAsksAgainOrExits() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launch);
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());

        // refused: the alert tells why, and "Allow" asks again
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(launch.getString(R.string.record_need_permission_tips),
                ((TextView) alert.findViewById(R.id.content_tv)).getText().toString());
        alert.findViewById(R.id.tv_cancel).performClick();
        ask = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertFalse(launch.isFinishing());

        // refused again: "Exit" closes the app
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        alert = ShadowDialog.getLatestDialog();
        alert.findViewById(R.id.tv_sure).performClick();
        assertTrue(launch.isFinishing());
    }

    @Test
    public void grantedStorageOpensHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(HomeActivity2.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
