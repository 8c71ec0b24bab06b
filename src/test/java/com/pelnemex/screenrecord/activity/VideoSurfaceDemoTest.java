/*
 * Tests the trim demo VideoSurfaceDemo: playing a clip, choosing a range on the two-thumb
 * SeekBarPressure, and cutting that range into the out folder. Each test has MediaHost create an
 * MP4 in the app's files directory and starts the activity with its path. It then calls
 * surfaceCreated on the fake holder's callbacks and idles the main looper so playback can be
 * started. Cut results are awaited through MediaHost.await, on a toast or on the state of cutTask,
 * because the cut finishes later than the click.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnemex.screencut.ui.weight.SeekBarPressure;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.video.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trim demo on a 12 s MP4: plays, and cuts the range chosen on the two-thumb bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.ShadowScanner.class)
public class VideoSurfaceDemoTest {

    /** A tap on the range bar at the given fraction of its track. */
    private static void tap(SeekBarPressure bar, int thumb, double fraction) {
        // Maps a fraction onto the track, which leaves half a thumb free at each end: x = thumb/2
        // + fraction × (width − thumb). For example, a 1000 px bar with a 40 px thumb gives 20 +
        // 0.26 × 960 = 269.6 for 26 %. thumb/2 is integer division.
        float x = (float) (thumb / 2 + fraction * (bar.getWidth() - thumb));
        float y = 30 + (bar.getHeight() - 32) / 2f;
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Draws the bar once into an off-screen bitmap after each tap, as a device would after the
        // touch.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void playsAndCutsTheChosenRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaHost.install();
        // The clip lives in the files directory, not in the out folder, so the out folder is
        // expected to hold only the cut.
        File clip = MediaHost.addVideo(app, app.getFilesDir(), "clip.mp4", 12);
        final VideoSurfaceDemo demo = Robolectric.buildActivity(VideoSurfaceDemo.class,
                new Intent(app, VideoSurfaceDemo.class).putExtra("path", clip.getAbsolutePath())).setup().get();
        SurfaceView surface = (SurfaceView) demo.findViewById(R.id.video_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();

        demo.findViewById(R.id.btn_startOrPause).performClick();
        assertTrue(demo.mediaPlayer.isPlaying());
        MediaHost.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the play bar has advanced, so playback is running before the range
                // is chosen.
                return demo.seekBar.getProgress() >= 500;
            }
        });

        // thumbs to 26 % and 80 %: 3.12 s to 9.6 s, cut from 3 s for 6 s
        SeekBarPressure bar = (SeekBarPressure) demo.findViewById(R.id.SeekBarPressure);
        // The thumb drawable's intrinsic width, used by tap() to find where the track starts and
        // ends.
        int thumb = app.getResources().getDrawable(R.mipmap.seekbar).getIntrinsicWidth();
        tap(bar, thumb, 0.26);
        tap(bar, thumb, 0.80);
        demo.findViewById(R.id.btn_cut_video).performClick();
        final File folder = new File(SettingManager.getInstance().getOutFolder());
        MediaHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(demo.getString(R.string.video_cut_suc_tips));
            }
        });
        File[] cuts = folder.listFiles();
        // Exactly one file is expected in the out folder, named with the cut prefix.
        assertEquals(1, cuts.length);
        assertTrue(cuts[0].getName().startsWith("ScreenRecord_Cut_"));
        assertEquals(6.0, MediaHost.mp4Seconds(cuts[0]), 0.2);
    }

    @Test
    public void leavingDuringACutAndComingBack() throws Exception {
        // a call in a state the player does not allow fails as on a device
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            Application app = RuntimeEnvironment.getApplication();
            MediaHost.install();
            File clip = MediaHost.addVideo(app, app.getFilesDir(), "clip.mp4", 60);
            ActivityController<VideoSurfaceDemo> controller = Robolectric.buildActivity(VideoSurfaceDemo.class,
                    new Intent(app, VideoSurfaceDemo.class).putExtra("path", clip.getAbsolutePath())).setup();
            final VideoSurfaceDemo demo = controller.get();
            SurfaceView surface = (SurfaceView) demo.findViewById(R.id.video_surface);
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            shadowOf(Looper.getMainLooper()).idle();
            demo.findViewById(R.id.btn_startOrPause).performClick();

            // the user cuts, then leaves before the cut is done: its progress dialog goes
            demo.findViewById(R.id.btn_cut_video).performClick();
            // Leaves the screen while the cut is still running: pause and stop, then the surface
            // is destroyed as it would be on a device.
            controller.pause().stop();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(surface.getHolder());
            }
            MediaHost.await(new Callable<Boolean>() {
                public Boolean call() {
                    // The cut task keeps running after the activity stops. The test waits for it
                    // to end, then checks that its progress dialog was dismissed.
                    return demo.cutTask.getStatus() == AsyncTask.Status.FINISHED;
                }
            });
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // back on the screen, its surface made again, the clip plays on
            controller.restart().resume();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // After restart, resume and a new surface, the player is playing again instead of
            // being left in an error state.
            assertTrue(demo.mediaPlayer.isPlaying());
        } finally {
            // Cleared in finally because the property is JVM-wide.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }
}
