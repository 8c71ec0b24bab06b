/*
 * Gets the user's consent for screen capture and turns it into a MediaProjection for a caller that
 * may have no activity. requestProjection stores a static ProjectionCallback and starts this
 * activity with "Bundle_Key" set to 1 in a new task. onCreate measures the display into static
 * fields, then launches the system consent prompt. onActivityResult builds the projection, records
 * resultState, notifies the callback and finishes. The callback stays registered across requests
 * until clearCallback runs.
 */
package com.pelnemex.screenrecord.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.R;

/**
 * android 5.0录屏入口
 */
public class MpHostForCastActivity extends Activity {
    private static String tag = "MpHostActivity";

    private MediaProjectionManager projectionManager;
    /**
     * Refreshed on every onCreate. ProjectionInfo copies densityDpi from here, so it reads zero
     * until this activity has been created once.
     */
    private static int screenWidth, screenHeight, densityDpi;
    /**
     * Holds the last granted projection. The local variable in onActivityResult is stored here
     * through this.mediaProjection.
     */
    private static MediaProjection mediaProjection;
    private static ProjectionCallback callback;
    private static Activity currentActivity;

    /**
     * Set by launch failures in onCreate and by the consent result. The shown code never resets it
     * to NORMAL.
     */
    private static ProjectionResult resultState = ProjectionResult.NORMAL;

    //设置一些参数
    private int targetWidth;
    private int targetHeight;

    public enum ProjectionResult {
        NORMAL,
        SUCCESS,
        FAIL,
        NO_PERMISSION,
        NO_SUPPORT,
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(tag, "onCreate");
        currentActivity = this;
        initScreenMetrics();//初始化屏幕参数
        // initScreenMetrics runs before this check, so the metrics are refreshed even for intents
        // that are ignored.
        int requestType = getIntent().getIntExtra("Bundle_Key", -1);
        if (requestType != 1) {
            finish();
            return;
        }
        // MediaProjectionManager exists from API 21 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                //5.0
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The consent prompt returns with request code 1, which onActivityResult handles.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
                Logger.info(tag, "onCreate 弹框!");
            } catch (ActivityNotFoundException ex) {
                Logger.error(ex, "MediaProjection start fail!->");
                Toast.makeText(getApplicationContext(), R.string.mp_not_support, Toast.LENGTH_SHORT).show();
                // NO_SUPPORT when no app can show the prompt, FAIL for any other exception. The
                // callback is not notified on either path.
                resultState = ProjectionResult.NO_SUPPORT;
                finish();
            } catch (Exception e) {
                Logger.error(e, "MediaProjection start fail2!->");
                resultState = ProjectionResult.FAIL;
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(tag, "onDestroy 该界面被关闭了！");
    }

    @SuppressLint("NewApi")
    private void initScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics, available from API 17, includes the system bar areas. Older devices use
        // getMetrics instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            wm.getDefaultDisplay().getMetrics(metrics);
        else
            wm.getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        densityDpi = metrics.densityDpi;

        int scale;
        // The width picks a divisor: 480 and below or above 1920 gives 8, (480,960] gives 2, and
        // (960,1920] gives 4. For example, 1080 gives 1080/4 = 270.
        if (screenWidth > 480 && screenWidth <= 960) {
            scale = 2;
        } else if (screenWidth > 960 && screenWidth <= 1920) {
            scale = 4;
        } else {
            scale = 8;
        }
        targetWidth = screenWidth / scale;
        targetHeight = screenHeight / scale;

        // Replaces the scaled size with a fixed width of 360 and a height that keeps the aspect
        // ratio. For 1080x2340: 360*2340/1080 = 780. Multiplying before dividing keeps the integer
        // result exact.
        targetWidth = 360;
        targetHeight = targetWidth * screenHeight / screenWidth;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(tag, "onActivityResult resultCode:" + resultCode + "requestCode:" + requestCode + "PID:" + android.os.Process.myPid());
        if (requestCode == 1) {
            // A null projection here is treated as refused consent.
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Logger.warn("media projection is null");
                resultState = ProjectionResult.NO_PERMISSION;
                if (callback != null) {
                    callback.onPermissionDenied();
                }
            } else {
                resultState = ProjectionResult.SUCCESS;
                this.mediaProjection = mediaProjection;
                if (callback != null) {
                    callback.onProjectionReady(mediaProjection);
                }
            }
        }
        // Finishes after any result, including request codes other than 1.
        finish();
    }

    /**
     * activity跳转申请录屏权限
     *
     * @param projectionCallback
     */
    public static void requestProjection(Context context, ProjectionCallback projectionCallback) {
        Log.d(tag, "getMediaProjection 111111 ：" + android.os.Process.myPid());
        // Replaced on each request. It keeps the caller's object alive until clearCallback.
        callback = projectionCallback;
        Intent intent = new Intent(context, MpHostForCastActivity.class);
        intent.putExtra("Bundle_Key", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void clearCallback() {
        MpHostForCastActivity.callback = null;
    }

    /**
     * The constructor fills in only densityDpi. The result, projection and size are left to the
     * caller.
     */
    public static class ProjectionInfo {
        public ProjectionResult result;
        public MediaProjection projection;
        public int width;
        public int height;
        public int densityDpi;


        public ProjectionInfo() {
            densityDpi = MpHostForCastActivity.densityDpi;
        }
    }

    public interface ProjectionCallback {
        void onProjectionReady(MediaProjection mediaProjection);
        void onPermissionDenied();
    }

}
