/*
 * Drives a screenshot end to end through FloatWindowService. The shot button opens
 * MpHostActivityForShot and its consent is answered, after which both floating buttons are gone
 * from the window manager. One frame posted to the capture's virtual display then becomes the only
 * PNG in the shot folder, the projection stops and the buttons return. The main looper is drained
 * after each step, so shownButton and the file checks see the state after all posted work has run.
 */
package com.pelnemex.screenrecord.screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screenshot from the shot button, with the app started as a device starts it: the capture
 * consent, then one frame of the screen, taken with no floating button on it, saved as a PNG in the
 * screenshot folder. Host stand-in: the screen the system mirrors into the capture's
 * image reader (one colour, rows padded as many devices pad them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordHost.ShadowProjectionManager.class, RecordHost.ShadowScreenImage.class})
public class ScreenshotHelperTest {
    // Every frame from the shadow image reader is filled with this colour, so the saved PNG's
    // pixel must come back as this exact ARGB value.
    private static final int SCREEN_COLOR = Color.WHITE;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theShotButtonSavesTheScreenAsPngAndShowsTheButtonsAgain() throws Exception {
        RecordHost.ShadowScreenImage.color = SCREEN_COLOR;
        // Gives the first storage path 100000 blocks, 50000 of them free and 50000 available, so
        // free-space queries against that path see half the volume free.
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), 100000, 50000, 50000);
        SettingManager settings = SettingManager.getInstance();
        settings.setScreenshot(true);
        settings.setShowFab(app, true);
        RecordHost.launchHome(app);
        ServiceController<FloatWindowService> service = RecordHost.startedService(app, FloatWindowService.class);
        // Runs the work the service posted when it started; the main button is checked only after
        // this drain.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shownButton(1));

        shownButton(19).performClick();
        // Answers the capture consent raised through MpHostActivityForShot with RESULT_OK, which
        // lets the capture begin.
        RecordHost.answerConsent(app, MpHostActivityForShot.class, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        // no floating button is on the screen that is captured
        assertNull(shownButton(19));
        assertNull(shownButton(1));
        // the system posts the next frame of the screen
        Surface screen = ScreenshotHelper.getInstance().virtualDisplay.getSurface();
        // Locking and posting a canvas is the single frame the virtual display emits; the idle
        // below lets the image reader's callback run the save.
        screen.unlockCanvasAndPost(screen.lockCanvas(null));
        shadowOf(Looper.getMainLooper()).idle();

        File[] shots = new File(settings.getShotOutFolder()).listFiles();
        assertEquals(1, shots.length);
        BufferedImage png = ImageIO.read(shots[0]);
        assertEquals(AppInfo.screenWidth, png.getWidth());
        assertEquals(AppInfo.screenHeight, png.getHeight());
        // The rightmost column at half height sits next to each row's padding, so this is where an
        // image copied without honouring the row stride would stop matching SCREEN_COLOR.
        assertEquals(SCREEN_COLOR, png.getRGB(AppInfo.screenWidth - 1, AppInfo.screenHeight / 2));
        assertTrue(RecordHost.ShadowProjectionManager.stopped);
        assertNotNull(shownButton(19));
        assertNotNull(shownButton(1));
        service.destroy();
    }

    /** The floating button of the given type (1 main, 19 screenshot) if its window is shown. */
    private FabImageView shownButton(int type) {
        // Shadow.extract exposes the window manager's shadow, whose getViews returns every view
        // added as a window.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // A button may be added bare or wrapped in a ViewGroup with exactly one child; only
            // that one level is unwrapped, and any other view is tested as it is.
            View button = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1 ? ((ViewGroup) view).getChildAt(0) : view;
            if (button instanceof FabImageView && ((FabImageView) button).getType() == type) {
                return (FabImageView) button;
            }
        }
        // Null when no shown window holds a button of that type; this is how the test checks that
        // a button was removed.
        return null;
    }
}
