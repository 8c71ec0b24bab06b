/*
 * Static helpers for a screen recorder. They save bitmaps as PNG files, pick a locale-based suffix
 * and measure free space on the volume that holds the output folder. They also list videos from
 * the MediaStore, probe overlay and microphone access, and name, delete and thumbnail files. The
 * class keeps no fields of its own: output locations come from SettingManager's out folder,
 * StorageUtil's record path and StorageManager's storage paths. The three video queries each walk
 * a MediaStore cursor newest-first and turn each kept row into a VideoItem. getVideoThumbnail
 * encodes through bitmapToStream, checkOverlayPermission takes its window type from
 * getOverlayWindowType, and deleteFiles hands each entry to deleteFile.
 */
package com.pelnemex.screenrecord.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.VideoItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaUtils {

    /**
     * Returns the path written, or "" if the record path is empty or any step throws. When
     * recycleWhenFinished is true the bitmap is recycled on every exit path, so the caller must
     * not draw it afterwards. Target choice: istemp gives recordPath + "/temp.jpg", a non-empty
     * filepath is used as given, else out folder + millis + ".png". For example, out folder
     * "/x/rec/" at 1700000000000 gives "/x/rec/1700000000000.png"; the folder must end in a
     * separator because it is joined without one.
     */
    public static String saveBitmap(Bitmap bm, Context context, boolean istemp, String filepath, boolean recycleWhenFinished) {
        try {
            String sdcardPath = StorageUtil.getSdScreenRecordPath();
            // An empty record path is treated as no usable storage, so nothing is written, but the
            // recycle flag is still honoured before returning.
            if (sdcardPath.equals("")) {
                if (recycleWhenFinished == true && bm != null && !bm.isRecycled()) {
                    bm.recycle();
                    // Clearing the parameter only affects this method's local reference; the
                    // caller's reference still points at the recycled bitmap.
                    bm = null;
                }
                return "";
            }

            String filename = "";
            if (istemp) {
                filename = sdcardPath + "/temp.jpg";
            } else if (filepath != null && !filepath.equals("")) {
                filename = filepath;
            } else {
                filename = SettingManager.getInstance().getOutFolder() + System.currentTimeMillis() + ".png";
            }

            // save the screenshot
            File file = new File(filename);
            // Parent folders are created first because createNewFile and FileOutputStream fail
            // when the directory is missing.
            File dir = new File(file.getParent());

            if (dir.exists() == false) {
                dir.mkdirs();
            }

            if (file.exists() == false) {
                file.createNewFile();
            }

            FileOutputStream fOut = new FileOutputStream(file);
            // The file is always PNG-encoded, even for the temp name ending in ".jpg";
            // Bitmap.compress ignores the quality value for PNG.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            Logger.info("Util", "saveBitmap path:" + filename + "isTemp:" + istemp);
            if (recycleWhenFinished == true && bm != null && !bm.isRecycled()) {
                bm.recycle();
            }

            return filename;

        } catch (Exception ex) {
            // The exception is only printed; control falls through to the shared recycle step and
            // the "" result below.
            ex.printStackTrace();
        }
        if (recycleWhenFinished == true && bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
        return "";
    }


    public static boolean isTablet(Context context) {
        // Masking keeps only the size bits of screenLayout. Because the size constants are ordered
        // small < normal < large < xlarge, both LARGE and XLARGE count as tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Reports MemoryInfo.availMem in bytes, or 0 when the activity service cannot be obtained.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager ac = getActivityManager(context);
        if (null == ac) {
            Logger.error("Util", "getAvailableMemory ac == null");
            return 0;
        }
        ac.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Maps the default language to a suffix. Any language outside the 18 listed returns "com" at
     * once. Of the listed ones, fr, de, it, es, fi, hu and pl come back unchanged, ja becomes
     * "jp", cs "cz" and sv "se", while da, el, nb, tr, sl, pt and nl fall back to "com". Chinese
     * picks "tw" for a TW country code and "cn" for anything else. Example: zh_TW gives "tw",
     * zh_CN gives "cn" and en_US gives "com".
     */
    public static String getLocaleSuffix() {
            String language = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
        Log.e("Util", "language:" + language);
        String result = "com";
        if (language.equals("fr") || language.equals("de") || language.equals("it") || language.equals("es") || language.equals("fi")
                || language.equals("sv") || language.equals("hu") || language.equals("pl") || language.equals("ja") || language.equals("zh")
                || language.equals("tr") || language.equals("sl") || language.equals("pt") || language.equals("nl") || language.equals("cs")
                || language.equals("da") || language.equals("nb") || language.equals("el")) {
            result = language;
        } else {
            // Unlisted languages exit here, so the remapping steps below only ever see one of the
            // listed codes.
            return result;
        }
        if (result.equals("zh")) {
            if (Locale.getDefault().getCountry().toLowerCase(Locale.getDefault()).equals("tw")) {
                result = "tw";
            } else {
                result = "cn";
            }
        }

        //jp
        if (result.equals("ja")) {
            result = "jp";
        }

        //cz
        if (result.equals("cs")) {
            result = "cz";
        }

        //se
        if (result.equals("sv")) {
            result = "se";
        }

        //com
        if (result.equals("da")) {
            result = "com";
        }
        if (result.equals("el")) {
            result = "com";
        }

        //com
        if (result.equals("nb")) {
            result = "com";
        }

        //com
        if (result.equals("tr") || result.equals("sl") || result.equals("pt") || result.equals("nl")) {
            result = "com";
        }

        return result;
    }

    /**
     * Same mapping as getLocaleSuffix, except that Chinese with a country other than TW yields
     * "hk" instead of "cn".
     */
    public static String getLocaleSuffixHk() {
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
        Log.e("Util", "language:" + language);
        String result = "com";
        if (language.equals("fr") || language.equals("de") || language.equals("it") || language.equals("es") || language.equals("fi")
                || language.equals("sv") || language.equals("hu") || language.equals("pl") || language.equals("ja") || language.equals("zh")
                || language.equals("tr") || language.equals("sl") || language.equals("pt") || language.equals("nl") || language.equals("cs")
                || language.equals("da") || language.equals("nb") || language.equals("el")) {
            result = language;
        } else {
            return result;
        }
        if (result.equals("zh")) {
            if (Locale.getDefault().getCountry().toLowerCase(Locale.getDefault()).equals("tw")) {
                result = "tw";
            } else {
                result = "hk";
            }
        }

        //jp
        if (result.equals("ja")) {
            result = "jp";
        }

        //cz
        if (result.equals("cs")) {
            result = "cz";
        }

        //se
        if (result.equals("sv")) {
            result = "se";
        }

        //com
        if (result.equals("da")) {
            result = "com";
        }
        if (result.equals("el")) {
            result = "com";
        }

        //com
        if (result.equals("nb")) {
            result = "com";
        }

        //com
        if (result.equals("tr") || result.equals("sl") || result.equals("pt") || result.equals("nl")) {
            result = "com";
        }

        return result;
    }


    /**
     * Returns the free bytes on the volume that contains the output folder, or 0 when the storage
     * list is null, no volume matches or anything throws. Volume 1 is tested before volume 0, and
     * a volume matches when the canonical save folder starts with its path. Example: save dir
     * "/storage/emulated/0/Rec" and paths ["/storage/emulated/0", "/storage/sd1"]. Volume 1 does
     * not prefix the save dir, volume 0 does, so StatFs runs on volume 0.
     */
    @SuppressLint("NewApi")
    public static long getAvailableStorageSize(boolean isLog) {

        List<String> strVectPath = StorageManager.getStoragePaths();
        if (null != strVectPath) {
            String strSecondPathString = "";
            if (strVectPath.size() > 1) {
                strSecondPathString = strVectPath.get(1);
            }
            String strExternalPathString = "";
            if (strVectPath.size() > 0) {
                strExternalPathString = strVectPath.get(0);
            }

            String strSavePathDir = SettingManager.getInstance().getOutFolder();
            if (TextUtils.isEmpty(strSavePathDir))
                strSavePathDir = StorageUtil.getSdScreenRecordPath() + "record/";
            File file = new File(strSavePathDir);
            try {
                // Canonical form resolves links so that the prefix tests below compare real
                // locations; on IOException the raw path is kept.
                strSavePathDir = file.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The second volume is tested first, so a save folder on it is measured there
                // before the first volume is considered.
                if (!TextUtils.isEmpty(strSecondPathString)) {
                    File fileSecond = new File(strSecondPathString);

                    try {
                        strSecondPathString = fileSecond.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (isLog)
                        Logger.info("Util", "strSavePathDir:" + strSavePathDir + "strSecondPathString:" + strSecondPathString);
                    if (strSavePathDir.startsWith(strSecondPathString)) {
                        // StatFs is given the path as listed, not its canonical form, so it
                        // measures that mount directly.
                        StatFs stat = new StatFs(fileSecond.getPath());
                        long blockSize = stat.getBlockSize();
                        long availableBlocks = stat.getAvailableBlocks();
                        // Both factors are already long, so the product cannot overflow int. For
                        // example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes.
                        long availableSecondPathSize = availableBlocks * blockSize;

                        if (isLog)
                            Logger.info("availableSecondPathSize", "" + availableSecondPathSize);
                        return availableSecondPathSize;
                    }
                }


                if (!TextUtils.isEmpty(strExternalPathString)) {
                    File fileExternalPath = new File(strExternalPathString);
                    try {

                        strExternalPathString = fileExternalPath.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The legacy mount name is rewritten so that a save folder under
                    // "/storage/emulated/0" still matches when volume 0 resolves to the legacy
                    // path.
                    strExternalPathString = strExternalPathString.replace("/storage/emulated/legacy", "/storage/emulated/0");
                    if (isLog)
                        Logger.info("Util", "strSavePathDir:" + strSavePathDir + "strExternlPahtString:" + strExternalPathString);
                    if (strSavePathDir.startsWith(strExternalPathString)) {
                        StatFs stat = new StatFs(fileExternalPath.getPath());
                        long blockSize = stat.getBlockSize();
                        long availableBlocks = stat.getAvailableBlocks();
                        long availableExternalPathSize = availableBlocks * blockSize;

                        if (isLog)
                            Logger.info("availableExternlPahtSize", "" + availableExternalPathSize);
                        return availableExternalPathSize;
                    }
                }
            } catch (Exception e) {
                // Any failure from the block above, such as StatFs on an unreadable path, is
                // logged and the method falls through to 0.
                Logger.exception(e, "无权限,获取空间大小 ");
            }
        }
        return 0;
    }

    /**
     * Draws an anti-aliased opaque oval that fills the output, then SRC_IN keeps source pixels
     * only where that oval has coverage. The result is the input clipped to its inscribed ellipse,
     * which is a circle only for square input. The input bitmap is left untouched.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);


        final Paint paint = new Paint();
        RectF rectF = new RectF(0, 0, width, height);
        paint.setAntiAlias(true);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static InputStream bitmapToStream(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole encoded image is held in memory; the returned stream reads from a byte copy,
        // so the bitmap may be recycled afterwards.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Reads the Files table for rows whose path ends in ".mp4" with mime type video/mp4, newest
     * modification first. Only files that still exist directly inside videoPath are kept, and
     * files in subfolders are skipped. Width, height and duration are read from the file itself
     * where possible; otherwise the MediaStore values are used.
     */
    public static List<VideoItem> queryVideosWithMetadata
            (Context mContext, String videoPath) {
        Log.d("Util", "已录查文件表");
        Log.d("Util", "已录查文件表");
        List<VideoItem> videoList = new ArrayList<VideoItem>();
        int id = 0;
        long duration = 0;
        long size = 0;
        String strPath = "";
        String mimeType = "";
        File file = new File(videoPath);

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = contentResolver.query(uri, null, "_data like '%.mp4' and mime_type == 'video/mp4'", null, "date_modified DESC");

        // One retriever is reused for every row; each setDataSource call replaces the previous
        // file.
        MediaMetadataRetriever media = new MediaMetadataRetriever();

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    strPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    if (new File(strPath).exists()
                            && new File(strPath).getParentFile().getAbsolutePath().equals(file.getAbsolutePath())) {
                        String strHeight;
                        String strWidth;
                        try {
                            media.setDataSource(strPath);
                            strHeight = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            strWidth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            String strDuration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            Log.d("Util", "strDuration:" + strDuration);

                            // A missing duration makes extractMetadata return null, and
                            // Long.valueOf then throws, which routes this row to the database
                            // fallback.
                            duration = Long.valueOf(strDuration);
                        } catch (Exception e) {
                            // fall back to the values stored in the media database
                            e.printStackTrace();
                            // These database columns may hold 0 for files the media scanner has
                            // not fully processed.
                            duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                            strHeight = "" + cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                            strWidth = "" + cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                        }

                        id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        VideoItem item = new VideoItem();
                        item.setId(id);
                        item.setDuration(duration);
                        item.setSize(size);
                        item.setMimeType(mimeType);
                        item.setDateModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)));
                        item.setName((new File(strPath)).getName());
                        item.setPath(strPath);

                        // Resolution is stored as "width * height", for example "1080 * 1920".
                        item.setResolution(strWidth + " * " + strHeight);

                        videoList.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        return videoList;
    }

    /**
     * Lists rows of the Video table whose files still exist directly inside videoPath, newest
     * first. All values come from MediaStore columns rather than from the file. Each row is
     * processed inside its own try, so one bad row is dropped without ending the scan.
     */
    public static List<VideoItem> queryVideosInDir(Context mContext, String videoPath) {
        Log.d("Util", "已录查视频表");
        List<VideoItem> videoList = new ArrayList<VideoItem>();
        int id = 0;
        long duration = 0;
        long size = 0;
        File file = new File(videoPath);
        String strPath = "";
        int width = 0;
        int height = 0;
        String mimeType = "";

        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    try {
                        strPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        if (!new File(strPath).exists() || !new File(strPath).getParentFile().getAbsolutePath().equals(file.getAbsolutePath())) {
                            // Inside a do-while, continue jumps to the while condition, so the
                            // cursor still advances past the skipped row.
                            continue;
                        }
                        duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                        width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                        id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        VideoItem item = new VideoItem();
                        item.setId(id);
                        item.setDuration(duration);
                        item.setSize(size);
                        item.setMimeType(mimeType);
                        item.setDateModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)));
                        item.setName((new File(strPath)).getName());
                        item.setPath(strPath);

                        item.setResolution(width + " * " + height);

                        videoList.add(item);
                    } catch (Exception e) {
                        // A row whose columns cannot be read is left out; the other rows are still
                        // collected.
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return videoList;
    }


    public static int getOverlayWindowType() {
        // N_MR1 is API 25, so API 26 and above use TYPE_APPLICATION_OVERLAY and older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * Checks whether an overlay window can be shown by briefly adding a 1x1 view.
     */
    public static boolean checkOverlayPermission(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View viewToAdd = new View(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = 1;
        params.height = 1;
        params.type = getOverlayWindowType();
        boolean canDrawOverlays = true;
        try {
            // A rejected overlay window makes addView throw, which is how missing permission is
            // detected.
            wm.addView(viewToAdd, params);
        } catch (Exception e) {
            canDrawOverlays = false;
            e.printStackTrace();
        }
        if (canDrawOverlays) {
            try {
                // The probe view is removed only when it was added; a failed removal is logged and
                // does not change the result.
                wm.removeView(viewToAdd);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return canDrawOverlays;
    }

    public static String getAppPackageName(Context context) {
        // A null context yields "" rather than throwing. deleteFile relies on this when it builds
        // the app's own files path.
        if (context == null)
            return "";
        return context.getPackageName();
    }

    /**
     * Opens the microphone at 22050 Hz, mono, 16-bit PCM with the minimum buffer size and tries to
     * start recording. It reports false when the recorder stays stopped or when any step throws,
     * for instance when the mic is busy or permission is missing. The recorder is released on both
     * non-throwing paths.
     */
    public static boolean canRecordAudio() {
        try {

            int sampleRate = 22050;
            int channelCount = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int buffSize = AudioRecord.getMinBufferSize(sampleRate, channelCount, audioFormat);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelCount, audioFormat, buffSize);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                audioRecord.release();
                return false;
            }
            audioRecord.release();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Lists every row of the Video table whose path is non-empty and whose file exists, newest
     * first, with no folder filter. All values come from MediaStore columns. Unlike
     * queryVideosInDir there is no per-row catch, so a column error ends the whole call.
     */
    public static List<VideoItem> getAllVideos(Context mContext) {
        Log.d("Util", "所有 查视频表");
        List<VideoItem> videoList = new ArrayList<VideoItem>();
        int id = 0;
        long duration = 0;
        long size = 0;

        String strPath = "";
        int width = 0;
        int height = 0;
        String mimeType = "";

        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    strPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    if (TextUtils.isEmpty(strPath)) {
                        // As in the other scan, continue still reaches moveToNext, so empty or
                        // missing paths only skip their own row.
                        continue;
                    }
                    File file = new File(strPath);
                    if (!file.exists()) {
                        continue;
                    }

                    id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                    mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                    size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                    width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));

                    VideoItem item = new VideoItem();
                    item.setId(id);
                    item.setDuration(duration);
                    item.setSize(size);
                    item.setMimeType(mimeType);
                    item.setDateModified(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)));
                    item.setName((new File(strPath)).getName());
                    item.setPath(strPath);
                    item.setResolution(width + " * " + height);

                    videoList.add(item);
                } while (cursor.moveToNext());
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return videoList;
    }


    /**
     * Returns the file's own absolute path if it does not exist. Otherwise it inserts "(n)" before
     * the extension, counting n up from 1 until the name is free. Example: with "/d/a.mp4" and
     * "/d/a(1).mp4" both present, the result is "/d/a(2).mp4". Each candidate is built from the
     * original base name, so the suffixes never stack. The last path segment must contain a dot,
     * or the substring calls throw StringIndexOutOfBoundsException.
     */
    public static String getNewFileName(File file) {
        String strPath = file.getAbsolutePath();
        String strFirst = strPath.substring(0, strPath.lastIndexOf("/") + 1);
        String strEnd = strPath.substring(strPath.lastIndexOf("/") + 1);
        String strname = strEnd.substring(0, strEnd.lastIndexOf("."));
        String strDotEnd = strEnd.substring(strEnd.lastIndexOf("."), strEnd.length());
        Log.i("Util", "GetNewFileName start:" + strFirst + "end:" + strDotEnd + "strname:" + strname);
        int nRepeat = 1;
        while (file.exists()) {
            strPath = strFirst + strname + "(" + nRepeat + ")" + strDotEnd;
            file = new File(strPath);
            strPath = file.getAbsolutePath();
            nRepeat++;
        }
        return strPath;
    }

    public static boolean deleteFiles(Context mContext, List<File> fileList) {
        boolean result = false;
        int succeedCount = 0;
        for (File file : fileList) {
            if (null != file) {
                boolean tmpResult = deleteFile(mContext, file);
                if (tmpResult) {
                    succeedCount++;
                }
            }
        }

        // Success means every entry was deleted; null entries are not counted but still count
        // toward the size, so they make the result false. An empty list gives 0 == 0, which is
        // true.
        if (succeedCount == fileList.size()) {
            result = true;
        }

        return result;
    }

    /**
     * Returns false for null and true for a file that is already gone. A file on the first SD card
     * path, outside this app's own files folder, is first deleted through FileUtils.delete. Plain
     * File.delete is the fallback when that route is not taken or fails.
     */
    public static boolean deleteFile(Context mContext, File file) {
        boolean result = false;
        if (null == file) {
            return result;
        }
        if (file.exists()) {
            boolean isDeleted = false;

            if (StorageManager.getSdCardPaths().size() > 0 && file.getAbsolutePath().startsWith((String) StorageManager.getSdCardPaths().get(0))
                    && !file.getAbsolutePath().contains("/Android/data/" + getAppPackageName(mContext) + "/files/")) {
                // The FileUtils root is set from the first such file only while no root is known
                // yet; later calls keep that root.
                if (FileUtils.getRootPath() == null) {
                    FileUtils.initRootPath(file.getAbsolutePath());
                }
                isDeleted = FileUtils.delete(mContext, file);
            }
            if (!isDeleted) {
                isDeleted = file.delete();
            }
            if (isDeleted) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Builds a MINI_KIND frame from the video, scales and crops it to width by height, and returns
     * it PNG-encoded as an in-memory stream. It returns null when the file is missing or when
     * either bitmap step yields null. Both intermediate bitmaps are recycled before returning.
     */
    public static InputStream getVideoThumbnail(String filePath, int width, int height) {
        File f = new File(filePath);
        if (!f.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);

        if (bitmap == null) {
            return null;
        }

        // The full-size frame is no longer needed once the scaled copy exists, so it is recycled
        // straight after.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (null == thumbnail) {
            return null;
        }

        // The stream holds its own copy of the encoded bytes, which is why the thumbnail bitmap
        // can be recycled before the stream is returned.
        InputStream stream = bitmapToStream(thumbnail, 50);
        if (!thumbnail.isRecycled()) {
            thumbnail.recycle();
        }
        return stream;

    }

}
