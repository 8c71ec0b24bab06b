/*
 * Checks two things the app does for the system. FloatWindowService's trim-memory callback ends a
 * running recording only at the severe level, and a wake lock is held from the app's start. The
 * first test starts a real recording through the service and RecordPrepareManager. It then listens
 * on EventDispatcher for event 68 and reads the final state from the RecordController singleton.
 */
package com.pelnemex.screenrecord.util;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Low memory: the system's trim-memory call to FloatWindowService stops a running recording; the
 * app holds its wake lock from its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class TrimMemoryUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordController controller = RecordController.getInstance();

    @Test
    public void lowMemoryStopsTheRunningRecording() throws Exception {
        RecordHost.allowRecording(app);
        SettingManager.getInstance().setCountDownType(app, 2);
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        RecordPrepareManager.getInstance().applyRecordScreen();
        RecordHost.consentAndAwaitRecording(app);
        // A latch lets the test wait for an event that may arrive on another thread. await allows
        // up to five seconds and fails the test if the event never comes.
        final CountDownLatch noMemory = new CountDownLatch(1);
        EventDispatcher.Listener<Object> listener = new EventDispatcher.Listener<Object>() {
            @Override
            public void onEvent(int event, Object data) {
                if (event == 68) {
                    noMemory.countDown();
                }
            }
        };
        // The listener is removed again once the event has come, so it does not stay registered on
        // the singleton dispatcher.
        EventDispatcher.getInstance().addListener(listener);

        // still running in the foreground: nothing stops
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        RecordHost.idleEngine();
        assertEquals(RecordState.RECORDING, controller.getState());

        // TRIM_MEMORY_COMPLETE is the most severe level, and it must lead to event 68 and then to
        // the IDLE state.
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(noMemory.await(5, TimeUnit.SECONDS));
        RecordHost.idleEngine();
        EventDispatcher.getInstance().removeListener(listener);
        assertEquals(RecordState.IDLE, controller.getState());
        service.destroy();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void theAppHoldsItsWakeLockFromItsStart() {
        // getLatestWakeLock returns the most recently created lock, which must already be held
        // although no test step has run, so the app takes it at start.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
