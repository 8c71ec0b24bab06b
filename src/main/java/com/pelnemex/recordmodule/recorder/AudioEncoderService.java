package com.pelnemex.recordmodule.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 麦克风录音：AudioRecord 的 PCM 编成 AAC，输出写入 MuxerWrapper
 */
public class AudioEncoderService {
    private static final String TAG = "AudioEncoderService";
    private static final int SAMPLE_RATE = 44100;

    private static MuxerWrapper muxerWrapper;
    private static Thread recordThread;
    private static volatile boolean running;

    public static void attachMuxer(MuxerWrapper muxer) {
        muxerWrapper = muxer;
    }

    public static void start(Context context) {
        final MuxerWrapper muxer = muxerWrapper;
        running = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(muxer);
            }
        }, TAG);
        recordThread.start();
    }

    private static void record(MuxerWrapper muxer) {
        AudioRecord audioRecord = null;
        MediaCodec encoder = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 2);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            audioRecord.startRecording();
            byte[] pcm = new byte[2048];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean endQueued = false;
            int waits = 0;
            while (!drain(encoder, info, muxer) && waits < 100) {
                if (endQueued) {
                    waits++;
                    continue;
                }
                int index = encoder.dequeueInputBuffer(10000);
                if (index < 0) {
                    continue;
                }
                ByteBuffer input = encoder.getInputBuffer(index);
                input.clear();
                if (!running) {
                    encoder.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endQueued = true;
                    continue;
                }
                int read = audioRecord.read(pcm, 0, Math.min(pcm.length, input.remaining()));
                if (read < 0) {
                    read = 0;
                }
                input.put(pcm, 0, read);
                encoder.queueInputBuffer(index, 0, read, System.nanoTime() / 1000, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "record failed", e);
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "audioRecord stop", e);
                }
                audioRecord.release();
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "encoder stop", e);
                }
                encoder.release();
            }
        }
    }

    /**
     * Hands every ready output to the muxer; true once the end of the stream came out.
     */
    private static boolean drain(MediaCodec encoder, MediaCodec.BufferInfo info, MuxerWrapper muxer) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, running ? 0 : 10000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxer.addTrack(encoder.getOutputFormat(), true);
            } else if (index >= 0) {
                muxer.writeOutput(true, encoder, index, info);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Ends the recording thread after it has drained the encoder.
     */
    static void stop() {
        running = false;
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recordThread = null;
        }
    }
}
