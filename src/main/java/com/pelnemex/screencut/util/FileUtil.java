/*
 * Makes the scratch folders where the cutter writes its frames, and removes them again through the
 * shared FileUtils recursive delete.
 */
package com.pelnemex.screencut.util;

import android.content.Context;

import com.pelnemex.common.storage.FileUtils;

import java.io.File;

/**
 * The cutter's scratch folder for time-line frames.
 */
public class FileUtil {

    /**
     * Creates a new empty folder for this cutting session under the app's cache and returns its
     * path, or null when it cannot be made.
     */
    public static String createCacheDir(Context context) {
        // The external cache can be missing, for example when storage is unmounted, so the
        // internal cache is the fallback.
        File cache = context.getExternalCacheDir();
        if (cache == null) {
            cache = context.getCacheDir();
        }
        // The millisecond stamp gives each session its own folder; two calls in the same
        // millisecond would share one.
        File dir = new File(cache, "thumbnails_" + System.currentTimeMillis());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        FileUtils.deleteFile(file, true);
    }
}
