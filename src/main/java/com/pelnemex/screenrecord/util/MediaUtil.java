/*
 * Keeps the Android media database in step with files on disk. Scans go through
 * MediaScannerConnection, either blocking until each path has reported back or starting the scan
 * and returning at once. Deletes combine a data-column name with the "IN(?,?,...)" text from
 * buildSelection and pass the paths as its arguments to ContentResolver.delete through the private
 * delete helper. Each batch delete tries the external content URI first and the internal one only
 * when fewer rows than paths were removed. deleteMediaFiles picks the audio, video, image or
 * generic files table from an integer flag.
 */
package com.pelnemex.screenrecord.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lint's API-level check is silenced for the whole class; MediaStore.Files is guarded at run time
 * by the SDK check in deleteFileFromMediaStore instead.
 */
@SuppressLint("NewApi")
public class MediaUtil {
    private static final String TAG = "MediaUtil";

    /**
     * Mutable holder for the scan-callback count: the listener can only capture effectively final
     * locals and may run on another thread, so the count lives in an AtomicInteger inside this
     * object.
     */
    public static class Counter{
        final AtomicInteger number = new AtomicInteger();
    }

    /**
     * 扫描文件
     */
    public static void scanFile(Context context,String[] paths){
        // Blocks the calling thread until the scanner has reported once per path: each
        // onScanCompleted bumps the counter and the loop below polls it every 200 ms. Null or
        // empty input returns at once without scanning.
        if(paths == null || paths.length == 0){
            return;
        }

        final int pathSize = paths.length;
        final Counter counter = new Counter();
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.d(TAG, "scanFile path:" + path);
                Log.d(TAG, "scanFile uri:" + uri);
                counter.number.incrementAndGet();
            }
        });

        // With three paths the loop exits after the third callback makes the count 3; an interrupt
        // is printed and polling continues, so the method returns only once the count is reached.
        while(pathSize > counter.number.get()){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "scanFile finish");
    }

    /**
     * Copies the list into an array, then waits for one callback per element exactly as the array
     * version does.
     */
    public static void scanFile(Context context,List<String> paths){
        if(paths == null || paths.size() == 0){
            return;
        }
        final int pathSize = paths.size();
        final Counter counter = new Counter();
        String[] strPaths = new String[pathSize];
        for (int i = 0; i < pathSize; i++) {
            strPaths[i] = paths.get(i);
        }
        MediaScannerConnection.scanFile(context, strPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.d(TAG, "scanFile path:" + path);
                Log.d(TAG, "scanFile uri:" + uri);
                counter.number.incrementAndGet();
            }
        });

        while(pathSize > counter.number.get()){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "scanFile finish");
    }


    /**
     * 扫描文件，异步
     */
    public static void scanFileAsync(Context context,String[] paths){
        // Starts the scan and returns at once; the listener only logs each path and the content
        // URI it was given.
        if(paths == null || paths.length == 0){
            return;
        }

        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.d(TAG, "scanFileSync path:" + path);
                Log.d(TAG, "scanFileSync uri:" + uri);
            }
        });
    }

    /**
     * Flag values accepted by deleteMediaFiles, each mapped to one MediaStore table.
     */
    public final static int OTHER_FILE = -1;
    public final static int AUDIO_FILE = 1;
    public final static int VIDEO_FILE = 2;
    public final static int PHOTO_FILE = 3;
    
    /**
     * @param fileFlag : AudioMediaUtil ： 1 ， VideoMediaUtil ： 2 ， PhotoMediaUtil ： 3,其他类型 : -1
     */
    public static int deleteMediaFiles(Context context,String [] path,int fileFlag){
        // -1 is returned for a null context and for any flag other than the four constants;
        // otherwise the result is the count from the chosen delete method.
        int result = -1;
        if(context == null){
            return result;
        }
        switch (fileFlag) {
			case AUDIO_FILE:
				result = deleteAudiosFromMediaStore(context, path);
				break;
			case VIDEO_FILE:
				result = deleteVideosFromMediaStore(context, path);
				break;
			case PHOTO_FILE:
				result = deleteImagesFromMediaStore(context, path);
				break;
			case OTHER_FILE:
				result = deleteFileFromMediaStore(context, path);
				break;
			default:
				break;
		}

        return result;
    }

    /**
     * 从多媒体中删除音乐
     *
     * @return 成功删除的音频数量
     */
    public static int delAudioFromMediaStore(Context context,String path) {
        // Deletes the row whose data column equals path from the external audio table; only when
        // nothing matched there is the internal table tried, and its count replaces the first.
        int i = 0;

        i = delete(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
        if (i < 1) {
            i = delete(context,MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
        }

        return i;
    }

    /**
     * 从多媒体中删除音乐
     *
     * @return 成功删除的音频数量
     */
    public static int deleteAudiosFromMediaStore(Context context,String[] paths) {
        // Example: paths {a,b} give the selection "DATA IN(?,?)" with a and b bound in order. If
        // the external table removes 1 row, then 1 < 2, so the internal table runs the same query
        // and its count is added. Null or empty paths return 0 without touching the resolver.
        int i = 0;

        if (paths != null && paths.length >= 1) {
            String selection = MediaStore.Audio.Media.DATA + buildSelection(paths);
            //删除外部存储中的文件
            i = delete(context,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, paths);
            if (i < paths.length) {
                //删除内部多媒体中的文件
                i += delete(context,MediaStore.Audio.Media.INTERNAL_CONTENT_URI, selection, paths);
            }
        }

        return i;
    }

    /**
     * 从多媒体中删除照片
     *
     * @return 成功删除的数量
     */
    public static int delImageFromMediaStore(Context context,String path) {
        // Same external-then-internal order as the single audio delete, against the image tables.
        int i = 0;

        i = delete(context,MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", new String[]{path});
        if (i < 1) {
        	i = delete(context,MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", new String[]{path});
        }

        return i;
    }

    /**
     * 从多媒体中删除照片
     *
     * @return 成功删除的数量
     */
    public static int deleteImagesFromMediaStore(Context context,String[] paths) {
        // Same selection and external-then-internal counting as the audio batch delete, against
        // the image tables.
        int i = 0;

        if (paths != null && paths.length >= 1) {
            String selection = MediaStore.Images.Media.DATA + buildSelection(paths);
            //删除外部存储中的文件
            i = delete(context,MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, paths);
            if (i < paths.length) {
                //删除内部多媒体中的文件
                i += delete(context,MediaStore.Images.Media.INTERNAL_CONTENT_URI, selection, paths);
            }
        }

        return i;
    }

    /**
     * 从多媒体中删除视频
     *
     * @return 成功删除的数量
     */
    public static int delVideoFromMediaStore(Context context,String path) {
        // Same external-then-internal order as the single audio delete, against the video tables.
        int i = 0;

        i = delete(context,MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", new String[]{path});
        if (i < 1) {
            i = delete(context,MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", new String[]{path});
        }

        return i;
    }

    /**
     * 从多媒体中删除视频
     *
     * @return 成功删除的数量
     */
    public static int deleteVideosFromMediaStore(Context context,String[] paths) {
        // Same selection and external-then-internal counting as the audio batch delete, against
        // the video tables.
        int i = 0;

        if (paths != null && paths.length >= 1) {
            String selection = MediaStore.Video.Media.DATA + buildSelection(paths);
            //删除外部存储中的文件
            i = delete(context,MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection, paths);
            if (i < paths.length) {
                //删除内部多媒体中的文件
                i += delete(context,MediaStore.Video.Media.INTERNAL_CONTENT_URI, selection, paths);
            }
        }

        return i;
    }
    
    @SuppressLint("NewApi")
	public static int deleteFileFromMediaStore(Context context,String[] paths) {
        int i = 0;
        if (paths != null && paths.length >= 1) {
        	// Below Honeycomb the paths are rescanned instead, which blocks until every callback
        	// arrives, and -1 stands in place of a row count.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        		// MediaStore.Files is unavailable here, rescan instead
        		scanFile(context, paths);
        		i = -1;
        	} else {
                // The Files table spans every media type; getContentUri("external") and
                // getContentUri("internal") select the two volumes.
                String selection = MediaStore.Files.FileColumns.DATA + buildSelection(paths);
                //删除外部存储中的文件
                i = delete(context,MediaStore.Files.getContentUri("external"), selection, paths);
                if (i < paths.length) {
                    //删除内部多媒体中的文件
                    i += delete(context,MediaStore.Files.getContentUri("internal"), selection, paths);
                }
        	}

        }

        return i;
    }

    private static int delete(Context context,Uri url, String where, String[] selectionArgs) {
        // -1 marks a missing context or ContentResolver, which keeps that case apart from zero
        // rows deleted.
        int i = -1;
        
        if(context != null && context.getContentResolver() != null){
            i = context.getContentResolver().delete(url, where, selectionArgs);
            
        }
        return i;
    }

    public static String buildSelection(String[] strs) {
        StringBuilder sb = new StringBuilder();

        // Builds the placeholder list that follows a column name, one "?" per element so it lines
        // up with the selection arguments: three strings give " IN(?,?,?)", while null or empty
        // input gives " IN()".
        sb.append(" IN(");

        if (strs != null) {
            int len = strs.length;
            for (int i = 0; i < len; i++) {
                sb.append("?");
                if (i != len - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append(")");

        return sb.toString();
    }
}
