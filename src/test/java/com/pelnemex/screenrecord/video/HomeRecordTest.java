package com.pelnemex.screenrecord.video;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvovan.client.facade.Protocol;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.HomeActivity2;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Home tab's record button through the recording chain (RecordPrepareManager, the engine),
 * then the recording view: time, pause and stop. The consent answer is the engine test's host
 * stand-in; FloatWindowService's part (init of RecordPrepareManager, startRecord and event 3 once
 * prepared) is done here in its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordHost.ShadowProjectionManager.class)
public class HomeRecordTest {
    private final RecordController controller = RecordController.getInstance();

    @After
    public void stopAll() {
        System.clearProperty("robolectric.bindRealServices");
        controller.stop();
        idleEngine();
    }

    private static void idleEngine() {
        RecordHost.idleEngine();
    }

    @Test
    public void recordButtonRecordsAndTabShowsTimePauseAndStop() throws Exception {
        Protocol.POST_URL = "http://127.0.0.1:9/api/client"; // the update check home triggers
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), 100000, 50000, 50000);
        System.setProperty("robolectric.bindRealServices", "true");
        RecordPrepareManager.getInstance().init(app); // FloatWindowService.onCreate
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();

        home.findViewById(R.id.record_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // the chain asks for screen-capture consent; the user agrees
        Intent hostIntent = shadowOf(app).getNextStartedActivity();
        while (hostIntent != null && !MpHostForCastActivity.class.getName().equals(hostIntent.getComponent().getClassName())) {
            hostIntent = shadowOf(app).getNextStartedActivity();
        }
        Activity host = Robolectric.buildActivity(MpHostForCastActivity.class, hostIntent).create().get();
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(RecordState.PREPARED, controller.getState());

        // FloatWindowService.startRecord
        RecordResourceInfo info = new RecordResourceInfo();
        info.setWidth(720);
        info.setHeight(1280);
        controller.setResourceInfo(info);
        controller.startRecord();
        idleEngine();
        EventDispatcher.getInstance().dispatch(3, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.record_layout).getVisibility());
        assertTrue(home.isFinishing());

        Thread.sleep(1100);
        home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.main_layout).getVisibility());
        String time = ((TextView) home.findViewById(R.id.record_time_tv)).getText().toString();
        assertTrue(time, time.matches("00:0[1-9]"));

        home.findViewById(R.id.record_pause_layout).performClick();
        idleEngine();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordState.PAUSED, controller.getState());
        assertEquals(home.getString(R.string.record_restart),
                ((TextView) home.findViewById(R.id.record_pause_tv)).getText().toString());

        home.findViewById(R.id.record_stop_layout).performClick();
        idleEngine();
        assertEquals(RecordState.IDLE, controller.getState());
    }
}
