/*
 * Connects the home screen's view delegate to the recording controller. Taps on the view start,
 * pause, resume or stop recording, or switch tabs and open other screens. Events from the shared
 * EventDispatcher arrive in serviceCallback, and most of them are passed to uiHandler, which
 * updates the timer text, the pause state and the finish animation on the main looper. The
 * listener is added in bindEventListener and removed in onDestroy, and recordStopPending links the
 * stop tap to event 9.
 */
package com.pelnemex.screenrecord.video;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.JumpSystemSetActivity;
import com.pelnemex.screenrecord.activity.ProtectActivity;
import com.pelnemex.screenrecord.callback.HomeTabSwitcher;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.delegate.HomeDelegate;

public class HomePresenter extends FragmentPresenter<HomeDelegate> {
    /**
     * Set by the host through setNavigationListener and may stay null, so each tab switch below
     * checks it first.
     */
    private HomeTabSwitcher navigationListener;

    @Override
    protected Class<HomeDelegate> getDelegateClass() {
        return HomeDelegate.class;
    }

    public void setNavigationListener(HomeTabSwitcher listener) {
        navigationListener = listener;
    }


    @Override
    protected void refreshView() {
        super.refreshView();

        if (null != viewDelegate) {
            viewDelegate.refreshData();
        }
        // Refreshes the badge on every view refresh, after the delegate has reloaded its data.
        viewDelegate.updateNewVideoBadge();
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        // Paired with removeListener in onDestroy, so the dispatcher holds this callback only
        // while the presenter is alive.
        EventDispatcher.getInstance().addListener(serviceCallback);
        viewDelegate.setClickListener(clickListener);
    }

    /**
     * Set on the first accepted stop tap. Later taps return early until the recording has stopped.
     */
    private boolean recordStopPending = false;
    /**
     * Cases 3 and 53 act on the view and controller directly. Cases 11, 9, 5 and 7 only post
     * messages to uiHandler, which applies them on the main looper.
     */
    EventDispatcher.Listener<Object> serviceCallback = new EventDispatcher.Listener<Object>() {

        @Override
        public void onEvent(int eventId, final Object data) {
            switch (eventId) {
                case 3:
                    viewDelegate.showRecordingView();
                    // Event 3 shows the recording view and then finishes the host activity.
                    getActivity().finish();
                    break;
                case 53:
                    RecordController.getInstance().stopRecord();

                    // The view reset waits 50 ms after stopRecord, and the runnable rechecks
                    // viewDelegate because the presenter may have been torn down in that time. It
                    // also clears the session flag, which lets the record button start again once
                    // the controller is idle.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (viewDelegate == null) {
                                return;
                            }
                            viewDelegate.showMainView();
                            SettingManager.getInstance().setSessionFlag(false);
                            viewDelegate.switchView(true);
                        }
                    }, 50);
                    break;
                case 11:
                    // Timer ticks are ignored unless the controller reports recording, so a late
                    // tick cannot overwrite the view after a stop.
                    if (!RecordController.getInstance().isRecording()) {
                        return;
                    }

                    Message message = new Message();
                    message.what = -1;
                    message.obj = data;
                    uiHandler.sendMessage(message);
                    break;
                case 9:
                    // Clearing the flag here lets the next stop tap through; without this event
                    // every later stop tap would return early.
                    recordStopPending = false;
                    uiHandler.sendEmptyMessage(-2);
                    break;
                // dispatched after pausing
                case 5:
                    Message pauseMessage = new Message();
                    pauseMessage.what = -3;
                    // The pause state travels as a string and is read back in case -3 with
                    // equals("true"). For example, event 5 sends "true", which calls
                    // setPauseState(true), and event 7 sends "false", which calls
                    // setPauseState(false).
                    pauseMessage.obj = "true";
                    uiHandler.sendMessage(pauseMessage);
                    break;
                // dispatched after resuming
                case 7:
                    Message resumeMessage = new Message();
                    resumeMessage.what = -3;
                    resumeMessage.obj = "false";
                    uiHandler.sendMessage(resumeMessage);
                    break;
            }
        }
    };

    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the delegate is gone are dropped.
            if (viewDelegate == null) {
                return;
            }
            switch (msg.what) {
                case -1:
                    viewDelegate.setTimeText(msg.obj.toString());
                    break;
                case -2:
                    viewDelegate.playFinishAnimation();
                    viewDelegate.updateNewVideoBadge();
                    break;
                case -3:
                    viewDelegate.setPauseState(msg.obj.toString().equals("true"));
                default:
                    break;
            }
        }
    };

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {

                case R.id.main_open_video:
                    Log.i("HomeFragment", "main_open_video callback=null" + (navigationListener == null));

                    if (null != navigationListener) {
                        navigationListener.switchTab(2);
                    }

                    break;
                case R.id.main_menu:
                    if (navigationListener != null) {
                        navigationListener.switchTab(0);
                    }
                    break;
                case R.id.record_stop_layout:
                    // Worked case: the first tap while recording sets the flag and calls
                    // stopRecord. A second tap returns here before reaching the controller, until
                    // event 9 clears the flag. When not recording, the flag stays false and the
                    // tap does nothing.
                    if (recordStopPending) {
                        return;
                    }

                    if (RecordController.getInstance().isRecording()) {
                        recordStopPending = true;
                        RecordController.getInstance().stopRecord();

                    }

                    break;
                case R.id.record_pause_layout:
                    // The tap toggles between paused and running. It then dispatches 5 or 7
                    // itself, so serviceCallback updates the pause view through uiHandler.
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
                    // Opens ProtectActivity when isServiceOpen is true and JumpSystemSetActivity
                    // otherwise.
                    if (SettingManager.getInstance().isServiceOpen()) {
                        Intent i = new Intent(getActivity(), ProtectActivity.class);
                        startActivity(i);
                    } else {
                        Intent intent = new Intent(getActivity(), JumpSystemSetActivity.class);
                        startActivity(intent);
                    }

                    break;
                case R.id.record_img:
                    viewDelegate.playScaleAnimation(new HomeDelegate.OnFinishCallback() {

                        @Override
                        public void onFinish() {
                            Log.d("HomeFragment", "animationOver! ServiceManager.getInstance().getCurrentState:" + RecordController.getInstance().getCurrentState());
                            // The check runs only after the scale animation ends. Recording starts
                            // only when the controller is idle and the session flag is false. If
                            // it is already recording, the tap stops it. In any other state it
                            // does nothing.
                            if (RecordController.getInstance().isIdle()
                                    && !SettingManager.getInstance().isSessionFlag()) {

                                RecordPrepareManager.getInstance().applyRecordScreen();
                            } else if (RecordController.getInstance().isRecording()) {
                                RecordController.getInstance().stopRecord();
                            }
                        }
                    });
                    break;

                default:
                    break;

            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the callback added in bindEventListener so the dispatcher stops delivering
        // events to this presenter.
        EventDispatcher.getInstance().removeListener(serviceCallback);
        Log.d("HomeFragment", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("HomeFragment", "onDestroyView");
    }
}
