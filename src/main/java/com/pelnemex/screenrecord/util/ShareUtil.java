/*
 * Builds share and view intents for files, text and links. shareFiles turns each path into a URI
 * and derives a MIME type from the extension table. On Android N and newer the URI comes from the
 * app's FileProvider; before that it is a file URI. shareUris then wraps one send or send-multiple
 * intent in a chooser. shareText, openInBrowser and openQqQrLink each start one activity directly.
 * The last two catch a failed launch so a missing handler does not crash the caller, and
 * openQqQrLink reports that failure as false.
 */
package com.pelnemex.screenrecord.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {

    /**
     * Maps a lower-case extension, dot included, to a broad MIME type; getMimeType scans it
     * linearly.
     */
    private static final String[][] mimeTable =
            {
                    {".3gp", "video/*"},
                    {".apk", "application/vnd.android.package-archive"},
                    {".asf", "video/*"},
                    {".avi", "video/*"},
                    {".bin", "application/*"},
                    {".bmp", "image/*"},
                    {".c", "text/*"},
                    {".class", "application/*"},
                    {".conf", "text/*"},
                    {".cpp", "text/*"},
                    {".doc", "application/*"},
                    {".docx", "application/*"},
                    {".xls", "application/*"},
                    {".xlsx", "application/*"},
                    {".exe", "application/*"},
                    {".gif", "image/*"},
                    {".gtar", "application/*"},
                    {".gz", "application/*"},
                    {".h", "text/*"},
                    {".htm", "text/*"},
                    {".html", "text/*"},
                    {".jar", "application/*"},
                    {".java", "text/*"},
                    {".jpeg", "image/*"},
                    {".jpg", "image/*"},
                    {".js", "application/*"},
                    {".log", "text/*"},
                    {".m3u", "audio/*"},
                    {".m4a", "audio/*"},
                    {".m4b", "audio/*"},
                    {".m4p", "audio/*"},
                    {".m4u", "video/*"},
                    {".m4v", "video/*"},
                    {".mov", "video/*"},
                    {".mp2", "audio/*"},
                    {".mp3", "audio/*"},
                    {".mp4", "video/*"},
                    {".mpc", "application/*"},
                    {".mpe", "video/*"},
                    {".mpeg", "video/*"},
                    {".mpg", "video/*"},
                    {".mpg4", "video/*"},
                    {".mpga", "audio/*"},
                    {".msg", "application/*"},
                    {".ogg", "audio/*"},
                    {".pdf", "application/*"},
                    {".png", "image/*"},
                    {".pps", "application/*"},
                    {".ppt", "application/*"},
                    {".pptx", "application/*"},
                    {".prop", "text/*"},
                    {".rc", "text/*"},
                    {".rmvb", "audio/*"},
                    {".rtf", "application/*"},
                    {".sh", "text/*"},
                    {".tar", "application/*"},
                    {".tgz", "application/*"},
                    {".txt", "text/*"},
                    {".wav", "audio/*"},
                    {".wma", "audio/*"},
                    {".wmv", "audio/*"},
                    {".wps", "application/*"},
                    {".xml", "text/*"},
                    {".z", "application/*"},
                    {".zip", "application/*"},
                    {"", "*/*"}
            };

    private static String getMimeType(File file) {
        String fileName = file.getName();
        int index = fileName.lastIndexOf(".");
        String type = "*/*";
        if (index < 0) {
            return type;
        }
        // Lower-casing lets "VIDEO.MP4" match the ".mp4" row.
        String end = fileName.substring(index, fileName.length()).toLowerCase();
        if (end == "")
            return type;
        for (int i = 0; i < mimeTable.length; i++) {
            if (end.equals(mimeTable[i][0])) {
                type = mimeTable[i][1];
            }
        }

        return type;

    }

    public static void shareFiles(Context context, List<String> pathList) {
        if (pathList == null || pathList.size() == 0) {
            return;
        }
        ArrayList<Uri> uriList = new ArrayList<>();
        String type = null;

        for (String filePath : pathList) {
            File file = new File(filePath);
            type = getMimeType(file);
            Uri uri = null;
            // From Android N, file URIs handed to other apps are rejected, so a content URI is
            // built from the provider authority "<package>.fileProvider", which has to match the
            // provider the app registers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            uriList.add(uri);
        }

        shareUris(context, uriList, type);
    }

    private static void shareUris(Context context, ArrayList<Uri> uriList, String mimeType) {
        // Precondition: uriList is non-empty, which shareFiles ensures; otherwise uriList.get(0)
        // below would throw.
        boolean isMultipleShare = uriList.size() > 1;
        Intent shareIntent = new Intent(isMultipleShare ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        // The grant flags let the receiving app read the content URIs without its own storage
        // permission; NEW_TASK allows starting from a non-activity context.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        if (isMultipleShare) {
            shareIntent.setType("*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        } else {
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
        }
        Intent chooseIntent = Intent.createChooser(shareIntent, "Share");
        // setFlags replaces the chooser's flags with NEW_TASK so it can be started from a service
        // or application context.
        chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooseIntent);
    }

    public static void shareText(Context context, String content) {
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/plain");
        textIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        textIntent.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooseIntent = Intent.createChooser(textIntent, "Share");
        context.startActivity(chooseIntent);
    }

    public static void openInBrowser(Context context, String url) {
        // startActivity throws when nothing handles the URL; the exception is caught and printed,
        // so the call then does nothing visible.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Log.i("LaunchUtil", "openOtherBrowser url:" + url);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开QQ，扫码添加群
     *
     * @param qqLinkId 所添加的群聊链接ID
     * @return 是否已经打开
     */
    public static boolean openQqQrLink(Context context, String qqLinkId) {
        Intent intent = new Intent();
        // qqLinkId is appended as-is as the last query value of an already percent-encoded URL
        // inside a custom-scheme link; no component is set, so it only resolves if an installed
        // app handles that scheme.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqLinkId));
        try {
            // true only means an activity was started, not that the link was accepted.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }
}
