/*
 * Follows a runtime permission request through two activities:
 * RecordPermissionActivity.requestPermissions starts a host activity from the application, the
 * host starts PermissionsActivity for a result with the permission list in an extra, and that
 * screen asks the system. The grant travels back as RESULT_OK to the host, which then calls the
 * callback. A second request after the grant must skip both activities and call onGranted
 * directly.
 */
package com.pelnemex.screenrecord.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    @Test
    public void missingPermissionIsRequestedAndTheGrantReported() {
        Application app = RuntimeEnvironment.getApplication();
        String[] camera = {Manifest.permission.CAMERA};
        // A one-element array lets the anonymous callback store a result the test can read; null
        // means no callback has run yet.
        final String[] outcome = {null};
        RecordPermissionActivity.PermissionCallback callback = new RecordPermissionActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                outcome[0] = "granted";
            }

            @Override
            public void onDenied() {
                outcome[0] = "denied";
            }
        };
        RecordPermissionActivity.requestPermissions(app, callback, camera);

        Intent hostIntent = shadowOf(app).getNextStartedActivity();
        RecordPermissionActivity host = Robolectric.buildActivity(RecordPermissionActivity.class, hostIntent).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(host).getNextStartedActivityForResult();
        // The extra key is written here as a literal, so renaming it in the activity breaks this
        // check.
        assertArrayEquals(camera, ask.intent.getStringArrayExtra("permission.extra_permission"));

        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        assertArrayEquals(camera, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The second request below depends on this grant in the application shadow to take the
        // direct path.
        shadowOf(app).grantPermissions(camera);
        screen.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The result is handed to the host by hand, with no data intent, since Robolectric does
        // not route one activity's result into another.
        shadowOf(host).receiveResult(ask.intent, shadowOf(screen).getResultCode(), null);
        assertEquals("granted", outcome[0]);

        // once granted, nothing is started and the grant is reported at once
        shadowOf(app).clearNextStartedActivities();
        // Reset so that "granted" below can only come from the second request.
        outcome[0] = null;
        RecordPermissionActivity.requestPermissions(app, callback, camera);
        // The started-activity queue was cleared above, so null here means this request started
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("granted", outcome[0]);
    }
}
