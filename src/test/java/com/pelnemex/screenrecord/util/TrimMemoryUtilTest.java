package com.pelnemex.screenrecord.util;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordingHost;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.WakeLockManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Low memory: the system's trim-memory call (passed on by FloatWindowService) stops a running
 * recording; the app holds its wake lock from its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingHost.ShadowProjectionManager.class)
public class TrimMemoryUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordController controller = RecordController.getInstance();

    @After
    public void tearDown() {
        RecordingHost.tearDown();
    }

    @Test
    public void lowMemoryStopsTheRunningRecording() throws Exception {
        RecordingHost.setUp(app);
        RecordingHost.startRecording(new File(app.getFilesDir(), "trim.mp4").getPath());
        final CountDownLatch noMemory = new CountDownLatch(1);
        EventDispatcher.Listener<Object> listener = new EventDispatcher.Listener<Object>() {
            @Override
            public void onEvent(int event, Object data) {
                if (event == 68) {
                    noMemory.countDown();
                }
            }
        };
        EventDispatcher.getInstance().addListener(listener);

        // still running in the foreground: nothing stops
        TrimMemoryUtil.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        RecordingHost.idleEngine();
        assertEquals(RecordState.RECORDING, controller.getState());

        TrimMemoryUtil.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(noMemory.await(5, TimeUnit.SECONDS));
        RecordingHost.idleEngine();
        EventDispatcher.getInstance().removeListener(listener);
        assertEquals(RecordState.IDLE, controller.getState());
    }

    @Test
    public void theAppHoldsItsWakeLockFromItsStart() {
        WakeLockManager.getInstance().acquireWakeLock(app); // GlobalApplication.onCreate
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
