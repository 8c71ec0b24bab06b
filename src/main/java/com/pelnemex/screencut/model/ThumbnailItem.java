/*
 * Immutable holder for the file path of one saved time-line frame, as made by ThumbnailTask.
 */
package com.pelnemex.screencut.model;

/**
 * One frame of the cutter's time line, saved as an image file.
 */
public class ThumbnailItem {
    private final String path;

    public ThumbnailItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
