/*
 * Feeds window-change accessibility events directly into a ProtectRecordService while a real
 * recording runs. It checks that a listed package coming to the front pauses the recording with a
 * toast, and that another package resumes only a pause the service made itself. Setup writes the
 * protection settings before FloatWindowService starts and the recording is consented, then
 * creates the accessibility service last. Each event is followed by an engine drain, so the
 * controller state and toast are final before the assertions.
 */
package com.pelnemex.screenrecord.service;

import android.app.Application;
import android.view.accessibility.AccessibilityEvent;

import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;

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

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * Protected apps: the accessibility service (bound by the system once the user enabled it) pauses
 * the recording while a listed app is in front and resumes it when another app comes to the front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class ProtectRecordServiceTest {
    /**
     * The only package in the protect list; every other package name counts as unprotected.
     */
    private static final String BANK = "com.example.bank";
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordController controller = RecordController.getInstance();
    private final SettingManager settings = SettingManager.getInstance();
    private ServiceController<FloatWindowService> floatService;
    private ProtectRecordService service;

    @Before
    public void startRecording() throws Exception {
        RecordHost.allowRecording(app);
        settings.setCountDownType(app, 2);
        settings.setProtectApp(true);
        settings.setProtectList(Collections.singletonList(BANK));
        floatService = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        RecordPrepareManager.getInstance().applyRecordScreen();
        RecordHost.consentAndAwaitRecording(app);
        // setupService creates the service without a system binding, so events reach it only
        // through direct onAccessibilityEvent calls.
        service = Robolectric.setupService(ProtectRecordService.class);
    }

    @After
    public void tearDown() {
        // Stops and drains the engine before destroying FloatWindowService, then clears the bind
        // property so it cannot leak into other tests.
        controller.stop();
        RecordHost.idleEngine();
        floatService.destroy();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void aProtectedAppInFrontPausesTheRecordingAndLeavingItResumes() {
        inFront(BANK);
        assertEquals(RecordState.PAUSED, controller.getState());
        // The pause toast ties the state change to the protection rather than to some other pause.
        assertEquals(app.getString(R.string.recording_pause), ShadowToast.getTextOfLatestToast());

        inFront("com.example.launcher");
        assertEquals(RecordState.RECORDING, controller.getState());
        assertEquals(app.getString(R.string.record_restart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyItsOwnPauseIsUndoneAndNothingHappensWithProtectionOff() {
        // Protection is switched off after the service was created, so this shows the setting is
        // checked for each event, not fixed at start.
        settings.setProtectApp(false);
        inFront(BANK);
        assertEquals(RecordState.RECORDING, controller.getState());

        // the user paused: a protected app coming and going leaves the pause alone
        settings.setProtectApp(true);
        inFront("com.example.launcher");
        controller.pause();
        RecordHost.idleEngine();
        inFront(BANK);
        inFront("com.example.launcher");
        // The protected app came and went, yet the user's own pause stands.
        assertEquals(RecordState.PAUSED, controller.getState());
    }

    private void inFront(String packageName) {
        // This helper supplies only the event type and package name; no window or class name is
        // set.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        RecordHost.idleEngine();
    }
}
