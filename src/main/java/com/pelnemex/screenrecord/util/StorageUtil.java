/*
 * Resolves the app's storage directories and offers file helpers. initPaths fills the static path
 * fields from StorageManager, falling back from the sdcard path to the first listed storage path
 * and then to a default root, and then creates the screen-record folder. getSdScreenRecordPath and
 * getSdPelnemexPath pick the storage volume that contains logPath, so they depend on initPaths
 * having set it. copyFileToDir copies one file into a folder, and deleteOlderThan prunes a tree by
 * modification age.
 */
package com.pelnemex.screenrecord.util;

import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.screenrecord.GlobalApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static paths filled in by initPaths. initPaths must run first, because getSdScreenRecordPath and
 * getSdPelnemexPath read logPath.
 */
public class StorageUtil {
    public static String rootPath;
    /**
     * The two volume pickers call startsWith on this, so it must be non-null before either runs.
     */
    public static String logPath;
    public static String configPath;
    public static String appPath;
    public static String portraitPath;

    public static void initPaths() {
        rootPath = StorageManager.getSdcardPath();
        // TextUtils.isEmpty treats null and "" alike, so either result moves on to the next
        // source.
        if (TextUtils.isEmpty(rootPath) && StorageManager.getStoragePaths().size() > 0) {
            rootPath = (String) StorageManager.getStoragePaths().get(0);
        }

        if (TextUtils.isEmpty(rootPath)) {
            rootPath = StorageManager.getDefaultRootDir(GlobalApplication.getAppContext()).getAbsolutePath();
        }

        appPath = StorageManager.getAppDir(GlobalApplication.getAppContext()).getAbsolutePath();
        logPath = StorageManager.getAppSubDir(GlobalApplication.getAppContext(), "Logs").getAbsolutePath();
        configPath = StorageManager.getAppSubDir(GlobalApplication.getAppContext(), "Config").getAbsolutePath();
        portraitPath = StorageManager.getAppSubDir(GlobalApplication.getAppContext(), "Portrait").getAbsolutePath();


        // Called only to create the screen-record folder; the returned path is discarded. It must
        // stay after the logPath assignment above.
        getSdScreenRecordPath();

    }

    /**
     * Picks whichever of the first two storage paths holds logPath and returns "<that
     * path>/com.pelnemex/screenrecord/", creating it if absent. Returns "" when neither path
     * matches. Example: "/storage/emulated/0" yields
     * "/storage/emulated/0/com.pelnemex/screenrecord/".
     */
    public static String getSdScreenRecordPath() {
        String strPath = "";
        File file = null;

        Log.d("WifiApAdmin", "getSDAppPath: " + StorageManager.getStoragePaths().size());
        if (StorageManager.getStoragePaths().size() > 0) {
            Log.d("WifiApAdmin", "getSDAppPath: " + logPath + "," + StorageManager.getStoragePaths().get(0));
            // The first listed volume is preferred; the second is tried only when the first does
            // not prefix logPath.
            if (logPath.startsWith(StorageManager.getStoragePaths().get(0))) {

                Log.d("WifiApAdmin", "getSDAppPath: 11111");
                file = new File(StorageManager.getStoragePaths().get(0));
            }
        }

        if (file == null && StorageManager.getStoragePaths().size() > 1) {
            if (logPath.startsWith(StorageManager.getStoragePaths().get(1))) {
                file = new File(StorageManager.getStoragePaths().get(1));
            }
        }

        if (file != null) {
            try {
                // The canonical form resolves symlinks and ".." segments so the folder is named by
                // its real location; on IOException the absolute path is used instead.
                strPath = file.getCanonicalPath() + "/com.pelnemex/screenrecord/";

                Log.i("StorageUtil", "strPath : " + strPath);
            } catch (IOException e) {
                e.printStackTrace();
                strPath = file.getAbsolutePath() + "/com.pelnemex/screenrecord/";
            }
            File folder = new File(strPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        Log.d("StorageUtil", "strPath:" + strPath);
        return strPath;
    }

    /**
     * Same volume choice as getSdScreenRecordPath, but for the "pelnemex/" folder. Returns ""
     * when neither path matches.
     */
    public static String getSdPelnemexPath() {
        String strPath = "";
        File file = null;

        if (StorageManager.getStoragePaths().size() > 0) {
            if (logPath.startsWith(StorageManager.getStoragePaths().get(0))) {
                file = new File(StorageManager.getStoragePaths().get(0));
            }
        }

        if (file == null && StorageManager.getStoragePaths().size() > 1) {
            if (logPath.startsWith(StorageManager.getStoragePaths().get(1))) {
                file = new File(StorageManager.getStoragePaths().get(1));
            }
        }

        if (file != null) {
            try {
                // With "/storage/emulated/0" as the matching volume this gives
                // "/storage/emulated/0/pelnemex/".
                strPath = file.getCanonicalPath() + "/pelnemex/";

                Log.i("StorageUtil", "strPath : " + strPath);
            } catch (IOException e) {
                e.printStackTrace();
                strPath = file.getAbsolutePath() + "/pelnemex/";
            }
            File folder = new File(strPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        Log.d("StorageUtil", "strPath:" + strPath);
        return strPath;
    }

    public static boolean ensureDirectory(String folderPath) {
        File dir = new File(folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Checks the final state rather than the mkdirs result, so an existing writable folder
        // returns true and one that exists but is not writable returns false.
        return dir.exists() && dir.canWrite();
    }

    /**
     * Copies srcPath into toDir under a name from MediaUtils.getNewFileName, using a 100 KB
     * buffer. Returns the new path, or null if the source is missing or a directory, the folder or
     * file can't be created, or I/O fails.
     */
    public static String copyFileToDir(String srcPath, String toDir) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String destPath = null;
        final int BUFFER = 100 * 1024;
        try {
            File oldFile = new File(srcPath);
            if (!oldFile.exists() || oldFile.isDirectory()) {
                return null;
            }

            // The input stream is opened before the folder checks; the early returns below still
            // pass through finally, which closes it.
            fis = new FileInputStream(oldFile);
            File toFolder = new File(toDir);
            if (!toFolder.exists()) {
                boolean isSucc = toFolder.mkdirs();
                if (!isSucc) {
                    return null;
                }
            }

            String destFilePath = FileUtils.joinPath(toDir, oldFile.getName());
            destPath = MediaUtils.getNewFileName(new File(destFilePath));
            File f = new File(destPath);
            // createNewFile returns false when a file already exists at destPath, so the method
            // returns null rather than overwrite it.
            boolean isSucc = f.createNewFile();
            if (isSucc) {
                fos = new FileOutputStream(f);
            } else {
                return null;
            }

            int byteCount = 0;
            byte[] bytes = new byte[BUFFER];

            // Only byteCount bytes are written per pass, so a final partial read does not copy
            // stale buffer data.
            while ((byteCount = fis.read(bytes, 0, BUFFER)) != -1) {
                fos.write(bytes, 0, byteCount);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A failure mid-copy returns null even though the destination file has already been
            // created and partly written.
            destPath = null;
        } catch (IOException e) {
            e.printStackTrace();
            destPath = null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return destPath;
    }

    /**
     * A null or empty path returns false, unlike a missing file in the File overload, which
     * returns true.
     */
    public static boolean deleteOlderThan(String path, long timeDuration) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File root = new File(path);
        return deleteOlderThan(root, timeDuration);
    }

    public static boolean deleteOlderThan(File file, long timeDuration) {
        if (file == null || !file.exists()) {
            return true;
        }

        // Children are handled first, so a directory whose contents were all removed can itself be
        // deleted; one still holding files makes delete return false.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteOlderThan(f, timeDuration);
                }
            }
        }

        // With timeDuration 86,400,000 ms (one day), a file last changed 36 hours ago has
        // fileDuration 129,600,000 and is deleted; one changed 12 hours ago is kept.
        long fileDuration = System.currentTimeMillis() - file.lastModified();
        if (fileDuration > timeDuration && file.canWrite()) {
            try {
                // The result reflects only this file or directory; failures among its children do
                // not change it.
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
