/*
 * Plays one video file, named by the intent's path, on a SurfaceView through a MediaPlayer, with
 * play and pause buttons, a percent seek bar, horizontal drag scrubbing and a progress refresh
 * once per second. The player's life follows the surface. surfaceCreated builds and prepares a new
 * player. surfaceDestroyed saves the position and releases the player. onVideoPrepared restores
 * that position and resumes unless playState is STATE_PAUSED. updateVideoLayout fits the surface
 * to the video's aspect ratio after surface changes, resume and rotation, and the clicks lead to
 * the editor, rotation or the home screen.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screencut.ui.activity.VideoEditActivity;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.ui.delegate.PlayerBinding;
import com.pelnemex.screenrecord.util.AppInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends BaseActivity<PlayerBinding> {

    /**
     * Null between surfaceDestroyed or onDestroy and the next surfaceCreated; play, pause and the
     * click handlers dereference it directly, so they may only run while a prepared player exists.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Non-null only while the periodic refresh is scheduled; startProgressTimer checks for null so
     * a second timer is never stacked on the first.
     */
    private Timer progressTimer;

    public String videoPath;
    int videoWidth;
    int videoHeight;
    private final String TAG = "VideoPlayerActivity";

    /**
     * True only while a finger is on the seek bar: it lets progress changes seek the player and
     * makes timer ticks skip, so the refresh does not drag the thumb back.
     */
    boolean isSeeking = false;
    /**
     * Set once a drag on the video passes touch slop; the next rl_all click consumes it, hiding
     * controls the normal way instead of at once.
     */
    boolean isScrubbing = false;
    final String PLAY_STATE_KEY = "play_state_key";
    final String CUR_POSITION_KEY = "cur_position_key";

    public final int STATE_IDLE = 0;
    public final int STATE_PLAYING = 1;
    public final int STATE_PAUSED = 2;

    /**
     * STATE_PAUSED records a user pause so that a player rebuilt after surface recreation does not
     * start playing by itself in onVideoPrepared.
     */
    public int playState = STATE_IDLE;
    /**
     * Milliseconds, captured in surfaceDestroyed and restored when the next player is prepared; 0
     * means start from the beginning.
     */
    int savedPosition = 0;


    /**
     * Opens the player on the video at path; from a context that is not an Activity (a service,
     * the application) the player starts in a new task.
     */
    public static void launch(Context context, String path) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("video_path", path);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void initData() {
        super.initData();
        videoPath = getIntent().getStringExtra("video_path");
        // The "hava_new_video" flag is copied into SettingManager before the path check, so it is
        // stored even when the screen closes at once.
        boolean hasNewVideo = getIntent().getExtras().getBoolean("hava_new_video");
        SettingManager.getInstance().setHaveNew(this, hasNewVideo);

        // Without a path there is nothing to play, so the screen closes before any surface, touch
        // or event listener is attached.
        if(TextUtils.isEmpty(videoPath)){
            finish();
            return;
        }

        viewDelegate.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because isSeeking is true only between start and stop
                // tracking; timer-driven setProgress calls arrive with it false and so never loop
                // back into seekTo. Example: duration 90000 ms and progress 40 give time 36000 and
                // the text "00:36".
                if (mediaPlayer != null && isSeeking) {
                    viewDelegate.hideDelayCounter = 0;

                    int duration = mediaPlayer.getDuration();
                    int time = duration * progress / 100;
                    if(viewDelegate.currentTimeView == null){
                        return;
                    }
                    viewDelegate.currentTimeView.setText(formatTime(time));

                    mediaPlayer.seekTo(time);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
            }
        });

        viewDelegate.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Each new surface gets a new player, because surfaceDestroyed releases the old
                // one. It plays again in onVideoPrepared unless the user paused.
                initMediaPlayer();

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                Log.d(TAG, "surfaceChanged width:" + width + "height:" + height);
                // The layout runs 500 ms later on the handler rather than inside the callback;
                // updateVideoLayout reads the container's measured size and returns early while
                // mediaPlayer is null.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateVideoLayout();
                    }
                },500);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (mediaPlayer != null) {
                    // The position is read before release so that the next player, built in
                    // surfaceCreated, can resume from it.
                    savedPosition = mediaPlayer.getCurrentPosition();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });

        // Horizontal drags scrub relative to the position at touch-down. duration is read from the
        // player on each event, and while it is 0 the touch is ignored. Every path returns false,
        // so the event is never consumed here.
        viewDelegate.videoContainer.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0, downY = 0, xOff = 0, yOff=0;
            int nowTime = 0;
            int duration = 0;

            boolean wasPlayingBeforeTouch = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(mediaPlayer!=null){
                    duration = mediaPlayer.getDuration();
                }
                if(duration == 0){
                    return false;
                }
                switch (event.getAction()) { //响应用户手势
                    case MotionEvent.ACTION_DOWN:
                        // The start x and position are kept, and a playing video is paused while
                        // scrubbing, with that fact remembered so ACTION_UP can resume it.
                        downX = event.getX();
                        Log.d(TAG, "onTouch: down x=" + downX + ",y=" + downY);
                        nowTime = mediaPlayer.getCurrentPosition();
                        viewDelegate.cancelAutoHide();
                        if(mediaPlayer.isPlaying()) {
                            wasPlayingBeforeTouch = true;
                            mediaPlayer.pause();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        xOff = event.getX() - downX;
                        int scaledTouchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();//获取系统认定的最小距离值
                        // Moves shorter than the system's touch slop do nothing, so a plain tap
                        // never seeks.
                        if (Math.abs(xOff)< scaledTouchSlop) {
                            return false;  //误触小于系统认定的最小距离值 则不做任何响应
                        }
                        viewDelegate.showControls();
                        isScrubbing = true;
                        int time;
                        // A drag across the full AppInfo.screenWidth in portrait, or
                        // AppInfo.screenHeight otherwise, spans the whole duration. Example: width
                        // 1080, duration 60000, nowTime 10000 and xOff 270 give 10000 + 0.25 ×
                        // 60000 = 25000 ms.
                        if(viewDelegate.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            //快进  长度有限 步长
                            time = nowTime + (int) (xOff / AppInfo.screenWidth * duration);
                        }else{
                            //快进  长度有限 步长
                            time = nowTime + (int) (xOff / AppInfo.screenHeight * duration);
                        }
                        // Clamping to 0..duration keeps the seek-bar percent within 0..100 and the
                        // seek inside the file.
                        if (time < 0) {
                            time = 0;
                        } else if (time > duration) {
                            time = duration;
                        }

                        viewDelegate.seekPreview.setVisibility(View.VISIBLE);
                        viewDelegate.seekPreview.setText(formatTime(time));
                        viewDelegate.currentTimeView.setText(formatTime(time));
                        // Integer percent of the duration: 25000 × 100 / 60000 = 41.
                        viewDelegate.seekBar.setProgress(time * 100/duration);
                        mediaPlayer.seekTo(time);

                        Log.d(TAG, "onTouch: move xOff=" + xOff + ",nowTime=" + nowTime + "seekTime:" + time);
                        return false;
                    case MotionEvent.ACTION_UP://手指离开屏幕
                        viewDelegate.seekPreview.setVisibility(View.GONE);
                        // Playback resumes only if it was running at touch-down; playState is not
                        // touched anywhere in this gesture.
                        if(wasPlayingBeforeTouch) {
                            //继续播放
                            wasPlayingBeforeTouch = false;
                            mediaPlayer.start();
                        }
                        break;
                }
                return false;
            }
        });

        viewDelegate.setClickListener(clickListener);

        // Registered on the shared dispatcher here and removed again in onDestroy, so the
        // singleton does not keep this activity.
        EventDispatcher.getInstance().addListener(activityEventListener);
    }

    /**
     * Builds a fresh player for the current surface holder; prepareAsync returns at once and
     * onVideoPrepared runs later from the prepared callback. If setDataSource throws IOException,
     * the trace is printed and the field still holds the unprepared player.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        Log.d(TAG, "videoPath:"+videoPath);
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.setDisplay(viewDelegate.surfaceView.getHolder());

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer player, int what, int extra) {
                    // Each listed what code shows its constant name in a toast and closes the
                    // screen; codes not listed fall through without closing.
                    switch (what) {

                        case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                            Log.d(TAG, "MEDIA_ERROR_UNKNOWN");
                            Toast.makeText(VideoPlayerActivity.this, "MEDIA_ERROR_UNKNOWN", Toast.LENGTH_SHORT).show();
                            finish();

                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                            Log.d(TAG, "MEDIA_ERROR_SERVER_DIED");
                            Toast.makeText(VideoPlayerActivity.this, "MEDIA_ERROR_SERVER_DIED", Toast.LENGTH_SHORT).show();
                            finish();

                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                            Log.d(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                            Toast.makeText(VideoPlayerActivity.this, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK", Toast.LENGTH_SHORT).show();
                            finish();

                            break;
                        }

                        /**
                         * 媒体内容问题
                         */
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                            Log.d(TAG, "MEDIA_ERROR_UNSUPPORTED");
                            Toast.makeText(VideoPlayerActivity.this, "MEDIA_ERROR_UNSUPPORTED", Toast.LENGTH_SHORT).show();
                            finish();

                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                            Log.d(TAG, "MEDIA_ERROR_MALFORMED");
                            Toast.makeText(VideoPlayerActivity.this, "MEDIA_ERROR_MALFORMED", Toast.LENGTH_SHORT).show();
                            finish();

                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_IO: {
                            Log.d(TAG, "MEDIA_ERROR_IO");
                            Toast.makeText(VideoPlayerActivity.this, "MEDIA_ERROR_IO", Toast.LENGTH_SHORT).show();
                            finish();

                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
                            Log.d(TAG, "MEDIA_ERROR_TIMED_OUT");
                            Toast.makeText(VideoPlayerActivity.this, "MEDIA_ERROR_TIMED_OUT", Toast.LENGTH_SHORT).show();
                            finish();

                            break;
                        }
                    }

                    // The extra codes are only logged and never change playback.
                    switch (extra) {
                        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: {
                            Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                            Log.d(TAG, "MEDIA_INFO_BUFFERING_END");
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                            Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                            Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
                            Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_UNKNOWN: {
                            Log.d(TAG, "MEDIA_INFO_UNKNOWN");
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: {
                            Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                            Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                            break;
                        }
                    }
                    // Returning false tells MediaPlayer that the error was not handled, so it goes
                    // on to call the completion listener.
                    return false;
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    onVideoPrepared();
                }
            });

            // On completion the player rewinds to 0, the UI resets to "00:00", and pause() sets
            // STATE_PAUSED, so a later surface recreation will not replay the video by itself.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stopProgressTimer();
                    mediaPlayer.seekTo(0);
                    viewDelegate.seekBar.setProgress(0);
                    viewDelegate.currentTimeView.setText("00:00");
                    pause();

                }
            });
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onVideoPrepared(){
        // The position is restored only when both values are positive. Example: savedPosition
        // 30000 and duration 120000 give progress 25 and "00:30".
        if(savedPosition > 0 && mediaPlayer.getDuration()>0){
            viewDelegate.seekBar.setProgress(savedPosition * 100 /mediaPlayer.getDuration());
            viewDelegate.currentTimeView.setText(formatTime(savedPosition));
            mediaPlayer.seekTo(savedPosition);
        }

        // Playback starts by itself only if the user has not paused and the tips layout is GONE;
        // otherwise it waits for the play button.
        if(playState != STATE_PAUSED){
            if(viewDelegate.tipsLayout.getVisibility() == View.GONE) {
                play();
            }
        }


        Logger.d(TAG, "mMediaPlayer.getDuration():" + mediaPlayer.getDuration());
        viewDelegate.durationView.setText(formatTime(mediaPlayer.getDuration()));
        // Controls are hidden once the tip is no longer pending, that is once tv_i_know has stored
        // false.
        if(!SettingManager.getInstance().isCutFirstTips()){
            viewDelegate.hideControls();
        }
        viewDelegate.refreshLayout();
    }

    /**
     * Turns milliseconds into "MM:SS" with no hour field, so long videos show large minute counts.
     * Example: 3725000 ms gives 3725 s, 62 minutes and 5 seconds, so "62:05".
     */
    private String formatTime(long position) {
        long allSecond, minute, second;
        allSecond = position / 1000;
        minute = allSecond / 60;
        second = allSecond % 60;
        String time = "";
        time = minute < 10 ? "0" + minute : "" + minute;
        time = time + ":";
        time = time + (second < 10 ? "0" + second : "" + second);

        return time;
    }

    /**
     * Sizes the holder layout to letterbox the video inside the container by comparing
     * height/width ratios. Example: a 1080×1920 container (ratio 1.78) and a 1920×1080 video
     * (0.5625) take the last branch, giving width 1080 and height 1080 × 1080 / 1920 = 607.5,
     * truncated to 607.
     */
    public void updateVideoLayout() {
        if (viewDelegate == null || viewDelegate.videoContainer == null || mediaPlayer == null) {
            return;
        }
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        int controllerWidth;
        int controllerHeight;
        // fixedWidth and fixedHeight default to 0, so the container's measured size is used unless
        // both are non-zero.
        if (fixedHeight != 0 && fixedWidth != 0) {
            controllerHeight = fixedHeight;
            controllerWidth = fixedWidth;
        } else {
            controllerHeight = viewDelegate.videoContainer.getMeasuredHeight();
            controllerWidth = viewDelegate.videoContainer.getMeasuredWidth();
        }
        // While the video size is still unknown (0), the layout is left unchanged.
        if (videoWidth > 0 && videoHeight > 0) {
            float controllerK = controllerHeight * 1.0f / controllerWidth;
            float videoK = videoHeight * 1.0f / videoWidth;

            if (Math.abs(controllerK - videoK) < 0.00001) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewDelegate.surfaceHolderLayout.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                viewDelegate.surfaceHolderLayout.setLayoutParams(lp);
                viewDelegate.surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);

            } else if (controllerK < videoK) {

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewDelegate.surfaceHolderLayout.getLayoutParams();
                lp.height = controllerHeight;
                lp.width = (int) ((controllerK / videoK) * controllerWidth);
                final int width = lp.width;
                final int height = lp.height;
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                viewDelegate.surfaceHolderLayout.setLayoutParams(lp);
                viewDelegate.surfaceView.getHolder().setFixedSize(width, height);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewDelegate.surfaceHolderLayout.getLayoutParams();
                lp.width = controllerWidth;
                lp.height = (int) ((videoK / controllerK) * controllerHeight);
                final int width = lp.width;
                final int height = lp.height;
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                viewDelegate.surfaceHolderLayout.setLayoutParams(lp);
                viewDelegate.surfaceView.getHolder().setFixedSize(width, height);

            }
            // The SurfaceView then fills the sized holder, which is centred in its parent.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewDelegate.surfaceView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            viewDelegate.surfaceView.setLayoutParams(lp);

        }
    }


    /**
     * java.util.Timer ticks on its own background thread, first after 10 ms and then every 1000
     * ms. Each tick posts the view work to handler instead of touching views from that thread, and
     * ticks are skipped while the user drags the seek bar.
     */
    public void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isSeeking) {
                        return;
                    }
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // A released player stops the timer from inside its own tick.
                            if (mediaPlayer == null) {
                                stopProgressTimer();
                                return;
                            }
                            if (viewDelegate.currentTimeView != null && mediaPlayer.isPlaying()) {
                                viewDelegate.currentTimeView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                            }
                            if (viewDelegate.seekBar != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
                                int duration = mediaPlayer.getDuration();
                                int position = mediaPlayer.getCurrentPosition();
                                if (duration != 0) {
                                    // Example: position 45000 and duration 90000 give 50; a
                                    // duration of 0 is skipped to avoid division by zero.
                                    int percent = position * 100 / duration;
                                    viewDelegate.seekBar.setProgress(percent);
                                }
                            }
                        }
                    }, 10);
                }
            }, 10, 1000);
        }
    }

    /**
     * Needs a non-null mediaPlayer; it sets STATE_PLAYING, swaps the buttons and starts the timer,
     * which does nothing if a timer is already running.
     */
    public void play() {
        Logger.d(TAG, "media play");
        if(!mediaPlayer.isPlaying()){
            mediaPlayer.start();
        }

        playState = STATE_PLAYING;
        viewDelegate.pauseButton.setVisibility(View.VISIBLE);
        viewDelegate.playButton.setVisibility(View.GONE);
        startProgressTimer();
    }

    /**
     * STATE_PAUSED outlives the player, so a rebuilt player stays paused; the timer is stopped
     * because nothing changes while paused.
     */
    public void pause(){
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }

        playState = STATE_PAUSED;
        viewDelegate.playButton.setVisibility(View.VISIBLE);
        viewDelegate.pauseButton.setVisibility(View.GONE);
        stopProgressTimer();
    }

    public void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    protected Class<PlayerBinding> getBindingClass() {
        return PlayerBinding.class;
    }

    /**
     * Only the player is paused and playState is left as it is, so if the surface is recreated the
     * new player resumes by itself in onVideoPrepared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopProgressTimer();
        if(mediaPlayer!=null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(viewDelegate.surfaceView!=null) {
            // The existing visibility flags are kept and the immersive full-screen flags are added
            // on each resume.
            int flags = viewDelegate.surfaceView.getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |       //黏性沉浸模式，用户仍然可以从顶部下拉呼出状态栏
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |          //布局稳定
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |      //布局延伸到状态栏区域
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |      //隐藏导航栏 用户触摸恢复
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | //导航栏不占用空间
                    View.SYSTEM_UI_FLAG_FULLSCREEN;              //全屏
            viewDelegate.surfaceView.setSystemUiVisibility(flags); //隐藏虚拟按键
        }
        // Re-fits the video 100 ms after resume, because the container size may have changed while
        // the screen was away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateVideoLayout();
            }
        },100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The delegate's orientation chooses which AppInfo screen dimension the drag scrubbing
        // divides by, and which way iv_full rotates.
        viewDelegate.orientation = newConfig.orientation;
        viewDelegate.refreshLayout();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateVideoLayout();
            }
        },100);
        Logger.d(TAG, "onConfigurationChanged orientation:"+viewDelegate.orientation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering first means no further events can call finish on this destroyed activity.
        EventDispatcher.getInstance().removeListener(activityEventListener);
        stopProgressTimer();
        // Usually already null, because surfaceDestroyed releases the player when the surface goes
        // away.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Override sizes for updateVideoLayout; both stay 0, and so unused, unless set elsewhere.
     */
    int fixedHeight;
    int fixedWidth;

    EventDispatcher.Listener activityEventListener = new EventDispatcher.Listener() {
        @Override
        public void onEvent(int type, Object data) {
            switch (type) {
                // a recorded file was deleted
                case 65:
                    VideoItem item = (VideoItem)data;
                    // The data is cast to VideoItem and a null item is ignored; finish is posted
                    // through handler rather than called inside onEvent.
                    if(item != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                    break;
            }
        }
    };

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.iv_cut:
                    // Cutting is allowed only for durations from 10 s to 30 min inclusive; for
                    // example a 5 minute video (300000 ms) passes.
                    if(mediaPlayer.getDuration() > 30 * 60 * 1000 || mediaPlayer.getDuration() < 10 * 1000){
                        Toast.makeText(VideoPlayerActivity.this, R.string.cut_limit_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The editor opens on the same file path and this player closes, which
                    // releases its surface and player.
                    VideoEditActivity.start(VideoPlayerActivity.this, videoPath);
                    finish();
                    break;
                case R.id.iv_full:
                    viewDelegate.hideDelayCounter = 0;
                    // Only a rotation is requested here; onConfigurationChanged then records the
                    // new orientation.
                    if(viewDelegate.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Logger.d(TAG, "变横屏！");
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        Logger.d(TAG, "变竖屏！");
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case R.id.iv_play:
                    viewDelegate.hideDelayCounter = 0;
                    play();
                    break;
                case R.id.iv_pause:
                    viewDelegate.hideDelayCounter = 0;
                    pause();
                    break;
                case R.id.rl_all:
                    Log.d(TAG, "rl_all onClick");
                    // When the controls are GONE, a tap calls showControls then hideControls; the
                    // first tap after a scrub only clears isScrubbing; any other tap hides the
                    // controls at once and cancels the auto-hide.
                    if(viewDelegate.controlsLayout.getVisibility() == View.GONE){
                        viewDelegate.showControls();
                        viewDelegate.hideControls();
                        return;
                    }else if(isScrubbing){
                        viewDelegate.hideControls();
                        isScrubbing = false;
                        return;
                    }
                    viewDelegate.hideControlsNow();
                    viewDelegate.cancelAutoHide();
                    break;
                case R.id.tv_i_know:
                    // Storing false means later prepares hide the controls, and with the tips
                    // layout GONE, onVideoPrepared may start playback by itself.
                    viewDelegate.tipsLayout.setVisibility(View.GONE);
                    SettingManager.getInstance().setCutFirstTips(VideoPlayerActivity.this,false);
                    viewDelegate.hideControls();
                    break;
                case R.id.back_layout:
                    finish();
                    // Back opens HomeActivity2 with "viewpager_item" set to 2 instead of simply
                    // returning to the previous screen.
                    Intent intent = new Intent(VideoPlayerActivity.this, HomeActivity2.class);
                    intent.putExtra("viewpager_item", 2);
                    startActivity(intent);
                    break;
            }
        }
    };


}
