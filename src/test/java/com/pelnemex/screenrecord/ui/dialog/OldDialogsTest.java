/*
 * Exercises three older list dialogs through their real layouts in a Robolectric activity. Each
 * test builds a dialog with a title, string entries, an initial index and a listener, then shows
 * it, taps a row and a button. It then checks what the listener added to picked and whether the
 * dialog closed. An OK press reports the row last tapped through tapRow, or the initial index when
 * none was tapped. JUnit makes a new instance for each test, so the activity and the picked list
 * start fresh every time.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** The older list dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OldDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> picked = new ArrayList<>();

    /**
     * Gets a row view from the list's own adapter and passes it to performItemClick, with the
     * position also used as the row id, so the list's item-click listener fires as it would on a
     * real tap.
     */
    private static void tapRow(Dialog dialog, int id, int position) {
        ListView list = (ListView) dialog.findViewById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void settingNormalDialogReportsTheTappedEntryOnOk() {
        SettingNormalDialog dialog = new SettingNormalDialog(activity, "Rate", Arrays.asList("24", "30", "60"), 0,
                new SettingNormalDialog.DialogClick() {
                    public void OKClick(String value) {
                        picked.add(value);
                    }

                    public void CancelClick() {
                        picked.add("cancel");
                    }
                });
        dialog.show();
        assertEquals("Rate", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        tapRow(dialog, R.id.dialog_listview, 2);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
        // The initial index was 0 and the tap moved it to 2, so OK reports entry 2, "60". The
        // absence of "cancel" shows that only the OK callback fired.
        assertEquals(Arrays.asList("60"), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void selectDialogReportsValueAndIndexOrCancel() {
        SelectDialog.SelectListener listener = new SelectDialog.SelectListener() {
            public void onConfirm(String value, int index) {
                picked.add(value + "@" + index);
            }

            public void onCancel() {
                picked.add("cancel");
            }
        };
        SelectDialog dialog = new SelectDialog(activity, "Mode", Arrays.asList("a", "b", "c"), 1, listener);
        dialog.show();
        tapRow(dialog, R.id.dialog_listview, 2);
        dialog.findViewById(R.id.dialog_ok_btn).performClick();
        // A second dialog is needed because the first closed on OK. Its cancel is pressed with no
        // row tap, so only "cancel" is added, giving c@2 then cancel.
        SelectDialog other = new SelectDialog(activity, "Mode", Arrays.asList("a", "b", "c"), 1, listener);
        other.show();
        other.findViewById(R.id.dialog_cancel_btn).performClick();
        assertEquals(Arrays.asList("c@2", "cancel"), picked);
    }

    @Test
    public void settingListNormalDialogShowsItsMiddleViewCancelsAndReportsItsEntryOnOk() {
        SettingListNormalDialog.DialogClick click = new SettingListNormalDialog.DialogClick() {
            public void OKClick(String value) {
                picked.add(value);
            }

            public void CancelClick() {
                picked.add("cancel");
            }
        };
        TextView middle = new TextView(activity);
        SettingListNormalDialog dialog = new SettingListNormalDialog(activity, "Pick", Arrays.asList("low", "high"), 1, click, middle);
        dialog.show();
        // The middle view passed to the constructor must become a direct child of the
        // dialog_LinearLayout container.
        assertSame(dialog.findViewById(R.id.dialog_LinearLayout), middle.getParent());
        dialog.findViewById(R.id.dialog_cancel_btn).performClick();
        assertFalse(dialog.isShowing());

        SettingListNormalDialog other = new SettingListNormalDialog(activity, "Pick", Arrays.asList("low", "high"), 1, click, new TextView(activity));
        other.show();
        other.findViewById(R.id.dialog_ok_btn).performClick();
        // The second dialog got no tap, so OK reports its initial index 1, "high", after the first
        // dialog's "cancel".
        assertEquals(Arrays.asList("cancel", "high"), picked);
        assertFalse(other.isShowing());
    }
}
