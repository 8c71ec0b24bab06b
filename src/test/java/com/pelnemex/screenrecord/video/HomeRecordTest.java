/*
 * Drives one recording from the Home tab end to end under Robolectric. It allows recording, starts
 * FloatWindowService, taps the record button and answers the consent. Then, on a rebuilt home
 * screen, it checks the running time, pause and stop. The controller's state is read only after
 * the engine and the main looper have been idled, and the recording and service are stopped after
 * the test.
 */
package com.pelnemex.screenrecord.video;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.HomeActivity2;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Home tab's record button through the recording chain (RecordPrepareManager, FloatWindowService,
 * the engine), then the recording view: time, pause and stop. The consent answer is the engine
 * test's host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class HomeRecordTest {
    /**
     * Read after each action to see which state the clicks led the engine to.
     */
    private final RecordController controller = RecordController.getInstance();
    private ServiceController<FloatWindowService> service;

    @After
    public void stopAll() {
        // Runs even when an assertion fails, so a recording left going cannot carry over into the
        // next test.
        RecordHost.stopRecordingAndService(service);
    }

    @Test
    public void recordButtonRecordsAndTabShowsTimePauseAndStop() throws Exception {
        // Points the request home makes at a loopback port, so the test needs no network.
        Protocol.POST_URL = "http://127.0.0.1:9/api/client"; // the update check home triggers
        Application app = RuntimeEnvironment.getApplication();
        RecordHost.allowRecording(app);
        // Set before the service and the screen are built, so both read it from the start.
        SettingManager.getInstance().setCountDownType(app, 2);
        service = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();

        home.findViewById(R.id.record_img).performClick();
        // Advances the main looper's clock by 400 ms, so steps the click posts with a delay run
        // before the consent is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecordHost.consentAndAwaitRecording(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.record_layout).getVisibility());
        // Once recording has started, the home screen finishes itself, so a fresh one is built
        // below to see the recording view.
        assertTrue(home.isFinishing());

        // The timer needs real time, so this sleeps rather than idling the looper. Just over one
        // second makes the shown time at least 00:01, and the pattern allows up to 00:09 for slow
        // runs.
        Thread.sleep(1100);
        home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.main_layout).getVisibility());
        String time = ((TextView) home.findViewById(R.id.record_time_tv)).getText().toString();
        assertTrue(time, time.matches("00:0[1-9]"));

        home.findViewById(R.id.record_pause_layout).performClick();
        // Pause and stop go through the engine, so it is idled before the state is read.
        RecordHost.idleEngine();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordState.PAUSED, controller.getState());
        assertEquals(home.getString(R.string.record_restart),
                ((TextView) home.findViewById(R.id.record_pause_tv)).getText().toString());

        home.findViewById(R.id.record_stop_layout).performClick();
        RecordHost.idleEngine();
        assertEquals(RecordState.IDLE, controller.getState());
    }
}
