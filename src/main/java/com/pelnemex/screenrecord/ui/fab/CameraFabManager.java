/*
 * Shows the live camera feed in a floating overlay window and keeps it sized, faded and placed
 * from SettingManager values. Three EventDispatcher events become handler messages on the main
 * looper, and those messages show, remove or resize the window. showCamera fills one shared
 * LayoutParams and adds either a CameraView or a CameraPreviewView; if the preview view reports a
 * failure, a CameraView replaces it. Dragging and display rotation both write offsetX and offsetY,
 * which updateViewPosition clamps to the display and applies. init supplies the context and window
 * manager and registers the listener; removeAllViews saves the position that the next showCamera
 * reads back.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelnemex.common.PermissionChecker;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.activity.PermissionsActivity;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.callback.CameraCallback;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.lang.reflect.Field;

/**
 * 打开摄像头悬浮窗口，为悬浮显示窗口显示实时视频。窗口尺寸分为大中小3个规格。
 */

public class CameraFabManager {

    /**
     * Set by init and used for permission checks, toasts, view creation and resource lookups.
     */
    private Context context;
    private CameraView cameraView;
    /**
     * One params object is shared by whichever view is shown; its x and y are the window position
     * that removeAllViews saves.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * Static cache for getStatusBarHeight; 0 means not read yet, so a failed read is tried again
     * on the next call.
     */
    private static int statusBarHeight;

    private int cameraWidth; //根据尺寸大中小定义的预览窗口大小(此处为宽度)
    private int cameraHeight; //根据尺寸大中小定义的预览窗口大小(此处为高度)
    /**
     * Touch point inside the view at ACTION_DOWN, subtracted from the raw screen point while
     * dragging.
     */
    private float downX;
    private float downY;
    private float rawX;
    private float rawY;
    /**
     * Wanted window origin, set by dragging, by showCamera from the saved position and by rotation
     * rescaling, then applied by updateViewPosition.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Display size for the current rotation, set by initViewPosition and used as the clamp bounds.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * -1 means no rotation recorded yet; the layout listeners compare against it to detect a turn
     * of the display.
     */
    private int lastRotation = -1;
    private CameraPreviewView previewView;

    @SuppressWarnings("Convert2Lambda")
    private EventDispatcher.Listener<Object> eventListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int event, Object value) {
            switch (event) {
                case 33:
                    handler.sendEmptyMessage(MSG_SHOW);
                    break;
                case 35:
                    handler.sendEmptyMessage(MSG_REMOVE);
                    break;
                case 37:
                    handler.sendEmptyMessage(MSG_UPDATE);
                    break;
            }
        }
    };

    private final int MSG_SHOW = 1;
    private final int MSG_REMOVE = 2;
    private final int MSG_UPDATE = 3;
    private final int msgSpare1 = 4;
    private final int msgSpare2 = 5;

    /**
     * Runs on the main looper, where all WindowManager add, update and remove calls for these
     * overlays are made.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW:
                    showCamera();
                    break;
                case MSG_REMOVE:
                    removeAllViews();
                    break;
                case MSG_UPDATE:
                    // layoutParams is null until init, so an update before init does nothing.
                    if (layoutParams == null) {
                        return;
                    }

                    // Only size and alpha are refreshed; the position is kept and is not clamped
                    // again.
                    updateCameraSize();
                    layoutParams.width = cameraWidth;
                    layoutParams.height = cameraHeight;
                    //设置当前透明度
                    layoutParams.alpha = getViewAlpha();
                    //刷新窗口
                    if (cameraView != null) {
                        windowManager.updateViewLayout(cameraView, layoutParams);
                    }
                    if (previewView != null) {
                        windowManager.updateViewLayout(previewView, layoutParams);
                    }
                    break;
            }
        }
    };

    /**
     * The holder class creates the single instance lazily, on the first getInstance call.
     */
    private static class SingletonHolder {
        public static final CameraFabManager INSTANCE = new CameraFabManager();
    }

    public static CameraFabManager getInstance() {
        return CameraFabManager.SingletonHolder.INSTANCE;
    }

    private CameraFabManager() {

    }

    /**
     * Fetches the WindowManager, creates the shared params, computes the size and records the
     * current rotation before registering for events. The offsets are still 0 here, so the
     * rescaling in initViewPosition leaves them at 0.
     */
    public void init(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        updateCameraSize();
        initViewPosition(windowManager.getDefaultDisplay().getRotation());
        EventDispatcher.getInstance().addListener(eventListener);
    }

    /**
     * Width is a fraction of AppInfo.screenWidth chosen by the size setting, and height follows
     * from the scale setting. For example 1080 with size 0 gives 360, and scale 1 then gives
     * 360*16/9=640. An unknown setting leaves the previous value, which is 0 before any match.
     */
    private void updateCameraSize() {
        //根据取得的设置值设置窗口大小
        switch (SettingManager.getInstance().getCameraSize()) {
            case 0:
                cameraWidth = AppInfo.screenWidth / 3;
                Log.i("CameraFABManager", "iSizeType:大");
                break;
            case 1:
                cameraWidth = AppInfo.screenWidth / 4;
                Log.i("CameraFABManager", "iSizeType:中");
                break;
            case 2:
                cameraWidth = AppInfo.screenWidth / 5;
                Log.i("CameraFABManager", "iSizeType:小");
                break;
            default:
                break;
        }
        //根据取得的设置值设置窗口比例并相应设置高度
        int iScaleType = SettingManager.getInstance().getCameraScale();
        Log.i("CameraFABManager", "iScaleType:" + iScaleType);
        switch (iScaleType) {
            case 0:
                cameraHeight = (cameraWidth * 4) / 3;
                break;
            case 1:
                cameraHeight = (cameraWidth * 16) / 9;
                break;
            case 2:
                cameraHeight = cameraWidth;
                break;
            default:
                break;
        }

        Log.i("CameraFABManager", "Camera size :" + cameraWidth + "/" + cameraHeight);
    }


    /**
     * True while either view field is set; both fields are cleared on removal or when adding the
     * window fails.
     */
    public boolean isCameraShowing() {
        return previewView != null || cameraView != null;
    }

    /**
     * Only unregisters the listener; a window that is shown stays as it is.
     */
    public void release() {
        EventDispatcher.getInstance().removeListener(eventListener);
    }

    /**
     * 初始化视图所在位置。
     */
    private void initViewPosition(int rotation) {
        Log.i("CameraFABManager", "initViewPosition");
        // Rotations 0 and 180 use AppInfo.screenWidth as the width; other rotations swap the two values.
        if ((rotation == android.view.Surface.ROTATION_0)
                || (rotation == android.view.Surface.ROTATION_180)) {
            displayWidth = AppInfo.screenWidth;
            displayHeight = AppInfo.screenHeight;
        } else {
            displayWidth = AppInfo.screenHeight;
            displayHeight = AppInfo.screenWidth;
        }

        // Rescales the old offsets to the new bounds, multiplying before the integer division. For
        // example, 1080x1920 with cameraWidth 360 turned by 90 degrees makes offsetX 360 into
        // 360*1560/720=780 and offsetY 1000 into 1000*720/1560=461. The checks skip a division by
        // zero and keep the old offset then.
        int lastOffsetX = offsetX;
        int lastOffsetY = offsetY;
        if (displayHeight - cameraWidth != 0) {
            offsetX = lastOffsetX * (displayWidth - cameraWidth) / (displayHeight - cameraWidth);
        }
        if (displayWidth - cameraWidth != 0) {
            offsetY = lastOffsetY * (displayHeight - cameraWidth) / (displayWidth - cameraWidth);
        }

        // Stored so the global layout listeners rerun this only when the rotation really changes.
        lastRotation = rotation;
    }

    /**
     * 开启展示摄像头的悬浮窗口。
     */

    private void showCamera() {

        //获取权限判断
        //没有权限打开摄像头提示
        if (PermissionChecker.lacksPermissions(context, Manifest.permission.CAMERA)) {
            PermissionsActivity.start(context, false, Manifest.permission.CAMERA);
            return;
        }

        // At most one camera window is kept; showing again while one exists does nothing.
        if (cameraView != null || isCameraShowing()) {
            return;
        }

        // Size is read again, so settings changed while the window was hidden take effect.
        updateCameraSize();

        layoutParams.type = MediaUtils.getOverlayWindowType();

        layoutParams.format = PixelFormat.RGBA_8888;

        layoutParams.alpha = getViewAlpha();//透明度，CameraTran 0-4


        //设置小悬浮窗的Flags并允许悬浮窗内容响应外部点击
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // START|TOP makes x and y offsets from the top-left corner, which the drag and clamp code
        // assume.
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        //根据取得的上次拖拽后设置的坐标值设置窗口位置
        String sCameraPosition = SettingManager.getInstance().getCameraPosition();
        // The stored position is "x_y". A missing or non-numeric part falls back to x=0 and y near
        // 0.618 of AppInfo.screenHeight minus half the height. For example, 1920 and 480 give y=946.
        String[] sCameraXY = sCameraPosition.split("_");
        try {
            layoutParams.x = Integer.valueOf(sCameraXY[0]);
            layoutParams.y = Integer.valueOf(sCameraXY[1]);
        } catch (Exception e) {
            layoutParams.x = 0;
            layoutParams.y = (int) (AppInfo.screenHeight * (Math.sqrt(5) - 1) / 2.0 - cameraHeight / 2);
        }

        // The parsed position becomes the current offsets, so later rotation rescaling and drags
        // start from it.
        offsetY = layoutParams.y;
        offsetX = layoutParams.x;

        Log.i("CameraFABManager", "mCameraParams.y:" + layoutParams.y + "Constant.mScreenHeight:" + AppInfo.screenHeight);

        layoutParams.width = cameraWidth;
        layoutParams.height = cameraHeight;

        Log.i("CameraFABManager", "mCameraWidth:" + cameraWidth + "mCameraH:" + cameraHeight);

        // When the upper-cased Build.MANUFACTURER equals this string, CameraView is used at once.
        // All other devices try CameraPreviewView first, which falls back to CameraView on
        // failure.
        if ("HUAWEI".equals(Build.MANUFACTURER.toUpperCase())) {
            createCameraView();
        } else {
            createPreviewView();
        }
    }

    private void createCameraView() {
        cameraView = new CameraView(context, cameraWidth, cameraHeight);
        // Each failure callback waits 500 ms on the main handler, then shows a toast and removes
        // the view, which releases its camera.
        cameraView.setCallback(new CameraCallback() {
            @Override
            public void onOpenFailed() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.camera_cannot_open, Toast.LENGTH_SHORT).show();
                        removeCameraView();
                    }
                }, 500);
            }

            @Override
            public void onConfigureFailed() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.camera_configure_failed, Toast.LENGTH_SHORT).show();
                        removeCameraView();
                    }
                }, 500);
            }

            @Override
            public void onError() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.use_camera_error, Toast.LENGTH_SHORT).show();
                        removeCameraView();
                    }
                }, 500);
            }
        });
        cameraView.setOnTouchListener(touchListener);

        // If adding the window throws, the error is logged and the field cleared, so a later show
        // call tries again.
        try {
            windowManager.addView(cameraView, layoutParams);
        } catch (Exception e) {
            Logger.error(e, "your system cannot allow us use fab");
            cameraView = null;
            return;
        }
        // After each layout pass, a changed rotation recomputes the bounds and offsets and applies
        // the position again. The null check covers layout passes after the view has been removed.
        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cameraView == null) {
                    return;
                }

                int rotation = windowManager.getDefaultDisplay().getRotation();
                if (lastRotation != rotation) {
                    initViewPosition(rotation);
                    updateViewPosition();
                }
            }
        });
    }

    /**
     * Removes the window first, then releases the camera and clears the field; a failed removal is
     * only printed, and the release still runs.
     */
    private void removeCameraView() {
        if (cameraView == null) {
            return;
        }

        try {
            windowManager.removeView(cameraView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cameraView.releaseCamera();
        cameraView = null;
    }

    /**
     * Same order as removeCameraView, applied to the preview view.
     */
    private void removePreviewView() {
        if (previewView != null) {
            try {
                windowManager.removeView(previewView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            previewView.releaseCamera();
            previewView = null;
        }
    }

    private void createPreviewView() {
        previewView = new CameraPreviewView(context);
        // After any preview failure and a 500 ms wait, the preview is replaced by a CameraView
        // that uses the same params and position.
        previewView.setCallback(new CameraCallback() {
            @Override
            public void onOpenFailed() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The preview view is removed and its camera released before CameraView is
                        // created, so the two views never coexist.
                        removePreviewView();
                        createCameraView();
                    }
                }, 500);
            }

            @Override
            public void onConfigureFailed() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removePreviewView();
                        createCameraView();
                    }
                }, 500);
            }

            @Override
            public void onError() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removePreviewView();
                        createCameraView();
                    }
                }, 500);
            }
        });
        // Both views share one touch listener and so one set of drag fields.
        previewView.setOnTouchListener(touchListener);
        Log.i("CameraFABManager", "mCameraWidth:" + cameraWidth + "mCameraH:" + cameraHeight);
        try {
            windowManager.addView(previewView, layoutParams);
        } catch (Exception e) {
            Logger.error(e, "your system cannot allow us use fab");
            previewView = null;
            return;
        }
        // Same rotation check as the CameraView layout listener.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (previewView == null) {
                    return;
                }

                int rotation = windowManager.getDefaultDisplay().getRotation();
                if (lastRotation != rotation) {
                    initViewPosition(rotation);
                    updateViewPosition();
                }
            }
        });
    }

    /**
     * ACTION_DOWN records the touch point inside the view. Each ACTION_MOVE places the window
     * origin at the raw screen point minus that point and minus the status bar height. Returning
     * true consumes every event, so the view receives the whole gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint({"ClickableViewAccessibility"})
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:

                    // With moving turned off, moves are still consumed, but the window stays where
                    // it is.
                    if (!SettingManager.getInstance().isCameraMove()) {
                        return true;
                    }

                    Log.i("CameraFABManager", "MotionEvent.ACTION_MOVE:");
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    offsetX = (int) (rawX - downX);
                    offsetY = (int) (rawY - downY - getStatusBarHeight(context));

                    updateViewPosition();

                    break;
                default:
                    break;
            }
            return true;
        }
    };

    //获取设置中透明度对应的值
    private float getViewAlpha() {
        float viewAlpha;
        // Each step from 0 to 4 lowers alpha by 51/255, giving 1, 0.8, 0.6, 0.4 and 0.2; any other
        // value gives full opacity.
        switch (SettingManager.getInstance().getCameraTran()) { //0-4
            case 0:
                viewAlpha = 1f;
                break;
            case 1:
                viewAlpha = 1 - 51f / 255;
                break;
            case 2:
                viewAlpha = 1 - 102f / 255;
                break;
            case 3:
                viewAlpha = 1 - 153f / 255;
                break;
            case 4:
                viewAlpha = 1 - 204f / 255;
                break;
            default:
                viewAlpha = 1f;
                break;
        }
        return viewAlpha;
    }


    /**
     * Copies the offsets into the shared params, clamps them and lays out whichever view exists;
     * CameraView is told of the move first through onPositionChanged.
     */
    private void updateViewPosition() {
        if (cameraView == null && previewView == null) {
            return;
        }

        layoutParams.x = offsetX;
        layoutParams.y = offsetY;
        clampViewPosition();
        //刷新视图所在的位置
        if (cameraView != null) {
            cameraView.onPositionChanged();
            windowManager.updateViewLayout(cameraView, layoutParams);
        }
        if (previewView != null) {
            windowManager.updateViewLayout(previewView, layoutParams);
        }
    }

    // view宽高如果超出屏幕外，往回位移，确保在屏幕内。
    private void clampViewPosition() {
        if (layoutParams == null) {
            return;
        }

        // The size comes from the measured view and is 0 before its first layout; if both views
        // exist, the preview's size wins.
        int viewHeight = 0;
        int viewWidth = 0;
        if (cameraView != null) {
            viewWidth = cameraView.getWidth();
            viewHeight = cameraView.getHeight();
        }
        if (previewView != null) {
            viewWidth = previewView.getWidth();
            viewHeight = previewView.getHeight();
        }

        if (layoutParams.y < 0) {
            layoutParams.y = 0;
        }
        // y is raised to 0 first and then cut down, so a negative upper bound wins. For example a
        // 1920 high display, a 72 px status bar and a 480 px view give a largest y of 1368.
        if (layoutParams.y > displayHeight - getStatusBarHeight(context) - viewHeight) {
            layoutParams.y = displayHeight - getStatusBarHeight(context) - viewHeight;
        }
        if (layoutParams.x < 0) {
            layoutParams.x = 0;
        }
        if (layoutParams.x > displayWidth - viewWidth) {
            layoutParams.x = displayWidth - viewWidth;
        }
    }

    /**
     * 移除摄像头悬浮窗口。
     */
    private void removeAllViews() {
        // windowManager and layoutParams are both set in init, so this one check also covers
        // layoutParams.
        if (windowManager == null) {
            return;
        }

        // Saved as "x_y", the format that showCamera splits on "_" the next time it shows the
        // window.
        String sCameraXY = layoutParams.x + "_" + layoutParams.y;
        SettingManager.getInstance().setCameraPosition(context, sCameraXY);
        Log.d("CameraFABManager", "removeCamera()");

        // Here the camera is released before its window is removed, and the field is cleared even
        // if the removal throws.
        if (cameraView != null) {
            cameraView.releaseCamera();
            try {
                windowManager.removeView(cameraView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cameraView = null;
        }

        if (previewView != null) {
            previewView.releaseCamera();

            try {
                windowManager.removeView(previewView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            previewView = null;
        }
    }


    // 通过反射读取系统状态栏高度，并缓存结果
    private int getStatusBarHeight(Context context) {
        if (statusBarHeight == 0) {
            Class<?> c;
            Object obj;
            Field field;
            int x;
            try {
                // Reads the resource id from the platform's internal dimen class by reflection and
                // converts it to pixels; any failure is printed and leaves the cache at 0.
                c = Class.forName("com.android.internal.R$dimen");
                obj = c.newInstance();
                field = c.getField("status_bar_height");
                x = (Integer) field.get(obj);
                statusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}
