package com.pelnemex.common.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Storage volumes and the app's folders on them. {@link #init} collects the roots of the mounted
 * volumes that hold an app files folder: index 0 is the primary (phone) storage, the others are
 * removable cards.
 */
public final class StorageManager {

    private static volatile List<String> storagePaths = Collections.emptyList();

    private StorageManager() {
    }

    public static void init(Context context) {
        List<String> paths = new ArrayList<String>();
        for (File dir : context.getExternalFilesDirs(null)) {
            // A volume that is not available gives null.
            if (dir == null) {
                continue;
            }
            String root = getVolumeRoot(dir);
            if (!paths.contains(root)) {
                paths.add(root);
            }
        }
        storagePaths = Collections.unmodifiableList(paths);
    }

    /**
     * "/storage/XXXX-XXXX/Android/data/pkg/files" lies on the volume "/storage/XXXX-XXXX".
     */
    private static String getVolumeRoot(File appFilesDir) {
        String path = appFilesDir.getAbsolutePath();
        int index = path.indexOf("/Android/data/");
        return index > 0 ? path.substring(0, index) : path;
    }

    /**
     * Roots of the mounted volumes found by init; empty before it runs.
     */
    public static List<String> getStoragePaths() {
        return storagePaths;
    }

    /**
     * Roots of the removable volumes (all but the primary one).
     */
    public static List<String> getSdCardPaths() {
        List<String> paths = storagePaths;
        if (paths.size() < 2) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(paths.subList(1, paths.size()));
    }

    /**
     * Root of the primary external storage, or "" when it is not mounted.
     */
    public static String getSdcardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The app's internal files folder, used when no external storage is known.
     */
    public static File getDefaultRootDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * The app's folder on the primary storage (its external files folder), or the internal files
     * folder when that storage is unavailable.
     */
    public static File getAppDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * A folder inside {@link #getAppDir}, created if absent.
     */
    public static File getAppSubDir(Context context, String name) {
        File dir = new File(getAppDir(context), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * One line per volume with its total and available size, for the log.
     */
    public static String getStorageInfo(Context context) {
        StringBuilder info = new StringBuilder("storage volumes:");
        for (String path : storagePaths) {
            info.append('\n').append(path);
            try {
                StatFs statFs = new StatFs(path);
                info.append(" total:").append(statFs.getTotalBytes() / (1024 * 1024)).append("MB")
                        .append(" available:").append(statFs.getAvailableBytes() / (1024 * 1024)).append("MB");
            } catch (IllegalArgumentException e) {
                info.append(" (size unknown)");
            }
        }
        info.append("\napp dir:").append(getAppDir(context).getAbsolutePath());
        return info.toString();
    }
}
