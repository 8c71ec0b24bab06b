/*
 * Exercises ProtectActivity against the stored list in SettingManager, and the
 * JumpSystemSetActivity prompt that leads to it. One test tears the screen down before the main
 * looper runs and checks that the stored list survives; another waits for the rows, checks the
 * stored package is ticked, unticks it, and then switches the feature off. The last stops
 * JumpSystemSetActivity, dispatches an event, restarts it and expects it to open ProtectActivity
 * and finish.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.FileEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProtectActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingManager settings = SettingManager.getInstance();

    @Before
    public void setUp() {
        // SettingManager is a shared singleton, so each test initialises it from the application
        // before changing it.
        settings.init(app);
    }

    @Test
    public void leavingBeforeTheAppsHaveLoadedKeepsTheStoredList() {
        settings.setProtectList(Collections.singletonList("com.example.chat"));
        // no idle: the loaded list never reaches the screen
        Robolectric.buildActivity(ProtectActivity.class).create().start().resume().pause().stop().destroy();
        // Calling init again re-reads the values, so the check covers what the destroyed screen
        // left stored, not only the in-memory copy.
        settings.init(app);
        assertEquals(Collections.singletonList("com.example.chat"), settings.getProtectList());
    }

    @Test
    public void storedAppsAreCheckedAndTheChoiceIsStored() throws InterruptedException {
        // The app's own package is used because it is certain to be installed and so to appear
        // among the listed apps.
        String self = app.getPackageName();
        settings.setProtectList(Collections.singletonList(self));
        ActivityController<ProtectActivity> controller = Robolectric.buildActivity(ProtectActivity.class).setup();
        ProtectActivity a = controller.get();
        // The rows need real time to arrive, not only looper idling: the loop waits up to 500 × 10
        // ms = 5 s, draining the main looper each pass, until list_layout is visible; if it never
        // is, the row search finds nothing and row >= 0 fails.
        for (int i = 0; i < 500 && a.findViewById(R.id.list_layout).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = (ListView) a.findViewById(R.id.pro_listview);
        ListAdapter apps = list.getAdapter();
        int row = -1;
        // There is no break, so if the package appeared twice the last matching row would win.
        for (int i = 0; i < apps.getCount(); i++) {
            if (self.equals(((FileEntry) apps.getItem(i)).getPackageName())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // getView is called fresh with no recycled view, so the checkbox state read back comes
        // from the adapter's data.
        assertTrue(apps.getView(row, null, list).findViewById(R.id.pro_item_checkbox).isSelected());

        list.performItemClick(null, row, row);
        assertFalse(apps.getView(row, null, list).findViewById(R.id.pro_item_checkbox).isSelected());
        // The stored list is read only after pause, the point where the screen is expected to have
        // written the unticked choice.
        controller.pause();
        assertFalse(settings.getProtectList().contains(self));

        // switched off, the list is covered and rows ignore taps
        a.findViewById(R.id.pro_switch_img).performClick();
        assertFalse(settings.isProtectApp());
        assertEquals(View.VISIBLE, a.findViewById(R.id.v_top_view).getVisibility());
        // The row is already unticked, so a tap that went through would tick it; the unchanged
        // checkbox below shows the tap was ignored.
        list.performItemClick(null, row, row);
        assertFalse(apps.getView(row, null, list).findViewById(R.id.pro_item_checkbox).isSelected());
        controller.stop().destroy();
    }

    @Test
    public void promptGoesOnToTheAppListOnceTheServiceIsConnected() {
        ActivityController<JumpSystemSetActivity> controller = Robolectric.buildActivity(JumpSystemSetActivity.class).setup();
        JumpSystemSetActivity a = controller.get();
        // the user is in the system's accessibility settings
        controller.pause().stop();
        // Dispatched while the activity is stopped; the next started activity is only looked for
        // after restart and resume.
        EventDispatcher.getInstance().dispatch(19, null);
        controller.restart().start().resume();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProtectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
    }
}
