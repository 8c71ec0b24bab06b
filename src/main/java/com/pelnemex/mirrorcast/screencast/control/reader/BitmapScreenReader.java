/*
 * Captures the screen as JPEG frames and sends each one to the mirror socket clients. run sets up
 * a Looper and Handler, builds an ImageReader and a MediaProjection virtual display sized for the
 * current rotation, announces that rotation, then loops. All later work (frame callbacks, resizes,
 * teardown) is posted to that handler, so it runs on this one thread. Each available image is
 * copied into a Bitmap, optionally throttled, compressed at quality 80 and sent; a rotation change
 * then rebuilds the display at the swapped size. stopReader tears everything down on the same
 * thread and quits the looper, which ends the thread.
 */
package com.pelnemex.mirrorcast.screencast.control.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.screencast.servlet.MirrorSocketServlet;
import com.pelnemex.mirrorcast.util.StackTraceUtil;
import com.pelnemex.screenrecord.GlobalApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 投屏
 */
@SuppressLint("NewApi")
public class BitmapScreenReader extends Thread {
    private static final String TAG = "BitmapScreenReader";

    private ImageReader imageReader;
    private MediaProjection mediaProjection;
    /**
     * Set by requestStop and cleared whenever setupImageReader builds a new reader. While it is
     * set, frame callbacks return at once. It is atomic because requestStop is called from other
     * threads.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Handler on this thread's Looper. It stays null until run starts, so changeSurfaceSize and
     * stopReader do nothing before then.
     */
    private Handler handler;
    /**
     * Input surface of the current ImageReader; the virtual display renders into it.
     */
    private Surface surface;

    private VirtualDisplay virtualDisplay;
    /**
     * Display and ImageReader size after rotation; width and height hold the unrotated request.
     */
    private  int virtualWidth;
    private  int virtualHeight;
    private int width;
    private int height;
    private int dpi;

    private boolean throttled = false;

    /**
     * Rotation the current display was built for; it is compared against the live rotation after
     * every sent frame.
     */
    private int rotation;

    private WindowManager windowManager;

    public BitmapScreenReader(MediaProjection mediaProjection,int width, int height, int dpi) {
        super("BitmapScreenReader");
        this.mediaProjection = mediaProjection;
        this.width = width;
        this.height = height;
        virtualWidth = this.width;
        virtualHeight = this.height;
        this.dpi = dpi;
        windowManager = (WindowManager) GlobalApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void changeSurfaceSize(final int width, final int height){
        // Dropped when the thread is not alive or has no handler yet. Otherwise the change is
        // posted, 10 ms later, to the reader thread, so it never overlaps a frame callback running
        // there.
        if(isAlive() && handler!=null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.log("BitmapScreenReader","changeSurfaceWH:"+width+"x"+height);
                    BitmapScreenReader.this.width = width;
                    BitmapScreenReader.this.height = height;
                    rotation = windowManager.getDefaultDisplay().getRotation();
                    changeVirtualDisplay(rotation);
                }
            },10);
        }
    }

    public void setThrottled(boolean throttled) {
        this.throttled = throttled;
    }

    public final void requestStop() {
        stopped.set(true);
    }

    @Override
    public void run() {

        // The Looper is needed by the Handler below, and the ImageReader's frame callback is
        // delivered through that Handler.
        Looper.prepare(); // Or you refactor this thread as a HandlerThread
        handler = new Handler(Looper.myLooper());

        rotation = windowManager.getDefaultDisplay().getRotation();
        changeVirtualDisplay(rotation);

        // The first rotation is sent from a separate thread, so the send does not hold up this
        // thread before Looper.loop() starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MirrorSocketServlet.sendMessage("cmd-Rotation-Resp:" + rotation);
            }
        }).start();

        Log.d(TAG, "run!!");
        // Blocks here, handling frames and posted tasks, until stopReader quits the looper.
        Looper.loop();

    }

    /**
     * The order matters: the size is set first, the ImageReader is built at that size, and its
     * surface is then handed to the new display. Any exception is logged with its full stack and
     * not rethrown.
     */
    public void changeVirtualDisplay(int rotation){
        try {
            setVirtualSize(rotation);
            setupImageReader();
            createVirtualDisplay(rotation);
        }catch (Exception e){
            Logger.log("BitmapScreenReader","changeVirtualDisplay exception:"+StackTraceUtil.toStackTraceString(e));
        }

    }

    /**
     * Example: width 720 and height 1280 at ROTATION_270 give a 1280x720 display.
     */
    private void setVirtualSize(int rotate){
        if (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_180) {
            virtualWidth = width; virtualHeight = height;
        }else{
            virtualWidth = height;
            virtualHeight = width;
        }
    }

    private void createVirtualDisplay(int rotate) {
        // The old display is released before the new one is made, so only one display renders into
        // a surface at a time.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // 创建拍摄图片所需的组件
        int virtualDisplayFlags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        try {
            virtualDisplay = mediaProjection.createVirtualDisplay("BitmapScreenReader-display",
                    virtualWidth, virtualHeight, dpi, virtualDisplayFlags, surface, null, null);
            Log.d(TAG,"created virtual display: " + virtualDisplay);
        }catch (Exception e){
            e.printStackTrace();
            Logger.logException(e,"createVirtualDisplay Exception:");
            // On failure the field stays null, and no frames arrive until the next rebuild.
            virtualDisplay = null;
        }
    }

    /**
     * Returns null when no image is ready or its planes or buffer are missing; the caller then
     * skips that frame.
     */
    private Bitmap captureBitmap(ImageReader imageReader,int width,int height,final Bitmap.Config config){
        Image image;
        try {
            // acquireLatestImage discards older queued images, so only the newest frame is
            // converted.
            image = imageReader.acquireLatestImage();
        }catch (Exception e){
            Logger.logException(e,"getBitmap Exception:");
            return  null;
        }

        if (image == null){
            Log.d(TAG,"image is null");
            return null;
        }

        Image.Plane[] planes = null;
        try {
            planes = image.getPlanes();
        }catch (Exception e){
            Logger.logException(e,"截图图片获取异常!");
        }
        if (planes == null){
            Log.d(TAG,"planes is null");
            return null;
        }else if(planes.length == 0){
            Log.d(TAG,"planes len is 0");
            return null;
        }
        ByteBuffer buffer = planes[0].getBuffer();
        if(buffer == null){
            Log.d(TAG,"planes buffer is null");
            return null;
        }

        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // The row stride can exceed width times pixel stride, and the extra bytes per row are
        // padding. Example: width 720, pixel stride 4 and row stride 2944 give rowPadding 64, so
        // the bitmap is made 720 + 16 = 736 pixels wide to match the buffer layout.
        int rowPadding = rowStride - pixelStride * width;

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(rowPadding / pixelStride + width, height, config);
            bitmap.copyPixelsFromBuffer(buffer);
            image.close();

            //裁剪图片
            if (rowPadding > 0) {
                // Crops away the padding columns so the result is exactly width x height, then
                // recycles the wider bitmap.
                Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                //回收图片
                try {
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bitmap = cutBitmap;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // If an exception was caught above, this is either null or the uncropped bitmap.
        return  bitmap;
    }

    private long lastSendTime;
    private boolean shouldSendFrame() {
        // True when more than 50 ms have passed since the last sent frame, which caps throttled
        // output at about 20 frames per second.
        return (System.currentTimeMillis() - lastSendTime > 50);
    }

    private long startTime = System.currentTimeMillis();

    private void setupImageReader() throws IOException {
        if (imageReader  != null) {
            imageReader.close();
            imageReader = null;
        }
        // A rebuild clears any earlier stop request, so capture resumes with the new reader.
        stopped.set(false);
        // RGBA_8888 at the rotated virtual size, with up to 4 images buffered.
        imageReader = ImageReader.newInstance(virtualWidth, virtualHeight, PixelFormat.RGBA_8888, 4);

        imageReader.acquireLatestImage();

        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {//用于实时获取每一帧的图像数据Image
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                if (stopped.get()) return;
                Bitmap bitmap = captureBitmap(imageReader,virtualWidth,virtualHeight,Bitmap.Config.ARGB_8888);
                if(bitmap == null){
                    return;
                }


                // Throttling applies only when the unrotated width is above 320. A frame within 50
                // ms of the last send is skipped and does not count as sent.
                if(throttled && width > 320 && !shouldSendFrame()) {
                        return;
                    }

                // The timestamp is taken before compression, so the 50 ms gap is measured between
                // the starts of sends.
                lastSendTime = System.currentTimeMillis();

                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG,80, os);
                    byte[] bytes = os.toByteArray();   //转数组

                    long sendStart = System.currentTimeMillis();
                    Log.d(TAG, "send bitmap data ： "+bytes.length);

                    MirrorSocketServlet.sendBytes(bytes);

                    Log.d(TAG, "send time 1:"+(System.currentTimeMillis() - sendStart));
                    os.close();

                    //判断横屏切换
                    int newRotation = windowManager.getDefaultDisplay().getRotation();
                    // Rotation is checked after each sent frame. On a change the display is
                    // rebuilt at the swapped size, and clients are told the new rotation value.
                    if(rotation != newRotation){
                        // This closes the ImageReader that delivered the current callback; the
                        // frame was already copied out and sent.
                        changeVirtualDisplay(newRotation);

                        rotation = newRotation;
                        MirrorSocketServlet.sendMessage("cmd-Rotation-Resp:" + rotation);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Recycles the bitmap of every frame that reached the try block, whether or
                    // not the send failed.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

        },handler);
        surface = imageReader.getSurface();
    }

    public void stopReader() {
        // Does nothing if the thread never started or has already ended. Otherwise the teardown is
        // queued behind pending work on the reader thread.
        if(isAlive() && handler!=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestStop();
                    if (imageReader != null) {
                        imageReader.close();
                        imageReader = null;
                    }

                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }

                    if (mediaProjection != null) {
                        // Stopping the projection fires any MediaProjection.Callback.onStop
                        // registered on it.
                        mediaProjection.stop();
                        mediaProjection = null;
                    }
                    // ends Looper.loop(), so the thread ends
                    Looper.myLooper().quit();
                }
            });

        }

    }

}
