/*
 * Tests selecting, deleting and renaming videos on VideoActivity's recorded list. Each test grants
 * storage read, has MediaHost install and add MP4 files to the configured out folder, then opens
 * the screen through open(). open() polls with MediaHost.await until both the delegate's data and
 * the RecyclerView's laid-out rows match the expected count. Actions on rows are followed by a
 * confirm dialog, and results are awaited on the delegate's data and editMode rather than read at
 * once.
 */
package com.pelnemex.screenrecord.activity;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.RecordListView;
import com.pelnemex.screenrecord.video.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old video list screen over the Video tab's delegate, with two MP4s in the save folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.ShadowScanner.class)
public class VideoActivityTest {

    /**
     * RecordListView keeps its RecyclerView as the first child. Rows are reached through it by
     * index, so the cast fails if that child changes.
     */
    private static RecyclerView recycler(RecordListView list) {
        return (RecyclerView) list.getChildAt(0);
    }

    /** Opens the screen once its recorded page shows the given number of videos. */
    private static VideoActivity open(final int videos) throws Exception {
        final VideoActivity screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
        MediaHost.await(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: the data can be ready before rows are bound, and
                // getChildAt on an unbound row would return null to the clicks below.
                return screen.delegate.recordedView.getData().size() == videos
                        && recycler(screen.delegate.recordedView).getChildCount() == videos;
            }
        });
        return screen;
    }

    @Test
    public void listsTheSavedVideosAndDeletesTheSelectedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the screen opens, so its read of the out folder is allowed from the
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(SettingManager.getInstance().getOutFolder());
        // install comes before addVideo, the same order in every test here.
        MediaHost.install();
        File first = MediaHost.addVideo(app, folder, "a.mp4", 12);
        File second = MediaHost.addVideo(app, folder, "b.mp4", 15);
        final VideoActivity screen = open(2);
        final RecordListView recorded = screen.delegate.recordedView;

        // A long press enters edit mode and selects row 0; a plain tap in edit mode then selects
        // row 1 as well, so both videos are deleted.
        recycler(recorded).getChildAt(0).performLongClick();
        recycler(recorded).getChildAt(1).performClick();
        screen.findViewById(R.id.video_delete_layout).performClick();
        // Deletion finishes after the confirm, so the test waits for an empty list and for edit
        // mode to end.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        MediaHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return recorded.getData().isEmpty() && !screen.delegate.editMode;
            }
        });
        assertFalse(first.exists() || second.exists());
        // The first broadcast the application sent is the list-delete action.
        assertEquals("delete_video_from_list_action", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void renamingTheSelectedVideoLeavesNoCopyBehind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File folder = new File(SettingManager.getInstance().getOutFolder());
        MediaHost.install();
        File clip = MediaHost.addVideo(app, folder, "a.mp4", 12);
        final VideoActivity screen = open(1);
        final RecordListView recorded = screen.delegate.recordedView;

        // Long-pressing the only video selects it, which the rename action works on.
        recycler(recorded).getChildAt(0).performLongClick();
        screen.findViewById(R.id.video_rename_layout).performClick();
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_LinearLayout);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText("trip");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        MediaHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return !screen.delegate.editMode && recorded.getData().size() == 1
                        && recorded.getData().get(0).getName().equals("trip.mp4");
            }
        });
        assertTrue(new File(folder, "trip.mp4").isFile());
        // The old file must be gone and the list must hold one entry, so the rename moved the file
        // instead of copying it.
        assertFalse(clip.exists());
        assertEquals(1, recorded.getData().size());
    }
}
