/*
 * Binds the video player layout and exposes its views publicly so the host activity can drive
 * playback, fill in the times and seek bar, and swap play and pause. Every registered click goes
 * unchanged to the host's listener. The controls hide through a one-second tick on the main looper
 * that counts hideDelayCounter up to HIDE_DELAY. The host restarts that count by setting the field
 * back to 0 on each user action. Call onInit before anything else, because every other method uses
 * views it looks up.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;

/**
 * The player screen: the video surface in a tap area, the controls (back, cut, full screen,
 * play/pause, times and a 0-100 seek bar) that hide themselves after a few idle seconds, and the
 * first-use tip about cutting. Clicks go to the host's listener.
 */
public class PlayerBinding extends BaseDelegate implements View.OnClickListener {

    /**
     * Seconds the controls stay up without a user action once the auto-hide is armed.
     */
    private static final int HIDE_DELAY = 5;

    public SeekBar seekBar;
    /**
     * Seconds since the last user action; the host sets it back to 0 on every action.
     */
    public int hideDelayCounter = 0;
    public TextView currentTimeView, durationView, seekPreview;
    public SurfaceView surfaceView;
    public View videoContainer;
    public View surfaceHolderLayout;
    public View tipsLayout;
    public View playButton, pauseButton, controlsLayout;
    private View fullButton;
    /**
     * Configuration orientation captured in onInit; the host updates it after a rotation and then
     * calls refreshLayout.
     */
    public int orientation;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs once a second on the main thread. If hideControls is called at t=0, the controls hide
     * at t=5 s, but a reset of the counter to 0 at t=3 s pushes that to t=8 s.
     */
    private final Runnable hideTick = new Runnable() {
        @Override
        public void run() {
            hideDelayCounter++;
            if (hideDelayCounter >= HIDE_DELAY) {
                hideControlsNow();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_player;
    }

    @Override
    public void onInit() {
        super.onInit();
        seekBar = (SeekBar) findView(R.id.sb_progress);
        // Progress runs 0..100 whatever the video's length.
        seekBar.setMax(100);
        currentTimeView = (TextView) findView(R.id.tv_current_time);
        durationView = (TextView) findView(R.id.tv_duration);
        seekPreview = (TextView) findView(R.id.tv_seek_preview);
        surfaceView = (SurfaceView) findView(R.id.surface_view);
        videoContainer = findView(R.id.rl_all);
        surfaceHolderLayout = findView(R.id.rl_surface);
        tipsLayout = findView(R.id.ll_cut_tips);
        playButton = findView(R.id.iv_play);
        pauseButton = findView(R.id.iv_pause);
        controlsLayout = findView(R.id.rl_controls);
        fullButton = findView(R.id.iv_full);
        orientation = getActivity().getResources().getConfiguration().orientation;

        // The cut tip starts visible only while the setting's first-use flag is set.
        tipsLayout.setVisibility(SettingManager.getInstance().isCutFirstTips() ? View.VISIBLE : View.GONE);
        int[] clickIds = {R.id.iv_cut, R.id.iv_full, R.id.iv_play, R.id.iv_pause, R.id.rl_all,
                R.id.tv_i_know, R.id.back_layout};
        for (int id : clickIds) {
            findView(id).setOnClickListener(this);
        }
        refreshLayout();
    }

    public void showControls() {
        controlsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Arms the auto-hide: the controls go away after HIDE_DELAY seconds without a user action.
     */
    public void hideControls() {
        // Removing any pending tick first keeps a single chain of ticks; two chains would each add
        // 1 per second and hide the controls early.
        cancelAutoHide();
        hideDelayCounter = 0;
        handler.postDelayed(hideTick, 1000);
    }

    public void cancelAutoHide() {
        handler.removeCallbacks(hideTick);
    }

    /**
     * Hides the controls at once, leaving the bare video.
     */
    public void hideControlsNow() {
        // Cancelling here stops a pending tick from running after the controls are already gone.
        cancelAutoHide();
        controlsLayout.setVisibility(View.GONE);
        seekPreview.setVisibility(View.GONE);
    }

    /**
     * Lays the screen out again for the current orientation.
     */
    public void refreshLayout() {
        fullButton.setSelected(orientation == Configuration.ORIENTATION_LANDSCAPE);
        rootView.requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped.
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }
}
