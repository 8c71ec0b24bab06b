/*
 * Streams the device screen as H.264 to a mirroring socket. startCast sends a start intent
 * carrying width, height and bit rate; on the IntentService worker thread onHandleIntent stores
 * them, startVirtualDisplay reports the resolution to the peer, configureEncoder builds a
 * surface-input encoder, and a virtual display from the static MediaProjection mirrors the screen
 * into that surface. drainEncoder then loops, passing each encoded buffer through sendOutputBuffer
 * and sendPacket, until stopped is set or end of stream is seen, after which release frees the
 * codec and display. setProjection must be called before a cast starts.
 */
package com.pelnemex.screenrecord.service;

import android.app.IntentService;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.listener.FrameTickListener;
import com.pelnemex.mirrorcast.screencast.servlet.MirrorSocketServlet;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.DisplayUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CastScreenService extends IntentService {

    private static final String RESTART_CAST_ACTION = "restart_cast_action";
    private static final String START_CAST_ACTION = "start_cast_action";
    /**
     * Shared by all instances and set only through setProjection; when it is null,
     * createVirtualDisplay throws, which startVirtualDisplay catches and logs before releasing the
     * encoder.
     */
    private static MediaProjection mediaProjection;
    MediaFormat mediaFormat;
    int frames;
    private VirtualDisplay virtualDisplay;
    private Surface inputSurface;
    private MediaCodec codec;
    /**
     * Filled by dequeueOutputBuffer in drainEncoder and read by sendOutputBuffer for the same
     * index, so the two must run in that order on one thread.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public static boolean running;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the drain loop on the
     * worker thread, hence volatile.
     */
    volatile boolean stopped = true;
    private int mWidth;
    private int mHeight;
    static FrameTickListener listener;
    private final int CHUNK_SIZE = 1024 * 10;
    private boolean configured = true;
    private static final String HEIGHT_KEY = "height_key";
    private static final String WIDTH_KEY = "width_key";
    private static final String BIT_KEY = "bit_key";
    /**
     * Megabits per second, set by a start intent (5 when the extra is missing) and possibly
     * replaced by the asus override in configureEncoder.
     */
    float bitRateMbps = 1.0f;


    public CastScreenService() {
        super("CastScreenService");
    }

    public static void setProjection(MediaProjection projection) {
        mediaProjection = projection;
    }

    /**
     * Each new intent sets stopped before it is queued, which ends any drain loop still running on
     * the worker thread; IntentService handles intents one at a time, so without this a later
     * start or restart would not be handled until that loop ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("CastScreenService", "onStartCommand");
        stopped = true;
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    public static void setListener(FrameTickListener listener) {
        CastScreenService.listener = listener;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        Log.d("CastScreenService", "action:" + action);
        switch (action) {
            case START_CAST_ACTION:
                Log.d("CastScreenService", "START_CAST_ACTION");
                stopped = false;
                mWidth = intent.getIntExtra(WIDTH_KEY, 0);
                mHeight = intent.getIntExtra(HEIGHT_KEY, 0);
                bitRateMbps = intent.getFloatExtra(BIT_KEY, 5);
                // A missing size extra reads as 0, and the intent is then dropped without building
                // an encoder or display.
                if (mWidth == 0 || mHeight == 0)
                    return;
                startVirtualDisplay();
                break;
            case RESTART_CAST_ACTION:
                // A restart reuses the last bitRateMbps value and changes only the size.
                mWidth = intent.getIntExtra(WIDTH_KEY, 0);
                mHeight = intent.getIntExtra(HEIGHT_KEY, 0);
                Logger.debug("CastScreenService", "RESTART_CAST_ACTION mWidth:" + mWidth + "mHeight:" + mHeight);
                if (mWidth == 0 || mHeight == 0)
                    return;
                // release frees any codec or display still held, and does nothing if the last
                // cast's finally block already did. stopped is cleared afterwards because
                // onStartCommand set it, and drainEncoder would otherwise return at once.
                release();
                stopped = false;
                startVirtualDisplay();
                break;
            default:
                break;
        }
    }

    public static void startCast(int width, int height, float bit) {
        Logger.debug("CastScreenService", "startCastService width:" + width + "height:" + height);
        Intent intent = new Intent(GlobalApplication.getAppContext(), CastScreenService.class);
        intent.setAction(START_CAST_ACTION);
        intent.putExtra(HEIGHT_KEY, height);
        intent.putExtra(WIDTH_KEY, width);
        intent.putExtra(BIT_KEY, bit);
        GlobalApplication.getAppContext().startService(intent);
    }

    /**
     * stopService triggers onDestroy, which sets stopped so the drain loop exits and the finally
     * block in startVirtualDisplay releases the encoder and display.
     */
    public static void stopCast() {
        Logger.debug("CastScreenService", "stopCastService");
        Intent intent = new Intent(GlobalApplication.getAppContext(), CastScreenService.class);
        GlobalApplication.getAppContext().stopService(intent);
    }

    private void startVirtualDisplay() {
        // The peer learns the new size before encoding starts, as width_height, e.g.
        // cmd-Resolution-Resp:1280_720.
        MirrorSocketServlet.sendMessage("cmd-Resolution-Resp:" + mWidth + "_" + mHeight);


        try {
            configureEncoder();
            AppInfo.screenDpi = 10;
            Logger.debug("CastScreenService", "MDPI:" + AppInfo.screenDpi);
            virtualDisplay = mediaProjection.createVirtualDisplay("CastScreenService-display", mWidth, mHeight, AppInfo.screenDpi / 10,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, null, null);
            Logger.debug("CastScreenService", "Display:" + virtualDisplay);
            // Blocks the worker thread until the loop ends; the finally block then releases even
            // if configuration or display creation threw.
            drainEncoder();
        } catch (Exception e) {
            Logger.error(e, "CastScreenService投射总方法 error:");
        } finally {
            Logger.debug("CastScreenService", "finally release!");
            release();
        }
    }

    /**
     * Builds an AVC format sized to the cast, with a surface color format so frames come from
     * inputSurface rather than from queued buffers. The input surface is created after configure
     * and before start, matching the call order below.
     */
    private void configureEncoder() throws IOException {
        configured = true;
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, mHeight);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, mWidth);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // On asus devices, quality 1 forces 3.5 Mbps and quality 0 forces 3.0 Mbps, replacing the
        // value from the intent. Because bitRateMbps is a field, the override also carries into
        // later restarts.
        if ("asus".equals(android.os.Build.BRAND.toLowerCase()) || "asus".equals(android.os.Build.MANUFACTURER.toLowerCase())) {
            Logger.debug("CastScreenService", "华硕手机!");
            if(SettingManager.getInstance().getCastQuality()==1){
               bitRateMbps = 3.5f;
            }else if(SettingManager.getInstance().getCastQuality()==0){
                bitRateMbps = 3.0f;
            }
        }
        // Constant bit rate is used only for cast quality 3 on non-HUAWEI makers; every other
        // case, including quality 3 on HUAWEI, uses variable bit rate.
        if (SettingManager.getInstance().getCastQuality() == 3&& !(Build.MANUFACTURER.toUpperCase().equals("HUAWEI"))) {
            Logger.debug("CastScreenService", "常态比特率");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        } else {
            Logger.debug("CastScreenService", "动态比特率");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

        }
        // For example, bitRateMbps 3.5 gives 3,500,000 bit/s.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int) (bitRateMbps * 1000000));
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, DisplayUtil.getCastFrameRate());
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        Logger.debug("CastScreenService", "created video format: " + mediaFormat);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        Log.d("CastScreenService", "created mVideoCodec: " + codec);
        codec.start();
    }

    /**
     * Only logs the format the codec reports after INFO_OUTPUT_FORMAT_CHANGED; nothing is
     * reconfigured.
     */
    private void logOutputFormat() {
        MediaFormat newFormat = codec.getOutputFormat();
        Log.d("CastScreenService", "resetOutputFormat newFormat:" + newFormat);
    }



    private void drainEncoder() {
        Logger.debug("CastScreenService", "recordVirtualDisplay stop;" + stopped);
        while (!stopped) {
            // The timeout is 1 microsecond, so the call barely blocks, and the 10 ms sleep below
            // paces the loop when no output is ready.
            int outputBufferIndex = codec.dequeueOutputBuffer(mBufferInfo, 1);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                logOutputFormat();
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    // wait 10ms
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (outputBufferIndex >= 0) {
                // The data is sent before releaseOutputBuffer hands the buffer back to the codec,
                // after which its contents may be overwritten.
                sendOutputBuffer(outputBufferIndex);

                codec.releaseOutputBuffer(outputBufferIndex, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
        Logger.debug("CastScreenService", "recordVirtualDisplay end" + stopped);
    }

    // Chunk and send data
    private void sendOutputBuffer(int outputBufferIndex) {
        ByteBuffer encodedBuffer = codec.getOutputBuffer(outputBufferIndex);
        if (encodedBuffer != null) {
            // Limit the buffer to the encoded data
            encodedBuffer.position(mBufferInfo.offset);
            encodedBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

            try {
                // Receivers with castDeviceVersion below 113 that are not of type 1 get each
                // encoded frame whole with no header; all others get framed chunks.
                if (AppInfo.castDeviceVersion < 113 && AppInfo.castDeviceType != 1) {
                    byte[] bytes = new byte[encodedBuffer.remaining()];

                    encodedBuffer.get(bytes, 0, bytes.length);

                    sendPacket(bytes, true, true);
                } else {
                    /**
                     * Split the encoded data into chunks of at most CHUNK_SIZE
                     */
                    int remaining = encodedBuffer.remaining();
                    byte[] chunk;
                    // For example, 25,000 encoded bytes leave as chunks of 10,240, 10,240 and
                    // 4,520, and only the last is flagged as the end; an empty buffer sends
                    // nothing.
                    while (remaining > 0) {
                        boolean end = false;
                        if (remaining > CHUNK_SIZE) {
                            chunk = new byte[CHUNK_SIZE];
                        } else {
                            chunk = new byte[remaining];
                            end = true;
                        }

                        encodedBuffer.get(chunk, 0, chunk.length);
                        sendPacket(chunk, false, end);
                        remaining -= chunk.length;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Add a header unless sending directly, then send the packet
    private void sendPacket(byte[] chunk, boolean sendDirectly, boolean end) {
        // The listener receives the elapsed send time in milliseconds, one tick per packet, so a
        // chunked frame produces several ticks.
        long sendTime = System.currentTimeMillis();
        if (sendDirectly) {
            // Send raw data
            MirrorSocketServlet.sendBytes(chunk);
        } else {
            /**
             *  ----------------
             * | MetaData       |
             * | (Four 8bits)   |
             *  ----------------
             * | ChunkedData    |
             * |                |
             * |                |
             * |                |
             *  ----------------
             */
            // Meta Data
            byte[] sendBuffer = new byte[chunk.length + 4];
            sendBuffer[0] = 0x0;
            sendBuffer[1] = 0x0;
            sendBuffer[2] = 0x0;
            if (end) {
                // The fourth header byte is 2 on a frame's final chunk and 0 otherwise; the first
                // three bytes are always zero.
                sendBuffer[3] = 0x2;
            } else {
                sendBuffer[3] = 0x0;
            }

            // Chunked Data
            System.arraycopy(chunk, 0, sendBuffer, 4, chunk.length);

            MirrorSocketServlet.sendBytes(sendBuffer);
        }

        sendTime = System.currentTimeMillis() - sendTime;
        if (listener != null) {
            listener.onTick(sendTime);
        }

    }

    /**
     * Nulls each field after freeing it, so a second call, such as the one at the start of a
     * restart, does nothing; a codec that fails to stop is still dropped.
     */
    private synchronized void release() {
        Logger.debug("CastScreenService", "release");
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                Logger.error(e, "mVideoCodec stop release error:");
            }
            codec = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("CastScreenService", "onDestroy");
        // Setting stopped lets the worker thread's drain loop exit and release the encoder.
        stopped = true;
        running = false;
        super.onDestroy();
    }
}
