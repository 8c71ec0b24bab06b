/*
 * Drives the camera overlay settings screen through its choice dialogs and checks three effects:
 * the row labels change, the SettingManager values survive a fresh init, and EventDispatcher
 * listeners hear of the changes. Settings are initialised and the shape is reset to 0 before the
 * activity is built, so the screen opens with its ratio row enabled. A listener on the shared
 * dispatcher records event numbers. It is removed before the activity is destroyed, so it does not
 * reach into other tests.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraSetActivityTest {

    /**
     * Clicks a settings row, which opens a list dialog, then taps the entry at index. It idles the
     * main looper so posted label and listener updates have run before the caller asserts.
     */
    private static void pick(CameraSetActivity a, int row, int index) {
        a.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.lv_list)).performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(CameraSetActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void choicesAreStoredShownAndAnnouncedToTheOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        SettingManager settings = SettingManager.getInstance();
        settings.init(app);
        settings.setCameraShape(app, 0);
        final List<Integer> events = new ArrayList<>();
        EventDispatcher.Listener<Object> listener = new EventDispatcher.Listener<Object>() {
            @Override
            public void onEvent(int event, Object data) {
                events.add(event);
            }
        };
        EventDispatcher.getInstance().addListener(listener);
        ActivityController<CameraSetActivity> controller = Robolectric.buildActivity(CameraSetActivity.class).setup();
        CameraSetActivity a = controller.get();

        // Each pick stores its value at once: the scale pick at index 1 later reads back as 2 and
        // is shown as 16:9, while orientation, size and transparency read back as the index
        // picked.
        pick(a, R.id.set_camera_cma_layout, 1);
        pick(a, R.id.set_camera_scale_layout, 1);
        pick(a, R.id.set_camera_size_layout, 2);
        pick(a, R.id.set_camera_tran_layout, 3);
        assertEquals(a.getString(R.string.set_camera_back), text(a, R.id.set_camera_cma_tv));
        assertEquals("16:9", text(a, R.id.set_camera_scale_tv));
        assertEquals(a.getString(R.string.set_camera_size_small), text(a, R.id.set_camera_size_tv));
        assertEquals("60%", text(a, R.id.set_camera_tran_tv));
        a.findViewById(R.id.set_camera_move_layout).performClick();
        assertEquals(settings.isCameraMove(), a.findViewById(R.id.set_camera_moveswitch_img).isSelected());
        // Four list picks and the move toggle account for the five recorded events.
        assertEquals(5, events.size());
        assertTrue(events.contains(37));

        // a circle is always 1:1 and its ratio row is locked
        pick(a, R.id.set_camera_shape_layout, 1);
        assertEquals(a.getString(R.string.camera_circle), text(a, R.id.set_camera_shape_tv));
        assertEquals("1:1", text(a, R.id.set_camera_scale_tv));
        assertFalse(a.findViewById(R.id.set_camera_scale_layout).isEnabled());

        // The values are read after a second init on the same application, so they must survive
        // that call and not just sit in the screen.
        settings.init(app);
        assertEquals(1, settings.getCameraOrientation());
        assertEquals(2, settings.getCameraScale());
        assertEquals(2, settings.getCameraSize());
        assertEquals(3, settings.getCameraTran());
        assertEquals(1, settings.getCameraShape());

        // Event 3 comes from outside the screen; after the looper runs the screen's handler, the
        // shape row must be disabled.
        EventDispatcher.getInstance().dispatch(3, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.findViewById(R.id.set_camera_shape_layout).isEnabled());
        EventDispatcher.getInstance().removeListener(listener);
        controller.pause().stop().destroy();
    }
}
