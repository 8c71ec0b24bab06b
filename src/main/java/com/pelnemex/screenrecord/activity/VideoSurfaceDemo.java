/*
 * Plays the video whose path comes in the "path" extra on a SurfaceView, and lets the user seek,
 * step frames and pick a time range to cut into a new file. onCreate sets the data source and
 * wires the controls. surfaceCreated starts an async prepare, and onPrepared sets isReady, the
 * ranges of both bars and the surface size; until then the player controls do nothing. A Timer
 * posts every 300 ms to a main-thread handler that moves the position bar, running only between
 * onResume and onPause and not while the bar is held. The range bar writes startTime and endTime
 * in seconds, and the cut button hands them to CutVideoTask, whose output is then scanned into the
 * media store and announced.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pelnemex.WXMedia;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.screencut.ui.weight.SeekBarPressure;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.ui.dialog.NormalAlertDialog;
import com.pelnemex.screenrecord.util.DateShowUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoSurfaceDemo extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    private final String TAG = "VideoSurfaceDemo";
    String videoPath;
    /**
     * Built on the main looper so messages sent from the Timer thread update the seek bar on the
     * UI thread.
     */
    Handler handler = new ProgressHandler(this, Looper.getMainLooper());
    SeekBar seekBar;
    SeekBarPressure pressureSeekBar;
    MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private int videoWidth;
    private int videoHeight;
    private DisplayMetrics displayMetrics;
    Button playPauseButton;
    /**
     * Null when no timer runs; start and stop use that to stay idempotent.
     */
    Timer progressTimer;
    /**
     * Set by onPrepared; until then seek, play, step and progress calls on the player are skipped.
     */
    boolean isReady = false;
    /**
     * Cut range in seconds. startTime starts at 0 and onPrepared sets endTime to the full length,
     * so a cut made without touching the range bar covers the whole video.
     */
    double startTime;
    double endTime;
    /**
     * Kept so a second cut is refused while one runs, and so onStop can cancel it.
     */
    public AsyncTask<Void, Void, Void> cutTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_surface);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Each listener gets the activity itself and reads its fields when it fires, so it acts on
        // the current player and state.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(VideoSurfaceDemo.this));

        pressureSeekBar = (SeekBarPressure) findViewById(R.id.SeekBarPressure);
        pressureSeekBar.setOnSeekBarChangeListener(new PressureSeekBarListener(VideoSurfaceDemo.this));
        //获取要播放视频的地址
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("path");
        // Cleared by any of the three exceptions caught below. In that case the screen shows only
        // the cannot-play dialog and never wires the surface or the buttons.
        boolean trySucceed = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        Log.v(TAG, "Begin::: surfaceDestroyed called");

        try {
            mediaPlayer.setDataSource(videoPath);
            Log.v(TAG, " Next::: surfaceDestroyed called");
        } catch (IllegalArgumentException e) {
            trySucceed = false;
            e.printStackTrace();
        } catch (IllegalStateException e) {
            trySucceed = false;
            e.printStackTrace();
        } catch (IOException e) {
            trySucceed = false;
            e.printStackTrace();
        }
        if (!trySucceed) {
            DialogConfig config = new DialogConfig();
            config.setMessage(getString(R.string.video_cannot_play));
            config.setCancelable(false);
            config.setTitle(getString(R.string.video_cannot_play));
            new NormalAlertDialog(this, config, new ConfirmListener(this)).show();
        } else {
            surfaceView = (SurfaceView) findViewById(R.id.video_surface);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            displayMetrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            // Real metrics include the system bars, giving the full screen size that onPrepared
            // fits the video into.
            display.getRealMetrics(displayMetrics);
            Button proFrame = (Button) findViewById(R.id.btn_pro_frame);
            proFrame.setOnClickListener(new ProFrameClickListener(VideoSurfaceDemo.this));
            playPauseButton = (Button) findViewById(R.id.btn_startOrPause);
            playPauseButton.setOnClickListener(new StartPauseClickListener(VideoSurfaceDemo.this));

            Button nextFrame = (Button) findViewById(R.id.btn_next_frame);
            nextFrame.setOnClickListener(new NextFrameClickListener(VideoSurfaceDemo.this));

            Button cutVideo = (Button) findViewById(R.id.btn_cut_video);
            cutVideo.setOnClickListener(new CutVideoClickListener(VideoSurfaceDemo.this));
        }
    }

    final void stopProgressTimer() {
        if (progressTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and the next start
            // builds a new one.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    final void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();

            ProgressTimerTask timerTask = new ProgressTimerTask(VideoSurfaceDemo.this);

            // First tick at once, then one every 300 ms.
            progressTimer.schedule(timerTask, 0, 300);
        }
    }

    @Override
    protected void onStop() {
        if (cutTask != null) {
            // Interrupts a running cut when the screen leaves view; the task's onCancelled then
            // closes its progress dialog.
            cutTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the bar is only updated while the screen is in front.
        startProgressTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopProgressTimer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
        Log.v(TAG, " Surface Change::: surfaceChanged called");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        Log.d(TAG, "surfaceCreated");
        mediaPlayer.setDisplay(surfaceholder);
        // Runs asynchronously; the seek bar ranges and surface size are set in onPrepared. A
        // surface made again on return keeps the player already prepared.
        if (!isReady) {
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.v(TAG, "Surface Destory::: surfaceDestroyed called");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "Video Size Change onVideoSizeChanged called");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.v(TAG, "Seek Completion onSeekComplete called");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        isReady = true;
        // Duration is in ms; converting to seconds matches what the range bar listener writes.
        endTime = mp.getDuration() / 1000.0;
        seekBar.setMax(mp.getDuration());
        pressureSeekBar.setMax(mp.getDuration());
        // Both thumbs start at the ends, so the range begins as the whole video.
        pressureSeekBar.setProgressHigh(mp.getDuration());
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = screenWidth * screenWidth / displayMetrics.heightPixels;
        int w;
        int h;
        // When the video is larger than the box on either side, both sides are divided by the
        // larger ratio so the video fits with its aspect kept. With widthPixels 1000 and
        // heightPixels 2000 the box is 1000 by 500; a 2000 by 500 video gives ratios 2 and 1, so
        // it is shown at 1000 by 250. A video that fits gets the box size as it is.
        if (videoWidth > screenWidth || videoHeight > screenHeight) {
            float widthRatio = (float) videoWidth / (float) screenWidth;
            float heightRatio = (float) videoHeight / (float) screenHeight;
            float ratio = Math.max(widthRatio, heightRatio);
            w = (int) Math.ceil((float) videoWidth / ratio);
            h = (int) Math.ceil((float) videoHeight / ratio);
            mp.start();
        } else {
            w = screenWidth;
            h = screenHeight;
        }
        Log.d(TAG, "w:" + w + "h:" + h);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        // Applies the computed size to the view the player draws into.
        surfaceView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int whatInfo, int extra) {
        switch (whatInfo) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                break;
            default:
                break;
        }
        // False: no info event is handled here.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int whatError, int extra) {
        Log.v(TAG, "Play Error::: onError called");
        switch (whatError) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.v(TAG, " Play Error::: MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.v(TAG, " Play Error::: MEDIA_ERROR_UNKNOWN");
                break;
            default:
                break;
        }
        // Returning false lets MediaPlayer go on to call onCompletion, which closes the screen.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "Play Over::: onComletion called");
        // The screen closes as soon as playback ends, or an error ends it.
        VideoSurfaceDemo.this.finish();
    }

    /**
     * Runs one cut in three stages: a progress dialog on the UI thread, the WXMedia call on a
     * worker, then a hand-off to CutVideoCallback.
     */
    class CutVideoTask extends AsyncTask<Void, Void, Void> {

        private String path;
        private double startTime;
        private double endTime;
        /**
         * Stays empty unless the output file was found; CutVideoCallback treats empty as failure.
         */
        String outputPath = "";
        private ProgressDialog progressDialog;

        CutVideoTask(String videoPath, double startTime, double endTime) {
            this.path = videoPath;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate; it is closed in both onCutFinished and onCancelled.
            progressDialog = ProgressDialog.show(VideoSurfaceDemo.this, "Trimming videos", "Please wait...", true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return cutVideo(params);
        }

        protected Void cutVideo(Void... params) {
            try {
                // WXMedia cuts whole seconds into a new file in the save folder; a failed or
                // interrupted cut leaves no file.
                File dir = new File(SettingManager.getInstance().getOutFolder());
                // The result is ignored; if the folder cannot be made, the missing output file is
                // caught below.
                dir.mkdirs();
                File cut = new File(dir, "ScreenRecord_Cut_" + DateShowUtil.getFormatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".mp4");
                // Both values are truncated to ints. A range of 12.7 to 30.2 s becomes start 12
                // and length (int) 17.5 = 17.
                WXMedia.cutting2(videoPath, cut.getAbsolutePath(), (int) startTime, (int) (endTime - startTime));
                if (!cut.isFile()) {
                    // Turns a missing output into an IOException that is logged below, so
                    // outputPath stays empty.
                    throw new IOException("no output from WXMedia, state " + WXMedia.getState());
                }
                outputPath = cut.getAbsolutePath();
            } catch (IOException e) {
                Logger.logError(e, "cut video error:");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCutFinished(result);
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        /**
         * Reached from onPostExecute on the UI thread, so the dialog can be closed here directly.
         */
        protected void onCutFinished(Void result) {
            progressDialog.dismiss();
            // The media scan runs through TaskExecutor; CutVideoCallback comes back to the UI
            // thread only for the toast.
            TaskExecutor.getInstance().execute(new CutVideoCallback(CutVideoTask.this));
            super.onPostExecute(result);
        }
    }

    /**
     * Step of the frame buttons: one frame at 25 fps.
     */
    static final int FRAME_MS = 40;

    /**
     * Moves the position bar along with the player; ProgressTimerTask posts to it.
     */
    static class ProgressHandler extends Handler {
        private final VideoSurfaceDemo activity;

        ProgressHandler(VideoSurfaceDemo activity, Looper looper) {
            super(looper);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Ticks can still arrive before prepare ends or after the screen is gone; both are
            // ignored.
            if (activity.isReady && !activity.isDestroyed()) {
                activity.seekBar.setProgress(activity.mediaPlayer.getCurrentPosition());
            }
        }
    }

    static class ProgressTimerTask extends TimerTask {
        private final VideoSurfaceDemo activity;

        ProgressTimerTask(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts a message; the view is touched in
            // ProgressHandler.
            activity.handler.sendEmptyMessage(0);
        }
    }

    /**
     * The position bar: dragging it seeks the player; the timer stays off while it is held.
     */
    static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final VideoSurfaceDemo activity;

        SeekBarListener(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The handler's setProgress calls also land here, but with
            // fromUser false.
            if (fromUser && activity.isReady) {
                activity.mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Without this, the 300 ms ticks would pull the thumb back to the player position
            // while it is being dragged.
            activity.stopProgressTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            activity.startProgressTimer();
        }
    }

    /**
     * The range bar (values in ms of the video): its thumbs are the start and end of the cut, in
     * seconds; letting go shows the start.
     */
    static class PressureSeekBarListener implements SeekBarPressure.OnSeekBarChangeListener {
        private final VideoSurfaceDemo activity;

        PressureSeekBarListener(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBarPressure seekBar, double low, double high) {
            // low and high arrive in ms; for example, 45300 becomes 45.3 s.
            activity.startTime = low / 1000.0;
            activity.endTime = high / 1000.0;
        }

        @Override
        public void onStartTrackingTouch() {
        }

        @Override
        public void onStopTrackingTouch() {
            if (activity.isReady) {
                // Back to ms for the player: a startTime of 12.7 seeks to 12700.
                activity.mediaPlayer.seekTo((int) (activity.startTime * 1000));
            }
        }
    }

    static class StartPauseClickListener implements View.OnClickListener {
        private final VideoSurfaceDemo activity;

        StartPauseClickListener(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Ignored until onPrepared, since the player cannot start or pause before it is
            // prepared.
            if (!activity.isReady) {
                return;
            }
            if (activity.mediaPlayer.isPlaying()) {
                activity.mediaPlayer.pause();
            } else {
                activity.mediaPlayer.start();
            }
        }
    }

    /**
     * Pauses and steps one frame back.
     */
    static class ProFrameClickListener implements View.OnClickListener {
        private final VideoSurfaceDemo activity;

        ProFrameClickListener(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (!activity.isReady) {
                return;
            }
            activity.mediaPlayer.pause();
            // Clamped at 0: from 25 ms the step lands on 0 rather than -15.
            activity.mediaPlayer.seekTo(Math.max(0, activity.mediaPlayer.getCurrentPosition() - FRAME_MS));
        }
    }

    /**
     * Pauses and steps one frame on.
     */
    static class NextFrameClickListener implements View.OnClickListener {
        private final VideoSurfaceDemo activity;

        NextFrameClickListener(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (!activity.isReady) {
                return;
            }
            activity.mediaPlayer.pause();
            // Clamped at the duration, so the last step stops at the end.
            activity.mediaPlayer.seekTo(Math.min(activity.mediaPlayer.getDuration(), activity.mediaPlayer.getCurrentPosition() + FRAME_MS));
        }
    }

    /**
     * Cuts the chosen range; one cut at a time.
     */
    static class CutVideoClickListener implements View.OnClickListener {
        private final VideoSurfaceDemo activity;

        CutVideoClickListener(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A task that is pending or running blocks a new one.
            if (activity.cutTask != null && activity.cutTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
            // The current range is copied into the task, so moving the thumbs during a cut does
            // not change it.
            activity.cutTask = activity.new CutVideoTask(activity.videoPath, activity.startTime, activity.endTime).execute();
        }
    }

    /**
     * After a cut (on a worker): files the new video in the media store and tells the user.
     */
    class CutVideoCallback implements Runnable {
        private final CutVideoTask task;

        CutVideoCallback(CutVideoTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // outputPath is set only after the file was found, so a non-empty path means success.
            final boolean done = task.outputPath != null && !task.outputPath.isEmpty();
            if (done) {
                // Adds the file to the media store so that gallery apps can list it; no MIME type
                // or callback is passed.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{task.outputPath}, null, null);
            }
            // Toasts are shown from the UI thread, while this runs wherever TaskExecutor runs it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), done ? R.string.video_cut_suc_tips : R.string.cut_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The "cannot play" notice: either button closes the screen.
     */
    static class ConfirmListener implements com.pelnemex.screenrecord.ui.dialog.ConfirmListener {
        private final VideoSurfaceDemo activity;

        ConfirmListener(VideoSurfaceDemo activity) {
            this.activity = activity;
        }

        @Override
        public void onConfirm() {
            activity.finish();
        }

        @Override
        public void onCancel() {
            activity.finish();
        }
    }
}
