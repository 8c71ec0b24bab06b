/*
 * Keeps the BitmapScreenReader currently used for mirroring and registers a stop callback on its
 * MediaProjection. Resize, stop and release calls are forwarded to that reader, and resizes are
 * rate-limited to one per 2 seconds. stop only raises the reader's stop flag, so frames are
 * dropped. release asks the reader's own thread to tear down the image reader, virtual display and
 * projection, then forgets the reader.
 */
package com.pelnemex.mirrorcast.screencast.control.reader;

import android.annotation.SuppressLint;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.screencast.servlet.MirrorSocketServlet;
import com.pelnemex.mirrorcast.util.MainThreadHandler;

/**
 * Singleton that builds one BitmapScreenReader per createReader call. The caller must start() the
 * returned thread.
 */
public class BitScreenReaderManager {

    private static final String TAG = "BitScreenReaderManager";

    private static class InstanceHolder {
        public static final BitScreenReaderManager INSTANCE = new BitScreenReaderManager();
    }

    public static BitScreenReaderManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BitScreenReaderManager(){

    }

    private BitmapScreenReader bitmapReader;
    private long startTime;
    private MediaProjection mediaProjection;

    /**
     * True from createReader until the projection-stop path has finished release.
     */
    private boolean running = false;

    public boolean isRunning() {
        return running;
    }

    @SuppressLint("NewApi")
    public synchronized BitmapScreenReader createReader(MediaProjection mediaProjection, int width, int height, int dpi,boolean throttled){
        this.mediaProjection = mediaProjection;
        running = true;
        startTime = System.currentTimeMillis();

        // Same guard as ScreenReaderManager: a stop within 200 ms of createReader is ignored.
        // Otherwise, clients are closed and everything is released on a new thread.
        this.mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {

                Logger.logMessage("MediaProjection onStop()");
                super.onStop();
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

        bitmapReader = new BitmapScreenReader(mediaProjection, width, height, dpi);
        // The reader applies throttling only while its unrotated width is above 320, and then
        // sends at most one frame per 50 ms.
        bitmapReader.setThrottled(throttled);

        return bitmapReader;
    }

    public void changeSurfaceSize(int width,int height){
        if(bitmapReader != null){
            // Requests within 2000 ms of the last accepted one are dropped. lastResizeTime starts
            // at 0, so the first request passes.
            if (isResizeCooldownOver()) {
                bitmapReader.changeSurfaceSize(width,height);
                lastResizeTime = System.currentTimeMillis();
            }
        }
    }



    private long lastResizeTime;
    private boolean isResizeCooldownOver() {
        return (System.currentTimeMillis() - lastResizeTime) > 2000;
    }

    public void stop(){
        Logger.log("BitScreenReaderManager","stop");
        // requestStop only sets the stopped flag, so incoming frames are ignored while the thread,
        // display and projection stay alive; release does the teardown.
        if(bitmapReader!=null && bitmapReader.isAlive()){
            bitmapReader.requestStop();
        }

    }

    public synchronized void release() {
        Log.d(TAG,"release");
        if(bitmapReader!=null){
            // stopReader queues the teardown on the reader's looper and returns at once. Nulling
            // the field here turns later resize and stop calls into no-ops.
            bitmapReader.stopReader();
            bitmapReader = null;
        }

    }

}
