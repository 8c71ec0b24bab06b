/*
 * Holds one shared Handler on the main Looper, created when the class loads; handleMessage adds
 * nothing, so the handler serves only for posting and callbacks.
 */
package com.pelnemex.mirrorcast.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MainThreadHandler {

    private static Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public static Handler getHandler() {
        return sHandler;
    }
}
