/*
 * Runs whole recordings through RecordPrepareManager and the notification buttons while
 * FloatWindowService runs with real service binding. Permissions, free space, microphone input and
 * the media scanner shadow are reset before each test, because the shadow's static fields outlive
 * a single test. Progress is observed three ways: event codes collected from EventDispatcher,
 * controller state, and the files and notifications left behind. waitFor polls against both real
 * time and looper time, so the background engine and the main thread both move forward while a
 * condition is awaited.
 */
package com.pelnemex.screenrecord.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordControlManager;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.recordmodule.service.RecordHost;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.NormalAlertActivity;
import com.pelnemex.screenrecord.activity.RecordPermissionActivity;
import com.pelnemex.screenrecord.activity.VideoPlayerActivity;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.DialogConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recording as the user drives it: RecordPrepareManager.applyRecordScreen (the Home tab's record
 * button) or the notification buttons, with FloatWindowService running as the system runs it.
 * Host stand-ins: RecordHost (consent, microphone), free space on the primary volume, and a media
 * scanner that answers with a MediaStore uri.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordHost.ShadowProjectionManager.class, RecordFlowTest.ShadowScanner.class})
public class RecordFlowTest {

    // Replaces MediaScannerConnection.scanFile: every path is recorded in scanned, and the
    // callback runs synchronously on the caller's thread instead of after a real scan.
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        /**
         * Static and copy-on-write, so it survives across calls and can be read by the test thread
         * while another thread appends; it is cleared in startService.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();
        /** false: the scanner fails to index the file and reports no uri */
        static volatile boolean indexes = true;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                if (callback != null) {
                    // The uri is numbered by the list size after adding, so the first scanned file
                    // gets .../media/1 and the second .../media/2; with indexes false the callback
                    // still runs, but with a null uri.
                    callback.onScanCompleted(path, indexes ? Uri.parse("content://media/external/video/media/" + scanned.size()) : null);
                }
            }
        }
    }

    private static final int MIB = 1024 * 1024;
    private final RecordController controller = RecordController.getInstance();
    // Only the event codes are kept; the copy-on-write list lets the listener append while waitFor
    // reads it.
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final EventDispatcher.Listener<Object> listener = (event, data) -> events.add(event);
    private Application app;
    private ServiceController<FloatWindowService> service;
    // Set by alert() and read by confirmAlert(), so an alert must be fetched before it can be
    // confirmed.
    private Intent lastAlert;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a 4096-byte block, 500 MiB gives 128000 blocks, well above both storage thresholds
        // the last test probes.
        freeSpace(500L * MIB);
        RecordHost.feedMicrophone();
        ShadowScanner.scanned.clear();
        ShadowScanner.indexes = true;
        // Set before the service is built, so bindService calls made while it starts connect to
        // real service instances.
        System.setProperty("robolectric.bindRealServices", "true");
        // HomeActivity2 starts FloatWindowService; the system creates it
        service = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        // Registered after the service exists, so events sent during service creation are not
        // collected.
        EventDispatcher.getInstance().addListener(listener);
    }

    @After
    public void stopService() {
        // The recording is stopped and the engine drained before the listener goes and the service
        // is destroyed, so stop-time events still have a listener and the service is not torn down
        // under a running engine.
        controller.stop();
        RecordHost.idleEngine();
        EventDispatcher.getInstance().removeListener(listener);
        service.destroy();
        System.clearProperty("robolectric.bindRealServices");
    }

    private void freeSpace(long bytes) {
        // The int cast truncates any remainder, e.g. 50 MiB at 4096 bytes per block gives 12800
        // blocks; the same count is used for total, free and available.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), blocks, blocks, blocks);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 120 rounds of 50 ms real sleep plus 50 ms of main-looper time, about 6 s of
        // each, ending early once the condition holds.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecordHost.idleEngine();
        }
        // Re-checks after the loop so a condition that never became true fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    private Notification notification(int id) {
        // Null when no notification with that id is posted, which the tests use to check that one
        // was cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Presses a button of the notification's layout, as the user does in the status bar.
     */
    private void press(int notificationId, int button) {
        FrameLayout statusBar = new FrameLayout(app);
        // Inflates the notification's RemoteViews into a throwaway parent and clicks the view with
        // that id, which runs what the notification set on that button; it throws if the
        // notification or button is missing.
        notification(notificationId).contentView.apply(app, statusBar).findViewById(button).performClick();
        idle();
        RecordHost.idleEngine();
    }

    private File video() {
        // Every test here records at most one video, so the first scanned path is that video; this
        // throws if nothing was scanned yet.
        return new File(ShadowScanner.scanned.get(0));
    }

    @Test
    public void homeButtonCountsDownRecordsAndLeavesAScannedVideo() throws Exception {
        SettingManager.getInstance().setCountDownType(app, 0);
        SettingManager.getInstance().setFrameRate(app, 24);
        RecordPrepareManager.getInstance().applyRecordScreen();
        idle();
        RecordHost.answerConsent(app, Activity.RESULT_OK);
        idle();
        // counting down from 3: the overlay shows, nothing is recorded yet
        waitFor(() -> service.get().countdownView != null && "3".equals(service.get().countdownView.getText().toString()));
        assertTrue(SettingManager.getInstance().isSessionFlag());
        assertEquals(RecordState.PREPARED, controller.getState());

        waitFor(() -> controller.getState() == RecordState.RECORDING);
        assertNull(service.get().countdownView);
        assertFalse(SettingManager.getInstance().isSessionFlag());
        // the engine records with the settings of the moment
        RecordResourceInfo info = RecordControlManager.getInstance().getResourceInfo();
        assertEquals(24, info.getFrameRate());
        // The setting is multiplied by one million, so a setting of 4 would mean an engine bitrate
        // of 4000000.
        assertEquals((int) (1000000f * SettingManager.getInstance().getBitRate()), info.getBitrate());
        assertTrue(info.isRecordAudio());
        waitFor(() -> events.contains(11));
        // The video is read only after event 9, which the later tests also wait for before they
        // touch the file.
        controller.stopRecord();
        waitFor(() -> events.contains(9));

        assertTrue(events.contains(17));
        // Canonical files are compared because the setting's path and the scanned path may name
        // the same folder differently.
        assertEquals(new File(SettingManager.getInstance().getOutFolder()).getCanonicalFile(), video().getParentFile().getCanonicalFile());
        assertTrue(video().getName().endsWith(".mp4") && video().length() > 0);
        assertEquals(RecordState.IDLE, controller.getState());
    }

    @Test
    public void notificationButtonsDriveTheRecordingAndTheSavedVideo() throws Exception {
        SettingManager.getInstance().setCountDownType(app, 2);
        SettingManager.getInstance().setFinishJump(app, false);
        press(1111, R.id.start_resume_imgV);
        RecordHost.answerConsent(app, Activity.RESULT_OK);
        waitFor(() -> controller.getState() == RecordState.RECORDING);
        // Real time passes so that the record time is above zero before the pause.
        Thread.sleep(300);

        // The same start_resume button pauses a running recording and resumes a paused one.
        press(1111, R.id.start_resume_imgV);
        assertEquals(RecordState.PAUSED, controller.getState());
        long atPause = controller.getRecordTime();
        Thread.sleep(500);
        // While paused the record time must not advance, even across 500 ms of real time.
        assertEquals(atPause, controller.getRecordTime());
        press(1111, R.id.start_resume_imgV);
        assertEquals(RecordState.RECORDING, controller.getState());
        press(1111, R.id.stop_imgV);
        waitFor(() -> events.contains(9));
        assertTrue(video().exists());

        // the "video saved" notification: watch, then delete
        shadowOf(app).clearNextStartedActivities();
        // On notification 2222 the start_resume button opens the player with the saved path and
        // removes the notification.
        press(2222, R.id.start_resume_imgV);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video().getPath(), player.getStringExtra("video_path"));
        assertNull(notification(2222));
        // shown again after 2 s, without the pop-up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Cleared so that event 17 below can only come from the delete, not from the earlier save.
        events.clear();
        press(2222, R.id.stop_imgV);
        assertFalse(video().exists());
        assertTrue(events.contains(17));
        assertNull(notification(2222));
    }

    @Test
    public void aVideoTheScannerCannotIndexStillEndsTheRecordingAndIsOffered() throws Exception {
        SettingManager.getInstance().setCountDownType(app, 2);
        SettingManager.getInstance().setFinishJump(app, false);
        // The scanner still records the path, so video() works, but it reports a null uri.
        ShadowScanner.indexes = false;
        press(1111, R.id.start_resume_imgV);
        RecordHost.answerConsent(app, Activity.RESULT_OK);
        waitFor(() -> controller.getState() == RecordState.RECORDING);
        Thread.sleep(300);
        press(1111, R.id.stop_imgV);

        waitFor(() -> events.contains(9));
        // Even with no uri the recording ends idle, and the saved-video notification is still
        // built with its layout.
        assertEquals(RecordState.IDLE, controller.getState());
        // the "video saved" notification with its buttons
        assertNotNull(notification(2222).contentView);
    }

    @Test
    public void deniedConsentEndsInTheErrorToastWithoutAFile() {
        RecordPrepareManager.getInstance().applyRecordScreen();
        idle();
        RecordHost.answerConsent(app, Activity.RESULT_CANCELED);
        idle();

        // No countdown type is set here, since the denial comes before any countdown would begin.
        assertEquals(app.getString(R.string.power_get_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, recordedFiles());
        assertTrue(events.contains(53));
        assertFalse(SettingManager.getInstance().isSessionFlag());
        assertEquals(RecordState.IDLE, controller.getState());
    }

    @Test
    public void missingPermissionShowsItsAlertAndGrantingGoesOnToConsent() {
        // Only the microphone permission is withdrawn; camera and storage stay granted from
        // startService.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RecordPrepareManager.getInstance().applyRecordScreen();
        assertEquals(app.getString(R.string.permission_title), alert().getTitle());
        assertTrue(events.contains(53));
        assertEquals(0, recordedFiles());

        confirmAlert();
        // Confirming the alert starts RecordPermissionActivity, which is built from that intent
        // and then receives the result of its own permission request.
        Intent ask = shadowOf(app).getNextStartedActivity();
        RecordPermissionActivity host = Robolectric.buildActivity(RecordPermissionActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        // the recording goes on: a placeholder file and the capture consent
        assertEquals(1, recordedFiles());
        // Cancelling that consent ends the attempt inside the test.
        RecordHost.answerConsent(app, Activity.RESULT_CANCELED);
        idle();
    }

    @Test
    public void tooLittleStorageShowsItsAlertAndRecordsNothing() {
        // 50 MiB is 12800 blocks of 4096 bytes, which is below the lower threshold, so only the
        // too-low alert can be shown.
        freeSpace(50L * MIB);
        RecordPrepareManager.getInstance().applyRecordScreen();
        assertEquals(app.getString(R.string.sd_memory_space_too_low_tips), alert().getMessage());
        assertTrue(events.contains(53));

        // between 60 and 120 MiB the user may go on
        freeSpace(100L * MIB);
        RecordPrepareManager.getInstance().applyRecordScreen();
        assertEquals(app.getString(R.string.sd_memory_space_no_enough_tips), alert().getMessage());
        assertEquals(0, recordedFiles());
        // The alert was the only activity started, so no consent was asked for after either alert.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(RecordState.IDLE, controller.getState());
    }

    private DialogConfig alert() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NormalAlertActivity.class.getName(), intent.getComponent().getClassName());
        lastAlert = intent;
        // The DialogConfig travels under "data_key"; if no activity was started, intent is null
        // and the test fails here.
        return (DialogConfig) intent.getSerializableExtra("data_key");
    }

    private void confirmAlert() {
        // The alert activity is built from the intent it was started with, and the confirm button
        // is clicked on the dialog it shows.
        Robolectric.buildActivity(NormalAlertActivity.class, lastAlert).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        idle();
    }

    private int recordedFiles() {
        String[] names = new File(SettingManager.getInstance().getOutFolder()).list();
        // list() returns null when the output folder does not exist yet, which counts as no
        // recorded files.
        return names == null ? 0 : names.length;
    }
}
