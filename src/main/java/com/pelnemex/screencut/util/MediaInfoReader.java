/*
 * Opens one MediaMetadataRetriever on a path in the constructor and answers duration queries from
 * it until release is called.
 */
package com.pelnemex.screencut.util;

import android.media.MediaMetadataRetriever;

/**
 * Reads a video's metadata.
 */
public class MediaInfoReader {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    /**
     * False when setDataSource threw, so later queries return the default without touching the
     * retriever.
     */
    private boolean opened;

    public MediaInfoReader(String path) {
        try {
            retriever.setDataSource(path);
            opened = true;
        } catch (RuntimeException e) {
            opened = false;
        }
    }

    /**
     * Duration in milliseconds as text; "0" when the file can't be read.
     */
    public String getDuration() {
        String duration = opened ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) : null;
        // A missing duration key also yields "0".
        return duration == null ? "0" : duration;
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }
}
