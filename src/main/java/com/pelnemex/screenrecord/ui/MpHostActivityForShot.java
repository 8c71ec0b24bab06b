/*
 * Hosts the system screen-capture consent dialog so a MediaProjection can be obtained from any
 * Context. start stores a static callback and launches this activity with a marker extra; onCreate
 * asks MediaProjectionManager for the capture intent, and onActivityResult turns the user's answer
 * into a projection handed to onGranted, or calls onCancelled. The static running flag keeps a
 * second start from launching while one is in progress, and the static state records how a failed
 * attempt ended. The activity finishes itself after each outcome without a transition animation.
 */
package com.pelnemex.screenrecord.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.R;

/**
 * 描述：截图MediaProjection寄生类（只用作传递MediaProjection）
 */

public class MpHostActivityForShot extends Activity {
    private static String TAG = "MpHostActivityForShot";

    private MediaProjectionManager projectionManager;
    /**
     * Static so start can hand it over before an instance exists; it stays set until the next
     * start replaces it.
     */
    private static ProjectionCallback callback;

    /**
     * Set in onCreate and cleared in onActivityResult or onDestroy; while true, start does
     * nothing.
     */
    static boolean running = false;
    private static Activity activeInstance;

    private static ShotState state = ShotState.NORMAL;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        running = true;
        activeInstance = this;
        Intent i = getIntent();
        int dataStart = i.getIntExtra("Bundle_Key", -1);
        // Only intents carrying the marker that start adds go on to request capture; any other
        // launch closes at once without a callback.
        if (dataStart != 1) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
                Logger.log(TAG, "onCreate 弹框!");
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.mp_not_support, Toast.LENGTH_SHORT).show();
                state = ShotState.NO_SUPPORT;
                if (callback != null) {
                    callback.onCancelled();
                }
                finish();
            } catch (Exception e) {
                state = ShotState.FAIL;
                if (callback != null) {
                    callback.onCancelled();
                }
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy 该界面被关闭了！");
        running = false;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        running = false;
        if (requestCode == 1) {
            // Returns null when the user declined, since the result code is then not RESULT_OK.
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Logger.logError("media projection is null");
                state = ShotState.NO_PERMISSION;
                if (callback != null) {
                    callback.onCancelled();
                }
            } else {
                if (callback != null) {
                    callback.onGranted(mediaProjection);
                }
            }
        }
        finish();
    }

    /**
     * 启动此Activity
     */
    public static void start(Context activity, ProjectionCallback callback) {
        if (running) {
            return;
        }
        MpHostActivityForShot.callback = callback;
        Intent intent = new Intent(activity, MpHostActivityForShot.class);
        intent.putExtra("Bundle_Key", 1);
        // Required when the Context passed in is not an Activity, such as a service or application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public interface ProjectionCallback {
        void onGranted(MediaProjection mediaProjection);

        void onCancelled();
    }

    public enum ShotState {
        NORMAL, //正常
        SUCCESS, //截图成功
        FAIL, //非正常退出
        NO_PERMISSION, //没有权限
        NO_SUPPORT //不支持
    }
}
