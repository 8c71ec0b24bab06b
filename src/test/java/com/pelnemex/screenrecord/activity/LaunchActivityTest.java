/*
 * Covers the launcher screen's storage permission gate and its start-up work. Without the
 * permissions, the screen asks PermissionsActivity for a result. A refusal shows an alert: one
 * button asks again and the other finishes the screen. With the permissions granted, the screen
 * opens HomeActivity2 and finishes. The third test fills the old recording folder with a 3 GiB
 * file while only 1 GiB is free. It waits for TaskExecutor's pool to go idle, then checks that the
 * output folder and the file stayed where they were.
 */
package com.pelnemex.screenrecord.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's storage-permission gate, as a new user meets it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void refusedStorageShowsAlertThatAsksAgainOrExits() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launch);
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());

        // refused: the alert tells why, and "Allow" asks again
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(launch.getString(R.string.record_need_permission_tips),
                ((TextView) alert.findViewById(R.id.content_tv)).getText().toString());
        // On this alert the tv_cancel id carries the ask-again action and tv_sure the exit, so the
        // ids read opposite to the roles tested here.
        alert.findViewById(R.id.tv_cancel).performClick();
        ask = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertFalse(launch.isFinishing());

        // refused again: "Exit" closes the app
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        alert = ShadowDialog.getLatestDialog();
        alert.findViewById(R.id.tv_sure).performClick();
        assertTrue(launch.isFinishing());
    }

    @Test
    public void grantedStorageOpensHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(HomeActivity2.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void legacyRecordingsLargerThanTheFreeSpaceStayWhereTheyAre() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 3 GiB of recordings in the old folder (still the save folder), 1 GiB free
        String oldFolder = StorageUtil.getSdScreenRecordPath() + "record/";
        new File(oldFolder).mkdirs();
        File recording = new File(oldFolder, "long.mp4");
        RandomAccessFile sparse = new RandomAccessFile(recording, "rw");
        // 3L << 30 is 3 × 2^30 = 3,221,225,472 bytes; setLength extends the file without writing
        // its bytes, so the test does not fill the disk.
        sparse.setLength(3L << 30);
        sparse.close();
        // blocks is 2^30 divided by the shadow block size; with a 4096-byte block that is 262,144.
        // The same count as total, free and available makes the first storage path report exactly
        // 1 GiB free.
        int blocks = (int) ((1L << 30) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), blocks, blocks, blocks);
        // a file where the new folder would go keeps a wrongly started move from copying 3 GiB
        new File(StorageUtil.getSdPelnemexPath() + "record").createNewFile();

        Robolectric.buildActivity(LaunchActivity.class).setup();
        ThreadPoolExecutor worker = (ThreadPoolExecutor) TaskExecutor.getInstance();
        // Waits at most 250 × 20 ms = 5 s for the worker pool to finish every task submitted so
        // far, so the checks below do not race a move that is still running.
        for (int i = 0; i < 250 && worker.getCompletedTaskCount() < worker.getTaskCount(); i++) {
            Thread.sleep(20);
        }
        assertEquals(worker.getTaskCount(), worker.getCompletedTaskCount());
        // The output folder is still the old one and the file keeps its full length, so the move
        // was skipped and the recording was neither copied nor cut.
        assertEquals(oldFolder, SettingManager.getInstance().getOutFolder());
        assertEquals(3L << 30, recording.length());
    }
}
