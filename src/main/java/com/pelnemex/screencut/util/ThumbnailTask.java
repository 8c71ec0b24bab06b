/*
 * Does the whole extraction on a worker thread. start spawns the thread, and extractFrames opens a
 * retriever, steps through the span and writes one file per frame. stop raises a volatile flag
 * that the loop checks before each frame and again before each post. The handler delivers the
 * messages on its own looper's thread, so a UI handler can add each item directly.
 */
package com.pelnemex.screencut.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.pelnemex.screencut.model.ThumbnailItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes count frames spread evenly over [startMs, endMs) of a video on a worker thread, scales
 * them to width x height, saves them as JPEG files in dir and hands each one to the handler as a
 * Message with what 0 and a ThumbnailItem.
 */
public class ThumbnailTask {
    private final int width;
    private final int height;
    private final Handler handler;
    private final String videoPath;
    private final String dir;
    private final long startMs;
    private final long endMs;
    private final int count;
    /**
     * Read by the worker between frames; volatile so a stop from another thread is seen.
     */
    private volatile boolean stopped;
    private Thread thread;

    public ThumbnailTask(int width, int height, Handler handler, String videoPath, String dir,
                         long startMs, long endMs, int count) {
        this.width = width;
        this.height = height;
        this.handler = handler;
        this.videoPath = videoPath;
        this.dir = dir;
        this.startMs = startMs;
        this.endMs = endMs;
        this.count = count;
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                extractFrames();
            }
        }, "ThumbnailTask");
        thread.start();
    }

    public void stop() {
        stopped = true;
        if (thread != null) {
            // Interrupt only wakes blocking calls; the loop itself ends through the stopped flag.
            thread.interrupt();
        }
    }

    private void extractFrames() {
        // No folder, or no frames asked for: nothing is extracted and no message is sent.
        if (dir == null || count <= 0) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Integer division: 0..60000 with count 10 gives a 6000 ms step and frames at 0, 6000
            // … 54000, so the end time itself is never sampled.
            long step = (endMs - startMs) / count;
            for (int i = 0; i < count && !stopped; i++) {
                long time = startMs + step * i;
                // The retriever takes microseconds, and OPTION_CLOSEST_SYNC returns the nearest
                // sync frame, which may sit away from the exact time.
                Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    // A missing frame is skipped, which leaves a gap in the file numbering and
                    // sends one message fewer.
                    continue;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                // Files are named by loop index, so a second run into the same folder overwrites
                // them.
                File file = new File(dir, "thumb_" + i + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                }
                // Checked again here so that no frame reaches the handler after stop.
                if (!stopped) {
                    handler.sendMessage(Message.obtain(handler, 0, new ThumbnailItem(file.getAbsolutePath())));
                }
            }
        } catch (IOException | RuntimeException e) {
            // no more frames from this video
        } finally {
            // The retriever is released whether the loop finishes, is stopped or fails.
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }
}
