/*
 * Singleton that mirrors the screen through CastScreenService and keeps the capture size in step
 * with display rotation and client resize requests. prepare stores the MediaProjection, the base
 * surface size and the density, then computes the rotated size. startCast installs a per-frame
 * tick listener and starts the cast at that size. When a tick sees a new rotation, or
 * changeSurfaceSize is accepted after a 2-second cooldown, resetCast recomputes the size, stops
 * the cast, waits for it to end and starts it again. A projection stop more than 200 ms after
 * prepare closes the socket clients and releases everything on a new thread.
 */
package com.pelnemex.mirrorcast.screencast.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.listener.FrameTickListener;
import com.pelnemex.mirrorcast.screencast.servlet.MirrorSocketServlet;
import com.pelnemex.mirrorcast.util.MainThreadHandler;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.service.CastScreenService;
import com.pelnemex.screenrecord.util.DisplayUtil;

public class ScreenReaderManager {

    private static final String TAG = "ScreenReaderManager";

    /**
     * Holder idiom: INSTANCE is built only when getInstance first loads this nested class, and JVM
     * class initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        public static final ScreenReaderManager INSTANCE = new ScreenReaderManager();
    }

    public static ScreenReaderManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ScreenReaderManager(){

    }

    private long startTime;
    private WindowManager windowManager;
    private float density;
    private MediaProjection mediaProjection;

    /**
     * Set true by prepare and set false only on the projection-stop path, after release has
     * returned, so isRunning still reads true during teardown.
     */
    private boolean running = false;

    public boolean isRunning() {
        return running;
    }

    /**
     * Surface size as given to prepare or changeSurfaceSize, before rotation is applied.
     */
    int surfaceWidth,surfaceHeight;
    /**
     * Size actually passed to CastScreenService.startCast: the same as the surface size at 0 or
     * 180 degrees, swapped at 90 or 270.
     */
    int rotatedWidth,rotatedHeight;

    /**
     * Rotation the running cast was sized for; every tick compares the live rotation against it to
     * detect a turn.
     */
    int lastRotation = 0;
    /**
     * Must run before startCast, because it sets mediaProjection, windowManager and the rotated size
     * that startCast and its tick listener read.
     */
    @SuppressLint("NewApi")
    public synchronized void prepare(MediaProjection mediaProjection,int width, int height, int dpi){
        this.mediaProjection = mediaProjection;
        running = true;
        startTime = System.currentTimeMillis();
        surfaceWidth = width;
        surfaceHeight = height;
        density = DisplayUtil.getDensity();

        // The callback is delivered on the main-thread handler, so closing clients and releasing
        // are moved to a new thread to keep that work off the main thread.
        this.mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {

                Logger.log("ScreenReaderManager","MediaProjection onStop()");
                super.onStop();
                // A stop arriving within 200 ms of prepare is ignored: clients stay open and
                // nothing is released.
                if ((System.currentTimeMillis() - startTime) < 200) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MirrorSocketServlet.closeClients();
                        release();
                        running = false;
                    }
                }).start();
            }
        }, MainThreadHandler.getHandler());

        windowManager = (WindowManager) GlobalApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // Reading the rotation now means the first cast starts at the right orientation, and later
        // ticks react only to real changes.
        lastRotation = windowManager.getDefaultDisplay().getRotation();
        applyRotation(lastRotation);
    }

    public void startCast() {
        if(mediaProjection != null){

            // sendTime is not used; each tick only polls the display rotation.
            CastScreenService.setListener(new FrameTickListener() {
                @Override
                public void onTick(long sendTime) {
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    if(rotation != lastRotation){
                        Log.d(TAG, "角度切换");
                        // resetCast ends in startCast, so this listener is replaced by a fresh
                        // one. Example: surface 720x1280 turned to ROTATION_90 (value 1) restarts
                        // the cast at 1280x720, and clients then receive "cmd-Rotation-Resp:1".
                        resetCast(rotation);
                        lastRotation = rotation;
                        MirrorSocketServlet.sendMessage("cmd-Rotation-Resp:" + rotation);
                    }
                }
            });
            CastScreenService.setProjection(mediaProjection);
            CastScreenService.startCast(rotatedWidth, rotatedHeight, density);
        }
    }

    public void changeSurfaceSize(int width,int height){
        Logger.log("ScreenReaderManager","changeSurfaceWH width:"+width+"height:"+height);

        // Requests within 2000 ms of the last accepted resize are dropped, not queued. changeTime
        // starts at 0, so the first request always passes.
        if (isResizeCooldownOver()) {

            surfaceHeight = height;
            surfaceWidth = width;
            // The rotation is re-read so the new size is swapped correctly, and a following tick
            // does not see a difference and restart a second time.
            lastRotation = windowManager.getDefaultDisplay().getRotation();
            resetCast(lastRotation);
            changeTime = System.currentTimeMillis();
        }
    }

    public void resetCast(int rotation){//角度切换
        Logger.log("ScreenReaderManager","resetCast");
        applyRotation(rotation);
        CastScreenService.stopCast();

        // Blocks the calling thread, polling every 200 ms, until CastScreenService reports it is
        // no longer running, so startCast only runs after the old cast has ended. An interrupt is
        // printed and the wait goes on.
        while (CastScreenService.running) {
            try {
                Thread.sleep(200);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
        startCast();
    }

    /**
     * Example: a 720x1280 surface gives a rotated size of 1280x720 at ROTATION_90 and stays
     * 720x1280 at ROTATION_180.
     */
    private void applyRotation(int rotation) {
        Logger.log("ScreenReaderManager","setSurfaceWH rotation:"+rotation);
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            rotatedWidth = surfaceWidth; rotatedHeight = surfaceHeight;
        }else{
            rotatedWidth = surfaceHeight;
            rotatedHeight = surfaceWidth;
        }
    }


    private long changeTime;
    private boolean isResizeCooldownOver() {
        return System.currentTimeMillis() - changeTime > 2000;
    }



    public void stop(){
        CastScreenService.stopCast();
    }

    /**
     * Synchronized with prepare, so a release cannot interleave with storing a new projection. A
     * second call only stops the cast again, because the null check skips the projection.
     */
    public synchronized void release() {
        Logger.log("ScreenReaderManager","release");
        stop();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }
}
