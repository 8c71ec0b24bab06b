package com.pelnemex.screenrecord.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.mgr.LogicObserverManager;
import com.pelnemex.screenrecord.mgr.SettingManager;
import com.pelnemex.screenrecord.mgr.UiObserverManager;
import com.pelnemex.screenrecord.recorder.ScreenRecorder;
import com.pelnemex.screenrecord.util.Constanst;
import com.pelnemex.screenrecord.util.DisplayUtil;
import com.pelnemex.screenrecord.util.DateShowUtil;
import com.pelnemex.screenrecord.util.Mylog;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks for screen-capture permission, then either starts a recording or takes one screenshot,
 * chosen by TYPE_KEY.
 */
public class GetRecordActivity extends Activity {
	public final static String TYPE_KEY = "getRecord_type_key";
	public final static int RECORD = 1;
	public final static int SCREENSHOT = 2;
	private static final String TAG = "GetRecordActivity";
	private int mType;
	private final int SCREEN_REQUEST_CODE = 1;
	
	private MediaProjectionManager mMediaProjectionManager;
	private MediaProjection mMediaProjection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.i(TAG, "onCreate");
		// A missing extra means RECORD.
		mType = getIntent().getIntExtra(TYPE_KEY, RECORD);
		mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
		/**
		 * MediaProjection requires permission to capture screen content, screen
		 * contents security
		 */
		startActivityForResult(captureIntent, SCREEN_REQUEST_CODE);
		
		// Registered so finishWithAnimation can finish this one together with the other tracked
		// activities.
		ActivityMgr.getInstance().addActivity(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		super.onNewIntent(intent);
	}

	public String createFileName(){
		// Example name: ScreenRecord_<yyyyMMdd>_<HHmmss>.mp4. The name only changes once per
		// second, so two starts within the same second get the same name.
		return "ScreenRecord_"+DateShowUtil.getFormatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss")+".mp4";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult requestCode:"+requestCode+"resultCode:"+resultCode);
		if(requestCode == SCREEN_REQUEST_CODE) {
			// If the user refuses or cancels, nothing is captured and the activity closes.
			if(resultCode != RESULT_OK) {
				Toast.makeText(GlobalApplication.getInstance(), R.string.power_get_error, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// getMediaProjection can return null; that case shows a different error.
			mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
			if(mMediaProjection == null) {
				Toast.makeText(GlobalApplication.getInstance(), R.string.power_get_other_error, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if(mType == RECORD) {
				// The resolution setting becomes a {width, height} pair.
				int resolution = SettingManager.getInstance().getRecordResolution();
				int[] ResolutionWH = DisplayUtil.getResolution(getApplicationContext(), resolution);
				int mScreenW = ResolutionWH[0];
				int mScreenH = ResolutionWH[1];

				// 录屏路径
				File dirFile = new File(SettingManager.getInstance().getSaveDirectory());
				// The folder must exist before the recorder can create the file in it.
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				// The recorder is given the bit rate setting times 1,000,000, for example 4 gives
				// 4,000,000 bps. The cast applies before the multiply, so any fraction of the
				// setting is dropped.
				File saveFile = new File(dirFile,createFileName()); 
				
				/**
				 * 初始化视频录制
				 */
				ScreenRecorder.getInstance().init(mMediaProjection, mScreenW, mScreenH, (int)SettingManager.getInstance().getBitRate()*1000000, Constanst.mScreenDpi,
						SettingManager.getInstance().getFrameRate(), saveFile.getAbsolutePath(),SettingManager.getInstance().isAddAudio());
				// 开始录屏
				if (SettingManager.getInstance().isCountDown()) {
					// The activity finishes at once while the overlay and timer keep running on
					// the app context and main-thread handler. Recording starts when the count
					// ends.
					doCountDown();
					finishWithAnimation();
				} else {
					startRecord();
					finishWithAnimation();
				}
			} else {
				// Frame capture starts, a frame is grabbed after 500 ms once the display has had
				// time to deliver one, and the activity finishes at 1000 ms.
				UiObserverManager.getInstance().notifyDataChanged(39, null);
				start_screen();		
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						takeScreenshot();
					}
				}, 500);
				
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
	 * Finishes every tracked activity including this one, empties the list, and sends the task to
	 * the background.
	 */
	private void finishWithAnimation() {
		List<Activity> activities = ActivityMgr.getInstance().getActivities();
		for (Activity activity : activities) {
			// Skips null entries and entries that are already destroyed.
			if (activity != null && !activity.isDestroyed()) {
				activity.finish();
			}
		}
		ActivityMgr.getInstance().clearActivity();
		finish();
		moveTaskToBack(true);
	}
	
	private void startRecord() {
		int iBeforeTouch = 0;
		try {
			// The current "show_touches" value is kept in SettingManager before it is overwritten.
			// If the setting is absent, 0 is stored.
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
		// Settings.System.putInt needs WRITE_SETTINGS and throws SecurityException without it.
		Settings.System.putInt(getContentResolver(),"show_touches", showTouch);
		boolean bIsFYB = SettingManager.getInstance().isShowFAB();
		if (bIsFYB) {
			UiObserverManager.getInstance().notifyDataChanged(37, null);
		}
		
		boolean bIsOpenCamera = SettingManager.getInstance().isOpenCamera();
		if (bIsOpenCamera) {
			Log.i(TAG, "添加摄像头");
			UiObserverManager.getInstance().notifyDataChanged(33, null);
		} 
		LogicObserverManager.getInstance().notifyOrderPerformer(3, null);
		UiObserverManager.getInstance().notifyDataChanged(3, null);
	}

	/**
	 * Countdown trace: the view first shows 4. Each tick posts a text refresh 50 ms later, but the
	 * field is decremented before that refresh runs, so the view shows 3 at 50 ms, 2 at 1050 ms, 1
	 * at 2050 ms and 0 at 3050 ms. Recording starts at about 3100 ms.
	 */
	int countdownTimer = 4;
	TextView tv;
	WindowManager wm;
	private void doCountDown() {
		tv = new TextView(GlobalApplication.getInstance());
		tv.setText(countdownTimer+"");
		tv.setTextSize(50); // 设置字体大小
		tv.setTextColor(Color.RED);
		wm = (WindowManager) GlobalApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		// TYPE_SYSTEM_ALERT needs the overlay permission, and addView throws without it.
		wlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wlp.format = PixelFormat.RGBA_8888;
		wlp.flags = 8389160;
		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// The overlay box is 40 by 100 dp, placed 50 dp above the bottom edge.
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
							// This cancel is the enclosing TimerTask's, which stops further ticks.
							// Resetting to 4 lets the next countdown start fresh.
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
	 * Bound to the main looper, so timer-thread callbacks touch views on the UI thread.
	 */
	private android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper()){};
	VirtualDisplay mVirtualDisplay;
	ImageReader mImageReader;
	@SuppressLint("NewApi") 
	private void start_screen() {
		Log.i(TAG, "开始外部截图");
		Toast.makeText(GlobalApplication.getInstance(), R.string.ScreenShotIng, Toast.LENGTH_SHORT).show();
		// Moves the app's task to the back so it leaves the screen before capture.
		moveTaskToBack(true);
		// RGBA_8888 here matches the ARGB_8888 bitmap that the pixels are copied into. The size is
		// the full screen, not the record resolution.
		mImageReader =  ImageReader.newInstance(Constanst.mScreenWidth, Constanst.mScreenHeight, PixelFormat.RGBA_8888, 5);
		mVirtualDisplay = mMediaProjection.createVirtualDisplay("GetRecordActivity-apowersoftrecord-screenshot-display", 
				Constanst.mScreenWidth, Constanst.mScreenHeight, Constanst.mScreenDpi, 16, 
				mImageReader.getSurface(), null, new Handler(Looper.getMainLooper()));
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		ActivityMgr.getInstance().removeActivity(this);
		if(mVirtualDisplay != null) {
			mVirtualDisplay.release();
			mVirtualDisplay = null;
		}
		if(mImageReader != null) {
			mImageReader.close();
			mImageReader = null;
		}
		// The projection is stopped only for screenshots. For recordings it was handed to
		// ScreenRecorder and stays alive.
		if(mMediaProjection != null  &&  mType == SCREENSHOT) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi") 
	public void takeScreenshot() {
		int width = Constanst.mScreenWidth;
		int height = Constanst.mScreenHeight;
		long time = System.currentTimeMillis();
		if(mImageReader == null) {
			Log.i(TAG, "mImageReader is null !");
			// A reader created here has no display attached, so it holds no image and the
			// null-image path follows.
			mImageReader =  ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 5);
		}
		
		// Takes the newest frame and drops older ones. Returns null if no frame has arrived yet.
		final Image image = mImageReader.acquireLatestImage();
		if(image == null) {
			Mylog.e(TAG, "takeScreenshot image is null!!");
			Toast.makeText(GlobalApplication.getInstance(), R.string.screenshot_error_tips, Toast.LENGTH_SHORT).show();
			UiObserverManager.getInstance().notifyDataChanged(37, null);
			return;
		}
		
		Image.Plane[] planes = image.getPlanes();
		if(planes == null || planes.length == 0 || planes[0].getBuffer() == null) {
			Mylog.e(TAG, "takeScreenshot planes is null or buffer is null!!");
			Toast.makeText(GlobalApplication.getInstance(), R.string.screenshot_error_tips, Toast.LENGTH_SHORT).show();
			UiObserverManager.getInstance().notifyDataChanged(37, null);
			return;
		}
		
		int pixelStride = planes[0].getPixelStride();  
		int rowStride = planes[0].getRowStride();
		// Rows can be wider than the image. For example, width 1080, pixelStride 4 and rowStride
		// 4352 give 32 bytes of padding, so the bitmap is 1088 wide and is cropped back to 1080.
		int rowPadding = rowStride - pixelStride * width;
		Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
		ByteBuffer buffer = planes[0].getBuffer();
		((Buffer) buffer).rewind();
		bitmap.copyPixelsFromBuffer(buffer);				
		// Closing the image frees the reader slot, since the bitmap already holds the copied
		// pixels.
		image.close();
		
		if (rowPadding > 0) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
		}
		
		if(bitmap != null) {
			String strPath = MediaUtils.saveBitmap(bitmap,GlobalApplication.getInstance(),false,"", true);
			// Scanning makes the saved file appear in the media store.
			MediaScannerConnection.scanFile(GlobalApplication.getInstance(),
                    new String[]{strPath},
                    null,
                    null);
			Toast.makeText(GlobalApplication.getInstance(), getString(R.string.save_pic_path) + ":" + strPath, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(GlobalApplication.getInstance(), R.string.screenshot_error_tips, Toast.LENGTH_SHORT).show();
		}	
		// This is the same notification the error paths send, so it is sent on success and on
		// failure.
		UiObserverManager.getInstance().notifyDataChanged(37, null);
		Log.i(TAG, "生成bitmap时间："+(System.currentTimeMillis()-time)+"ms");
	}
}
