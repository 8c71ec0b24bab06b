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
        camera = CameraView.openCamera(cameraId, callback);
        if (camera == null) {
            return;
        }
        try {
            CameraView.configure(camera, getContext(), cameraId, width, height);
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
        CameraView.release(camera);
        camera = null;
    }
}
