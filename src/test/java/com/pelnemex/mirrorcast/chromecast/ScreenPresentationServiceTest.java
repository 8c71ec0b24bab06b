/*
 * Checks that the service's onDismissPresentation hides a presentation it holds, clears its
 * reference, and does nothing more when called again. The service is built through Robolectric,
 * and a CastPresentation on a presentation-flagged virtual display is placed into its private
 * field by reflection.
 */
package com.pelnemex.mirrorcast.chromecast;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.CastPresentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenPresentationServiceTest {

    @Test
    public void dismissesItsPresentationOnceAndStops() throws Exception {
        Class<? extends CastRemoteDisplayLocalService> type = ScreenPresentationService.class;
        ServiceController<? extends CastRemoteDisplayLocalService> controller =
                Robolectric.buildService(type).create();
        CastRemoteDisplayLocalService service = controller.get();
        DisplayManager displayManager = (DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE);
        // A 1280 by 720 virtual display at 213 dpi with the presentation flag, so that
        // CastPresentation has a display it can show on.
        Display display = displayManager.createVirtualDisplay("cast", 1280, 720, 213, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION).getDisplay();
        CastPresentation presentation = new CastPresentation(service, display);
        presentation.show();
        // Nothing in the service creates its presentation, so it is handed in.
        Field field = type.getDeclaredField("presentation");
        field.setAccessible(true);
        field.set(service, presentation);
        assertTrue(presentation.isShowing());

        service.onDismissPresentation();
        assertFalse(presentation.isShowing());
        // The field must be null after the dismissal, which is what makes the second call below
        // find nothing to dismiss.
        assertNull(field.get(service));

        // A second dismissal with the field already null must not throw; destroy then ends the
        // service after both calls.
        service.onDismissPresentation();
        controller.destroy();
    }
}
