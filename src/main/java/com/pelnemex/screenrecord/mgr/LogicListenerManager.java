/*
 * Bridges the app's two observer channels and the recording engine. init stores the context,
 * installs mRecordListener as the engine's callback and subscribes mLogicOrderObserver to
 * LogicObserverManager. From then on, each posted order code is switched to a private method that
 * calls RecordControlManager or starts an activity or service. Engine callbacks travel the other
 * way: preparation, progress and stop are rebroadcast as UiObserverManager codes, and a finished
 * file is first handed to the media scanner.
 */
package com.pelnemex.screenrecord.mgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.Settings;

import com.pelnemex.recordmodule.aidl.IRecordCallback;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordControlManager;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.activity.ActivityMgr;
import com.pelnemex.screenrecord.activity.GetRecordActivity;
import com.pelnemex.screenrecord.activity.RecordActivity;
import com.pelnemex.screenrecord.activity.VideoActivity;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.service.ProtectRecordService;
import com.pelnemex.screenrecord.util.DateShowUtil;

import java.util.ArrayList;

/**
 * Singleton that turns LogicObserverManager orders into recording-engine calls and activity
 * launches, and turns recorder callbacks into UiObserverManager notifications.
 */
public class LogicListenerManager {
    private String TAG = "RecordControlManager";

    private Context mContext;

    private IRecordCallback mRecordListener = new IRecordCallback.CallbackStub() {
        @Override
        public void onStopped(String savePath) {
            // The saved file is scanned into the media store first. stoped() and both
            // notifications run only in the scan-completed callback, so VIDEO_LIST_REFRESH
            // observers reload a list that already includes the new recording.
            MediaScannerConnection.scanFile(GlobalApplication.getInstance(), new String[] { savePath }, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    stoped();
                    UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.VIDEO_LIST_REFRESH, null);
                    UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.SCREEN_RECORD_STOP, null);
                }
            });
        }

        @Override
        public void onPrepared() {
            UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.SCREEN_RECORD_PREPARE, null);
        }

        @Override
        public void onError() {
        }

        @Override
        public void onProgress(long during) {
            // The raw progress value is turned into display text here, so SCREEN_REFRESH_TIME
            // observers receive a String, not a number.
            String formatDuring = DateShowUtil.formatDuring(during);
            UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.SCREEN_REFRESH_TIME, formatDuring);
        }

    };

    private LogicListenerManager() {

    }

    public static LogicListenerManager getInstance() {
        return LogicListenerManager.Instance.INSTANCE;
    }

    /**
     * Holder class: the JVM creates INSTANCE on the first getInstance call and runs that
     * initialization once, even when several threads call at the same time.
     */
    private static class Instance {
        public static final LogicListenerManager INSTANCE = new LogicListenerManager();
    }


    /**
     * Must run before any order or engine event is expected. mContext is assigned before either
     * listener is registered, so no handler can see it null. A second call adds no second order
     * observer, because registerObserver skips one already in the list.
     */
    public void init(Context context) {
        mContext = context;
        registerLogicListener();
    }

    private void registerLogicListener() {
        RecordControlManager.getInstance().setRecordListener(mRecordListener);
        LogicObserverManager.getInstance().registerObserver(mLogicOrderObserver);
    }

    /**
     * Cleanup after a finished recording, reached from the scan callback. It clears the in-memory
     * protect toggle and writes back the show_touches value saved through setUserBeforeTouchType,
     * which is 0 if none was saved. It also hides the floating camera, optionally opens the video
     * list, and sends ProtectRecordService an empty package list.
     */
    private void stoped() {
        // 重置开关；
        SettingManager.getInstance().setProtectToggle(mContext, false);
        // 恢复录屏前的触摸显示设置；
        Settings.System.putInt(mContext.getContentResolver(), "show_touches",
                SettingManager.getInstance().getUserBeforeTouchType());

        UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.FLOAT_WINDOW_CAMERA_HIDE, null);

        if(SettingManager.getInstance().isRecordEndJump()) {
            Intent intent = new Intent(mContext, VideoActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity, and
            // starting an activity from a non-Activity context without this flag throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        // 清空受保护的应用列表；
        Intent intent = new Intent(mContext, ProtectRecordService.class);
        intent.putStringArrayListExtra("protect_app_list_key", new ArrayList<String>());
        mContext.startService(intent);
    }

    /**
     * The engine reports its state as an ordinal, which is mapped back through
     * RecordState.values(). IDLE or STOPED takes the GetRecordActivity route with key value 1;
     * every other state opens RecordActivity directly.
     */
    private void prepareRecord() {
        //是否是第一次录屏
        if (RecordState.values()[RecordControlManager.getInstance().getStateOrdinal()] == RecordState.IDLE ||
                RecordState.values()[RecordControlManager.getInstance().getStateOrdinal()] == RecordState.STOPED) {
            //先跳到一个空白的Acitivity获取录屏权限，再打开录屏界面
            Intent intent = new Intent(mContext, GetRecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("getRecord_type_key", 1);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, RecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    private void startRecord() {
        RecordControlManager.getInstance().startRecord();
    }

    private void pauseRecord() {
        // The isPaused guard makes a repeated pause order a no-op; restartRecord mirrors it, so
        // resume acts only while paused. Start and stop are passed on without a check.
        if (!RecordControlManager.getInstance().isPaused()) {
            RecordControlManager.getInstance().pauseRecord();
        }
    }

    /**
     * 继续录屏
     */
    public void restartRecord() {
        if (RecordControlManager.getInstance().isPaused()) {
            RecordControlManager.getInstance().resumeRecord();
        }
    }

    /**
     * 停止录屏
     */
    public void stopRecord() {
        RecordControlManager.getInstance().stopRecord();
    }

    private void screenShot() {
        Intent intent = new Intent(mContext, GetRecordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same activity as in prepareRecord is launched, told apart only by key value 2
        // instead of 1.
        intent.putExtra("getRecord_type_key", 2);
        mContext.startActivity(intent);
    }

    /**
     * Teardown order: stop an active recording, finish every live activity ActivityMgr tracks,
     * stop FloatWindowService, then kill the process. Null or already destroyed activities are
     * skipped, so finish is never called on them.
     */
    private void exitApp() {
        // 录屏或者暂停录屏时中止录屏
        if (RecordControlManager.getInstance().isRecording()) {
            // stop record
            RecordControlManager.getInstance().stopRecord();
        }

        ActivityMgr amgr = ActivityMgr.getInstance();

        // 关闭所有Activity
        for (Activity a : amgr.getActivities()) {
            if (a != null && !a.isDestroyed()) {
                a.finish();
            }
        }

        // 停止服务
        Intent it = new Intent(mContext, FloatWindowService.class);
        mContext.stopService(it);

        // 关闭程序
        android.os.Process.killProcess(android.os.Process.myPid());
        // 正常退出程序可以返回0
        System.exit(0);
    }

    /**
     * Runs synchronously on the thread that posted the order, while LogicObserverManager holds its
     * list lock. Order codes missing from the switch are ignored.
     */
    private LogicObserverManager.ILogicOrderObserver<Object> mLogicOrderObserver = new LogicObserverManager.ILogicOrderObserver<Object>() {
        @Override
        public void onReceiveOrder(int orderType, Object info) {
            switch (orderType) {
                case LogicObserverManager.SCREEN_RECORD_PREPARE:
                    prepareRecord();
                    break;
                case LogicObserverManager.SCREEN_RECORD_PAUSE:
                    pauseRecord();
                    break;
                case LogicObserverManager.SCREEN_RECORD_RESUME:
                    restartRecord();
                    break;
                case LogicObserverManager.SCREEN_RECORD_START:
                    startRecord();
                    break;
                case LogicObserverManager.SCREEN_RECORD_STOP:
                    stopRecord();
                    break;
                case LogicObserverManager.SCREENSHOT:
                    screenShot();
                    break;
                case LogicObserverManager.EXIT_APP:
                    exitApp();
                    break;
            }
        }
    };

}
