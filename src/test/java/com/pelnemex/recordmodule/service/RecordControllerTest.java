/*
 * Drives RecordController through a full recording job against the real RecordService and
 * RecordHost's shadows. Each test starts from the same @Before: module settings, a placeholder
 * output file, a bind whose connect callback sets the record callback and output path, and start.
 * Tests then answer the consent through RecordHost and step the engine thread with idleEngine
 * after each command, because commands only take effect once that looper runs. @After stops and
 * idles, so the shared singleton is IDLE again before the next test begins.
 */
package com.pelnemex.recordmodule.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelnemex.recordmodule.RecordModuleManager;
import com.pelnemex.recordmodule.aidl.IRecordCallback;
import com.pelnemex.recordmodule.callback.ServiceConnectCallback;
import com.pelnemex.recordmodule.aidl.IRecordService;
import com.pelnemex.recordmodule.model.RecordConfig;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.screenrecord.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recording job through RecordController, driven as RecordPrepareManager and FloatWindowService
 * drive it (settings handed in with RecordModuleManager.init, then bind). Host stand-ins: the
 * consent answer (a MediaProjection for RESULT_OK, none otherwise) and a microphone that delivers
 * PCM in real time. The controller stays bound across the tests, so from the second test on
 * bindService answers with the connect callback at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class RecordControllerTest {

    /**
     * One controller instance for the whole process, so any state a test leaves behind carries
     * into the next test unless stopAll clears it.
     */
    private final RecordController controller = RecordController.getInstance();
    /**
     * onStopped adds to this list while the test thread reads it, and a copy-on-write list allows
     * both at once.
     */
    private final List<String> stopped = new CopyOnWriteArrayList<>();
    /**
     * Only onStopped is recorded; the assertions compare its paths with the placeholder's path.
     */
    private final IRecordCallback callback = new IRecordCallback.CallbackStub() {
        public void onPrepared() {
        }

        public void onProgress(long recordTime) {
        }

        public void onStopped(String path) {
            stopped.add(path);
        }

        public void onError() {
        }
    };
    private Application app;
    private File path;
    private IRecordService bound;

    @Before
    public void bindAndAskConsent() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the settings the app hands to the module when a recording starts
        RecordConfig config = new RecordConfig();
        config.setWidth(1080);
        config.setHeight(1920);
        config.setDensityDpi(420);
        config.setAddAudio(true);
        config.setMicCanUse(true);
        config.setBitRate(5f);
        config.setFrameRate(30);
        config.setResolution(new int[]{720, 1280});
        // The settings must be in place before bindService and start, which read them when the job
        // is set up.
        RecordModuleManager.getInstance().init(app, config);
        RecordHost.feedMicrophone();
        path = new File(app.getFilesDir(), "ScreenRecord_test.mp4");
        // createNewFile returns false if the file is already there, so a leftover from an earlier
        // run fails the setup here instead of passing unnoticed.
        assertTrue(path.createNewFile());
        // RecordPrepareManager.startRecordService
        controller.setConnectCallback(new ServiceConnectCallback() {
            @Override
            public void onServiceConnected(IRecordService service) {
                bound = service;
                controller.setRecordCallback(callback);
                controller.setOutputPath(path.getPath());
            }
        });
        // Robolectric creates and binds RecordService as the system would
        System.setProperty("robolectric.bindRealServices", "true");
        controller.bindService(app);
        controller.start();
        // Delivers the connection and the activity start queued by start; answerConsent later
        // looks for that activity among the started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopAll() {
        System.clearProperty("robolectric.bindRealServices");
        controller.stop();
        // Without this idle the stop would only be queued, and the next test could begin in a
        // non-IDLE state.
        idleEngine();
    }

    private void answerConsent(int resultCode) {
        RecordHost.answerConsent(app, resultCode);
    }

    private void idleEngine() {
        RecordHost.idleEngine();
    }

    private void startRecording() {
        // FloatWindowService.startRecord
        RecordResourceInfo info = new RecordResourceInfo();
        info.setWidth(720);
        info.setHeight(1280);
        info.setRecordAudio(true);
        // The 720 by 1280 size matches the resolution given in the config.
        controller.setResourceInfo(info);
        controller.startRecord();
        idleEngine();
    }

    @Test
    public void recordPauseResumeStopLeavesTheVideo() throws Exception {
        // The resource count follows the job: 0 before consent, 1 once PREPARED, and 0 again after
        // stop.
        assertEquals(0, bound.getResourceCount());
        answerConsent(Activity.RESULT_OK);
        assertEquals(RecordState.PREPARED, controller.getState());
        assertEquals(1, bound.getResourceCount());
        startRecording();
        assertEquals(RecordState.RECORDING, controller.getState());
        // The microphone delivers data in real time, so the sleep is what gives the encoder input
        // and makes the file non-empty at the end.
        Thread.sleep(300);
        controller.pause();
        idleEngine();
        assertEquals(RecordState.PAUSED, controller.getState());
        assertTrue(controller.isPaused() && controller.isRecording());
        controller.resume();
        idleEngine();
        assertEquals(RecordState.RECORDING, controller.getState());
        Thread.sleep(300);
        controller.stop();
        idleEngine();

        assertEquals(RecordState.IDLE, controller.getState());
        assertEquals(0, bound.getResourceCount());
        assertEquals(Collections.singletonList(path.getPath()), stopped);
        assertTrue(path.length() > 0);
    }

    @Test
    public void aStartWithNothingPreparedReportsTheFailureAndTheNextConsentRecords() {
        // the consent is still open: no recording is set up yet
        controller.startRecord();
        idleEngine();
        assertEquals(RecordState.IDLE, controller.getState());
        // The failed start only broadcasts this action and leaves the state at IDLE, so the
        // consent that comes later can still go on to record.
        assertEquals("pelnemex_screen_power_fail", shadowOf(app).getBroadcastIntents().get(0).getAction());

        answerConsent(Activity.RESULT_OK);
        startRecording();
        assertEquals(RecordState.RECORDING, controller.getState());
    }

    /**
     * Commands that do not fit the current state are ignored: in IDLE, pause, resume and stop
     * change nothing; in PREPARED, a second consent and a pause change nothing; in RECORDING,
     * resume does nothing and a second pause does nothing more.
     */
    @Test
    public void eachStateTakesOnlyItsCommands() {
        // idle: only a start
        assertTrue(controller.canStartRecord());
        controller.pause();
        controller.resume();
        controller.stop();
        idleEngine();
        assertEquals(RecordState.IDLE, controller.getState());
        assertTrue(stopped.isEmpty());

        answerConsent(Activity.RESULT_OK);
        assertFalse(controller.canStartRecord());
        // a second consent while one recording is set up starts nothing
        controller.setOutputPath(new File(app.getFilesDir(), "other.mp4").getPath());
        answerConsent(Activity.RESULT_OK);
        controller.pause();
        idleEngine();
        assertEquals(RecordState.PREPARED, controller.getState());

        startRecording();
        controller.resume();
        idleEngine();
        assertEquals(RecordState.RECORDING, controller.getState());
        controller.pause();
        controller.pause();
        idleEngine();
        assertEquals(RecordState.PAUSED, controller.getState());
        controller.stop();
        idleEngine();
        assertEquals(RecordState.IDLE, controller.getState());
        assertEquals(Collections.singletonList(path.getPath()), stopped);
    }

    @Test
    public void recordedTimeLeavesPausedSpansOut() throws Exception {
        answerConsent(Activity.RESULT_OK);
        startRecording();
        Thread.sleep(400);
        controller.pause();
        idleEngine();
        long atPause = controller.getRecordTime();
        Thread.sleep(600);
        // While paused, the time stays the same across 600 ms of real time.
        assertEquals(atPause, controller.getRecordTime());
        controller.resume();
        idleEngine();
        Thread.sleep(400);
        long afterResume = controller.getRecordTime() - atPause;

        assertTrue("at pause " + atPause, atPause >= 400);
        // The upper bound of 1000 ms equals 400 ms of recording plus the 600 ms pause, so staying
        // below it shows the paused span was not counted.
        assertTrue("after resume " + afterResume, afterResume >= 400 && afterResume < 1000);
    }

    @Test
    public void deniedConsentShowsTheErrorAndDeletesThePlaceholder() {
        // RESULT_CANCELED makes the shadow return no projection, which leads to the toast, the
        // deleted placeholder and the failure broadcast.
        answerConsent(Activity.RESULT_CANCELED);

        assertEquals(app.getString(R.string.power_get_error), ShadowToast.getTextOfLatestToast());
        assertFalse(path.exists());
        assertEquals("pelnemex_screen_power_fail", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(RecordState.IDLE, controller.getState());
    }
}
