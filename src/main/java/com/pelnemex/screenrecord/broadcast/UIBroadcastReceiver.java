/*
 * Three action strings are turned into EventDispatcher events, and unknown or null actions are
 * ignored.
 */
package com.pelnemex.screenrecord.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;

/**
 * 录屏模块发给界面的广播：录屏已准备好 (-1, 文件路径)、授权或初始化失败 (53)、存储空间不足 (68)
 */
public class UIBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "UIBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);
        // A broadcast without an action carries nothing to route.
        if (action == null) {
            return;
        }
        switch (action) {
            case "pelnemex_notify_screen_record":
                // getStringExtra gives null when save_path is missing, and that null is passed on
                // as the event data.
                EventDispatcher.getInstance().dispatch(-1, intent.getStringExtra("save_path"));
                break;
            case "pelnemex_screen_power_fail":
                // The session flag is cleared before 53 is dispatched, so listeners of 53 already
                // see it false.
                SettingManager.getInstance().setSessionFlag(false);
                EventDispatcher.getInstance().dispatch(53, null);
                break;
            case "pelnemex_screen_have_no_memory":
                EventDispatcher.getInstance().dispatch(68, null);
                break;
        }
    }
}
