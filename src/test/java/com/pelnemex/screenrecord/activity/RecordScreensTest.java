/*
 * Runs the recording engine inside Robolectric: setup launches the home flow, starts
 * FloatWindowService, points the save directory at a folder under external storage, turns the
 * countdown off, and installs RecordHost's microphone feed and MediaHost's hooks. The engine state
 * is read from RecordControlManager as an ordinal, so every test observes one shared singleton,
 * and tearDown stops any recording and waits for the engine before the service is destroyed.
 * Timing rests on RecordHost.idleEngine, main looper idling and a few short real sleeps.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordControlManager;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.mgr.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.video.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old record screens over the recording engine: GetRecordActivity takes the consent and
 * starts a recording (or a screenshot), RecordActivity pauses, resumes and stops it, each opened
 * with the intent LogicListenerManager builds, the app started as the launcher starts it. The
 * consent answer and the media scanner are the host stand-ins of the engine and video tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordHost.ShadowProjectionManager.class, MediaHost.ShadowScanner.class})
public class RecordScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Kept so tearDown destroys the same service instance setup started.
    private ServiceController<FloatWindowService> service;

    @Before
    public void setUp() {
        // the app as the launcher starts it
        RecordHost.launchHome(app);
        service = RecordHost.startedService(app, FloatWindowService.class);
        // the device's app folder (the default comes from the device's environment)
        SettingManager.getInstance().setSaveDirectory(app, Environment.getExternalStorageDirectory() + "/com.pelnemex/screenrecord/record/");
        // With the countdown off, the RECORDING check right after consentGiven expects the
        // recording to be under way without a delay.
        SettingManager.getInstance().setCountDown(app, false);
        RecordHost.feedMicrophone();
        MediaHost.install();
    }

    @After
    public void tearDown() {
        // Stops the singleton's recording so the next test starts from IDLE; idleEngine then lets
        // the stop complete before the floating button and service are taken down.
        RecordControlManager.getInstance().stopRecord();
        RecordHost.idleEngine();
        RecordHost.hideFloatingButton();
        service.destroy();
    }

    private static RecordState state() {
        // The ordinal is mapped back through RecordState.values(), so the engine's ordinals must
        // follow the enum's declaration order.
        return RecordState.values()[RecordControlManager.getInstance().getStateOrdinal()];
    }

    private GetRecordActivity consentGiven(int type) {
        // the intent LogicListenerManager builds for the order
        Intent intent = new Intent(app, GetRecordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(GetRecordActivity.TYPE_KEY, type);
        // Only create is run: the consent request is already pending after onCreate, and the
        // answer is delivered to the activity in that state.
        GetRecordActivity activity = Robolectric.buildActivity(GetRecordActivity.class, intent).create().get();
        // Answers the pending consent request with RESULT_OK and an empty data intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        RecordHost.idleEngine();
        return activity;
    }

    @Test
    public void getRecordActivityStartsARecordingOrTakesAScreenshot() {
        GetRecordActivity record = consentGiven(GetRecordActivity.RECORD);
        assertEquals(RecordState.RECORDING, state());
        assertTrue(record.isFinishing());

        GetRecordActivity shot = consentGiven(GetRecordActivity.SCREENSHOT);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ScreenShotIng)));
        // The screenshot screen finishes later than the recording one: it is only expected to be
        // finishing after one second of main looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shot.isFinishing());
    }

    @Test
    public void recordActivityPausesResumesAndStopsTheRecordingToAnMp4() throws Exception {
        consentGiven(GetRecordActivity.RECORD);
        // Real time passes so the recording has content before it is paused; the final check needs
        // a non-empty file.
        Thread.sleep(300);
        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();

        // The same layout toggles: the first tap pauses and relabels record_pause_tv to
        // record_restart, the second tap resumes.
        screen.findViewById(R.id.record_pause_layout).performClick();
        RecordHost.idleEngine();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordState.PAUSED, state());
        assertEquals(app.getString(R.string.record_restart),
                ((TextView) screen.findViewById(R.id.record_pause_tv)).getText().toString());

        screen.findViewById(R.id.record_pause_layout).performClick();
        RecordHost.idleEngine();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordState.RECORDING, state());
        Thread.sleep(200);

        // Stopping returns the engine to IDLE, finishes the screen and leaves exactly one
        // non-empty .mp4, so the pause and resume still produce a single file.
        screen.findViewById(R.id.record_stop_layout).performClick();
        RecordHost.idleEngine();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordState.IDLE, state());
        assertTrue(screen.isFinishing());
        // The folder is read back from SettingManager, so it is the one setUp configured; if it
        // were never created, listFiles would return null and the length check would throw.
        File[] saved = new File(SettingManager.getInstance().getSaveDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertTrue(saved[0].length() > 0);
    }
}
