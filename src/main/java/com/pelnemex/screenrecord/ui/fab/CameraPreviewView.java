/*
 * TextureView form of the floating camera preview, reusing CameraView's static helpers for shape,
 * camera choice, opening and release. The camera opens when the texture appears and is released
 * when the texture is destroyed.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.pelnemex.screenrecord.callback.CameraCallback;

/**
 * Floating camera preview drawn on a TextureView (needs a hardware accelerated window): the camera
 * of the set facing (else the first one) previews into the view's texture once it is available;
 * round when the set shape is a circle.
 */
public class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener {
    private Camera camera;
    private CameraCallback callback;

    public CameraPreviewView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        // The shape setting is read only once, here.
        CameraView.applyShape(this);
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Width and height are the texture's actual size and are used to pick the preview size; a
        // failed open leaves camera null.
        camera = CameraView.startPreview(getContext(), CameraView.findCamera(), width, height, surface, callback);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the texture itself.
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
