/*
 * Checks the camera overlay that FloatWindowService shows during a recording. Settings stored
 * through SettingManager decide which camera opens and the preview window's size, transparency and
 * shape. Event 33 from EventDispatcher adds a CameraPreviewView window and event 35 removes it.
 * Cameras are registered with ShadowCamera first, and a camera is opened only when the test hands
 * the preview a SurfaceTexture through its listener. A shadow of the system window manager lets a
 * test make window adds fail, and shownPreview finds the preview among the added windows.
 */
package com.pelnemex.screenrecord.ui.fab;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.HomeActivity2;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.util.AppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera overlay of a recording: event 33 puts a live preview of the camera of the set facing,
 * of the set shape, in a window of the set size and transparency, event 35 takes it away. The device
 * has a back (0) and a front (1) camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordHost.ShadowProjectionManager.class, CameraFabManagerTest.OverlayWindows.class})
public class CameraFabManagerTest {
    /** The system's window manager; while overlays are refused (no overlay right) it adds none. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class OverlayWindows extends ShadowWindowManagerImpl {
        /**
         * Static and volatile because Robolectric creates the shadow instance itself, so the test
         * can only reach it through a class field. tearDown resets it so a failing test cannot
         * leave later ones refused.
         */
        static volatile boolean refused;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (refused) {
                // Throws the exception type the platform uses when a window is denied, so the code
                // under test meets the failure it would meet on a device.
                throw new WindowManager.BadTokenException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatWindowService> service;

    @Test
    public void event33ShowsTheFrontCameraWithTheSetSizeAndTransparencyAnd35RemovesIt() {
        // The camera permission is granted so that a camera can be opened once the preview's
        // surface is ready.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        SettingManager settings = SettingManager.getInstance();
        settings.setCameraSize(app, 1);  // a quarter of the screen width
        settings.setCameraScale(app, 0); // 4:3
        settings.setCameraTran(app, 2);  // 40% transparent
        settings.setCameraShape(app, 0); // square
        CameraFabManager.getInstance().init(app); // FloatWindowService.onCreate

        // Dispatching event 33 and then idling the main looper lets the manager add its window
        // before the window list is searched.
        EventDispatcher.getInstance().dispatch(33, null);
        shadowOf(Looper.getMainLooper()).idle();
        CameraPreviewView preview = shownPreview();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) preview.getLayoutParams();
        // For a screen 1080 pixels wide the preview is 1080 / 4 = 270 wide. At 4:3 it is 270 * 4 /
        // 3 = 360 high. The expected height uses the already truncated width, in these integer
        // steps.
        assertEquals(AppInfo.screenWidth / 4, window.width);
        assertEquals(AppInfo.screenWidth / 4 * 4 / 3, window.height);
        // Being 40% transparent leaves an alpha of 1 - 0.4 = 0.6.
        assertEquals(0.6f, window.alpha, 0.001f);

        // the window's surface is ready
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), window.width, window.height);
        // The facing setting is not changed in this test, and the front camera, id 1, is expected
        // to open. The square shape leaves outline clipping off.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(preview.getClipToOutline());

        EventDispatcher.getInstance().dispatch(35, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After event 35 no CameraPreviewView remains among the window manager's views.
        assertNull(shownPreview());
        // The manager was initialised by hand, so it is released by hand too.
        CameraFabManager.getInstance().release();
    }

    @Test
    public void recordingFromHomeWithBackFacingAndCircleShapeShowsTheBackCameraRound() throws Exception {
        // Follows the path a user takes: recording is allowed, home is launched, the service is
        // started, the record button is tapped and consent is given. With the open-camera setting
        // on, the preview is expected to appear as part of the recording.
        RecordHost.allowRecording(app);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        SettingManager settings = SettingManager.getInstance();
        settings.setCountDownType(app, 2);
        settings.setOpenCamera(app, true);
        settings.setCameraOrientation(app, 1); // back
        settings.setCameraShape(app, 1);       // circle, at 1:1
        settings.setCameraScale(app, 2);
        HomeActivity2 home = RecordHost.launchHome(app);
        service = RecordHost.startedService(app, FloatWindowService.class);

        home.findViewById(R.id.record_img).performClick();
        // Advances the main looper's clock by 400 ms so that delayed work posted by the tap runs
        // before consent is given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecordHost.consentAndAwaitRecording(app);
        shadowOf(Looper.getMainLooper()).idle();
        CameraPreviewView preview = shownPreview();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) preview.getLayoutParams();
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), window.width, window.height);
        // Back facing selects the camera registered with id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The outline only has a size once the view is laid out, so the view is laid out at its
        // window size before the outline is read.
        preview.layout(0, 0, window.width, window.height);
        Outline outline = new Outline();
        preview.getOutlineProvider().getOutline(preview, outline);
        assertTrue(preview.getClipToOutline());
        // A circle is a rounded rectangle whose radius is half the side, so a 270-pixel square
        // gives a radius of 135.
        assertEquals(window.width / 2f, outline.getRadius(), 0.01f);
    }

    @Test
    public void aCameraWindowTheSystemRefusedIsShownOnTheNextRequestOnceAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        RecordHost.launchHome(app);
        service = RecordHost.startedService(app, FloatWindowService.class);

        // With adds refused, the first request throws inside the window manager and no preview is
        // shown.
        OverlayWindows.refused = true;
        EventDispatcher.getInstance().dispatch(33, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownPreview());

        // the user grants the overlay right and asks for the camera again
        OverlayWindows.refused = false;
        // The second request must add the window. This holds only if the failed add did not leave
        // the manager treating its window as shown.
        EventDispatcher.getInstance().dispatch(33, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shownPreview());
        // Event 35 takes the window away again before tearDown.
        EventDispatcher.getInstance().dispatch(35, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Clears the static refusal flag so that the next test starts with window adds allowed.
        OverlayWindows.refused = false;
        RecordHost.stopRecordingAndService(service);
    }

    // Registers a camera with the given id and facing in ShadowCamera, which Camera's info and
    // open calls consult under Robolectric.
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private CameraPreviewView shownPreview() {
        // Reads the views the shadow window manager holds, meaning the windows added and not yet
        // removed. Returns the first CameraPreviewView, or null when none is shown.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof CameraPreviewView) {
                return (CameraPreviewView) view;
            }
        }
        return null;
    }
}
