/*
 * Gets the user's screen-capture consent, then either starts a screen recording or takes a single
 * screenshot, and afterwards finishes every tracked activity and sends the task to the background.
 * onCreate opens the system consent dialog. onActivityResult turns the granted result into a
 * MediaProjection. For a recording, it fills a RecordResourceInfo from SettingManager and hands it
 * to RecordControlManager, then starts at once or after an on-screen countdown. Starting means
 * writing the touch-display setting and sending start events to the logic and UI observers.
 */
package com.pelnemex.screenrecord.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.recordmodule.RecordModuleApplication;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.service.RecordControlManager;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.mgr.LogicObserverManager;
import com.pelnemex.screenrecord.mgr.SettingManager;
import com.pelnemex.screenrecord.mgr.UiObserverManager;
import com.pelnemex.screenrecord.screenshot.ScreenshotHelper;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.DisplayUtil;
import com.pelnemex.screenrecord.util.DateShowUtil;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GetRecordActivity extends Activity {
	public final static String TYPE_KEY = "getRecord_type_key";
	public final static int RECORD = 1;
	public final static int SCREENSHOT = 2;
	private static final String TAG = "GetRecordActivity";
	private int mType;
	/**
	 * Request code that onActivityResult matches to recognise the consent dialog's answer.
	 */
	private final int SCREEN_REQUEST_CODE = 1;
	
	private MediaProjectionManager mMediaProjectionManager;
	/**
	 * Granted capture session. It is set to null once the screenshot helper takes it over, so
	 * onDestroy does not stop it.
	 */
	private MediaProjection mMediaProjection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.i(TAG, "onCreate");
		// Falls back to RECORD when the extra is absent.
		mType = getIntent().getIntExtra(TYPE_KEY, RECORD);
		mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
		/**
		 * MediaProjection requires permission to capture screen content, screen
		 * contents security
		 */
		startActivityForResult(captureIntent, SCREEN_REQUEST_CODE);
		
		// Registered so that finishWithAnimation can close this activity together with every other
		// tracked one.
		ActivityMgr.getInstance().addActivity(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Makes later getIntent calls return this newest intent.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * The name carries the current time to the second in the pattern yyyyMMdd_HHmmss, so two
	 * recordings started in the same second get the same name.
	 */
	public String createFileName(){
		return "ScreenRecord_"+DateShowUtil.getFormatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss")+".mp4";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult requestCode:"+requestCode+"resultCode:"+resultCode);
		if(requestCode == SCREEN_REQUEST_CODE) {
			// A refused or cancelled consent dialog ends here with a toast and no capture.
			if(resultCode != RESULT_OK) {
				Toast.makeText(GlobalApplication.getInstance(), R.string.power_get_error, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// getMediaProjection needs the exact resultCode and data Intent returned by the
			// consent dialog.
			mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
			if(mMediaProjection == null) {
				Toast.makeText(GlobalApplication.getInstance(), R.string.power_get_other_error, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if(mType == RECORD) {
				int resolution = SettingManager.getInstance().getRecordResolution();
				// Index 0 of the returned pair is used as the width and index 1 as the height for
				// the chosen resolution setting.
				int[] resolutionWH = DisplayUtil.getResolution(getApplicationContext(), resolution);
				int screenW = resolutionWH[0];
				int screenH = resolutionWH[1];

				// 录屏路径
				File dirFile = new File(SettingManager.getInstance().getSaveDirectory());
				// mkdirs also creates any missing parent folders.
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				File saveFile = new File(dirFile,createFileName()); 
				
				/**
				 * 初始化视频录制: the recording engine takes the projection and this recording's settings
				 */
				RecordResourceInfo info = new RecordResourceInfo();
				info.setWidth(screenW);
				info.setHeight(screenH);
				// The cast applies to getBitRate() before the multiplication, so any fraction is
				// dropped first and the whole number is then scaled by one million; a setting of 8
				// gives 8000000.
				info.setBitrate((int)SettingManager.getInstance().getBitRate()*1000000);
				info.setDpi(AppInfo.screenDpi);
				info.setFrameRate(SettingManager.getInstance().getFrameRate());
				info.setSavePath(saveFile.getAbsolutePath());
				info.setRecordAudio(SettingManager.getInstance().isAddAudio());
				RecordModuleApplication.setApplication(getApplication());
				RecordControlManager.getInstance().setMediaProjection(mMediaProjection);
				RecordControlManager.getInstance().initRecordResource(info);
				// 开始录屏
				if (SettingManager.getInstance().isCountDown()) {
					// The activity finishes at once in both branches. The countdown keeps running
					// afterwards because its overlay uses the application's WindowManager and its
					// updates are posted to a main-looper handler.
					doCountDown();
					finishWithAnimation();
				} else {
					startRecord();
					finishWithAnimation();
				}
			} else {
				// Frame capture starts (ScreenshotHelper keeps the first frame the display delivers),
				// and the activity finishes at 1000 ms.
				UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.FLOAT_WINDOW_FAB_HIDE, null);
				startScreenshot();		
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finishWithAnimation();
					}
				}, 1000);
				
			}
		}
		
		
	}
	
	/**
	 * Finishes every tracked activity not yet destroyed, empties the list, then finishes itself
	 * and moves the task to the back. onDestroy runs after the list has been cleared, so its
	 * removeActivity finds nothing to remove.
	 */
	private void finishWithAnimation() {
		List<Activity> activities = ActivityMgr.getInstance().getActivities();
		for (Activity activity : activities) {
			if (activity != null && !activity.isDestroyed()) {
				activity.finish();
			}
		}
		ActivityMgr.getInstance().clearActivity();
		finish();
		moveTaskToBack(true);
	}
	
	private void startRecord() {
		// Saves the device's current show_touches value in SettingManager, or 0 when the setting
		// is missing, and then overwrites it with 1 or 0 from the user's show-touch option.
		int iBeforeTouch = 0;
		try {
			iBeforeTouch = Settings.System.getInt(getContentResolver(),"show_touches");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		SettingManager.getInstance().setUserBeforeTouchType(iBeforeTouch);
		boolean bShowTouch = SettingManager.getInstance().isShowTouch();
		int showTouch = 0;
		if (bShowTouch) {
			showTouch = 1;
		} else {
			showTouch = 0;
		}
		Settings.System.putInt(getContentResolver(),"show_touches", showTouch);
		boolean bIsFAB = SettingManager.getInstance().isShowFAB();
		if (bIsFAB) {
			UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.FLOAT_WINDOW_FAB_SHOW, null);
		}
		
		boolean bIsOpenCamera = SettingManager.getInstance().isOpenCamera();
		if (bIsOpenCamera) {
			Log.i(TAG, "添加摄像头");
			UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.FLOAT_WINDOW_CAMERA_SHOW, null);
		} 
		// Start events go to the logic observers before the UI observers, after the optional
		// floating button and camera overlays have been requested.
		LogicObserverManager.getInstance().notifyOrderPerformer(LogicObserverManager.SCREEN_RECORD_START, null);
		UiObserverManager.getInstance().notifyDataChanged(UiObserverManager.SCREEN_RECORD_START, null);
	}

	/**
	 * Number shown first. The timer counts it down, and the final step resets it to 4 for the next
	 * countdown.
	 */
	int countdownTimer = 4;
	TextView tv;
	WindowManager wm;
	/**
	 * Adds a red number overlay 50 dp above the bottom centre and ticks every second. Trace: the
	 * overlay starts at 4. The tick at 0 s posts an update and decrements to 3; the update reads
	 * the counter 50 ms later, after the decrement, so it shows 3. The ticks at 1 s and 2 s show 2
	 * and 1. The tick at 3 s sees 1, briefly shows 0, and 100 ms later removes the overlay and
	 * starts recording, about 3.1 s after the call.
	 */
	private void doCountDown() {
		tv = new TextView(GlobalApplication.getInstance());
		tv.setText(countdownTimer+"");
		tv.setTextSize(50); // 设置字体大小
		tv.setTextColor(Color.RED);
		wm = (WindowManager) GlobalApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		// The overlay type needs the overlay permission, and addView throws without it.
		wlp.type = MediaUtils.getOverlayWindowType();
		wlp.format = PixelFormat.RGBA_8888;
		// The window is neither focusable nor touch-modal, so touches outside this small window
		// still reach the apps below.
		wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wlp.width = DensityUtils.dp2px(getApplicationContext(), 40);
		wlp.height = DensityUtils.dp2px(getApplicationContext(), 100);
		wlp.y = DensityUtils.dp2px(getApplicationContext(), 50);
		wm.addView(tv, wlp);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 倒数一下动画完毕,反馈到主线程显示
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						tv.setText(countdownTimer + "");
					}
				}, 50);
				if (countdownTimer <= 1) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							wm.removeView(tv);
							startRecord();
							// cancel() resolves to the enclosing TimerTask, which stops further
							// ticks.
							cancel();
							countdownTimer = 4;
						}
					}, 100);
				}
				countdownTimer--;
			}
		}, 0, 1000);
	}

	/**
	 * Bound to the main looper, so runnables posted from the Timer thread touch the views on the
	 * UI thread.
	 */
	private android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper()){};
	@SuppressLint("NewApi") 
	private void startScreenshot() {
		Log.i(TAG, "开始外部截图");
		Toast.makeText(GlobalApplication.getInstance(), R.string.ScreenShotIng, Toast.LENGTH_SHORT).show();
		// The task is moved to the back before capture starts, so the frames that follow show what
		// lies behind this activity.
		moveTaskToBack(true);
		// The helper mirrors the full screen into an image reader, saves the first frame and stops
		// the projection, which it owns from here on.
		ScreenshotHelper.getInstance().takeScreenshot(GlobalApplication.getInstance(), mMediaProjection, "");
		// Set to null so that onDestroy does not stop a projection the helper now controls.
		mMediaProjection = null;
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		ActivityMgr.getInstance().removeActivity(this);
		// The projection is stopped only for screenshots. For recordings it was handed to
		// the recording engine and stays alive.
		if(mMediaProjection != null  &&  mType == SCREENSHOT) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}
		super.onDestroy();
	}
}
