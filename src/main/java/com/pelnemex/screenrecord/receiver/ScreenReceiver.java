/*
 * Reacts to two groups of broadcasts: screen on and off events update the shared
 * AppInfo.screenState, and the ScreenReceiver_* actions drive the RecordController singleton to
 * pause, resume, stop or start a recording. Pause and resume also dispatch an event through
 * EventDispatcher so other listeners learn of the change. Each recording action that goes ahead
 * ends by collapsing the status bar panel through collapseStatusBar.
 */
package com.pelnemex.screenrecord.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.AppInfo;

import java.lang.reflect.Method;

public class ScreenReceiver extends BroadcastReceiver {
    boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ScreenReceiver", "onReceive");
        // User-present and close-system-dialogs actions are only logged; any action not listed
        // here falls through the switch with no effect.
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                Logger.debug("ScreenReceiver", "screen on");
                AppInfo.screenState = View.SCREEN_STATE_ON;
                break;
            case Intent.ACTION_SCREEN_OFF:
                Logger.debug("ScreenReceiver", "screen off");
                AppInfo.screenState = View.SCREEN_STATE_OFF;
                break;
            case Intent.ACTION_USER_PRESENT:
                Log.d("ScreenReceiver", "screen unlock");
                break;

            case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                Log.i("ScreenReceiver", " receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
                break;

            case "ScreenReceiver_pause_action":
                Log.i("ScreenReceiver", " receive PAUSE_ACTION");
                RecordController.getInstance().pause();

                // notify that recording was paused
                EventDispatcher.getInstance().dispatch(5, null);

                collapseStatusBar(context);
                break;
            case "ScreenReceiver_restart_action":
                Log.i("ScreenReceiver", " receive RESTART_ACTION");
                RecordController.getInstance().resume();
                // notify that recording was resumed
                EventDispatcher.getInstance().dispatch(7, null);
                collapseStatusBar(context);
                break;
            case "ScreenReceiver_stop_action":
                Log.i("ScreenReceiver", " receive STOP_ACTION");
                RecordController.getInstance().stop();
                collapseStatusBar(context);
                break;
            case "ScreenReceiver_start_v_record_action":

                // A start goes ahead only when the controller reports it can start and
                // SettingManager's session flag is clear; otherwise the action is ignored and the
                // status bar stays open.
                if (RecordController.getInstance().canStartRecord() && !SettingManager.getInstance().isSessionFlag()){
                    // This action sets startActionType to 1 and the h action sets it to 2. Nothing
                    // else in this receiver tells the two actions apart.
                    SettingManager.getInstance().startActionType = 1;
                    // startActionType is assigned before applyRecordScreen runs, so it already
                    // holds the new value during that call.
                    RecordPrepareManager.getInstance().applyRecordScreen();
                    collapseStatusBar(context);
                    break;
                }
                break;
            case "ScreenReceiver_start_h_record_action":

                if (RecordController.getInstance().canStartRecord() && !SettingManager.getInstance().isSessionFlag()){
                    SettingManager.getInstance().startActionType = 2;
                    RecordPrepareManager.getInstance().applyRecordScreen();

                    collapseStatusBar(context);
                    break;
                }
                break;
        }
    }

    /**
     * Closes the notification panel by reflection on the "statusbar" system service, calling
     * collapse on API 16 and below and collapsePanels on later versions. Any failure, such as the
     * method not existing on a device, is printed and swallowed so the caller's broadcast handling
     * carries on.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object service = context.getSystemService("statusbar");
            Method collapse;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = service.getClass().getMethod("collapse");
            } else {
                collapse = service.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
