/*
 * Floating camera preview on a SurfaceView, plus the static helpers that CameraPreviewView shares.
 * The surface callbacks drive the camera's lifetime: surfaceCreated picks a camera, and
 * startPreview opens, sizes, rotates and starts it; surfaceDestroyed releases it. SettingManager
 * decides the facing and the round clip. Failures never throw out: a failed open or setup is
 * logged and reported to the CameraCallback, provided one was set before the surface appeared.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;

import com.pelnemex.screenrecord.callback.CameraCallback;
import com.pelnemex.screenrecord.manager.SettingManager;

import java.util.List;

/**
 * Floating camera preview drawn on a SurfaceView: the camera of the set facing (else the first one)
 * is opened once the view's surface exists and previews into it at the size closest to the window's;
 * round when the set shape is a circle.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraView";

    /**
     * The size passed at construction, not the surface's size, is what chooseSize matches against.
     */
    private final int viewWidth;
    private final int viewHeight;
    private Camera camera;
    /**
     * Stays -1 until surfaceCreated; kept so onPositionChanged can recompute the rotation for the
     * same camera.
     */
    private int cameraId = -1;
    private CameraCallback callback;

    public CameraView(Context context, int width, int height) {
        super(context);
        viewWidth = width;
        viewHeight = height;
        getHolder().addCallback(this);
        applyShape(this);
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraId = findCamera();
        camera = startPreview(getContext(), cameraId, viewWidth, viewHeight, holder, callback);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * The window moved; after a rotation the preview is turned to match the display again.
     */
    public void onPositionChanged() {
        // camera is null before the surface exists, after release, or when opening failed.
        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation(getContext(), cameraId));
        }
    }

    public void releaseCamera() {
        release(camera);
        camera = null;
    }

    /**
     * Opens the camera and previews it into the SurfaceHolder or SurfaceTexture at the size closest
     * to the view's; null when it cannot be opened, onConfigureFailed when the preview fails.
     */
    static Camera startPreview(Context context, int cameraId, int width, int height, Object target,
                               CameraCallback callback) {
        Camera camera = openCamera(cameraId, callback);
        if (camera == null) {
            return null;
        }
        // The camera is returned even when setup fails here, so the caller still owns it and must
        // release it.
        try {
            configure(camera, context, cameraId, width, height);
            // Any other target type fails the cast, which is caught below and reported as
            // onConfigureFailed.
            if (target instanceof SurfaceHolder) {
                camera.setPreviewDisplay((SurfaceHolder) target);
            } else {
                camera.setPreviewTexture((SurfaceTexture) target);
            }
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "preview setup failed", e);
            if (callback != null) {
                callback.onConfigureFailed();
            }
        }
        return camera;
    }

    /**
     * Clips the view to a circle when the camera shape setting is 1 (circle).
     */
    static void applyShape(View view) {
        // Read once per view; changing the setting later does not reshape a view that already
        // exists.
        if (SettingManager.getInstance().getCameraShape() == 1) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    // Largest centred circle: a 300x200 view gives side 200 and the oval (50, 0,
                    // 250, 200).
                    int side = Math.min(v.getWidth(), v.getHeight());
                    outline.setOval((v.getWidth() - side) / 2, (v.getHeight() - side) / 2,
                            (v.getWidth() + side) / 2, (v.getHeight() + side) / 2);
                }
            });
            view.setClipToOutline(true);
        }
    }

    /**
     * Opens the camera and reports its errors to the callback; null (and onOpenFailed) when it
     * cannot be opened.
     */
    static Camera openCamera(int cameraId, final CameraCallback callback) {
        Camera camera;
        try {
            // Camera.open throws RuntimeException when opening fails; that case and a null result
            // both end in onOpenFailed.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " failed", e);
            camera = null;
        }
        if (camera == null) {
            if (callback != null) {
                callback.onOpenFailed();
            }
            return null;
        }
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera c) {
                Log.e(TAG, "camera error " + error);
                if (callback != null) {
                    callback.onError();
                }
            }
        });
        return camera;
    }

    /**
     * The preview size closest to the view's, turned to the display.
     */
    static void configure(Camera camera, Context context, int cameraId, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = chooseSize(parameters.getSupportedPreviewSizes(), width, height);
        // With no fitting size (no size list, or a zero view), the camera keeps its default
        // preview size.
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }
        camera.setDisplayOrientation(displayOrientation(context, cameraId));
    }

    static void release(Camera camera) {
        if (camera == null) {
            return;
        }
        // The error callback is detached first, so errors raised while stopping or releasing are
        // not reported.
        camera.setErrorCallback(null);
        camera.stopPreview();
        camera.release();
    }

    /**
     * @return the id of the first camera of the facing set in camera settings (orientation 1 is the
     * back camera, any other value the front one), else 0 (the first camera)
     */
    static int findCamera() {
        int facing = SettingManager.getInstance().getCameraOrientation() == 1
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the wanted facing wins; if none matches, 0 is returned, even on a
        // device with no cameras.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rotation that shows the camera image upright on the current display (front cameras are
     * mirrored by the preview itself).
     */
    static int displayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: orientation 270 on a display turned 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 on an unturned display gives (90-0+360)%360 = 90; the +360
        // keeps the result non-negative when degrees exceeds the orientation.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The preview size whose shape is nearest the view's (sizes are given landscape, so a portrait
     * view is compared turned), the smallest one not under the view among those.
     */
    static Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
        // A null result tells configure to leave the preview size alone.
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        // Long side over short side, because camera sizes are listed landscape; a 720x1280
        // portrait view gives about 1.78.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        float ratio = (float) longSide / shortSide;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - ratio);
            // A size must beat the best ratio by more than 0.01 to take over outright; within 0.01
            // it can only win through the tie rule below.
            if (best == null || diff < bestDiff - 0.01f) {
                best = size;
                bestDiff = diff;
            } else if (diff <= bestDiff + 0.01f && covers(size, longSide, shortSide)
                    && (!covers(best, longSide, shortSide) || size.width < best.width)) {
                // Tie rule: a near-equal size wins when it covers the view and the current best
                // either does not cover it or is wider. For example, with sizes 640x480, 1280x720
                // and 1920x1080 and a 720x1280 view, 1280x720 takes over on ratio, and 1920x1080
                // then loses because it is wider.
                best = size;
            }
        }
        return best;
    }

    private static boolean covers(Camera.Size size, int longSide, int shortSide) {
        // Both sides must be at least the view's, long against long and short against short.
        return size.width >= longSide && size.height >= shortSide;
    }
}
