/*
 * Runs the video cutter from start to finish on a 12 s MP4 that MediaHost writes into the user's
 * save folder. cut opens VideoEditActivity on that file, drags both RangeSeekBar thumbs through
 * real touch events to 2 s and 10 s, and presses the cut button. The work finishes off the test
 * thread, so each test waits with MediaHost.await: either for the VideoItem announced through
 * EventDispatcher, or for the cut_error toast when the folder cannot be written.
 */
package com.pelnemex.screencut.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.screencut.ui.weight.RangeSeekBar;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.video.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Cutting [2 s, 10 s) out of a 12 s MP4 (a key frame each second) in the save folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.ShadowScanner.class)
public class VideoEditActivityTest {

    private Application app;
    private File folder;
    private File source;
    private VideoItem added;
    /**
     * Keeps the VideoItem sent with event 65; while it is still null, no cut has been announced.
     */
    private final EventDispatcher.Listener<Object> listener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int event, Object data) {
            if (event == 65) {
                added = (VideoItem) data;
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new user's save folder, on a volume with free space
        folder = new File(SettingManager.getInstance().getOutFolder());
        // Gives the primary volume 1000 free blocks, so the editor's free-space check on the save
        // folder passes.
        ShadowStatFs.registerStats(StorageManager.getStoragePaths().get(0), 1000, 1000, 1000);
        MediaHost.install();
        source = MediaHost.addVideo(app, folder, "a.mp4", 12);
        EventDispatcher.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // The dispatcher outlives the test, so the listener has to be removed or it would keep
        // receiving events in later tests.
        EventDispatcher.getInstance().removeListener(listener);
    }

    /**
     * Opens the cutter, drags the thumbs to [2 s, 10 s] and taps the cut button.
     */
    private void cut() {
        Intent intent = new Intent(app, VideoEditActivity.class).putExtra("video_path", source.getAbsolutePath());
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        RangeSeekBar bar = (RangeSeekBar) ((ViewGroup) editor.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
        int left = bar.getPaddingLeft();
        // Pixels per millisecond across the track; with a track of 1000 px that is 1000 / 12000,
        // about 0.083 px for each ms.
        float msWidth = (bar.getWidth() - left - bar.getPaddingRight()) / 12000f;
        // The left thumb is grabbed at its centre, half a thumb left of the track start, and
        // dropped at 2000 ms.
        drag(bar, left - bar.getThumbLeftWidth() / 2f, left + 2000 * msWidth);
        // The right thumb is grabbed at its centre, half a thumb right of the 12 s end, and
        // dropped at 10000 ms.
        drag(bar, left + 12000 * msWidth + bar.getThumbRightWidth() / 2f, left + 10000 * msWidth);
        editor.findViewById(R.id.rl_cut).performClick();
    }

    /**
     * Goes through dispatchTouchEvent, so the events pass through the view's normal touch
     * dispatch; one move is enough to reach the target.
     */
    static void drag(RangeSeekBar bar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void writesTheChosenRangeAsAShorterMp4IntoTheSaveFolder() throws Exception {
        cut();
        MediaHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return added != null;
            }
        });
        File output = new File(added.getPath());
        assertEquals(folder, output.getParentFile());
        assertTrue(output.getName().startsWith("ScreenRecord_Cut_"));
        // from the key frame at exactly 2 s
        assertEquals(20, MediaHost.firstFrame(output));
        // 10 s − 2 s = 8 s, while the source is left at its full 12 s.
        assertEquals(8, MediaHost.mp4Seconds(output), 0.001);
        assertEquals(12, MediaHost.mp4Seconds(source), 0.001);
    }

    @Test
    public void anUnwritableSaveFolderEndsInCutError() throws Exception {
        File notAFolder = new File(folder, "a.mp4");
        // The folder path runs through the existing file a.mp4, so no directory can be created
        // there and the cut must fail.
        SettingManager.getInstance().setOutFolder(app, notAFolder.getAbsolutePath() + "/sub/");
        cut();
        MediaHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.cut_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(app.getString(R.string.cut_error), ShadowToast.getTextOfLatestToast());
        // A failed cut must not announce any VideoItem.
        assertEquals(null, added);
    }
}
