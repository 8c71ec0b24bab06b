/*
 * Shows and hides a square camera preview in a floating overlay window, driven by show and hide
 * messages from UiObserverManager, which init subscribes to. init must run first, since it records
 * the screen's short and long sides and the preview size. A touch listener turns drags into an
 * anchor position. A global layout listener re-reads the display rotation, rescales that anchor to
 * the new orientation and pushes it to the window. Every placement goes through filterParamsXY,
 * which clamps the window inside the current screen, so the anchor may lie outside the screen
 * while the window does not.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.pelnemex.screenrecord.mgr.UiObserverManager;
import com.pelnemex.screenrecord.util.Mylog;

import java.lang.reflect.Field;

/**
 * 摄像头浮窗管理
 */
public class CameraDisplayManager {
    private static final String TAG = "CameraFABManager";
    private Context mContext;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mCameraParams;
    private CameraView mCameraview;
    /**
     * Side of the square preview in pixels, a quarter of the screen's short side, fixed by init.
     */
    private int mCameraWidth;
    /**
     * Short and long screen sides as read in init, whatever the orientation then; the current pair
     * below is these, swapped in landscape.
     */
    private int mScreenOriginalWidth;
    private int mScreenOriginalHeight;
    private int mScreenCurrentWidth;
    private int mScreenCurrentHeight;
    /**
     * Touch point inside the view at ACTION_DOWN, kept so a drag moves the window with the finger
     * instead of snapping its corner under it.
     */
    private float downInViewX;
    private float downInViewY;
    private float curInScreenX;
    private float curInScreenY;
    // 根据屏幕旋转相应修改坐标系统
    private int mCurrentRotation = -1;
    /**
     * Wanted window position before clamping; it survives rotations and is rescaled by
     * initViewPosition.
     */
    private int mAnchorX;
    private int mAnchorY;
    //状态栏高度
    private static int mStatusBarHeight = 0;

    private CameraDisplayManager() {
    }

    /**
     * The holder class loads on the first call, so the instance is created lazily, and JVM class
     * initialization makes that thread-safe.
     */
    public static CameraDisplayManager getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        public static final CameraDisplayManager INSTANCE = new CameraDisplayManager();
    }

    /**
     * Example: a 1080x1920 display in either orientation gives short side 1080, long side 1920 and
     * a 270 pixel preview.
     */
    public void init(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mCameraParams = new WindowManager.LayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        mScreenOriginalWidth = height > width ? width : height;
        mScreenOriginalHeight = height > width ? height : width;
        mCameraWidth = mScreenOriginalWidth / 4;
        initViewPosition();
        UiObserverManager.getInstance().registerObserver(mUiDataObserver);
    }

    /**
     * Works only when the rotation differs from the last one seen; the -1 start value makes the
     * first call always run. Rotations 0 and 180 use the short side as width, 90 and 270 swap the
     * pair.
     */
    private void initViewPosition() {
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        if (mCurrentRotation != rotation) {
            Log.i(TAG, "initViewPosition");
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                mScreenCurrentWidth = mScreenOriginalWidth;
                mScreenCurrentHeight = mScreenOriginalHeight;
            } else {
                mScreenCurrentWidth = mScreenOriginalHeight;
                mScreenCurrentHeight = mScreenOriginalWidth;
            }

            // 按新旧方向的可移动范围等比换算锚点
            int lastAnchorX = mAnchorX;
            int lastAnchorY = mAnchorY;
            // Each anchor is scaled from the free range of the swapped dimensions to the free
            // range of the new ones. Example with 1080x1920 and a 270 preview, turning to
            // landscape: x 405 becomes 1650*405/810 = 825 and y 1186 becomes 810*1186/1650 = 582
            // by integer division.
            mAnchorX = (mScreenCurrentWidth - mCameraWidth) * lastAnchorX / (mScreenCurrentHeight - mCameraWidth);
            mAnchorY = (mScreenCurrentHeight - mCameraWidth) * lastAnchorY / (mScreenCurrentWidth - mCameraWidth);

            mCurrentRotation = rotation;
        }
    }

    private UiObserverManager.IUiDataObserver<Object> mUiDataObserver = new UiObserverManager.IUiDataObserver<Object>() {
        @Override
        public void onDataChanged(int msgType, Object info) {
            switch (msgType) {
                case UiObserverManager.FLOAT_WINDOW_CAMERA_SHOW:
                    // 显示摄像头浮窗
                    addCamera();
                    break;
                case UiObserverManager.FLOAT_WINDOW_CAMERA_HIDE:
                    // 移除摄像头浮窗
                    removeCamera();
                    break;
            }

        }
    };

    /**
     * Show requests do nothing while a view exists. With no camera the view is kept but never
     * attached, so later show requests also do nothing until removeCamera drops it.
     */
    private void addCamera() {
        if (mCameraview == null) {
            mCameraview = new CameraView(mContext, mCameraWidth, mCameraWidth);
            if (Camera.getNumberOfCameras() == 0) {
                Mylog.e("\u65e0\u53ef\u7528\u6444\u50cf\u5934");
            } else {
                mCameraview.setOnTouchListener(mTouchListener);

                // This window type needs the overlay permission. If addView throws, the error is
                // printed and the view dropped, so a later show request tries again.
                mCameraParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                // 设置图片格式，效果为背景透明
                mCameraParams.format = PixelFormat.RGBA_8888;

                // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
                mCameraParams.flags = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                // 调整悬浮窗口至左上角
                mCameraParams.gravity = Gravity.START | Gravity.TOP;
                // X来设置偏移的值
                mCameraParams.x = 0;
                // Y来设置偏移的值
                mCameraParams.y = (int) (mScreenOriginalHeight * (Math.sqrt(5) - 1) / 2);
                // The start y is the long side times (sqrt(5)-1)/2, about 0.618, so a 1920 long
                // side gives 1186. Each new view resets the anchor to this start position.
                mAnchorY = mCameraParams.y;
                mAnchorX = mCameraParams.x;
                Log.i(TAG, "mCameraParams.y:" + mCameraParams.y + "mScreenOriginalHeight:" + mScreenOriginalHeight);
                mCameraParams.width = mCameraWidth;
                mCameraParams.height = mCameraWidth;

                try {
                    mWindowManager.addView(mCameraview, mCameraParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    mCameraview = null;
                    return;
                }

                // Each layout pass, including the one after a rotation, re-checks the rotation and
                // reapplies the anchor; the null check skips passes after removal.
                mCameraview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mCameraview != null) {
                            initViewPosition();
                            updateViewPosition();
                        }
                    }
                });
            }
        }
    }

    //实现浮动窗口位置实时更新（即实现拖动浮动窗口的功能）
    private void updateViewPosition() {
        // The anchor is copied into the layout params and clamped there, so the anchor itself
        // stays unclamped.
        if (mCameraview != null) {
            mCameraParams.x = mAnchorX;
            mCameraParams.y = mAnchorY;
            filterParamsXY();

            Log.i(TAG, "updateViewPosition mCameraParams.y:" + mCameraParams.y);
            mWindowManager.updateViewLayout(mCameraview, mCameraParams);
        }
    }

    /**
     * Clamps x into 0..currentWidth-viewWidth and y into 0..currentHeight-statusBar-viewHeight.
     * Each upper bound is applied after its lower bound, so a view larger than the range would end
     * up at a negative value. Example: width 1080 and a 270 view cap x at 810.
     */
    private void filterParamsXY() {
        //过滤不合法的坐标
        if (mCameraParams != null) {
            if (mCameraParams.y < 0) {
                mCameraParams.y = 0;
            }
            if (mCameraParams.y > mScreenCurrentHeight - getStatusBarHeight(mContext) - mCameraview.getHeight()) {
                mCameraParams.y = mScreenCurrentHeight - getStatusBarHeight(mContext) - mCameraview.getHeight();
            }
            if (mCameraParams.x < 0) {
                mCameraParams.x = 0;
            }
            if (mCameraParams.x > mScreenCurrentWidth - mCameraview.getWidth()) {
                mCameraParams.x = mScreenCurrentWidth - mCameraview.getWidth();
            }
        }
    }

    private void removeCamera() {
        if (mCameraview != null && mWindowManager != null) {
            Log.d(TAG, "removeCamera()");
            // The camera is released before the view is detached. Clearing the field lets
            // addCamera build a new view. A view never attached (no camera) is only dropped.
            mCameraview.releaseCamera();
            if (mCameraview.getParent() != null) {
                mWindowManager.removeView(mCameraview);
            }
            mCameraview = null;
        }
    }

    /**
     * Returning true consumes every event, so the view keeps getting the whole gesture and its own
     * onTouchEvent never runs.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 获取相对View的坐标，即以此View左上角为原点
                    downInViewX = event.getX();
                    downInViewY = event.getY();

                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "MotionEvent.ACTION_MOVE:");
                    curInScreenX = event.getRawX(); //获取相对屏幕的坐标，即以屏幕左上角为原点
                    curInScreenY = event.getRawY();

                    // The new corner is the finger's raw screen position minus its offset in the
                    // view, and y also drops the status bar height. Example: a finger at 500,900,
                    // pressed 100,50 into the view, with a 63 pixel bar gives the anchor 400,787.
                    mAnchorX = (int) (curInScreenX - downInViewX);
                    mAnchorY = (int) (curInScreenY - downInViewY - getStatusBarHeight(mContext));
                    updateViewPosition();
                    break;
            }
            return true;
        }
    };

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight(Context context) {
        // Reads the resource id by reflection and caches the pixel size in a static field. 0 means
        // not read yet, so a failed lookup is retried on each call and returns 0.
        if (mStatusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                mStatusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mStatusBarHeight;
    }
}
