package com.pelnemex.recordmodule.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.RemoteException;
import android.util.Log;

import com.pelnemex.recordmodule.aidl.IRecordCallback;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 把视频/音频编码器的输出写入 MP4 文件，并记录已录制时长。
 * Time bookkeeping (nanoseconds): startTime is when the running span began, pausedTime the time
 * recorded before that span. The elapsed time, and the timestamps written to the file, leave the
 * paused spans out.
 */
public class MuxerWrapper {
    private static final String TAG = "MuxerWrapper";

    private final String savePath;
    private final boolean recordAudio;
    private final IRecordCallback callback;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean released;
    private long lastVideoPts = -1;
    private long lastAudioPts = -1;
    private volatile boolean paused = true;
    private volatile long startTime;
    private volatile long pausedTime;

    public MuxerWrapper(String savePath, boolean recordAudio, IRecordCallback callback) {
        this.savePath = savePath;
        this.recordAudio = recordAudio;
        this.callback = callback;
    }

    /**
     * Opens the output file; false when it can't be written. Calling it again keeps the open file.
     */
    public synchronized boolean prepare() {
        if (released) {
            return false;
        }
        if (muxer != null) {
            return true;
        }
        try {
            muxer = new MediaMuxer(savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "prepare: can't open " + savePath, e);
            return false;
        }
    }

    public boolean isRecording() {
        return !released && !paused;
    }

    /**
     * @return recorded time in microseconds, paused spans left out
     */
    public long getElapsedTime() {
        if (paused) {
            return pausedTime / 1000;
        }
        return (System.nanoTime() - startTime + pausedTime) / 1000;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setPausedTime(long pausedTime) {
        this.pausedTime = pausedTime;
    }

    public long getPausedTime() {
        return pausedTime;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasAudio() {
        return recordAudio;
    }

    /**
     * An encoder's output format; the file starts once every expected track is known, and the
     * listener hears onPrepared.
     */
    void addTrack(MediaFormat format, boolean audio) {
        synchronized (this) {
            if (muxer == null || muxerStarted) {
                return;
            }
            if (audio) {
                audioTrack = muxer.addTrack(format);
            } else {
                videoTrack = muxer.addTrack(format);
            }
            if (videoTrack < 0 || (recordAudio && audioTrack < 0)) {
                return;
            }
            muxer.start();
            muxerStarted = true;
        }
        if (callback != null) {
            try {
                callback.onPrepared();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one encoded sample, stamped with the recorded time; dropped while paused.
     */
    synchronized void writeSampleData(boolean audio, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!muxerStarted || released || paused) {
            return;
        }
        long pts = getElapsedTime();
        long last = audio ? lastAudioPts : lastVideoPts;
        if (pts <= last) {
            pts = last + 1;
        }
        info.presentationTimeUs = pts;
        muxer.writeSampleData(audio ? audioTrack : videoTrack, data, info);
        if (audio) {
            lastAudioPts = pts;
        } else {
            lastVideoPts = pts;
        }
    }

    /**
     * Writes an encoder's output buffer (not its codec config) and hands the buffer back.
     */
    void writeOutput(boolean audio, MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        ByteBuffer data = codec.getOutputBuffer(index);
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && data != null) {
            data.position(info.offset);
            data.limit(info.offset + info.size);
            writeSampleData(audio, data, info);
        }
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Stops the encoders and the projection, finishes the file and reports it with onStopped.
     */
    public void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            paused = true;
        }
        VideoEncoderService.stop();
        AudioEncoderService.stop();
        boolean written;
        synchronized (this) {
            written = muxer != null;
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "release: muxer stop failed", e);
                }
                muxer.release();
                muxer = null;
            }
        }
        Log.d(TAG, "release: " + savePath + " written:" + written);
        if (written && callback != null) {
            try {
                callback.onStopped(savePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
