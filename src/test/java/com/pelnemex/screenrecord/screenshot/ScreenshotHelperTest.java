package com.pelnemex.screenrecord.screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.ui.MpHostActivityForShot;
import com.pelnemex.screenrecord.ui.fab.FabImageView;
import com.pelnemex.screenrecord.util.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screenshot from the shot button: the capture consent, then one frame of the screen saved as a
 * PNG in the screenshot folder. The host draws the screen into the capture's virtual display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class ScreenshotHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theShotButtonSavesTheScreenAsPngAndShowsTheButtonsAgain() throws Exception {
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), 100000, 50000, 50000);
        SettingManager settings = SettingManager.getInstance();
        settings.setScreenshot(true);
        settings.setShowFab(app, true);
        ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        shownButton(19).performClick();
        RecordHost.answerConsent(app, MpHostActivityForShot.class, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shownButton(19));
        Surface screen = ScreenshotHelper.getInstance().virtualDisplay.getSurface();
        Canvas canvas = screen.lockHardwareCanvas();
        canvas.drawColor(Color.RED);
        screen.unlockCanvasAndPost(canvas);
        shadowOf(Looper.getMainLooper()).idle();

        File[] shots = new File(settings.getShotOutFolder()).listFiles();
        assertEquals(1, shots.length);
        byte[] bytes = Files.readAllBytes(shots[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(AppInfo.count, png.getWidth());
        assertEquals(AppInfo.index, png.getHeight());
        assertEquals(Color.RED, png.getPixel(AppInfo.count / 2, AppInfo.index / 2));
        assertTrue(RecordHost.ShadowProjectionManager.stopped);
        assertNotNull(shownButton(19));
        assertNotNull(shownButton(1));
        service.destroy();
    }

    /** The floating button of the given type (1 main, 19 screenshot) if its window is shown. */
    private FabImageView shownButton(int type) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            View button = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1 ? ((ViewGroup) view).getChildAt(0) : view;
            if (button instanceof FabImageView && ((FabImageView) button).getType() == type) {
                return (FabImageView) button;
            }
        }
        return null;
    }
}
