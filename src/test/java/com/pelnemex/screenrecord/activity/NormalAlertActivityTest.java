/*
 * Drives NormalAlertActivity the way a caller outside an activity would: the helper hands a
 * DialogConfig and a ConfirmListener to start, catches the intent that start fires on the
 * application, and builds the activity from it so its dialog can be inspected. Each listener
 * callback appends a fixed word to one shared StringBuilder, so the whole string after a tap shows
 * both which callback ran and that it ran exactly once.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NormalAlertActivityTest {

    /**
     * A new instance comes with each test method, so this starts empty every time; an exact match
     * such as "confirm" fails if a second callback also fires.
     */
    private final StringBuilder calls = new StringBuilder();

    private NormalAlertActivity show(String cancelText) {
        Application app = RuntimeEnvironment.getApplication();
        DialogConfig config = new DialogConfig();
        config.setTitle("Low storage");
        config.setMessage("Recording stopped");
        config.setConfirmText("OK");
        config.setCancelText(cancelText);
        NormalAlertActivity.start(app, config, new ConfirmListener() {
            @Override
            public void onConfirm() {
                calls.append("confirm");
            }

            @Override
            public void onCancel() {
                calls.append("cancel");
            }
        });
        // Under Robolectric start does not open the activity itself; the started intent is taken
        // from the application shadow and replayed, so whatever start packed into the intent
        // reaches the built activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(NormalAlertActivity.class, intent).setup().get();
    }

    @Test
    public void alertFromServiceShowsConfigAndConfirmFinishes() {
        NormalAlertActivity activity = show("");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Recording stopped", ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString());
        // An empty cancel text leaves only the confirm button.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_cancel).getVisibility());

        dialog.findViewById(R.id.tv_sure).performClick();
        // Runs whatever the confirm tap queued on the main looper, so the callback and the
        // finishing check see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirm", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelTextShowsCancelButton() {
        show("Cancel");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View cancel = dialog.findViewById(R.id.tv_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // No looper idle here, so the cancel callback is expected to have run inside the click
        // itself.
        cancel.performClick();
        assertEquals("cancel", calls.toString());
    }
}
