package com.pelnemex.common.bitmap;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * A frame of the video scaled to width x height, or null when the file is missing or no frame
     * can be taken. With recycleFrame the full-size frame is recycled once scaled.
     */
    public static Bitmap getVideoThumbnail(String filePath, int width, int height, boolean recycleFrame) {
        if (filePath == null || !new File(filePath).exists()) {
            return null;
        }
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(frame, width, height,
                recycleFrame ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);
    }
}
