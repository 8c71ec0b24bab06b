/*
 * Shows the recording control screen and keeps its timer text and pause button in step with the
 * recorder. Updates arrive from three places: the UI observer registered in onCreate, a broadcast
 * receiver listening for RECORD_ACTION, and onResume, which reads the elapsed time from
 * RecordControlManager. The observer and the receiver both post messages to mHandler, which runs
 * on the main looper. Clicks do not change the views directly; they send orders through
 * LogicObserverManager and, for pause and resume, a UI notification as well. onDestroy undoes each
 * registration made in onCreate.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.recordmodule.service.RecordControlManager;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.mgr.LogicObserverManager;
import com.pelnemex.screenrecord.mgr.SettingManager;
import com.pelnemex.screenrecord.mgr.UiObserverManager;
import com.pelnemex.screenrecord.util.DateShowUtil;

/**
 * 录屏界面
 * 
 */
public class RecordActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "RecordActivity";
	RecordReceiver receiver;
	private LinearLayout back_layout;
	private LinearLayout record_pause_layout;
	private LinearLayout record_stop_layout;
	private LinearLayout protectApp_layout;
	private ImageView record_pause_img;
	private TextView record_time_tv;
	private TextView record_pause_tv;
	public static final String RECORD_ACTION = "record_activity_action";
	public static final String MSG_WHAT_KEY = "record_msgwhat_key";
	public static final String MSG_STR_KEY = "record_msgstr_key";
	/**
	 * The message codes are negative. A broadcast without MSG_WHAT_KEY reads as 0, matches none of
	 * the handler's cases and is ignored.
	 */
	public static final int REFRESH_TIME = -1;
	public static final int STOP_RECORD = -2;
	public static final int CHANGE_PAUSE_IMG = -3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// initView runs before the receiver and observer are registered, so the views exist before
		// the first message can be handled.
		initView();
		reg_receiver();
		registerObserver();
		ActivityMgr.getInstance().addActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the elapsed time each time the screen comes to the front, so the timer is right
		// on first display and after returning.
		refreshData();
	}

	/**
	 * 注册服务广播监听器
	 */
	private void reg_receiver() {
		receiver = new RecordReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(RECORD_ACTION);
		registerReceiver(receiver, filter);
	}

	/**
	 * 取消注册广播
	 */
	private void unreg_receiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			// Clearing the field turns a second call into a no-op instead of unregistering twice,
			// which the platform rejects with an exception.
			receiver = null;
		}

	}

	@Override
	protected void onDestroy() {
		unreg_receiver();
		super.onDestroy();
		ActivityMgr.getInstance().removeActivity(this);
		UiObserverManager.getInstance().unRegisterObserver(
				mListRefreshObserver);
	}

	/**
	 * 注册信息刷新监听器
	 */
	private void registerObserver() {
		UiObserverManager.getInstance().registerObserver(
				mListRefreshObserver);
	}

	/**
	 * UI状态监听器
	 */
	UiObserverManager.IUiDataObserver<String> mListRefreshObserver = new UiObserverManager.IUiDataObserver<String>() {

		@Override
		public void onDataChanged(int msgType, String info) {
			// Pause and resume become CHANGE_PAUSE_IMG messages carrying the strings "true" or
			// "false", and handleMessage compares against "true". Stop closes the screen directly
			// without going through the handler.
			switch (msgType) {
			case UiObserverManager.SCREEN_RECORD_PAUSE:
				Message pauseMsg = new Message();
				pauseMsg.what = CHANGE_PAUSE_IMG;
				pauseMsg.obj = "true";
				mHandler.sendMessage(pauseMsg);
				break;
			case UiObserverManager.SCREEN_RECORD_RESUME:
				Message resumeMsg = new Message();
				resumeMsg.what = CHANGE_PAUSE_IMG;
				resumeMsg.obj = "false";
				mHandler.sendMessage(resumeMsg);
				break;
			case UiObserverManager.SCREEN_RECORD_STOP:
				animationFinish();
				break;
			case UiObserverManager.SCREEN_REFRESH_TIME:
				Message timeMsg = new Message();
				timeMsg.what = REFRESH_TIME;
				// info carries the time text, which the handler shows unchanged.
				timeMsg.obj = info;
				mHandler.sendMessage(timeMsg);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 更新UI
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// The handler is bound to the main looper, so views are updated on the UI thread
			// whichever thread sent the message.
			switch (msg.what) {
			case REFRESH_TIME:
				if (record_time_tv != null)
					record_time_tv.setText(msg.obj.toString());
				break;
			case STOP_RECORD:
				animationFinish();
				break;
			case CHANGE_PAUSE_IMG:
				// Any text other than "true", including "false", shows the not-paused state.
				changePause(msg.obj.toString().equals("true"));
				break;
			default:
				break;
			}

		}

	};

	/**
	 * 录屏完成
	 */
	private void animationFinish() {
		finish();
		// Passing 0 for both animations removes the exit transition, so the screen closes without
		// animating.
		overridePendingTransition(0, 0);
	}

	/**
	 * 切换暂停录制状态
	 * 
	 * @param isPause
	 */
	private void changePause(boolean isPause) {
		// The image's selected state also serves as the pause flag that onClick reads, so it must
		// be set here on every change.
		record_pause_img.setSelected(isPause);
		if (isPause) {
			record_pause_tv.setText(R.string.record_restart);
		} else {
			record_pause_tv.setText(R.string.record_pause);
		}
	}

	/**
	 * 初始化布局显示
	 */
	private void initView() {
		back_layout = (LinearLayout) this.findViewById(R.id.back_layout);
		back_layout.setOnClickListener(this);
		record_pause_img = (ImageView) this
				.findViewById(R.id.record_pause_img);
		record_pause_layout = (LinearLayout) this
				.findViewById(R.id.record_pause_layout);
		record_pause_layout.setOnClickListener(this);
		record_stop_layout = (LinearLayout) this
				.findViewById(R.id.record_stop_layout);
		record_stop_layout.setOnClickListener(this);
		protectApp_layout = (LinearLayout) this
				.findViewById(R.id.protectApp_layout);
		protectApp_layout.setOnClickListener(this);
		record_time_tv = (TextView) this.findViewById(R.id.record_time_tv);
		record_pause_tv = (TextView) this.findViewById(R.id.record_pause_tv);
		// Starts from the recorder's actual pause state rather than the layout default, so
		// reopening the screen during a pause shows the restart label.
		if (RecordControlManager.getInstance().isPaused()) {
			changePause(true);
		} else {
			changePause(false);
		}
	}

	/**
	 * 更新时间显示
	 */
	private void refreshData() {
		long millisecond = RecordControlManager.getInstance().getRecordTime();
		String formatDuring = DateShowUtil.formatDuring(millisecond);
		record_time_tv.setText(formatDuring);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			animationFinish();
			break;
		case R.id.record_stop_layout:// 停止录制
			// This click does not close the screen itself. Closing happens on a SCREEN_RECORD_STOP
			// notification or a STOP_RECORD message.
			LogicObserverManager.getInstance().notifyOrderPerformer(
					LogicObserverManager.SCREEN_RECORD_STOP, null);
			break;
		case R.id.record_pause_layout:// 暂停录制
			// A selected image means recording is paused, so this click resumes. Here and in the
			// else branch, the image and label are not changed directly but only when the pause or
			// resume notification reaches mListRefreshObserver.
			if (record_pause_img.isSelected()) {
				LogicObserverManager.getInstance().notifyOrderPerformer(
						LogicObserverManager.SCREEN_RECORD_RESUME, null);
				Toast.makeText(GlobalApplication.getInstance(),
						R.string.record_restart, Toast.LENGTH_SHORT).show();
				UiObserverManager.getInstance().notifyDataChanged(
						UiObserverManager.SCREEN_RECORD_RESUME, null);
			} else {
				LogicObserverManager.getInstance().notifyOrderPerformer(
						LogicObserverManager.SCREEN_RECORD_PAUSE, null);
				Toast.makeText(GlobalApplication.getInstance(),
						R.string.recording_pause, Toast.LENGTH_SHORT).show();
				UiObserverManager.getInstance().notifyDataChanged(
						UiObserverManager.SCREEN_RECORD_PAUSE, null);
			}
			break;
		case R.id.protectApp_layout:
			// The protect service setting decides whether the user goes to ProtectActivity or to
			// JumpSystemSetActivity.
			if(SettingManager.getInstance().isOpenProtectService()){
				Intent intent = new Intent(this, ProtectActivity.class);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, JumpSystemSetActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 广播接收器接收服务广播
	 * 
	 * 
	 */
	public class RecordReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcast extras are copied into a Message so they go through the same switch as
			// observer updates. A missing text extra leaves obj null.
			int what = intent.getIntExtra(MSG_WHAT_KEY, 0);
			String text = intent.getStringExtra(MSG_STR_KEY);
			Message msg = new Message();
			msg.what = what;
			msg.obj = text;
			mHandler.sendMessage(msg);
		}

	}
}
