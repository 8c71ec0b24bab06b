/*
 * Checks the settings choice dialog built from a DialogConfig. Its list adapter makes one row per
 * entry and marks the row at the configured index as checked. A recycled row is bound again to its
 * new position. A tap reports the row's index to the SelectionListener and closes the dialog. The
 * listener writes into a one-element array because an anonymous class can only capture effectively
 * final locals.
 */
package com.pelnemex.screenrecord.ui.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings choice list: its rows are DialogItemDelegates built by the adapter presenter.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {

    @Test
    public void rowsAreDelegatesReusedOnScrollAndATapReportsTheIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] chosen = {-1};
        SettingDialog dialog = new SettingDialog(activity, new DialogConfig("Frame rate", "",
                Arrays.asList("24", "30", "60"), 1, new DialogConfig.SelectionListener() {
            @Override
            public void onSelected(int index) {
                chosen[0] = index;
            }
        }));
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.lv_list);
        ListAdapter adapter = list.getAdapter();
        // Three entries give three rows. Index 1 in the config makes the "30" row the checked one.
        assertEquals(3, adapter.getCount());

        View row = adapter.getView(1, null, list);
        assertEquals("30", ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString());
        assertTrue(row.findViewById(R.id.iv_item_check).isSelected());

        // a recycled row keeps its delegate and is bound to the new position
        View reused = adapter.getView(0, row, list);
        // Passing the row back as convertView must return that same view, now showing entry 0 with
        // its check cleared.
        assertSame(row, reused);
        assertEquals("24", ((TextView) reused.findViewById(R.id.tv_item_title)).getText().toString());
        assertFalse(((ImageView) reused.findViewById(R.id.iv_item_check)).isSelected());

        list.performItemClick(adapter.getView(2, null, list), 2, 2);
        // Idling the main looper runs any work the tap posted. After that the dialog must be
        // closed and chosen must hold 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, chosen[0]);
    }
}
