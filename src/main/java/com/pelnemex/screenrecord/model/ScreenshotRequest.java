/*
 * Both fields are public and final, so a request is fixed once built and read directly.
 */
package com.pelnemex.screenrecord.model;

import android.media.projection.MediaProjection;

/**
 * A granted screen capture and the file one screenshot of it goes to (event 71).
 */
public class ScreenshotRequest {
    public final MediaProjection projection;
    public final String savePath;

    public ScreenshotRequest(MediaProjection projection, String savePath) {
        this.projection = projection;
        this.savePath = savePath;
    }
}
