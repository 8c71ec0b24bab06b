/*
 * Drives SettingActivity's rows against the shared SettingManager and EventDispatcher singletons:
 * tests tap rows, pick items from choice dialogs, then read values back from settings, often after
 * init re-reads them. A listener records every dispatched event id so tests can check that a
 * change was announced, and tests dispatch ids themselves to lock and unlock rows. NoOverlayScreen
 * makes the window manager refuse one addView so the overlay permission path can be reached;
 * tearDown removes the listener, ends the screen and hides any floating button.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The settings screen on a device that refuses overlay windows. */
    public static class NoOverlayScreen extends SettingActivity {
        /**
         * Set by a test after the screen is set up, so creating the screen still gets the real
         * window manager; it holds for exactly one WINDOW_SERVICE lookup.
         */
        boolean denyOverlay;

        @Override
        public Object getSystemService(String name) {
            final Object real = super.getSystemService(name);
            // Any other service name, or any lookup while not armed, gets the real service
            // untouched.
            if (!denyOverlay || !WINDOW_SERVICE.equals(name)) {
                return real;
            }
            // Disarmed before the proxy is returned, so only the first WINDOW_SERVICE lookup after
            // arming is refused; the second tap in floatingButtonNeedsTheOverlayPermission gets
            // the real manager.
            denyOverlay = false;
            return Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class[]{WindowManager.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only addView fails, with the BadTokenException raised for a window
                            // type that is refused; every other call goes through to the real
                            // manager.
                            if (method.getName().equals("addView")) {
                                throw new WindowManager.BadTokenException("permission denied for window type");
                            }
                            return method.invoke(real, args);
                        }
                    });
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingManager settings = SettingManager.getInstance();
    /**
     * Event ids in the order they were dispatched; tests clear it just before the step they check.
     */
    private final List<Integer> events = new ArrayList<>();
    private final EventDispatcher.Listener<Object> recorder = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int event, Object data) {
            events.add(event);
        }
    };
    /**
     * Held so tearDown can close whichever screen the test opened; null when a test opened none.
     */
    private ActivityController<? extends SettingActivity> controller;

    @Before
    public void setUp() {
        settings.init(app);
        EventDispatcher.getInstance().addListener(recorder);
    }

    @After
    public void tearDown() {
        EventDispatcher.getInstance().removeListener(recorder);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The fab test may switch the floating button on; hiding it here keeps it from outliving
        // the test.
        RecordHost.hideFloatingButton();
    }

    private SettingActivity open(Class<? extends SettingActivity> type) {
        controller = Robolectric.buildActivity(type).setup();
        // setup runs the activity through resume; the idle lets work those steps posted finish
        // before the test reads the rows.
        idle();
        return controller.get();
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms, so delayed posts due in that window run too,
        // not only those queued now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a row, then the item of its choice dialog that reads item (or only closes it). */
    private static void choose(Activity a, int row, String item) {
        a.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lv_list);
        // A null item closes the dialog with its close icon instead of picking, to check that
        // dismissing changes nothing.
        if (item == null) {
            dialog.findViewById(R.id.iv_dialog_close).performClick();
        } else {
            // Items are matched by equals against the adapter's objects, so the labels must be
            // Strings; a label not in the list clicks nothing, and the dialog left open then fails
            // the isShowing check.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (item.equals(list.getAdapter().getItem(i))) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void chosenValuesShowInTheRowsAreStoredAndResetRestoresDefaults() {
        SettingActivity a = open(SettingActivity.class);
        // Each pick shows in its row and is stored; the "8Mbps" pick comes back as the float 8 and
        // shows as "8.0Mbps", not as the item label.
        choose(a, R.id.set_frame_layout, "24FPS");
        choose(a, R.id.set_rotate_layout, "1080P");
        choose(a, R.id.set_bit_layout, "8Mbps");
        choose(a, R.id.set_timeDown_layout, "Off");
        assertEquals("24FPS", text(a, R.id.set_frame_tv));
        assertEquals("1080P", text(a, R.id.set_rotate_tv));
        assertEquals("8.0Mbps", text(a, R.id.set_bit_tv));
        // init re-reads the stored values, so the next checks see what was written, not only
        // in-memory state.
        settings.init(app);
        assertEquals(24, settings.getFrameRate());
        assertEquals(1080, settings.getRecordResolution());
        assertEquals(8f, settings.getBitRate(), 0f);
        assertFalse(settings.isCountDownEnabled());

        // Reset shows its toast and brings back 30 FPS, 5 Mbps and the countdown on, both in the
        // row and in settings without another init.
        a.findViewById(R.id.set_default_layout).performClick();
        assertEquals(a.getString(R.string.set_reset_default_suc), ShadowToast.getTextOfLatestToast());
        assertEquals("30FPS", text(a, R.id.set_frame_tv));
        assertEquals(30, settings.getFrameRate());
        assertEquals(5f, settings.getBitRate(), 0f);
        assertTrue(settings.isCountDownEnabled());
    }

    @Test
    public void soundIsRecordedOnlyAtSpeedOneAndClosingTheSpeedListChangesNothing() {
        SettingActivity a = open(SettingActivity.class);
        // The same image view is held across the taps; its selected state follows isAddAudio while
        // the speed is 1.
        View voice = a.findViewById(R.id.set_recordvoice_img);
        assertTrue(voice.isSelected());
        a.findViewById(R.id.set_recordvoice_layout).performClick();
        assertFalse(settings.isAddAudio());
        // only closing the list keeps the voice setting just made
        choose(a, R.id.set_videoSpeed_layout, null);
        assertFalse(settings.isAddAudio());
        assertFalse(voice.isSelected());

        a.findViewById(R.id.set_recordvoice_layout).performClick();
        assertTrue(settings.isAddAudio());
        // Choosing 1/2 stores speed -2 and turns audio off; at that speed a tap on the voice row
        // only shows time_speed_audio_tips and leaves the image unselected.
        choose(a, R.id.set_videoSpeed_layout, "1/2");
        assertEquals(-2, settings.getVideoSpeed());
        assertEquals("1/2", text(a, R.id.set_videoSpeed_tv));
        assertFalse(settings.isAddAudio());
        a.findViewById(R.id.set_recordvoice_layout).performClick();
        assertEquals(a.getString(R.string.time_speed_audio_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(voice.isSelected());

        // back at speed 1 the sound setting from before comes back
        choose(a, R.id.set_videoSpeed_layout, "1");
        // Speed 1 is stored as 1, where 1/2 was stored as -2.
        assertEquals(1, settings.getVideoSpeed());
        assertTrue(settings.isAddAudio());
        assertTrue(voice.isSelected());
    }

    @Test
    public void floatingButtonNeedsTheOverlayPermission() {
        // Starting with the button off makes the tap below an attempt to switch it on.
        settings.setShowFab(app, false);
        NoOverlayScreen a = (NoOverlayScreen) open(NoOverlayScreen.class);
        // Armed only after open, so the screen's own setup used the real window manager.
        a.denyOverlay = true;
        // The refused addView leaves the setting off and the image unselected, and a prompt titled
        // fab_permission_dialog_title shows instead.
        a.findViewById(R.id.set_hide_fab_layout).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(a.getString(R.string.fab_permission_dialog_title), text(prompt, R.id.title_tv));
        assertFalse(settings.isShowFabEnabled());
        assertFalse(a.findViewById(R.id.set_hide_fab_img).isSelected());
        // Confirming opens the system overlay permission screen for this app, addressed by a
        // package: URI.
        prompt.findViewById(R.id.tv_sure).performClick();
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + a.getPackageName(), asked.getDataString());

        // once allowed, the button is switched on and shown
        events.clear();
        // denyOverlay was reset by the first lookup, so this tap gets the real window manager: the
        // button turns on, rl_fab_tran shows and 39 is among the dispatched events.
        a.findViewById(R.id.set_hide_fab_layout).performClick();
        assertTrue(settings.isShowFabEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_fab_tran).getVisibility());
        assertTrue(events.contains(39));
    }

    /**
     * Dialog overload of text, for views that live in a dialog rather than the activity.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsLockWhileRecording() {
        SettingActivity a = open(SettingActivity.class);
        ViewGroup rotate = (ViewGroup) a.findViewById(R.id.set_rotate_layout);
        // Dispatching 3 disables the rotate row, its first child and the output folder row;
        // dispatching 9 enables the rotate row again, each followed by an idle so handling queued
        // on the main looper has run.
        EventDispatcher.getInstance().dispatch(3, null);
        idle();
        assertFalse(rotate.isEnabled());
        assertFalse(rotate.getChildAt(0).isEnabled());
        assertFalse(a.findViewById(R.id.set_out_folder_layout).isEnabled());
        EventDispatcher.getInstance().dispatch(9, null);
        idle();
        assertTrue(rotate.isEnabled());
        assertTrue(rotate.getChildAt(0).isEnabled());
    }

    @Test
    public void switchesAreStoredAndRowsOpenTheirScreens() {
        SettingActivity a = open(SettingActivity.class);
        a.findViewById(R.id.rl_fab_fast).performClick();
        // The fast-fab row asks for confirmation first; the setting is checked only after
        // dialog_ok_btn is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        assertTrue(settings.isFabFast());
        assertTrue(a.findViewById(R.id.iv_fab_fast).isSelected());
        a.findViewById(R.id.set_shake_record_layout).performClick();
        assertTrue(settings.isRecordShake());
        // One tap each: shake ends up on and finish-jump ends up off.
        a.findViewById(R.id.set_end_jump_layout).performClick();
        assertFalse(settings.isFinishJump());
        events.clear();
        a.findViewById(R.id.set_open_camera_layout).performClick();
        assertTrue(settings.isOpenCamera());
        // Events were cleared before the first camera tap, so 35 came from one of these two taps;
        // the setting after the second tap is not checked.
        a.findViewById(R.id.set_open_camera_layout).performClick();
        assertTrue(events.contains(35));
        // Reloading shows all three switches were stored, not only held in memory.
        settings.init(app);
        assertTrue(settings.isFabFast() && settings.isRecordShake() && !settings.isFinishJump());

        // rows and opened are parallel: the component class name is compared when the intent has
        // one, otherwise the action, which is how the developer settings row is matched.
        int[] rows = {R.id.set_faq_layout, R.id.set_camera_layout, R.id.set_out_folder_layout,
                R.id.set_pro_layout, R.id.set_show_touch_layout};
        String[] opened = {FaqActivity.class.getName(), CameraSetActivity.class.getName(),
                MainPathActivity.class.getName(), JumpSystemSetActivity.class.getName(),
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertNotNull(opened[i], started);
            assertEquals(opened[i], started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getAction());
        }
        // The back row only finishes the screen; tearDown still runs pause, stop and destroy on
        // it.
        a.findViewById(R.id.back_layout).performClick();
        assertTrue(a.isFinishing());
    }
}
