/*
 * Tests VideoPlayerActivity's play, seek and pause controls, its recovery after the surface is
 * destroyed and made again, the task flag used by launch, and the length limit on cutting. open()
 * registers a duration for a path with MediaHost, starts the activity and calls surfaceCreated on
 * every callback of the fake holder, because Robolectric makes no surface on its own. It then
 * idles the main looper so work posted from those callbacks runs. controller keeps the last built
 * activity so a test can step it through pause, stop, restart and resume.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.pelnemex.screencut.ui.activity.VideoEditActivity;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.video.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private Application app;
    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before every test so the cut tests start from the same setting whatever earlier runs
        // stored.
        SettingManager.getInstance().setCutFirstTips(app, false);
    }

    /**
     * Opens the player on a video of the given length, the system making its surface.
     */
    private VideoPlayerActivity open(int durationMs) {
        // The duration is part of the path, so each length has its own MediaHost entry. No file is
        // written at this path.
        String path = app.getFilesDir() + "/clip" + durationMs + ".mp4";
        MediaHost.setDuration(path, durationMs);
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("video_path", path);
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface_view);
        // Every registered callback is told of the surface, not just the activity's own.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs what surfaceCreated posted to the main thread, so playback has started when open
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void playsSeeksAndPauses() {
        VideoPlayerActivity player = open(20000);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_pause).getVisibility());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.sb_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Progress 50 on a 20000 ms video must land at 10000 ms, so the bar works in percent. The
        // assertion allows 100 ms either way.
        seekBar.setProgress(50);
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10000, player.mediaPlayer.getCurrentPosition(), 100);

        // Pausing stops the player and swaps the pause icon for the play icon.
        player.findViewById(R.id.iv_pause).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_play).getVisibility());
    }

    @Test
    public void playsOnWhenTheSurfaceIsMadeAgainOnReturn() {
        // a call in a state the player does not allow goes to its error listener, as on a device
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            VideoPlayerActivity player = open(20000);
            SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface_view);
            // Stopping the activity and destroying the surface is what leaving the screen does.
            // After restart and resume a new surface arrives, and the player must be playing
            // again. Under EMULATE, a call made in a state the player does not allow reaches its
            // error listener instead of passing silently.
            controller.pause().stop();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(surface.getHolder());
            }
            controller.restart().resume();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(player.mediaPlayer.isPlaying());
            assertEquals(View.VISIBLE, player.findViewById(R.id.iv_pause).getVisibility());
        } finally {
            // Cleared in finally because a system property stays set for every later test in the
            // JVM.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void launchStartsANewTaskOnlyFromOutsideAnActivity() {
        // The application context is not an Activity, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        // Started from the player activity, the flag must be absent.
        VideoPlayerActivity.launch(app, "/v.mp4");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("/v.mp4", intent.getStringExtra("video_path"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        VideoPlayerActivity player = open(20000);
        VideoPlayerActivity.launch(player, "/v.mp4");
        assertEquals(0, shadowOf(player).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void cutsOnlyVideosFrom10SecondsTo30Minutes() {
        // Both ends are inclusive: 10000 ms and 1800000 ms may be cut, while 9999 ms and 1800001
        // ms are refused.
        int[] allowed = {10000, 30 * 60 * 1000};
        for (int ms : allowed) {
            VideoPlayerActivity player = open(ms);
            player.findViewById(R.id.iv_cut).performClick();
            Intent intent = shadowOf(player).getNextStartedActivity();
            assertEquals(VideoEditActivity.class.getName(), intent.getComponent().getClassName());
            // An accepted cut starts VideoEditActivity and finishes the player.
            assertTrue(player.isFinishing());
        }
        int[] refused = {9999, 30 * 60 * 1000 + 1};
        for (int ms : refused) {
            VideoPlayerActivity player = open(ms);
            player.findViewById(R.id.iv_cut).performClick();
            assertEquals(app.getString(R.string.cut_limit_tips), ShadowToast.getTextOfLatestToast());
            // A refused length shows cut_limit_tips and starts nothing.
            assertNull(shadowOf(player).getNextStartedActivity());
        }
    }
}
