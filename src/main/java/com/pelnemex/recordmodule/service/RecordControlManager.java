/*
 * Drives one screen recording at a time as a process-wide singleton. applyScreenPermission obtains
 * a MediaProjection, and prepareRecord sizes the capture and calls initRecordResource. That call
 * builds and prepares a MuxerWrapper, attaches it to the video encoder service and, when audio is
 * on, the audio encoder service, then starts a progress timer that fires once a second. Start,
 * pause, resume and stop requests are posted to a private HandlerThread, so they run one after
 * another on that thread in the order they arrive. The muxer, the encoder attachment and the timer
 * task share the lock object, and the state field decides which requests take effect.
 */
package com.pelnemex.recordmodule.service;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.RecordModuleApplication;
import com.pelnemex.recordmodule.ResourceIds;
import com.pelnemex.recordmodule.aidl.IRecordCallback;
import com.pelnemex.recordmodule.config.RecordConfig;
import com.pelnemex.recordmodule.event.RecordEventBus;
import com.pelnemex.recordmodule.manager.ScreenConfig;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.recorder.AudioEncoderService;
import com.pelnemex.recordmodule.recorder.MuxerWrapper;
import com.pelnemex.recordmodule.recorder.VideoEncoderService;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Use singleton pattern
 * 录屏控制类
 */
public class RecordControlManager {
    /**
     * Message codes for the handler; each one maps to exactly one worker method in the
     * constructor's switch.
     */
    private final int MSG_START = 1;
    private final int MSG_PAUSE = 2;
    private final int MSG_RESUME = 3;
    private final int MSG_STOP = 4;

    /**
     * Capture settings, copied in by initRecordResource or applyResourceInfo and read when the
     * video encoder starts.
     */
    private int width, height, bitrate, dpi, frameRate;
    private String savePath;
    /**
     * 是否录制音频
     */
    private boolean recordAudio;
    /**
     * Set only at the end of a successful initRecordResource and cleared by releaseRecord; calling
     * init again while this is true tears the session down instead of initializing it again.
     */
    private boolean initialized = false;
    /**
     * Becomes true when releaseRecord releases the muxer and false again on the next
     * initRecordResource; stopRecordPrivate waits briefly while it is false.
     */
    private boolean muxerReleased = false;
    private IRecordCallback recordListener;
    private MuxerWrapper muxerWrapper;
    private MediaProjection mediaProjection;
    private Timer timer;
    /**
     * Guards muxerWrapper, encoder attachment and the progress timer task, so the timer thread,
     * the handler thread and binder callers never touch the muxer at the same time.
     */
    private Object lock = new Object();
    private RecordState state = RecordState.IDLE;

    private RecordControlManager() {
        // The thread must be started before getLooper is called, or there is no looper for the
        // handler to use.
        handlerThread = new HandlerThread("RecordControlManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message runs its worker on the handler thread; MSG_RESUME goes to the
                // public restartRecord.
                switch (msg.what) {
                    case MSG_START: {
                        startRecordPrivate();
                    }
                    break;
                    case MSG_PAUSE: {
                        pauseRecordPrivate();
                    }
                    break;
                    case MSG_RESUME: {
                        restartRecord();
                    }
                    break;
                    case MSG_STOP: {
                        stopRecordPrivate();
                    }
                    break;
                }
            }
        };
    }


    HandlerThread handlerThread;
    Handler handler;


    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, under
     * class-initialization locking, so no explicit synchronization is needed.
     */
    private static class SingletonHolder {
        public static final RecordControlManager INSTANCE = new RecordControlManager();
    }

    public static RecordControlManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stored as given, and null clears it; startRecordPrivate hands whatever is stored here to the
     * video encoder.
     */
    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
        Logger.debug("RecordControlManager",
                "setMediaProjection: mp==null?" + (this.mediaProjection == null) + android.os.Process.myPid() + "///" + android.os.Process.myTid());
    }

    /**
     * Only one listener is kept, so a new registration replaces the old one; it is also passed to
     * each new MuxerWrapper.
     */
    public void setRecordListener(IRecordCallback recordListener) {
        this.recordListener = recordListener;
        Logger.debug("RecordControlManager", "setRecordListener！！！ listener==null?" + (this.recordListener == null));
    }

    /**
     * Returns true only when this call performs a fresh initialization. If the manager is already
     * initialized, it stops and drops the projection, releases the session and returns false, so a
     * repeated call acts as a reset rather than a reconfigure.
     */
    public boolean initRecordResource(RecordResourceInfo info) {
        Logger.debug("RecordControlManager", "initRecordResource, bInitialized:" + initialized + " mMediaProjection==null?" + (mediaProjection == null));
        if (mediaProjection != null) {
            // The callback is registered on every call, before the initialized check, and reports
            // the end of the projection to the listener as onError.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Logger.debug("RecordControlManager", "MediaProjection onStop()");
                    if (recordListener != null) {
                        try {
                            recordListener.onError();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, null);
        }
        if (!initialized) {
            width = info.getWidth();
            height = info.getHeight();
            bitrate = info.getBitrate();
            dpi = info.getDpi();
            frameRate = info.getFrameRate();
            recordAudio = info.isRecordAudio();
            savePath = info.getSavePath();
            state = RecordState.PREPARED;
            muxerReleased = false;
            Logger.debug("RecordControlManager", "初始化Muxer路径:" + savePath);
            muxerWrapper = new MuxerWrapper(savePath, recordAudio, recordListener);
            // When prepare fails, the projection is stopped, resources are released, the countdown
            // is cleared and a failure broadcast is sent before returning false.
            if (!muxerWrapper.prepare()) {
                state = RecordState.ERROR;
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
                releaseRecord();
                ScreenConfig.getInstance().setCountingDown(false);
                //录屏失败
                RecordModuleApplication.getContext().sendBroadcast(new Intent("pelnemex_screen_power_fail"));
                Logger.error("ScreenRecorder init error savePath：" + savePath + " can't write!");
                return false;
            }
            synchronized (lock) {
                // The video encoder always gets the muxer; the audio encoder gets it only when
                // recordAudio is set, which matches the flag the muxer was built with.
                VideoEncoderService.attachMuxer(muxerWrapper);
                Logger.debug("RecordControlManager", "initRecordResource:videoEncoder attachMuxer");
            }
            if (recordAudio) {
                synchronized (lock) {
                    AudioEncoderService.attachMuxer(muxerWrapper);
                    Logger.debug("RecordControlManager", "initRecordResource:audioEncoder attachMuxer");
                }
            }
            try {
                // Cancels any timer left from an earlier session so that two progress timers never
                // run together.
                if (timer != null) {
                    timer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            timer = new Timer();
            // 每秒向监听者报告已录制时长
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (recordListener != null) {
                            if (muxerWrapper.isRecording()) {
                                // Converting the ordinal back through values() gives the current
                                // state itself.
                                if (RecordState.values()[getStateOrdinal()] == RecordState.RECORDING) {
                                    // The muxer's elapsed value divided by 1000 is what the
                                    // listener receives as progress.
                                    long time = muxerWrapper.getElapsedTime() / 1000;
                                    try {
                                        recordListener.onProgress(time);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }, 0, 1000);
            initialized = true;
            Log.d("RecordControlManager", "initRecordResource success，分辨率：" + info.getWidth() + "*" + info.getHeight()
                    + "文件路径：" + info.getSavePath()
                    + "比特率：" + info.getBitrate()
                    + "帧率：" + info.getFrameRate()
                    + "视频速率:" + ScreenConfig.getInstance().getVideoSpeed()
                    + "声音是否添加：" + info.isRecordAudio());
            return true;
        } else {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            releaseRecord();
            return false;
        }
    }

    /**
     * Overwrites only non-zero numbers and a non-empty path, so a partial info keeps the other
     * settings. recordAudio is always overwritten, even when the caller left it false. The
     * existing muxer and encoders are not rebuilt.
     */
    public void applyResourceInfo(RecordResourceInfo info) {
        if (info == null) {
            return;
        }
        if (info.getWidth() != 0) {
            this.width = info.getWidth();
        }
        if (info.getHeight() != 0) {
            this.height = info.getHeight();
        }
        if (info.getBitrate() != 0) {
            this.bitrate = info.getBitrate();
        }
        if (info.getDpi() != 0) {
            this.dpi = info.getDpi();
        }
        if (info.getFrameRate() != 0) {
            this.frameRate = info.getFrameRate();
        }
        if (!TextUtils.isEmpty(info.getSavePath())) {
            this.savePath = info.getSavePath();
        }

        this.recordAudio = info.isRecordAudio();
    }

    /**
     * Builds a fresh snapshot of the current settings; changes to the returned object do not reach
     * this manager.
     */
    public RecordResourceInfo getResourceInfo() {
        RecordResourceInfo info = new RecordResourceInfo();
        info.setWidth(width);
        info.setHeight(height);
        info.setDpi(dpi);
        info.setFrameRate(frameRate);
        info.setBitrate(bitrate);
        info.setSavePath(savePath);
        info.setRecordAudio(recordAudio);
        return info;
    }


    /**
     * Only queues the request, so the call returns before recording begins on the handler thread.
     */
    public void startRecord() {
        handler.sendEmptyMessage(MSG_START);
    }

    private void startRecordPrivate() {
        synchronized (lock) {
            Logger.debug("RecordControlManager", "record start");
            Log.d("RecordControlManager", "startRecordPrivate width,height:" + width + "," + height);
            // A missing muxer (no successful init) or a failed prepare aborts with the same
            // cleanup as initRecordResource; releaseRecord then leaves the state at IDLE.
            if (muxerWrapper == null || !muxerWrapper.prepare()) {
                state = RecordState.ERROR;
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
                releaseRecord();
                ScreenConfig.getInstance().setCountingDown(false);
                //通知上层录屏失败
                RecordModuleApplication.getContext().sendBroadcast(new Intent("pelnemex_screen_power_fail"));
                Logger.error("ScreenRecorder init error savePath can't write or not exist!");
                return;
            }
            // The start time is set before the encoders begin, so the first segment is measured
            // from here. Audio starts before video, and the projection is handed over before the
            // video encoder is started.
            muxerWrapper.setStartTime(System.nanoTime());
            muxerWrapper.setPaused(false);
            if (muxerWrapper.hasAudio()) {
                AudioEncoderService.start(RecordModuleApplication.getContext());
            }
            VideoEncoderService.setMediaProjection(mediaProjection);
            VideoEncoderService.start(RecordModuleApplication.getContext(), width, height, bitrate, dpi, frameRate);
            state = RecordState.RECORDING;
            Logger.debug("RecordControlManager", "record start over");
        }
    }

    public void pauseRecord() {
        handler.sendEmptyMessage(MSG_PAUSE);

    }

    private void pauseRecordPrivate() {
        Log.d("RecordControlManager", "pauseRecordPrivate state:" + state);
        // Ignored when already paused, when no session is active, or during the countdown;
        // isRecording also counts PAUSED, hence the separate isPaused check.
        if (isPaused() || !isRecording() || ScreenConfig.getInstance().isCountingDown()) {
            return;
        }
        synchronized (lock) {
            if (muxerWrapper == null) return;
            // pausedTime adds up active recording time in nanoseconds. Starting at 0 s and pausing
            // at 5 s gives 5e9; resuming at 8 s and pausing at 10 s gives 10e9 - 8e9 + 5e9 = 7e9.
            muxerWrapper.setPausedTime(System.nanoTime() - muxerWrapper.getStartTime() + muxerWrapper.getPausedTime());
            muxerWrapper.setPaused(true);
            Log.i("RecordControlManager", "pause() time : " + muxerWrapper.getPausedTime());
            // Event 259 is posted with true on pause and with false on resume.
            RecordEventBus.getInstance().post(259, true);
            state = RecordState.PAUSED;
        }
    }

    public void resumeRecord() {
        handler.sendEmptyMessage(MSG_RESUME);

    }

    /**
     * Runs on the handler thread for MSG_RESUME and does nothing unless the session is paused and
     * no countdown is running.
     */
    public void restartRecord() {
        if (isPaused() && !ScreenConfig.getInstance().isCountingDown()) {
            synchronized (lock) {
                if (muxerWrapper == null) {
                    return;
                }
                // Resetting the start time means the next pause adds only the time since this
                // resume to pausedTime.
                muxerWrapper.setStartTime(System.nanoTime());
                muxerWrapper.setPaused(false);
                Log.e("RecordControlManager", "restart() time : " + muxerWrapper.getStartTime());
                RecordEventBus.getInstance().post(259, false);
                state = RecordState.RECORDING;
            }
        }
    }

    public void stopRecord() {
        handler.sendEmptyMessage(MSG_STOP);

    }

    /**
     * Does nothing during the countdown, and without an active session it only releases. Otherwise
     * it stops progress reporting, clears the projection host's callback, waits 500 ms if the
     * muxer is still held, marks the muxer paused and releases. The STOPED state it sets is
     * replaced by IDLE straight away in releaseRecord.
     */
    public void stopRecordPrivate() {
        Log.d("RecordControlManager", "stopRecordPrivate");
        if (ScreenConfig.getInstance().isCountingDown()) {
            Log.d("RecordControlManager", "stopRecordPrivate is in count down");
            return;
        }
        if (!isRecording()) {
            releaseRecord();
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        MpHostForCastActivity.clearCallback();
        // muxer 尚未释放时稍作等待
        if (!isMuxerReleased()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.info("RecordControlManager", "stop");
        // For three particular device manufacturers, event 259 is also posted with false on stop.
        if ("motorola".equals(Build.MANUFACTURER)
                || "HUAWEI".equals(Build.MANUFACTURER)
                || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
            RecordEventBus.getInstance().post(259, false);
        }
        synchronized (lock) {
            if (muxerWrapper == null) return;
            muxerWrapper.setPaused(true);
        }
        state = RecordState.STOPED;
        releaseRecord();
    }

    public boolean isRecording() {
        Log.d("RecordControlManager", "isRecording() mState:" + state);
        // PAUSED and SCREENSAVER count as an active session, so stop and pause treat them as
        // recording.
        return (state == RecordState.RECORDING || state == RecordState.PAUSED || state == RecordState.SCREENSAVER);
    }


    public boolean isIdle() {
        // CASTING and STOPED count as idle along with IDLE; the service's getResourceCount relies
        // on this.
        return (state == RecordState.IDLE || state == RecordState.CASTING || state == RecordState.STOPED);
    }

    public boolean isPaused() {
        return (state == RecordState.PAUSED);
    }


    public int getStateOrdinal() {
        return state.ordinal();
    }


    /**
     * While RECORDING this returns the muxer's elapsed value divided by 1000. In any other state
     * it returns pausedTime converted from nanoseconds to milliseconds, so 7e9 becomes 7000. With
     * no muxer it returns 0.
     */
    public long getRecordTime() {
        synchronized (lock) {
            if (muxerWrapper != null) {
                if (getStateOrdinal() == RecordState.RECORDING.ordinal()) {
                    return muxerWrapper.getElapsedTime() / 1000;
                } else {
                    return (long) (muxerWrapper.getPausedTime() / 1000000.0);
                }
            }
        }
        return 0;
    }

    public boolean isMuxerReleased() {
        return muxerReleased;
    }

    /**
     * 重置为空闲状态，并释放已初始化的录屏资源
     */
    public void releaseRecord() {
        // Every call sets the state to IDLE, but the muxer is released only once per successful
        // init, because initialized is cleared first.
        Logger.debug("RecordControlManager", "release Record bInitialized:" + initialized + " mMuxerWrapper == null?" + (muxerWrapper == null));
        state = RecordState.IDLE;
        if (initialized) {
            initialized = false;
            if (muxerWrapper != null) {
                muxerWrapper.release();
                muxerReleased = true;
            }
        }
    }

    /**
     * Clears any earlier projection callback, then asks the host activity for screen capture
     * permission. On success, a recording is prepared only if the state is IDLE. On denial, a
     * toast is shown, the countdown is cleared, a failure broadcast is sent and any file already
     * at path is deleted.
     */
    public void applyScreenPermission(final String path) {
        // clear any previous callback first
        MpHostForCastActivity.clearCallback();
        Log.d("RecordControlManager", "applyScreenPermission: clearCallback");
        MpHostForCastActivity.requestProjection(RecordModuleApplication.getContext(), new MpHostForCastActivity.ProjectionCallback() {
            @Override
            public void onProjectionReady(MediaProjection mediaProjection) {
                Logger.debug("RecordControlManager", "applyScreenPermission success");
                RecordState currentState = RecordState.values()[RecordControlManager.getInstance().getStateOrdinal()];
                Logger.log("开始录制数据获取:" + currentState);
                // only prepare a new recording when idle
                if (currentState != RecordState.IDLE) {
                    return;
                }
                prepareRecord(mediaProjection, path);
            }

            @Override
            public void onPermissionDenied() {
                Logger.debug("RecordControlManager", "applyScreenPermission fail");
                Toast.makeText(RecordModuleApplication.getApplication(), ResourceIds.StringIds.power_get_error,
                        Toast.LENGTH_SHORT).show();

                ScreenConfig.getInstance().setCountingDown(false);
                //录屏失败
                RecordModuleApplication.getContext().sendBroadcast(new Intent("pelnemex_screen_power_fail"));
                try {
                    // The file at path is removed so that a denied request leaves nothing at the
                    // output location.
                    File tempFile = new File(path);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 准备录屏
     *
     * @param projection
     * @param path
     */
    private void prepareRecord(MediaProjection projection, String path) {
        ScreenConfig.getInstance().setCountingDown(false);
        // 如果当前分辨率比系统分辨率大，就取系统分辨率下的录制
        int[] screenSize = ScreenConfig.getInstance().getScreenSize();
        int width = screenSize[0];
        int height = screenSize[1];
        Logger.debug("RecordControlManager", "init_start_record 系统分辨率：" + RecordConfig.systemWidth + "*" + RecordConfig.systemHeight);
        // When the screen area is larger than the system area, the system size is used and
        // orientation is kept. A 1440x3200 portrait screen against a 1080x2400 system size becomes
        // 1080x2400, while 3200x1440 landscape becomes width 2400 and height 1080.
        if (height * width > RecordConfig.systemHeight * RecordConfig.systemWidth) {
            if (height > width) {
                height = RecordConfig.systemHeight;
                width = RecordConfig.systemWidth;
            } else {
                width = RecordConfig.systemHeight;
                height = RecordConfig.systemWidth;
            }
        }
        boolean isMicAvailable = ScreenConfig.getInstance().isMicAvailable();
        try {
            setMediaProjection(projection);
            RecordResourceInfo resourceInfo = new RecordResourceInfo();
            resourceInfo.setWidth(width);
            resourceInfo.setHeight(height);
            // The configured bit rate is multiplied by one million, so a setting of 8 gives
            // 8000000.
            resourceInfo.setBitrate((int) (1000000.0f * ScreenConfig.getInstance().getBitRate()));
            resourceInfo.setFrameRate(ScreenConfig.getInstance().getFrameRate());
            resourceInfo.setDpi(RecordConfig.defaultDpi);
            resourceInfo.setSavePath(path);
            // Audio is recorded only when it is enabled in settings and the microphone is
            // available.
            resourceInfo.setRecordAudio(ScreenConfig.getInstance().isAudioOn() && isMicAvailable);
            boolean success = initRecordResource(resourceInfo);
            // A failed init has already cleaned up and sent the failure broadcast, so this method
            // just returns.
            if (!success) {
                Logger.debug("RecordControlManager", "prepareRecord: 初始化录屏资源失败");
                return;
            } else {
                Logger.debug("RecordControlManager", "prepareRecord: 初始化录屏资源成功");
            }

            // Reads the stored settings back; after a successful init they match resourceInfo.
            resourceInfo = getInstance().getResourceInfo();

            Logger.debug("RecordControlManager", "prepareRecord: 分辨率：" + resourceInfo.getWidth() + "*" + resourceInfo.getHeight()
                    + "文件路径：" + resourceInfo.getSavePath()
                    + "比特率：" + resourceInfo.getBitrate()
                    + "帧率：" + resourceInfo.getFrameRate()
                    + "视频速率:" + ScreenConfig.getInstance().getVideoSpeed()
                    + "声音是否添加：" + resourceInfo.isRecordAudio()
                    + "麦克风是否被能用:" + isMicAvailable);

            // Tells other components where the new recording will be saved; capture itself begins
            // only when startRecord is called.
            Intent intent = new Intent("pelnemex_notify_screen_record");
            intent.putExtra("save_path", path);
            RecordModuleApplication.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            Logger.error("录制失败出现故障：" + e.getMessage());
        }
    }
}
