/*
 * Holds a partial wake lock so the CPU keeps running while the screen is off. getInstance returns
 * one shared instance, which the holder class creates lazily on first access.
 */
package com.pelnemex.screenrecord.manager;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {
    private final String tag = "WakeUpManager";
    PowerManager.WakeLock wakeLock;

    public WakeLockManager() {

    }

    public static WakeLockManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final WakeLockManager INSTANCE = new WakeLockManager();
    }

    public void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
    }
}
