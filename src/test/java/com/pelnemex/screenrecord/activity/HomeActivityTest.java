/*
 * Exercises the older home screen together with a FloatWindowService, using RecordHost and its
 * shadow ProjectionManager installed through @Config. Before building the screen, the test grants
 * read storage, allows recording and sets a countdown type. It then checks that three controls
 * start the video, menu and settings screens, that event 5 relabels the pause control, and that
 * the record button leads to a running recording after consent. The @After hook stops any
 * recording and the service even when an assertion fails.
 */
package com.pelnemex.screenrecord.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The old home screen over the Home tab's delegate: links, live pause state, record button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class HomeActivityTest {

    private ServiceController<FloatWindowService> service;

    @After
    public void stopAll() {
        RecordHost.stopRecordingAndService(service);
    }

    /**
     * Pops the next activity started through the application and returns its class name; it throws
     * if nothing was started, which fails the test.
     */
    private static String next(Application app) {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void linksPauseStateAndRecordButton() throws Exception {
        // A local address keeps that request off the network; the test neither waits for nor
        // checks its answer.
        Protocol.POST_URL = "http://127.0.0.1:9/api/client"; // the update check home triggers
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecordHost.allowRecording(app);
        // Set before the screen is built, so the record flow at the end runs with this countdown
        // setting.
        SettingManager.getInstance().setCountDownType(app, 2);
        // the first screen of the process, opened as VideoDelegate.goToMainUi opens it; then the
        // system creates the service it starts
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        // Robolectric does not create started services by itself, so the service is created here
        // and kept in the field for the @After cleanup.
        service = RecordHost.startedService(app, FloatWindowService.class);

        home.findViewById(R.id.main_open_video).performClick();
        assertEquals(VideoActivity.class.getName(), next(app));
        home.findViewById(R.id.main_menu).performClick();
        assertEquals(MenuActivity.class.getName(), next(app));
        home.findViewById(R.id.tv_project).performClick();
        assertEquals(JumpSystemSetActivity.class.getName(), next(app));

        // Event 5 is handled through the main looper, so the label only changes after the idle
        // call.
        EventDispatcher.getInstance().dispatch(5, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.record_restart),
                ((TextView) home.findViewById(R.id.record_pause_tv)).getText().toString());

        // record: the user agrees to the capture and the recording runs
        home.findViewById(R.id.record_img).performClick();
        // Advancing the clock 400 ms lets the delayed work after the click run before the capture
        // consent is given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecordHost.consentAndAwaitRecording(app);
        controller.destroy();
    }
}
