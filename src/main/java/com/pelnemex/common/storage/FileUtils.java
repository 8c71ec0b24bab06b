package com.pelnemex.common.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations that also work on a removable SD card. Each operation tries java.io first. Apps
 * may not write to a removable volume that way, so when that fails for a file on an SD card the
 * operation goes through the document tree the user granted (Storage Access Framework). Without a
 * grant, the callback handed to {@link #init} is asked for one; it blocks until the user answers,
 * so it is asked only off the main thread.
 */
public final class FileUtils {

    private static final String PREFS = "file_utils";
    private static final String KEY_TREE_URI = "sd_tree_uri";

    /**
     * Asks the user for write access to the SD card; true when it was granted.
     */
    public interface Callback {
        boolean isAllowed();
    }

    private static Context appContext;
    private static Callback callback;
    private static String rootPath;

    private FileUtils() {
    }

    public static void init(Context context, Callback grantCallback) {
        appContext = context.getApplicationContext();
        callback = grantCallback;
    }

    /**
     * Keeps the granted SD-card tree for later writes.
     */
    public static void saveTreeUri(Context context, Uri treeUri) {
        prefs(context).edit().putString(KEY_TREE_URI, treeUri.toString()).apply();
    }

    /**
     * Root of the SD card the document tree stands for, when the card is not among
     * StorageManager's volumes; null until set.
     */
    public static String getRootPath() {
        return rootPath;
    }

    /**
     * Sets the SD-card root to the volume that holds the given file.
     */
    public static void initRootPath(String filePath) {
        for (String sdPath : StorageManager.getSdCardPaths()) {
            if (filePath.startsWith(sdPath)) {
                rootPath = sdPath;
                return;
            }
        }
        // "/storage/XXXX-XXXX/DCIM/a.mp4" lies on "/storage/XXXX-XXXX".
        String[] parts = filePath.split("/");
        if (parts.length > 2) {
            rootPath = "/" + parts[1] + "/" + parts[2];
        }
    }

    /**
     * Tries to create the probe file; true when the folder takes new files. The probe is left for
     * {@link #deleteTestFile}.
     */
    public static boolean canWrite(Context context, File probe) {
        try {
            if (probe.exists() || probe.createNewFile()) {
                return probe.canWrite();
            }
        } catch (IOException e) {
            // not writable through java.io
        }
        DocumentFile document = findDocument(context, probe, false, true);
        return document != null && document.canWrite();
    }

    public static boolean deleteTestFile(Context context, File probe) {
        return delete(context, probe);
    }

    /**
     * Creates the folder and any missing parents; true when it exists afterwards.
     */
    public static boolean mkdirs(Context context, File dir) {
        if (dir.isDirectory() || dir.mkdirs()) {
            return true;
        }
        DocumentFile document = findDocument(context, dir, true, true);
        return document != null && document.isDirectory();
    }

    /**
     * Copies a file; on failure nothing is left at the target.
     */
    public static boolean copyFile(Context context, File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = new FileInputStream(from);
            out = openOutputStream(context, to);
            if (out != null) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                copied = true;
            }
        } catch (IOException e) {
            copied = false;
        } finally {
            close(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    copied = false;
                }
            }
        }
        if (!copied && out != null) {
            delete(context, to);
        }
        return copied;
    }

    private static OutputStream openOutputStream(Context context, File to) throws IOException {
        try {
            return new FileOutputStream(to);
        } catch (FileNotFoundException e) {
            DocumentFile document = findDocument(context, to, false, true);
            if (document == null) {
                return null;
            }
            return context(context).getContentResolver().openOutputStream(document.getUri());
        }
    }

    /**
     * Renames or moves a file. On the SD card only a rename within the same folder is possible.
     */
    public static boolean renameFile(Context context, File from, File to) {
        if (from.renameTo(to)) {
            return true;
        }
        File fromParent = from.getParentFile();
        if (!from.exists() || to.exists() || fromParent == null || !fromParent.equals(to.getParentFile())) {
            return false;
        }
        DocumentFile document = findDocument(context, from, false, false);
        return document != null && document.renameTo(to.getName());
    }

    /**
     * Deletes a file or an empty folder; true when it is gone.
     */
    public static boolean delete(Context context, File file) {
        if (!file.exists() || file.delete()) {
            return true;
        }
        DocumentFile document = findDocument(context, file, file.isDirectory(), false);
        return document != null && document.delete();
    }

    /**
     * Size in bytes of a file, or of the files in a folder (with recursive, also those in its
     * subfolders).
     */
    public static long getFileSize(File file, boolean recursive) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory()) {
                    size += child.length();
                } else if (recursive) {
                    size += getFileSize(child, true);
                }
            }
        }
        return size;
    }

    /**
     * Deletes a file, or a folder (with recursive, together with its contents); true when it is
     * gone.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, true);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /**
     * The document for a file on the SD card, walking down the granted tree from the card's root
     * (creating missing folders and the file itself when create is set). Null when the file is not
     * on an SD card, no tree was granted or a step fails.
     */
    private static DocumentFile findDocument(Context context, File file, boolean isDirectory, boolean create) {
        String path = file.getAbsolutePath();
        String root = null;
        for (String sdPath : StorageManager.getSdCardPaths()) {
            if (path.startsWith(sdPath + "/")) {
                root = sdPath;
            }
        }
        if (root == null && rootPath != null && path.startsWith(rootPath + "/")) {
            root = rootPath;
        }
        if (root == null) {
            return null;
        }
        Context ctx = context(context);
        Uri treeUri = getTreeUri(ctx);
        if (treeUri == null && callback != null && Looper.myLooper() != Looper.getMainLooper()
                && callback.isAllowed()) {
            treeUri = getTreeUri(ctx);
        }
        if (treeUri == null) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(ctx, treeUri);
        String[] names = path.substring(root.length() + 1).split("/");
        for (int i = 0; i < names.length && document != null; i++) {
            if (names[i].isEmpty()) {
                continue;
            }
            DocumentFile next = document.findFile(names[i]);
            if (next == null && create) {
                boolean last = i == names.length - 1;
                next = last && !isDirectory
                        ? document.createFile("application/octet-stream", names[i])
                        : document.createDirectory(names[i]);
            }
            document = next;
        }
        return document;
    }

    private static Uri getTreeUri(Context context) {
        String uri = prefs(context).getString(KEY_TREE_URI, null);
        return uri == null ? null : Uri.parse(uri);
    }

    private static SharedPreferences prefs(Context context) {
        return context(context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context context(Context context) {
        return appContext != null ? appContext : context;
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
