/*
 * Pauses an ongoing recording while an app on the protected list is in the foreground, and resumes
 * it when a window from another app appears. Window-state-change events supply the foreground
 * package, and each change of package is checked against SettingManager's protect list.
 * inProtectMode remembers that this service made the pause, so it resumes only pauses of its own.
 * Connecting and unbinding record in SettingManager whether the service is open and dispatch an
 * event for each.
 */
package com.pelnemex.screenrecord.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;

import java.util.List;

public class ProtectRecordService extends AccessibilityService {

    /**
     * Time of the last accepted package change, used only for the HTC debounce.
     */
    private long lastEventTime = 0;
    /**
     * Set only when this service paused a RECORDING session, so a pause made elsewhere is never
     * resumed here.
     */
    boolean inProtectMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("ProtectRecordService", "onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Starts empty, so the first window event with a package counts as a change.
     */
    String lastPackage = "";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Logger.debug("ProtectRecordService", "onAccessibilityEvent isProjectOpen:" + SettingManager.getInstance().isProtectApp() + "isRecording:" + RecordController.getInstance().isRecording());
        List<String> protectList = SettingManager.getInstance().getProtectList();
        // Events are ignored unless recording is on, protection is enabled and the list has
        // entries.
        if (!(RecordController.getInstance().isRecording() && SettingManager.getInstance().isProtectApp()) || protectList == null || protectList.size() == 0) {
            // a pause this service made ends with its recording
            if (!RecordController.getInstance().isRecording()) {
                inProtectMode = false;
            }
            return;
        }
        int eventType = event.getEventType();
        Log.d("ProtectRecordService", "onAccessibilityEvent eventType:" + eventType);
        event.getContentDescription();
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:

                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                Log.i("ProtectRecordService", "TYPE_WINDOW_STATE_CHANGED");
                CharSequence strPackageName = event.getPackageName();
                // Some events carry no package name, so the source node's package is used instead;
                // with neither, the event is dropped and lastPackage is unchanged.
                if (strPackageName == null) {
                    AccessibilityNodeInfo nodeInfo = event.getSource();
                    if (nodeInfo == null) {
                        return;
                    }
                    strPackageName = nodeInfo.getPackageName();
                }
                if (strPackageName == null) {
                    return;
                }
                String pkg = strPackageName.toString();
                Logger.info("ProtectRecordService", " onAccessibilityEvent strPackageName:" + pkg);
                // Repeated events from the same package are skipped, so each app switch is acted
                // on once.
                if (!lastPackage.equals(pkg)) {
                    Logger.debug("ProtectRecordService", "brand : " + android.os.Build.BRAND + "lastTime:" + lastEventTime);
                    // On brand htc, a change within 500 ms of the last accepted one is dropped
                    // before lastPackage is updated, so a later event from that package is judged
                    // as a change again.
                    if(android.os.Build.BRAND.equals("htc")&&System.currentTimeMillis()-lastEventTime<500)return;
                    lastEventTime = System.currentTimeMillis();

                    if (SettingManager.getInstance().getProtectList().contains(pkg)) {
                        Logger.info("ProtectRecordService", "进入保护模式 state:" + RecordController.getInstance().getState());
                        // Only an active RECORDING state is paused; if recording is already
                        // paused, inProtectMode stays false.
                        if (RecordController.getInstance().getState() == RecordState.RECORDING) {
                            RecordController.getInstance().pause();
                            Toast.makeText(GlobalApplication.getInstance(), R.string.recording_pause, Toast.LENGTH_SHORT).show();
                            // notify that recording was paused
                            EventDispatcher.getInstance().dispatch(5, null);
                            inProtectMode = true;
                        }
                    } else {
                        // Leaving a protected app clears the flag even when the state is no longer
                        // PAUSED, and in that case nothing is resumed.
                        if (inProtectMode) {
                            inProtectMode = false;
                            Logger.info("ProtectRecordService", "退出保护模式 state:" + RecordController.getInstance().getState());
                            if (RecordController.getInstance().getState() == RecordState.PAUSED) {
                                RecordController.getInstance().resume();
                                Toast.makeText(GlobalApplication.getInstance(), R.string.record_restart, Toast.LENGTH_SHORT).show();
                                // notify that recording was resumed
                                EventDispatcher.getInstance().dispatch(7, null);
                            }
                        }
                    }
                }
                lastPackage = pkg;
                break;
            default:
                break;
        }
    }


    @Override
    public void onInterrupt() {
        Logger.info("ProtectRecordService", "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info("ProtectRecordService", "onUnbind");
        // Stores that the service is off before the event goes out, so listeners that read
        // SettingManager see the new value.
        SettingManager.getInstance().setServiceOpen(getApplicationContext(), false);
        // notify that the accessibility service was disconnected
        EventDispatcher.getInstance().dispatch(21, null);
        return super.onUnbind(intent);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Logger.info("ProtectRecordService", "onServiceConnected");
        SettingManager.getInstance().setServiceOpen(getApplicationContext(), true);
        // notify that the accessibility service was connected
        EventDispatcher.getInstance().dispatch(19, null);
    }
}
