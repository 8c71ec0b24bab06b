package com.pelnemex.screenrecord.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The old home screen over the Home tab's delegate: links, live pause state, record button. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void stopAll() {
        System.clearProperty("robolectric.bindRealServices");
        RecordController.getInstance().stop();
        RecordHost.idleEngine();
        RecordHost.hideFloatingButton();
    }

    private static String next(Application app) {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void linksPauseStateAndRecordButton() {
        Protocol.POST_URL = "http://127.0.0.1:9/api/client"; // the update check home triggers
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();

        home.findViewById(R.id.main_open_video).performClick();
        assertEquals(VideoActivity.class.getName(), next(app));
        home.findViewById(R.id.main_menu).performClick();
        assertEquals(MenuActivity.class.getName(), next(app));
        home.findViewById(R.id.tv_project).performClick();
        assertEquals(JumpSystemSetActivity.class.getName(), next(app));

        EventDispatcher.getInstance().dispatch(5, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.record_restart),
                ((TextView) home.findViewById(R.id.record_pause_tv)).getText().toString());

        // record: the chain ends at the system's screen-capture consent
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), 100000, 50000, 50000);
        System.setProperty("robolectric.bindRealServices", "true");
        RecordPrepareManager.getInstance().init(app); // FloatWindowService.onCreate
        home.findViewById(R.id.record_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null
                && !MpHostForCastActivity.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertEquals(MpHostForCastActivity.class.getName(), started.getComponent().getClassName());
        controller.destroy();
    }
}
