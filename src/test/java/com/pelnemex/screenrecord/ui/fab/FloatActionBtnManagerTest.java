/*
 * Checks the floating button that FloatWindowService keeps in an overlay window. It covers the
 * button's size and alpha from settings and the menu a tap opens on the side the button sits on.
 * It also covers the snap to the nearer screen edge after a drag, the hide action, and fast mode,
 * where taps control the recording through RecordController. Touches are synthetic MotionEvents
 * dispatched straight to the FabImageView, which shownFab finds among the window manager's views.
 * Settings live in the SettingManager singleton and persist between tests, so a test that changes
 * one puts it back, and tearDown stops any recording and the service.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.util.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating button as an overlay window of the app (shown when home opens, hidden from its
 * menu) and its taps: the menu, the drag to an edge, and the fast mode that pauses/resumes, stops
 * and starts the recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class FloatActionBtnManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingManager settings = SettingManager.getInstance();
    private final RecordController controller = RecordController.getInstance();
    private ServiceController<FloatWindowService> service;

    @After
    public void tearDown() {
        RecordHost.stopRecordingAndService(service);
    }

    @Test
    public void shownAtStartWithItsSizeAndTransparencyOpensItsMenuSnapsToAnEdgeAndHides() throws Exception {
        settings.setFabTran(30);
        // as a device starts the app: home shows the button, then the service it started is created
        RecordHost.launchHome(app);
        service = RecordHost.startedService(app, FloatWindowService.class);
        idle();
        FabImageView fab = shownFab();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) fab.getLayoutParams();
        // The window takes its width and height in pixels from the fab_size dimensions.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.fab_size_w), window.width);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.fab_size_h), window.height);
        // A transparency of 30 gives an alpha of 1 - 30 / 100 = 0.7.
        assertEquals(0.7f, window.alpha, 0.001f);

        settings.setFabTran(60);
        // Event 49 is dispatched after the setting changes. The same LayoutParams object read
        // earlier must then hold 1 - 0.6 = 0.4, so the alpha is updated in place.
        EventDispatcher.getInstance().dispatch(49, null);
        idle();
        assertEquals(0.4f, window.alpha, 0.001f);

        // a tap while idle opens the menu beside it (right edge at first): record / camera / hide
        tap(fab);
        // The menu layouts are fields of the manager singleton, which the test reads directly.
        View menu = FloatActionBtnManager.getInstance().rightLayout;
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(5, ((FabImageView) menu.findViewById(R.id.iv_fab_first)).getType());
        assertEquals(9, ((FabImageView) menu.findViewById(R.id.iv_fab_second)).getType());
        assertEquals(10, ((FabImageView) menu.findViewById(R.id.iv_fab_third)).getType());
        // On the right edge, x equals the screen width minus the button width.
        assertEquals(AppInfo.screenWidth - window.width, window.x);

        // dragged into the left half, it lands on the left edge
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        // The move ends at a quarter of the screen width, which lies in the left half. On release
        // the button snaps to x = 0 and its open menu closes.
        touch(fab, MotionEvent.ACTION_MOVE, AppInfo.screenWidth / 4, 300);
        touch(fab, MotionEvent.ACTION_UP, AppInfo.screenWidth / 4, 300);
        assertEquals(0, window.x);
        assertEquals(View.GONE, menu.getVisibility());
        // the screen turns: it stays on the left edge
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // After the display is rotated, a layout pass must leave the button on the left edge
        // rather than moving it back to the right.
        fab.requestLayout();
        idle();
        assertEquals(0, window.x);

        // "Hide" in its menu (left edge now, once the closing animation is over) takes the one
        // button away and turns the setting off
        Thread.sleep(310);
        // Thread.sleep lets wall-clock time pass, which the looper's clock does not follow. The
        // tap then opens the menu on the left side, since the button now sits on the left edge.
        tap(fab);
        FloatActionBtnManager.getInstance().leftLayout.findViewById(R.id.iv_fab_third).performClick();
        idle();
        // Hide leaves no FabImageView among the windows and stores the show-fab setting as off.
        assertNull(shownFab());
        assertFalse(settings.isShowFabEnabled());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void menuLabelsOnADenseScreenAreTheSizeTheirDimensionGives() {
        RecordHost.launchHome(app);
        service = RecordHost.startedService(app, FloatWindowService.class);
        idle();
        View record = FloatActionBtnManager.getInstance().rightLayout.findViewById(R.id.iv_fab_first);
        // The label is the second child of the FabImageView.
        TextView label = (TextView) ((FabImageView) record).getChildAt(1);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.fab_imgV_textSize), label.getTextSize(), 0.01f);
    }

    @Test
    public void fastModeSingleTapPausesAndResumesDoubleTapStopsAndStarts() throws Exception {
        // Fast mode and the button are switched on before the service starts. The recording is
        // then started through RecordPrepareManager with consent given, so the button sits over a
        // running recording.
        RecordHost.allowRecording(app);
        settings.setCountDownType(app, 2);
        settings.setFabFast(true);
        settings.setShowFab(app, true);
        service = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        idle();
        RecordPrepareManager.getInstance().applyRecordScreen();
        RecordHost.consentAndAwaitRecording(app);
        FabImageView fab = shownFab();

        // A single tap does not act at once: the state is still RECORDING right after it. Only
        // after 310 ms of looper time and an idle engine does it become PAUSED, which keeps a
        // single tap apart from the first half of a double tap.
        tap(fab);
        assertEquals(RecordState.RECORDING, controller.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
        RecordHost.idleEngine();
        assertEquals(RecordState.PAUSED, controller.getState());

        // Wall-clock time is let pass between gestures, because the looper's clock does not move
        // with Thread.sleep.
        Thread.sleep(300);
        tap(fab);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
        RecordHost.idleEngine();
        assertEquals(RecordState.RECORDING, controller.getState());

        Thread.sleep(300);
        tap(fab);
        // Two taps in a row stop the recording and leave the controller IDLE.
        tap(fab);
        idle();
        RecordHost.idleEngine();
        assertEquals(RecordState.IDLE, controller.getState());

        Thread.sleep(300);
        tap(fab);
        // Another double tap starts a new recording, which needs fresh consent. Fast mode is then
        // switched off so the setting does not carry into other tests.
        tap(fab);
        RecordHost.consentAndAwaitRecording(app);
        settings.setFabFast(false);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FabImageView shownFab() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof FabImageView) {
                return (FabImageView) view;
            }
        }
        return null;
    }

    private static void tap(View view) {
        // Down and up at the same point, with no move between them, make a tap rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and event time are both the current uptime, and the meta state is 0.
        // recycle returns the event to the pool once the view has handled it.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
