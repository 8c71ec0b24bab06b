/*
 * Main recording screen bound to a HomeDelegate view. init() starts the floating window service,
 * registers dataListener with EventDispatcher and hands clickListener to the delegate. Record,
 * pause and stop taps go to the RecordController singleton and to EventDispatcher. Events that
 * come back through dataListener become Messages for handler, which applies them to the delegate
 * on the main thread. stopRequested is shared by the stop tap and the handler's stop message, so a
 * stop is issued only once per recording, and onDestroy unregisters the listener.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.manager.UpdateManager;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.ui.delegate.HomeDelegate;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.ui.dialog.NormalAlertDialog;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.watcher.core.api.ObjectWatcher;

/**
 * 主界面
 */

public class HomeActivity extends BaseActivity<HomeDelegate> {
    private final String tag = "HomeActivity";
    /**
     * Receives EventDispatcher events. Most cases only post a Message, so the UI work in handler
     * runs on the main looper whichever thread dispatches. The message codes -1, -2 and -3 are
     * private to this listener and handler.
     */
    EventDispatcher.Listener<Object> dataListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int msgType, Object data) {
            Log.d(tag, "onDataChanged msgType:" + msgType);
            switch (msgType) {
                case 3: // record service started
                    delegate.showRecordingView();
                    // After switching to the recording view, the activity closes itself.
                    finish();
                    break;
                case 11: // recording time update
                    // Time ticks that arrive once recording is no longer running are dropped, so a
                    // late tick cannot overwrite the display.
                    if (!RecordController.getInstance().isRecording()) return;
                    Message countMessage = new Message();
                    countMessage.what = -1;
                    // The payload is passed on unchanged, and case -1 in handler calls toString()
                    // on it, so it must not be null.
                    countMessage.obj = data;
                    handler.sendMessage(countMessage);
                    break;
                case 9: // stop clicked
                    handler.sendEmptyMessage(-2);
                    break;
                case 5: // pause clicked
                    Message pauseMessage = new Message();
                    pauseMessage.what = -3;
                    // The pause state travels as the string "true" or "false" and is compared back
                    // in case -3, so both sides must use these exact strings.
                    pauseMessage.obj = "true";
                    handler.sendMessage(pauseMessage);
                    break;
                case 7: // resume clicked
                    Message resumeMessage = new Message();
                    resumeMessage.what = -3;
                    resumeMessage.obj = "false";
                    handler.sendMessage(resumeMessage);
                    break;
                case 53: // back to main view
                    // The view switch waits 50 ms and checks delegate again, because the activity
                    // may have been torn down in the meantime.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(delegate==null){
                                return;
                            }
                            delegate.showMainView();
                            // Clears the session flag, which the record button checks before it
                            // starts a new recording.
                            SettingManager.getInstance().setSessionFlag(false);
                            delegate.switchView(true);
                        }
                    },50);
                    break;
            }
        }
    };
    /**
     * Bound to the main looper, so every delegate call below runs on the UI thread. It returns
     * early once delegate is null.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(delegate==null){
                return;
            }
            Log.d(tag, "handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case -1:
                    delegate.setTimeText(msg.obj.toString());
                    break;
                case -2:
                    // Re-arms the stop guard when the stop event arrives, so the next recording
                    // can be stopped.
                    stopRequested = false;
                    delegate.playFinishAnimation();
                    delegate.updateNewVideoBadge();
                    break;
                case -3:
                    // For example, obj "true" shows the paused state and any other string shows
                    // the running state.
                    delegate.setPauseState(msg.obj.toString().equals("true"));
                    break;
            }
        }
    };
    /**
     * Stops a second stopRecord() call from repeated taps on the stop layout. Once it is set,
     * further taps do nothing until the recording has stopped.
     */
    boolean stopRequested = false;
    /**
     * Routes taps from the delegate's views by view id.
     */
    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main_open_video:
                    Log.i(tag, "main_open_video");
                    Intent videoIntent = new Intent(HomeActivity.this,
                            VideoActivity.class);
                    startActivity(videoIntent);
                    // The video screen slides in from the right, the opposite direction to the
                    // menu screen below.
                    overridePendingTransition(R.anim.translate_right_in,
                            R.anim.translate_left_out);
                    break;
                case R.id.main_menu:
                    Intent menuIntent = new Intent(HomeActivity.this,
                            MenuActivity.class);
                    startActivity(menuIntent);
                    overridePendingTransition(R.anim.translate_left_in,
                            R.anim.translate_right_out);
                    break;
                case R.id.record_img:

                    // The record decision is made only when the scale animation ends, so it reads
                    // the controller's state at that moment rather than at tap time.
                    delegate.playScaleAnimation(new HomeDelegate.OnFinishCallback() {
                        @Override
                        public void onFinish() {

                            Log.d(tag, "animationOver! ServiceManager.getInstance().getCurrentState:" + RecordController.getInstance().getCurrentState());
                            // Starts preparation only when the controller is idle and no session
                            // flag is set, and stops a running recording instead. In any state
                            // where neither check holds, the tap does nothing.
                            if (RecordController.getInstance().isIdle()
                                    && !SettingManager.getInstance().isSessionFlag()) {
                                RecordPrepareManager.getInstance().applyRecordScreen();
                            } else if (RecordController.getInstance().isRecording()) {
                                RecordController.getInstance().stopRecord();
                            }
                        }
                    });

                    break;
                case R.id.record_stop_layout:
                    // The flag is set before stopRecord() is called and is cleared only by the
                    // handler's -2 message.
                    if (!stopRequested&&RecordController.getInstance().isRecording()) {
                        stopRequested =true;
                        RecordController.getInstance().stopRecord();
                    }
                    break;
                case R.id.record_pause_layout:
                    // Toggles between paused and running. Each branch also dispatches the event
                    // that dataListener turns into a -3 message, so the delegate shows the new
                    // state.
                    if (RecordController.getInstance().isPaused()) {
                        RecordController.getInstance().resumeRecord();
                        Toast.makeText(GlobalApplication.getInstance(), R.string.record_restart, Toast.LENGTH_SHORT).show();
                        EventDispatcher.getInstance().dispatch(7, null);
                    } else {
                        RecordController.getInstance().pauseRecord();
                        Toast.makeText(GlobalApplication.getInstance(), R.string.recording_pause, Toast.LENGTH_SHORT).show();
                        EventDispatcher.getInstance().dispatch(5, null);
                    }
                    break;
                case R.id.tv_project:
                    // Opens ProtectActivity when the service is already open; otherwise it opens
                    // JumpSystemSetActivity, which sends the user to the system settings first.
                    if(SettingManager.getInstance().isServiceOpen()){
                        Intent protectIntent = new Intent(HomeActivity.this,
                                ProtectActivity.class);
                        startActivity(protectIntent);
                    }else{
                        Intent settingsIntent = new Intent(HomeActivity.this,
                                JumpSystemSetActivity.class);
                        startActivity(settingsIntent);
                    }

                    break;
            }
        }
    };

    @Override
    protected Class<HomeDelegate> getBindingClass() {
        // Tells BaseActivity which delegate class to bind to this activity.
        return HomeDelegate.class;
    }

    @Override
    protected void init() {
        super.init();
        // initHome runs after super.init() and uses delegate right away.
        initHome();
    }

    private void initHome() {
        FloatWindowService.start(GlobalApplication.getAppContext());
        ObjectWatcher.watch(this);
        EventDispatcher.getInstance().addListener(dataListener);
        UpdateManager.checkUpdateIfDue(this);
        delegate.setClickListener(clickListener);

        // When the floating button is enabled but overlay permission is missing, a dialog asks for
        // it. When the permission is already granted, the floating button event is dispatched
        // directly.
        if (SettingManager.getInstance().isShowFabEnabled()) {
            if (!MediaUtils.checkOverlayPermission(this)) {
                DialogConfig dialogConfig = new DialogConfig();
                dialogConfig.setCancelText(getString(R.string.cancel));
                dialogConfig.setMessage(getString(R.string.fab_permission_dialog_content));
                dialogConfig.setConfirmText(getString(R.string.fab_permission_dialog_commit));
                dialogConfig.setTitle(getString(R.string.fab_permission_dialog_title));
                dialogConfig.setCancelable(true);
                NormalAlertDialog normalAlertDialog = new NormalAlertDialog(HomeActivity.this, dialogConfig, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // Opens this app's overlay permission page. If that throws, for
                            // example when no activity handles the action, it falls back to the
                            // general settings screen. NEW_TASK is added in both cases.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MediaUtils.getAppPackageName(HomeActivity.this)));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e1) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                normalAlertDialog.show();
            } else {
                // show the floating button
                EventDispatcher.getInstance().dispatch(39, "");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            // Reloads the delegate's data each time the screen returns to the foreground.
            delegate.refreshData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so the dispatcher no longer holds this activity.
        EventDispatcher.getInstance().removeListener(dataListener);
        // The watcher is released only when no recording is running; during a recording it stays
        // registered.
        if (!RecordController.getInstance().isRecording()) {
            ObjectWatcher.unwatch(this);
        }
    }

}
