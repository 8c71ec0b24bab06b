/*
 * Exercises the Video tab against two real MP4s in the save folder. It covers listing and layout
 * switching, select mode, deleting, renaming, sharing, opening the player, starting a recording
 * without permissions and reacting to dispatcher events. setUp fills the media store through
 * MediaHost, attaches a VideoPresenter to a bare activity and reaches its VideoDelegate by
 * reflection. It then waits until both the data and the laid-out rows hold the two videos. Loaders
 * run on named TaskExecutor workers and hand their results to the main looper, so tests wait on
 * those workers and idle the looper before reading the screen.
 */
package com.pelnemex.screenrecord.video;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.VideoPlayerActivity;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.ui.RecordListView;
import com.pelnemex.screenrecord.ui.delegate.VideoDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Video tab with two recorded MP4 files (12 s and 15 s) in the save folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.ShadowScanner.class)
public class VideoTabTest {

    private Application app;
    private File folder;
    private File first, second;
    /**
     * The presenter's view delegate, whose lists, flags and views the tests read directly.
     */
    private VideoDelegate tab;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new user's save folder
        folder = new File(SettingManager.getInstance().getOutFolder());
        // Clears the store before the files are added, so each test starts with exactly these two
        // rows.
        MediaHost.install();
        first = MediaHost.addVideo(app, folder, "a.mp4", 12);
        // Written after a.mp4, so it sorts first, either by date or, within the same second, by
        // its higher id.
        second = MediaHost.addVideo(app, folder, "b.mp4", 15);
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        VideoPresenter presenter = new VideoPresenter();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, presenter).commitNow();
        // Reflection reaches the delegate the presenter itself created and drives.
        java.lang.reflect.Field delegate = FragmentPresenter.class.getDeclaredField("viewDelegate");
        delegate.setAccessible(true);
        tab = (VideoDelegate) delegate.get(presenter);
        MediaHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed, because the data can hold two items before the recycler
                // has laid out their rows.
                return tab.recordedView.getData().size() == 2 && rows(tab.recordedView).size() == 2;
            }
        });
        // the loads started on start and on resume have both reported
        TaskExecutor.getNamed("video_load_part").submit(new Runnable() { public void run() { } }).get();
        // Waiting on an empty task's Future blocks until the worker has run it. The idle below
        // then applies any result posted to the main thread.
        TaskExecutor.getNamed("video_load_all").submit(new Runnable() { public void run() { } }).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<View> rows(RecordListView list) {
        // The list's first child is its RecyclerView. Only laid-out children are returned, in
        // screen order.
        RecyclerView recycler = (RecyclerView) list.getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        tab.getRootView().findViewById(id).performClick();
    }

    private void selectBoth() {
        // A long click enters select mode with row 0, and a plain click in that mode adds row 1.
        rows(tab.recordedView).get(0).performLongClick();
        rows(tab.recordedView).get(1).performClick();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root included, or null.
        // It finds the rename dialog's input by class.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsTheSaveFolderInBothLayoutsWithDurationAndSize() throws Exception {
        List<View> rows = rows(tab.recordedView);
        // newest first
        assertEquals("b.mp4", text(rows.get(0), R.id.item_name));
        // 15 s, registered as 15000 ms, shows as hours, minutes and seconds.
        assertEquals("00:00:15", text(rows.get(0), R.id.item_duration));
        // The size shows as whole kibibytes: the length divided by 1024 with integer division,
        // then "KB".
        assertEquals(second.length() / 1024 + "KB", text(rows.get(0), R.id.item_size));
        assertEquals(2, tab.allView.getData().size());

        // Switches the layout. layoutType 0 rows show the duration in tv_video_duration, and row 1
        // is the 12 s a.mp4.
        click(R.id.change_lookway_img);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, tab.recordedView.layoutType);
        assertEquals("00:00:12", text(rows(tab.recordedView).get(1), R.id.tv_video_duration));

        // back to the list: the first-use tip shows until "I know"
        click(R.id.change_lookway_img);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, tab.recordedView.layoutType);
        assertEquals(View.VISIBLE, tab.firstTipsLayout.getVisibility());
        click(R.id.tv_i_know);
        assertEquals(View.GONE, tab.firstTipsLayout.getVisibility());
        // Dismissing the tip also clears the stored flag.
        assertFalse(SettingManager.getInstance().isVideoPlayerFirstTips());
    }

    @Test
    public void deletesTheTwoSelectedVideos() throws Exception {
        selectBoth();
        // The title counts the selection, two after selectBoth.
        assertEquals(app.getString(R.string.video_select_title, 2), tab.editTitleText.getText().toString());
        click(R.id.video_delete_layout);
        // Nothing is deleted until the dialog's OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        MediaHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tab.recordedView.getData().isEmpty() && !tab.editMode;
            }
        });
        assertFalse(first.exists() || second.exists());
        // Files, store rows and shown rows must all be gone, so the delete reaches the disk and
        // the media store as well as the list.
        assertTrue(MediaHost.rows.isEmpty());
        assertTrue(rows(tab.recordedView).isEmpty());
        // The first broadcast the app sent carries both deleted entries.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("delete_video_from_list_action", broadcast.getAction());
        assertEquals(2, broadcast.getStringArrayListExtra("delete_list_key").size());
    }

    @Test
    public void renamingToATakenNameGivesAUniqueOne() throws Exception {
        // Row 1 is a.mp4, the older file.
        rows(tab.recordedView).get(1).performLongClick();
        click(R.id.video_rename_layout);
        EditText input = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        input.setText("b");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        // b.mp4 is taken, so the new name gets "(1)" before the extension.
        final File renamed = new File(folder, "b(1).mp4");
        MediaHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return renamed.exists() && tab.recordedView.getData().size() == 2 && !tab.editMode;
            }
        });
        assertFalse(first.exists());
        assertTrue(second.exists());
        List<String> names = new ArrayList<>();
        for (VideoItem item : tab.recordedView.getData()) {
            names.add(item.getName());
        }
        assertTrue(names.toString(), names.contains("b(1).mp4"));
    }

    @Test
    public void renamingToAnEmptyNameIsRefused() {
        rows(tab.recordedView).get(0).performLongClick();
        click(R.id.video_rename_layout);
        // OK is pressed with the input left empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(app.getString(R.string.name_not_null), ShadowToast.getTextOfLatestToast());
        // The dialog stays open so the name can be corrected, and neither file is touched.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(first.exists() && second.exists());
    }

    @Test
    public void renameInputTakesOnlyLettersDigitsDashAndUnderscoreUpTo30() {
        EditText input = tab.createRenameEditText();
        input.setText("trip_2-a");
        assertEquals("trip_2-a", input.getText().toString());
        // An append holding a refused character is dropped whole: "b c" has a space and "/x" a
        // slash, and neither adds any of its letters.
        input.append("b c");
        input.append("/x");
        assertEquals("trip_2-a", input.getText().toString());
        // 36 characters are cut to the first 30.
        input.setText("abcdefghijklmnopqrstuvwxyz0123456789");
        assertEquals("abcdefghijklmnopqrstuvwxyz0123", input.getText().toString());
    }

    @Test
    public void sharesTheSelectedVideosThroughAChooser() {
        // select mode, then select all of the tab
        rows(tab.recordedView).get(0).performLongClick();
        // Select all marks every video of the tab, which is two here.
        click(R.id.video_allselect_layout);
        assertEquals(app.getString(R.string.video_select_title, 2), tab.editTitleText.getText().toString());
        click(R.id.video_share_layout);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Files are shared as content URIs through the app's file provider authority, not as file
        // paths.
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.pelnemex.screenrecord.fileProvider", uri.getAuthority());
        }
    }

    @Test
    public void tappingAVideoOpensThePlayer() {
        // Row 0 is b.mp4, newest first. Outside select mode a tap opens the player with its path.
        rows(tab.recordedView).get(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(second.getAbsolutePath(), intent.getStringExtra("video_path"));
    }

    @Test
    public void recordingFromTheTabAsksForTheMissingPermissionsFirst() {
        // Counts dispatches of event 53 while the record button is tapped.
        final int[] refused = {0};
        EventDispatcher.Listener<Object> startFailed = new EventDispatcher.Listener<Object>() {
            @Override
            public void onEvent(int event, Object data) {
                if (event == 53) {
                    refused[0]++;
                }
            }
        };
        EventDispatcher.getInstance().addListener(startFailed);
        RecordPrepareManager.getInstance().init(app); // FloatWindowService.onCreate
        click(R.id.start_record_img);
        // Removed before the assertions, so the listener is not left on the shared dispatcher for
        // other tests.
        EventDispatcher.getInstance().removeListener(startFailed);
        assertEquals(1, refused[0]);
        // The session flag is left unset when the start is refused.
        assertFalse(SettingManager.getInstance().isSessionFlag());
    }

    @Test
    public void aCutVideoGoesToTheTopOfBothLists() throws Exception {
        final VideoItem cut = new VideoItem();
        // The file is never written, so the third item can only come from the event.
        cut.setPath(new File(folder, "cut.mp4").getAbsolutePath());
        EventDispatcher.getInstance().dispatch(65, cut);
        MediaHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tab.recordedView.getData().size() == 3;
            }
        });
        // The dispatched item goes to index 0 of both lists, ahead of the newer files.
        assertEquals(cut, tab.recordedView.getData().get(0));
        assertEquals(cut, tab.allView.getData().get(0));
        assertEquals(View.VISIBLE, tab.getRootView().findViewById(R.id.rl_cut_suc).getVisibility());
    }

    @Test
    public void aReloadChangesTheShownListsOnTheMainThreadOnly() throws Exception {
        // Added to the store first, so the reload finds three videos.
        MediaHost.addVideo(app, folder, "c.mp4", 5);
        EventDispatcher.getInstance().dispatch(17, null); // reload, as after a delete from the notification
        TaskExecutor.getNamed("video_load_part").submit(new Runnable() { public void run() { } }).get();
        TaskExecutor.getNamed("video_load_all").submit(new Runnable() { public void run() { } }).get();
        // the loaders are done, but the lists the screen reads change only when the main thread takes their result
        assertEquals(2, tab.recordedVideos.size());
        assertEquals(2, tab.allVideos.size());
        // Idling runs the hand-off the loaders posted. Only then do the delegate's lists and both
        // views hold three items.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, tab.recordedVideos.size());
        assertEquals(3, tab.recordedView.getData().size());
        assertEquals(3, tab.allView.getData().size());
    }
}
