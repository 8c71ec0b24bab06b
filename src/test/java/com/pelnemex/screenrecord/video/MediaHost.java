/*
 * Plays the device's side for the video tests. It writes real, small MP4 files with mp4parser and
 * registers their durations with Robolectric's retriever and player shadows. It then files them
 * into an in-memory media store served by a content provider under the "media" authority. rows and
 * lastId are static and shared by the provider, the scanner shadow and the tests, so install must
 * run before a test adds videos. Workers in the app report back through the main looper, which
 * await drives while real time passes alongside.
 */
package com.pelnemex.screenrecord.video;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.List;

/**
 * The device's part in the video tests: real small MP4 files, a media store (provider "media")
 * and a media scanner that files them into it, with the durations the platform would read.
 */
public final class MediaHost {

    /**
     * The column order is the layout of every row: index 0 is the id, 1 the path and 7
     * date_modified in seconds, which the sort and the delete rely on.
     */
    private static final String[] COLUMNS = {"_id", "_data", "duration", "width", "height", "mime_type", "_size", "date_modified"};
    /**
     * Shared by the provider and the tests. install clears the rows, but lastId keeps counting, so
     * ids never repeat within a run.
     */
    static final List<Object[]> rows = new ArrayList<>();
    static long lastId;

    public static void install() {
        rows.clear();
        // Registers Store under the authority MediaStore.Video.Media.EXTERNAL_CONTENT_URI uses, so
        // the app's queries and the scanner's inserts land here.
        Robolectric.setupContentProvider(Store.class, "media");
    }

    /**
     * Writes an MP4 of the given length (a 10 fps video track with a key frame each second, then an
     * AAC track of ADTS frames), tells the platform fakes its duration and files it in the media store.
     */
    public static File addVideo(Context context, File dir, String name, int seconds) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        byte[] payload = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
        // Each frame is 13 bytes: the 7-byte header written below plus the 6-byte payload. The
        // header carries this length through the shifts, e.g. 13 >> 3 = 1 and (13 & 7) << 5 = 160.
        int length = 7 + payload.length;
        // One frame per 1024 samples at 8000 Hz, with integer division: 12 s gives 96000 / 1024 =
        // 93 frames, a little under 12 s of audio.
        for (int i = 0; i < seconds * 8000 / 1024; i++) {
            // AAC LC, 8000 Hz (index 11), mono, one raw block per frame
            adts.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x6c, (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1f), (byte) 0xfc});
            adts.write(payload);
        }
        Movie movie = new Movie();
        // seconds * 10 frames of 0.1 s each, so 12 s gives 120 frames and 1.2 s of each second's
        // frames are never short.
        movie.addTrack(new FrameTrack(seconds * 10));
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(file);
        // The movie is built in memory, then written whole through the file's channel, and the
        // stream is closed before the file is read.
        container.writeContainer(out.getChannel());
        out.close();
        // Robolectric's retriever and player report only registered values, so the duration the
        // app sees comes from here, in milliseconds.
        setDuration(file.getAbsolutePath(), seconds * 1000);
        // Filed only after setDuration, because scan reads the duration through the retriever.
        scan(context, file.getAbsolutePath());
        return file;
    }

    /**
     * The length the platform's retriever and player report for a file.
     */
    public static void setDuration(String path, int ms) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /**
     * Length in seconds of the MP4 at path, read back by isoparser.
     */
    public static double mp4Seconds(File file) throws IOException {
        // Sums the first track's sample durations and divides by its timescale, e.g. 120 frames of
        // 100 at timescale 1000 is 12.0 s.
        Track track = MovieCreator.build(file.getAbsolutePath()).getTracks().get(0);
        long sum = 0;
        for (long d : track.getSampleDurations()) {
            sum += d;
        }
        return sum / (double) track.getTrackMetaData().getTimescale();
    }

    /**
     * Index of the first frame of the MP4's video track: each frame holds its own index.
     */
    public static int firstFrame(File file) throws IOException {
        // Reads the int at the start of the first sample, which FrameTrack set to that frame's
        // index, so a trimmed file shows which frame it begins at.
        return MovieCreator.build(file.getAbsolutePath()).getTracks().get(0).getSamples().get(0).asByteBuffer().getInt(0);
    }

    /**
     * Video frames of 0.1 s (timescale 1000), a key frame every tenth, each holding its index.
     */
    static class FrameTrack extends AbstractTrack {
        private final long[] durations;
        /**
         * 1-based sample numbers of the key frames, as MP4 sync tables count.
         */
        private final long[] sync;
        private final List<Sample> samples = new ArrayList<>();
        private final TrackMetaData metaData = new TrackMetaData();
        private final SampleDescriptionBox description = new SampleDescriptionBox();

        FrameTrack(int frames) {
            super("frames");
            durations = new long[frames];
            // One key frame per started group of ten: 120 frames give 12, and 125 would give 13.
            sync = new long[(frames + 9) / 10];
            for (int i = 0; i < frames; i++) {
                durations[i] = 100;
                // The absolute putInt leaves the position at 0, so the sample holds all four
                // bytes.
                samples.add(new SampleImpl((ByteBuffer) ByteBuffer.allocate(4).putInt(0, i)));
            }
            for (int i = 0; i < sync.length; i++) {
                // Sample numbers 1, 11, 21 and so on, i.e. frames 0, 10 and 20, one each second at
                // 10 fps.
                sync[i] = i * 10 + 1;
            }
            metaData.setTimescale(1000);
            metaData.setWidth(320);
            metaData.setHeight(240);
            description.addBox(new VisualSampleEntry(VisualSampleEntry.TYPE3));
        }

        public SampleDescriptionBox getSampleDescriptionBox() {
            return description;
        }

        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            return sync;
        }

        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        public String getHandler() {
            return "vide";
        }

        public List<Sample> getSamples() {
            return samples;
        }

        public void close() {
        }
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds
     * (workers report through it), 5 s at most.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms, about 5 s. When time runs out it returns without failing
        // and leaves the caller's assertions to report it.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            // Moves the looper's clock and runs due tasks, then sleeps so worker threads get the
            // same real time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Runs whatever the last round left queued, even when the condition already held.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static Uri scan(Context context, String path) {
        File file = new File(path);
        // A missing path gives null, which the scanner shadow passes on to its callback.
        if (!file.isFile()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        ContentValues values = new ContentValues();
        values.put("_data", path);
        // A path without a registered duration is filed with 0.
        values.put("duration", duration == null ? 0 : Long.parseLong(duration));
        values.put("_size", file.length());
        // date_modified is in seconds, so files written within the same second tie and the query
        // falls back to the id.
        values.put("date_modified", file.lastModified() / 1000);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The media scanner: files each existing path in the store and reports it at once.
     */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // Each path is reported at once on the calling thread, in order, and a null path
                // is reported with a null uri.
                Uri uri = path == null ? null : scan(context, path);
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    /**
     * A media store holding MP4 videos: lists them newest first, one by its id, deletes by path.
     */
    public static class Store extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every row carries all columns, and projection, selection and sort are not consulted.
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            List<Object[]> sorted = new ArrayList<>(rows);
            Collections.sort(sorted, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    int byDate = Long.compare((Long) b[7], (Long) a[7]);
                    // Newest date first, with ties broken by the higher id, so of two files
                    // written in the same second the later insert leads.
                    return byDate != 0 ? byDate : Long.compare((Long) b[0], (Long) a[0]);
                }
            });
            String last = uri.getLastPathSegment();
            for (Object[] row : sorted) {
                // A numeric last segment, as in the uri insert returns, picks that one row; any
                // other uri lists all rows.
                if (!last.matches("\\d+") || row[0].equals(Long.parseLong(last))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Pre-increment, so the first id is 1. Width, height and mime type are the same for
            // every row.
            long id = ++lastId;
            rows.add(new Object[]{id, values.getAsString("_data"), values.getAsLong("duration"), 320, 240,
                    "video/mp4", values.getAsLong("_size"), values.getAsLong("date_modified")});
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            // args is read as the list of paths to delete, and selection is not consulted.
            List<String> paths = Arrays.asList(args);
            // Walking backwards keeps the remaining indexes valid while rows are removed.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (paths.contains(rows.get(i)[1])) {
                    rows.remove(i);
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }
}
