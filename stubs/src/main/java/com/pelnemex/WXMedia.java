/*
 * Stand-in for com.pelnemex.WXMedia, the native video cutter the video editor calls (a JNI
 * library that is not published anywhere). It keeps the calls the editor makes: a blocking
 * cutting2 that copies [start, start + length) seconds of an MP4 into the destination file, the
 * progress pair getCurrTime/getTotalTime, getState with STATE_ERROR, and interrupt. The cut is done
 * with isoparser (com.googlecode.mp4parser): the start and end snap to the sync samples of the
 * first track that has them, every track is cropped to that span and the result is written as a
 * new MP4. A cut that fails or is interrupted leaves no output file behind.
 */
package com.pelnemex;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

public class WXMedia {

    public static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_CUTTING = 1;
    private static final int STATE_DONE = 2;
    private static final int STATE_INTERRUPTED = 3;

    private static volatile int state = STATE_IDLE;
    private static volatile boolean interrupted;
    /**
     * Progress in milliseconds of the cut span: how much of it has been written, of how much.
     */
    private static volatile int currTime;
    private static volatile int totalTime;

    /**
     * Cuts durSec seconds from startSec of the MP4 at src into dst and returns when done, failed or
     * interrupted; getState then tells which.
     */
    public static synchronized void cutting2(String src, String dst, int startSec, int durSec) {
        interrupted = false;
        currTime = 0;
        totalTime = Math.max(durSec, 0) * 1000;
        state = STATE_CUTTING;
        FileDataSourceImpl source = null;
        FileOutputStream out = null;
        boolean written = false;
        try {
            if (src == null || dst == null || durSec <= 0) {
                throw new IOException("nothing to cut");
            }
            source = new FileDataSourceImpl(new File(src));
            Movie movie = MovieCreator.build(source);
            Movie cut = crop(movie, startSec, startSec + durSec);
            Container container = new DefaultMp4Builder().build(cut);
            long size = 0;
            for (com.coremedia.iso.boxes.Box box : container.getBoxes()) {
                size += box.getSize();
            }
            out = new FileOutputStream(dst);
            container.writeContainer(new ProgressChannel(out.getChannel(), size));
            written = true;
        } catch (InterruptedIOException e) {
            state = STATE_INTERRUPTED;
        } catch (IOException | RuntimeException e) {
            state = STATE_ERROR;
        } finally {
            close(out);
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                    // the source was only read
                }
            }
        }
        if (written) {
            currTime = totalTime;
            state = STATE_DONE;
        } else if (dst != null) {
            new File(dst).delete();
        }
    }

    /**
     * The span [startSec, endSec) of every track, the bounds moved to the nearest earlier sync
     * samples of the first track that lists any, so the cut starts on a key frame.
     */
    private static Movie crop(Movie movie, double startSec, double endSec) throws IOException {
        for (Track track : movie.getTracks()) {
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                startSec = syncTimeBefore(track, startSec);
                endSec = Math.max(syncTimeBefore(track, endSec), startSec);
                break;
            }
        }
        Movie cut = new Movie();
        cut.setMatrix(movie.getMatrix());
        for (Track track : movie.getTracks()) {
            long[] durations = track.getSampleDurations();
            long timescale = track.getTrackMetaData().getTimescale();
            long start = Math.round(startSec * timescale);
            long end = Math.round(endSec * timescale);
            long time = 0;
            long from = -1;
            long to = -1;
            for (int i = 0; i < durations.length; i++) {
                if (from < 0 && time >= start) {
                    from = i;
                }
                if (to < 0 && time >= end) {
                    to = i;
                }
                time += durations[i];
            }
            if (from < 0) {
                throw new IOException("start beyond the end");
            }
            if (to < 0) {
                to = durations.length;
            }
            if (to > from) {
                cut.addTrack(new CroppedTrack(track, from, to));
            }
        }
        if (cut.getTracks().isEmpty()) {
            throw new IOException("empty span");
        }
        return cut;
    }

    /**
     * Start time in seconds of the last sync sample at or before the given time.
     */
    private static double syncTimeBefore(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        long[] sync = track.getSyncSamples();
        long timescale = track.getTrackMetaData().getTimescale();
        long bound = Math.round(seconds * timescale);
        long time = 0;
        long result = 0;
        for (int i = 0; i < durations.length && time <= bound; i++) {
            // sync sample numbers start at 1
            if (Arrays.binarySearch(sync, i + 1) >= 0) {
                result = time;
            }
            time += durations[i];
        }
        return result / (double) timescale;
    }

    public static int getState() {
        return state;
    }

    public static int getTotalTime() {
        return totalTime;
    }

    public static int getCurrTime() {
        return currTime;
    }

    /**
     * Stops a running cut; cutting2 then returns and its output is removed.
     */
    public static void interrupt() {
        interrupted = true;
    }

    private static void close(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // nothing more to write
            }
        }
    }

    /**
     * Counts the bytes written as progress and stops the write once interrupted.
     */
    private static class ProgressChannel implements WritableByteChannel {
        private final FileChannel channel;
        private final long size;
        private long written;

        ProgressChannel(FileChannel channel, long size) {
            this.channel = channel;
            this.size = size;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            if (interrupted) {
                throw new InterruptedIOException("cut interrupted");
            }
            int count = channel.write(src);
            written += count;
            if (size > 0) {
                currTime = (int) Math.min(totalTime, totalTime * written / size);
            }
            return count;
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
