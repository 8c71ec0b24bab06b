package com.pelnemex.recordmodule.service;

import static org.robolectric.Shadows.shadowOf;

/** Runs what the engine thread has queued (for tests outside this package). */
public class EngineLooper {
    public static void idle() {
        shadowOf(RecordControlManager.getInstance().handlerThread.getLooper()).idle();
    }
}
