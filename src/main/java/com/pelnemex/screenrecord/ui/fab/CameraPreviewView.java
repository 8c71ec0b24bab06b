package com.pelnemex.screenrecord.ui.fab;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import com.pelnemex.screenrecord.callback.CameraCallback;

/**
 * Floating camera preview drawn on a TextureView (needs a hardware accelerated window): the front
 * camera (else the first one) previews into the view's texture once it is available.
 */
public class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "CameraPreviewView";

    private Camera camera;
    private CameraCallback callback;

    public CameraPreviewView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        int cameraId = CameraView.findFrontCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " failed", e);
            camera = null;
        }
        if (camera == null) {
            if (callback != null) {
                callback.onOpenFailed();
            }
            return;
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
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = CameraView.chooseSize(parameters.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(CameraView.displayOrientation(getContext(), cameraId));
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "preview setup failed", e);
            if (callback != null) {
                callback.onConfigureFailed();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        camera.setErrorCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
