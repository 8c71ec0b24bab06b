package com.pelnemex.screenrecord.ui.fab;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera overlay of a recording: event 33 puts a live preview of the front camera in a window
 * of the set size and transparency, event 35 takes it away. The device has a back (0) and a front
 * (1) camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFabManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void event33ShowsTheFrontCameraWithTheSetSizeAndTransparencyAnd35RemovesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        SettingManager settings = SettingManager.getInstance();
        settings.setCameraSize(app, 1);  // a quarter of the screen width
        settings.setCameraScale(app, 0); // 4:3
        settings.setCameraTran(app, 2);  // 40% transparent
        CameraFabManager.getInstance().init(app); // FloatWindowService.onCreate

        EventDispatcher.getInstance().dispatch(33, null);
        shadowOf(Looper.getMainLooper()).idle();
        CameraPreviewView preview = shownPreview();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) preview.getLayoutParams();
        assertEquals(AppInfo.count / 4, window.width);
        assertEquals(AppInfo.count / 4 * 4 / 3, window.height);
        assertEquals(0.6f, window.alpha, 0.001f);

        // the window's surface is ready
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), window.width, window.height);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        EventDispatcher.getInstance().dispatch(35, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownPreview());
        CameraFabManager.getInstance().release();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private CameraPreviewView shownPreview() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof CameraPreviewView) {
                return (CameraPreviewView) view;
            }
        }
        return null;
    }
}
