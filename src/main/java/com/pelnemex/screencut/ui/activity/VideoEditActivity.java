/*
 * An Android screen for trimming a video file whose path arrives in the intent. It plays the video
 * in a VideoView above a strip of thumbnails built in the background, and a range seek bar whose
 * two thumbs set leftProgress and rightProgress in milliseconds. Playback loops inside that range:
 * a red marker is animated across the bar, a once-a-second check jumps back to the start, and
 * pause and resume go through resumePosition. Tapping the cut layout runs WXMedia.cutting2 on a
 * worker thread while a timer polls WXMedia for a percentage. On success the new file is scanned
 * into MediaStore, a VideoItem is dispatched through EventDispatcher, and the screen closes.
 */
package com.pelnemex.screencut.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.pelnemex.WXMedia;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.screencut.model.ThumbnailItem;
import com.pelnemex.screencut.util.DensityUtil;
import com.pelnemex.screencut.util.FileUtil;
import com.pelnemex.screencut.util.MediaInfoReader;
import com.pelnemex.screencut.util.SpaceItemDecoration;
import com.pelnemex.screencut.util.ThumbnailTask;
import com.pelnemex.screencut.ui.dialog.InterruptDialog;
import com.pelnemex.screencut.ui.adapter.ThumbnailAdapter;
import com.pelnemex.screencut.ui.weight.RangeSeekBar;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.model.VideoItem;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.screenrecord.util.DateShowUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class VideoEditActivity extends AppCompatActivity {
    /**
     * Set on the UI thread when the interrupt dialog is confirmed; read by the cut worker after
     * cutting2 returns to decide whether to register the output and close.
     */
    boolean interrupted = false;
    ImageView playButton, pauseButton;
    /**
     * Lets the start-then-pause preview in onPrepared run only on the first prepare.
     */
    boolean isFirstLoad = true;
    /**
     * Set and cleared on the cut worker thread around cutting2; the cut button refuses to start
     * another cut while it is true.
     */
    boolean isCutting = false;
    private VideoView videoView;
    private LinearLayout backLayout;
    private TextView titleText, progressText, interruptText;
    private RelativeLayout loadingLayout;
    private LinearLayout seekBarLayout;
    private RelativeLayout cutLayout;
    private String videoPath;//裁剪的视频路径
    /**
     * Length of the source video in milliseconds; also the seek bar maximum when the video is 30
     * minutes or shorter.
     */
    private long duration;
    private MediaInfoReader mediaInfo;
    private float averagePxMs;//每毫秒所占的像素
    private float averageMsPx;//每像素所占的毫秒
    /**
     * Screen width minus 70 dp, in pixels. For example, a 1080 px screen at density 3 gives 1080 -
     * 210 = 870.
     */
    private int rangeWidth;
    private int touchSlop;//判断滑动的阈值
    private boolean isDragging;//是否滑动中
    private String cacheDir; // 缩略图存储的目录
    private ThumbnailTask thumbnailTask;
    private RangeSeekBar rangeSeekBar;

    private ImageView positionIcon;//位置（红色竖线）

    private RecyclerView thumbnailList;
    private ThumbnailAdapter thumbnailAdapter;

    /**
     * Both in milliseconds, written by the seek bar listener and used for looping, the marker
     * animation and the cut itself.
     */
    private long leftProgress, rightProgress; // 裁剪起点和终点
    private ProgressBar progressBar;
    /**
     * Non-null only while the cut progress poll runs; showCutProgress creates it only when null
     * and hideCutProgress cancels and clears it.
     */
    private Timer progressTimer; //处理裁剪中
    /**
     * Built during construction on the main thread, so worker and timer threads post UI work
     * through it; it also receives thumbnail messages from ThumbnailTask.
     */
    private final VideoEditActivity.ActivityHandler uiHandler = new VideoEditActivity.ActivityHandler(this);
    private ValueAnimator positionAnimator;//播放的进度条动画
    /**
     * Paused playback position in ms; 0 means there is nothing to resume, so the next play starts
     * fresh.
     */
    int resumePosition = 0;

    //range seekbar进度改变监听
    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            Log.d("VideoEditActivity", "-----minValue----->>>>>>" + minValue);
            Log.d("VideoEditActivity", "-----maxValue----->>>>>>" + maxValue);
            leftProgress = minValue;
            rightProgress = maxValue;
            // Keeps the end inside the file, so cut length and marker math never run past the
            // video.
            if (rightProgress > duration) {
                rightProgress = duration;
            }
            Log.d("VideoEditActivity", "-----leftProgress----->>>>>>" + leftProgress);
            Log.d("VideoEditActivity", "-----rightProgress----->>>>>>" + rightProgress);

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    Log.d("VideoEditActivity", "-----ACTION_DOWN---->>>>>>");
                    isDragging = false;
                    // Cleared because the range is about to change and the old pause point may
                    // fall outside it.
                    resumePosition = 0;

                    if (positionAnimator != null && positionAnimator.isRunning()) positionAnimator.cancel();
                    positionIcon.clearAnimation();
                    positionIcon.setVisibility(View.GONE);
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.d("VideoEditActivity", "-----ACTION_MOVE---->>>>>>");
                    isDragging = true;//视为在拖动进度条？
                    // The frame shown follows whichever thumb is pressed, so the user sees the
                    // exact cut edge being chosen.
                    videoView.seekTo(pressedThumb == RangeSeekBar.Thumb.MIN ? (int) leftProgress : (int) rightProgress);
                    break;

                case MotionEvent.ACTION_UP:
                    Log.d("VideoEditActivity", "-----ACTION_UP--leftProgress--->>>>>>" + leftProgress);
                    isDragging = false;
                    resumePosition = 0;
                    videoView.seekTo((int) leftProgress);
                    // Only restarts the marker if the video kept playing through the drag; a
                    // paused video keeps the marker hidden.
                    if (videoView.isPlaying()) startPositionAnimation();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initVideoInfo supplies videoPath and duration, and initViews finds
        // the list and seek bar layout that setupThumbnails fills before setupVideoView loads the
        // file.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        initVideoInfo();
        initViews();
        setupThumbnails();
        setupVideoView();
    }

    private void initVideoInfo() {
        // The "video_path" key is the one start() writes.
        videoPath = getIntent().getStringExtra("video_path");
        Log.d("VideoEditActivity", "path:" + videoPath);
        //获取视频信息失败
        if (!new File(videoPath).exists()) {
            Toast.makeText(this, "视频文件不存在", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mediaInfo = new MediaInfoReader(videoPath);
        // getDuration returns a string, parsed here as milliseconds.
        duration = Long.valueOf(mediaInfo.getDuration());
        //两边滑块 各占1/6
        rangeWidth = DensityUtil.getScreenWidth(VideoEditActivity.this) - DensityUtil.dpToPx(VideoEditActivity.this, 70);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    }

    private void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title_tv);
        titleText.setText(R.string.cut_title);

        playButton = (ImageView) findViewById(R.id.iv_cut_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resumes only if a pause point exists and still lies inside the selection. For
                // example, a pause at 12000 resumes with range 5000–20000, but not after the range
                // moves to 15000–20000; then startPlayback runs from where the video stands, which
                // is the range start after a thumb release.
                if (resumePosition != 0 && resumePosition >= leftProgress && resumePosition <= rightProgress) {
                    resumePlayback();
                    // Cleared after resumePlayback has already read it for the marker animation,
                    // so the next play tap starts fresh unless another pause sets it.
                    resumePosition = 0;
                } else {
                    //从头开始播放
                    startPlayback();
                }
            }
        });

        pauseButton = (ImageView) findViewById(R.id.iv_cut_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlayback();
            }
        });

        progressText = (TextView) findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) findViewById(R.id.pb_cut);
        interruptText = (TextView) findViewById(R.id.tv_interrupt);

        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击，防止操作下层界面
            }
        });
        seekBarLayout = (LinearLayout) findViewById(R.id.id_seekBarLayout);
        videoView = (VideoView) findViewById(R.id.uVideoView);
        positionIcon = (ImageView) findViewById(R.id.positionIcon);
        //缩略图列表
        thumbnailList = (RecyclerView) findViewById(R.id.id_rv_id);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(linearLayoutManager);
        //每屏显示6张
        thumbnailAdapter = new ThumbnailAdapter(VideoEditActivity.this, (DensityUtil.getScreenWidth(VideoEditActivity.this) - DensityUtil.dpToPx(VideoEditActivity.this, 14)) / 6);
        thumbnailList.setAdapter(thumbnailAdapter);

        cutLayout = (RelativeLayout) findViewById(R.id.rl_cut);
        cutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to cut when the selection is still the whole video, and a second cut is
                // refused while one runs.
                if ((leftProgress == 0 && rightProgress == duration) || isCutting) {
                    Toast.makeText(VideoEditActivity.this, R.string.cut_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                interrupted = false;
                // cutting2 runs here, off the UI thread, and the code after it treats its return
                // as the end of the cut: the timing, state and file checks follow directly.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division drops the sub-second part. For example, a range of
                        // 5500–65400 ms becomes start 5 s and length 65 - 5 = 60 s.
                        long startSecond = leftProgress / 1000;
                        long endSecond = rightProgress / 1000;
                        // This local shadows the field: the field (via VideoEditActivity.this) is
                        // the source and the local is the output file, null if it could not be
                        // created.
                        String videoPath = createOutputPath();
                        long time = System.currentTimeMillis();
                        isCutting = true;
                        Logger.debug("VideoEditActivity", "startSecond :" + startSecond + "endSecond:" + endSecond);
                        if (videoPath != null) {
                            WXMedia.cutting2(VideoEditActivity.this.videoPath, videoPath, (int) startSecond, (int) (endSecond - startSecond));
                        }
                        Logger.debug("VideoEditActivity", "处理2时间 time:" + (System.currentTimeMillis() - time) + " state:" + WXMedia.getState() + " duration:" + (int) (endSecond - startSecond));
                        isCutting = false;
                        // Called from this worker thread; it posts the UI changes and cancels the
                        // polling timer directly.
                        hideCutProgress();
                        // No output file, no free storage or an error state counts as failure. The
                        // toast is posted because this runs off the UI thread, and the screen stays
                        // open.
                        if (videoPath == null || MediaUtils.getAvailableStorageSize(true) == 0 || WXMedia.getState() == WXMedia.STATE_ERROR) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(VideoEditActivity.this, R.string.cut_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        //添加到mediastore中，并分发事件
                        if (!interrupted) {
                            //向mediastore刷新文件
                            MediaScannerConnection.scanFile(VideoEditActivity.this, new String[]{videoPath}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {

                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            // a failed scan gives no uri
                                            if (uri == null) return;
                                            Cursor cur = VideoEditActivity.this.getContentResolver().query(uri, null, null,
                                                    null, null);
                                            if (cur != null) {
                                                // getColumnIndexOrThrow throws
                                                // IllegalArgumentException if a column is missing
                                                // from the row.
                                                if (cur.moveToFirst() && cur.getCount() > 0) {
                                                    long duration = cur.getLong(cur.getColumnIndexOrThrow
                                                            (MediaStore.Video.Media.DURATION));
                                                    String height = cur.getInt(cur.getColumnIndexOrThrow
                                                            (MediaStore.Video.Media.HEIGHT)) + "";
                                                    String width = cur.getInt(cur.getColumnIndexOrThrow
                                                            (MediaStore.Video.Media.WIDTH)) + "";
                                                    int id = cur.getInt(cur.getColumnIndexOrThrow
                                                            (MediaStore.Video.Media._ID));
                                                    String mimeType = cur.getString(cur.getColumnIndexOrThrow
                                                            (MediaStore.Video.Media.MIME_TYPE));
                                                    long size = cur.getLong(cur.getColumnIndexOrThrow
                                                            (MediaStore.Video.Media.SIZE));
                                                    // The row's id, duration, size, MIME type,
                                                    // modification time and "width * height" resolution
                                                    // (for example "1080 * 1920") go into a VideoItem,
                                                    // which is handed to EventDispatcher under event
                                                    // code 65.
                                                    VideoItem item = new VideoItem();
                                                    item.setId(id);
                                                    item.setDuration(duration);
                                                    item.setSize(size);
                                                    item.setMimeType(mimeType);
                                                    item.setDateModified(cur.getLong(cur.getColumnIndexOrThrow
                                                            (MediaStore.Video.Media.DATE_MODIFIED)));
                                                    item.setName(new File(path).getName());
                                                    item.setPath(path);
                                                    item.setResolution(width + " * " + height);
                                                    EventDispatcher.getInstance().dispatch(65, item);
                                                }
                                                cur.close();
                                            }
                                        }
                                    }
                            );
                            // Runs on the UI thread as soon as the scan is requested, independent
                            // of when onScanCompleted fires.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
                // Runs on the UI thread right after the worker starts, so the overlay appears
                // while the cut is already underway.
                showCutProgress();
            }
        });
        interruptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterruptDialog();
            }
        });
        //当点击视频的时候
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift acts, and only to pause; returning true consumes every touch
                // so the VideoView reacts to nothing else.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("VideoEditActivity", "mVideoView onTouch playing:" + videoView.isPlaying());
                    if (videoView.isPlaying()) {
                        pausePlayback();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Confirming sets interrupted before WXMedia.interrupt is called on its own thread. The cut
     * worker therefore sees the flag once cutting2 returns, and it skips registration and closing.
     */
    private void showInterruptDialog() {
        new InterruptDialog(this, new ConfirmListener() {
            @Override
            public void onConfirm() {
                //停止裁剪
                interrupted = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WXMedia.interrupt();
                    }
                }).start();
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * Shows the blocking overlay and starts a timer that polls WXMedia every 300 ms from now. The
     * percentage is curTime * 100 / totalTime; for example, 45 of 60 gives 75%. A totalTime of 0
     * shows 0% instead of dividing by zero, and UI changes are posted because TimerTask runs on
     * the timer's own thread.
     */
    private void showCutProgress() {
        loadingLayout.setVisibility(View.VISIBLE);
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int totalTime = WXMedia.getTotalTime();
                    int curTime = WXMedia.getCurrTime();
                    Log.d("VideoEditActivity", "totalTime :" + totalTime + "curTime:" + curTime);
                    Log.d("VideoEditActivity", "state :" + WXMedia.getState());

                    if (totalTime != 0) {
                        final int progress = curTime * 100 / totalTime;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null && progressText != null) {
                                    progressBar.setProgress(progress);
                                    progressText.setText(progress + "%");
                                }
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null && progressText != null) {
                                    progressBar.setProgress(0);
                                    progressText.setText(0 + "%");
                                }
                            }
                        });
                    }
                }
            }, 0, 300);
        }
    }

    /**
     * Cancels polling at once, then after 100 ms forces 100% and after 1000 ms hides the overlay.
     * The delay puts the 100% update behind any progress posts already queued without delay, and
     * leaves the full bar briefly visible.
     */
    private void hideCutProgress() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && progressText != null) {
                    progressBar.setProgress(100);
                    progressText.setText(100 + "%");
                }
            }
        }, 100);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        }, 1000);

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Keeps the source's extension from the last dot in the path, such as ".mkv" for clip.mkv, or
     * ".mp4" when the path has no dot. The name carries a timestamp to the second.
     */
    private String buildOutputFileName() {
        int pos = videoPath.lastIndexOf(".");
        String suffix = ".mp4";
        if (pos != -1) {
            suffix = videoPath.substring(pos);
        }
        return "ScreenRecord_Cut_" + DateShowUtil.getFormatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + suffix;
    }

    /**
     * Creates the configured output folder if missing, then an empty target file. An IOException
     * is only printed; the path is returned only when the folder and file exist and the file is
     * writable, otherwise null, which the cut worker treats as failure.
     */
    private String createOutputPath() {
        File dir = new File(SettingManager.getInstance().getOutFolder());
        if (!dir.exists()) {
            Logger.warn("缩小文件夹不存在，新建文件夹是否成功：" + FileUtils.mkdirs(VideoEditActivity.this, dir));
        }
        File targetFile = new File(dir, buildOutputFileName());
        boolean created = false;
        try {
            created = targetFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.warn("VideoEditActivity", "录制视频或截图之前创建路径成功？：" + created + "Path:" + targetFile.getAbsolutePath());
        if (!dir.exists() || !targetFile.exists() || !targetFile.canWrite()) {
            return null;
        }
        return targetFile.getAbsolutePath();
    }

    /**
     * 启动本界面
     *
     * @param context 启动上下文
     * @param path    视频路径
     */
    public static void start(Context context, String path) {
        // Uses the same extra key that initVideoInfo reads.
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("video_path", path);
        context.startActivity(intent);
    }

    /**
     * 配置时间轴上图片的显示
     */
    private void setupThumbnails() {
        // Six thumbnails fill the strip by default; past 30 minutes the count scales with length
        // and the strip widens, while the bar covers only the first 30 minutes.
        int thumbnailsCount = 6;
        int over = 0;
        int stripWidth = rangeWidth;
        if (duration > 30 * 60 * 1000) {
            over = 1;
            // Float math truncated to int. For example, a 45-minute video gives 1.5 * 6 = 9
            // thumbnails and a strip of rangeWidth / 6 * 9 px.
            thumbnailsCount = (int) ((duration * 1.0f / (30 * 60 * 1000f)) * thumbnailsCount);
            stripWidth = (rangeWidth / 6 * thumbnailsCount);
        }
        thumbnailList.addItemDecoration(new SpaceItemDecoration(DensityUtil.dpToPx(this, 0), thumbnailsCount));
        //UI
        if (over == 1) {
            // For long videos the selectable range is capped at 30 minutes.
            rangeSeekBar = new RangeSeekBar(this, 0L, 30 * 60 * 1000L);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(30 * 60 * 1000L);
        } else {
            rangeSeekBar = new RangeSeekBar(this, 0L, duration);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(duration);
        }
        rangeSeekBar.setMinCutTime(6000L);//设置裁剪的最小时间间隔为6s
        // Needed so drag moves reach rangeChangeListener, which seeks the video as a thumb moves.
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);
        // The 7 dp padding on each side is the same 14 dp subtracted for thumbnail width and for
        // the marker's usable width.
        rangeSeekBar.setPadding(DensityUtil.dpToPx(this, 7), 0, DensityUtil.dpToPx(this, 7), 0);
        seekBarLayout.addView(rangeSeekBar);

        Log.d("VideoEditActivity", "-------thumbnailsCount--->>>>" + thumbnailsCount);
        // For example, 60000 ms over an 870 px strip gives about 69 ms per pixel.
        averageMsPx = duration * 1.0f / (stripWidth) * 1.0f;
        Log.d("VideoEditActivity", "-------rangeWidth--->>>>" + stripWidth);
        Log.d("VideoEditActivity", "-------localMedia.getDuration()--->>>>" + duration);
        Log.d("VideoEditActivity", "-------averageMsPx--->>>>" + averageMsPx);
        //生成缩略图，结果通过uiHandler回传
        cacheDir = FileUtil.createCacheDir(VideoEditActivity.this);
        int thumbnailWidth = (DensityUtil.getScreenWidth(VideoEditActivity.this) - DensityUtil.dpToPx(VideoEditActivity.this, 70)) / 6;
        int thumbnailHeight = DensityUtil.dpToPx(VideoEditActivity.this, 55);
        // Frames span 0..duration in thumbnailsCount steps; each result comes back through
        // uiHandler and is added by ActivityHandler's case 0.
        thumbnailTask = new ThumbnailTask(thumbnailWidth, thumbnailHeight, uiHandler, videoPath, cacheDir, 0L, duration, thumbnailsCount);
        thumbnailTask.start();
        //设置起始的裁剪时间
        leftProgress = 0;
        if (over == 1) {
            rightProgress = 30 * 60 * 1000L;
        } else {
            rightProgress = duration;
        }

        // The inverse measure for the visible range. For example, 870 px over 60000 ms gives
        // 0.0145 px per ms.
        averagePxMs = (rangeWidth * 1.0f / (rightProgress - leftProgress));
        Log.d("VideoEditActivity", "------averagePxMs----:>>>>>" + averagePxMs);
    }

    private void setupVideoView() {
        //加载视频
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //每一个seekTo完成时触发一次
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                    }
                });

                // Guarded so a later prepare of the same view does not start and pause the video
                // again.
                if (isFirstLoad) {
                    isFirstLoad = false;
                    videoView.start(); //从零开始播放一会，好显示界面
                    videoView.pause();
                }
            }
        });
        // Reached when playback hits the end of the file before the once-a-second end check does;
        // playback loops back to the range start and the marker restarts.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("VideoEditActivity", "onCompletion!!!");
                videoView.seekTo((int) leftProgress);
                videoView.start();
                positionIcon.clearAnimation();
                if (positionAnimator != null && positionAnimator.isRunning()) positionAnimator.cancel();
                startPositionAnimation();
            }
        });
    }

    /**
     * 在所选时间区域内启动动画
     */
    private void startPositionAnimation() {
        // Maps the range to pixels on the bar. usable width = bar width minus 14 dp, and x =
        // usable * ms / duration + 7 dp. For example, a usable width of 996 px, left 15000 ms and
        // duration 60000 ms put the start at 249 + 21 = 270 px at density 3. The animation lasts
        // the range length in ms, with linear timing, so the marker keeps pace with playback.
        if (positionIcon.getVisibility() == View.GONE) positionIcon.setVisibility(View.VISIBLE);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon.getLayoutParams();
        //进度条去掉左右内边距后的宽度
        int totalWidth = seekBarLayout.getWidth() - DensityUtil.dpToPx(this, 14);
        int start = (int) ((totalWidth * (leftProgress) / (duration)) + DensityUtil.dpToPx(this, 7));
        int end = (int) (((totalWidth * (rightProgress) / (duration)) + DensityUtil.dpToPx(this, 7)));
        //开启动画
        positionAnimator = ValueAnimator.ofInt(start, end).setDuration((rightProgress - leftProgress));
        positionAnimator.setInterpolator(new LinearInterpolator());
        Log.d("VideoEditActivity", "anim: start " + start + " end " + end + " duration " + ((rightProgress - leftProgress) / 1e3));
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Moves the marker by rewriting its left margin on every frame.
                params.leftMargin = (int) animation.getAnimatedValue();
                positionIcon.setLayoutParams(params);
            }
        });
        positionAnimator.start();
    }

    /**
     * Like startPositionAnimation but starts from resumePosition and lasts rightProgress -
     * resumePosition ms. For example, resuming at 30000 with the end at 60000 gives 30 s. The
     * start is moved right by the left thumb width and the end left by the right thumb width.
     */
    private void resumePositionAnimation() {
        if (positionIcon.getVisibility() == View.GONE) positionIcon.setVisibility(View.VISIBLE);
        Logger.debug("VideoEditActivity", "animResume Position:" + resumePosition);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon.getLayoutParams();
        int totalWidth = seekBarLayout.getWidth() - DensityUtil.dpToPx(this, 14);
        int start = (int) ((totalWidth * (resumePosition) / (duration)) + DensityUtil.dpToPx(this, 7));
        int end = (int) (((totalWidth * (rightProgress) / (duration)) + DensityUtil.dpToPx(this, 6)));
        //重新开始时缺少滑块的宽度
        positionAnimator = ValueAnimator.ofInt(start + rangeSeekBar.getThumbLeftWidth(), end - rangeSeekBar.getThumbRightWidth()).setDuration((rightProgress - resumePosition));
        positionAnimator.setInterpolator(new LinearInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (int) animation.getAnimatedValue();
                positionIcon.setLayoutParams(params);
            }
        });
        positionAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (positionAnimator != null) positionAnimator.cancel();
        if (videoView != null) {
            videoView.pause();
            videoView.stopPlayback();
            videoView.suspend();
        }
        progressHandler.removeCallbacks(progressUpdater);
        if (mediaInfo != null) mediaInfo.release();
        if (thumbnailTask != null) thumbnailTask.stop();
        uiHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        if (!TextUtils.isEmpty(cacheDir)) {
            FileUtil.deleteFile(new File(cacheDir));
        }
    }

    /**
     * Static and holding the activity weakly, so queued thumbnail messages do not keep a destroyed
     * activity alive; messages arriving after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<VideoEditActivity> activityRef;

        ActivityHandler(VideoEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEditActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message code 0 carries a ThumbnailItem in obj.
                    case 0:
                        //将缩略图添加到ui
                        if (activity.thumbnailAdapter != null) {
                            ThumbnailItem item = (ThumbnailItem) msg.obj;
                            activity.thumbnailAdapter.addItem(item);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //定时检查播放是否到达裁剪终点
    private Handler progressHandler = new Handler();
    /**
     * Re-posts itself every second until removed in pausePlayback or onDestroy, so playback can
     * run up to about a second past rightProgress before jumping back.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            checkPlaybackEnd();
            progressHandler.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Starts from the current video position and the marker from leftProgress. The end-check loop
     * is removed before being posted so only one copy ever runs, and both buttons are hidden until
     * pausePlayback shows the play button.
     */
    private void startPlayback() {
        Log.d("VideoEditActivity", "----videoStart----->>>>>>>");
        videoView.start();
        positionIcon.clearAnimation();
        if (positionAnimator != null && positionAnimator.isRunning()) positionAnimator.cancel();
        startPositionAnimation();
        //判断到达终点需要
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.post(progressUpdater);
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
    }

    /**
     * Playback keeps running; only the position jumps back to leftProgress and the marker restarts
     * to match.
     */
    private void checkPlaybackEnd() {
        long position = videoView.getCurrentPosition();
        Log.d("VideoEditActivity", "----onProgressUpdate-cp---->>>>>>>" + position + "rightProgress：" + rightProgress);
        //到达裁剪终点时从起点重新播放
        if (position >= rightProgress) {
            videoView.seekTo((int) leftProgress);
            positionIcon.clearAnimation();
            if (positionAnimator != null && positionAnimator.isRunning()) positionAnimator.cancel();
            startPositionAnimation();
        }
    }

    /**
     * Saves the position clamped just inside the range. For example, with an end of 20000 ms, a
     * position of 20400 left by the one-second check becomes 19999, so the play button's range
     * check passes and the resume animation has a positive length.
     */
    private void pausePlayback() {
        resumePosition = videoView.getCurrentPosition();
        if (resumePosition > rightProgress) resumePosition = (int) rightProgress - 1;
        isDragging = false;
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            // The end-check loop stops only if the video was actually playing.
            progressHandler.removeCallbacks(progressUpdater);
        }
        Log.d("VideoEditActivity", "----videoPause----->>>>>>>");
        if (positionIcon.getVisibility() == View.VISIBLE) positionIcon.setVisibility(View.GONE);
        //取消移动进度条的动画
        positionIcon.clearAnimation();
        if (positionAnimator != null && positionAnimator.isRunning()) positionAnimator.cancel();
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Seeks to the saved pause point, restarts playback and the end-check loop, then animates the
     * marker from resumePosition, which the caller clears only afterwards.
     */
    private void resumePlayback() {
        //恢复播放
        videoView.seekTo(resumePosition);
        //停止动画
        positionIcon.clearAnimation();
        if (positionAnimator != null && positionAnimator.isRunning()) positionAnimator.cancel();
        videoView.start();
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.post(progressUpdater);
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        resumePositionAnimation();
    }

    //离开界面前是否在播放，返回时恢复播放
    boolean wasPlayingBeforePause = false;

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("VideoEditActivity", "onResume cur_position:" + resumePosition + "isPlayingBefore" + wasPlayingBeforePause);
        if (videoView != null && resumePosition > 0) {
            videoView.seekTo(resumePosition);
            if (wasPlayingBeforePause) {
                wasPlayingBeforePause = false;
                positionIcon.clearAnimation();
                if (positionAnimator != null && positionAnimator.isRunning()) positionAnimator.cancel();
                Log.d("VideoEditActivity", "onResume mVideoView.isPlaying():" + videoView.isPlaying());
                if (!videoView.isPlaying())
                    videoView.start();
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler.post(progressUpdater);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                resumePositionAnimation();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumePosition = 0;
        if (videoView != null) {
            resumePosition = videoView.getCurrentPosition();
            if (resumePosition > rightProgress) resumePosition = (int) rightProgress - 1;
            Log.d("VideoEditActivity", "onPause mVideoView.isPlaying():" + videoView.isPlaying());
            if (videoView.isPlaying()) {
                wasPlayingBeforePause = true;
                pausePlayback();
            }
        }
    }
}
