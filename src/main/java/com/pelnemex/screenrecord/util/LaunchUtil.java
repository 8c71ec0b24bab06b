package com.pelnemex.screenrecord.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Title: 通过启动方式处理文件
 * @Description: 打开文件、分享
 */
public class LaunchUtil {

    // MIME类型
    private static final String[][] MIME_MAP_TABLE =
            new String[][]{
                    // {后缀名，MIME类型}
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


    /**
     * 打开文件
     *
     * @param context
     * @param path
     */
    public static void openFile(Context context, String path) {
        // An empty path or a missing file returns silently, with nothing reported to the caller.
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                openFile(context, f);
            }
        }
    }

    /**
     * 打开文件
     *
     * @param context
     * @param f
     */
    public static void openFile(Context context, File f) {
        if (f != null) {
            try {
                Intent intent = new Intent();
                // The new-task flag lets this start an activity from a context that is not an
                // Activity, such as a service or the application.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // 设置intent的action为ACTION_VIEW
                intent.setAction(Intent.ACTION_VIEW);
                String type_url = getMimeType(f);
                Log.e("Media)type", type_url);
                intent.setDataAndType(Uri.fromFile(f), type_url);
                // If no installed app handles the type, startActivity throws and the catch only
                // logs the path.
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LaunchUtil", "The application of no install can open the file : " + f.getAbsolutePath());
            }
        }
    }

    /**
     * 根据文件后缀名获得对应的MIME类型。
     *
     * @param file
     */
    private static String getMimeType(File file) {
        String type = "*/*";
        String fName = file.getName();
        // 获取后缀名前的分隔符"."在文件名中的位置。
        int dotIndex = fName.lastIndexOf(".");
        // 与MIME类型数组中的数据逐一匹配后缀名
        if (dotIndex >= 0) {
            String end = fName.substring(dotIndex, fName.length()).toLowerCase();
            if (end == "")
                return type;
            // The whole table is scanned with no early exit, so a later match would override an
            // earlier one.
            for (int i = 0; i < MIME_MAP_TABLE.length; i++) {
                if (end.equals(MIME_MAP_TABLE[i][0]))
                    type = MIME_MAP_TABLE[i][1];
            }
        }

        return type;
    }

    /**
     * 发送文件，调用系统工具选择分享
     *
     * @param context
     * @param pathList
     */
    public static void shareAll(Context context, List<String> pathList) {
        // A null or empty list returns without starting anything.
        if (pathList == null || pathList.size() == 0) {
            return;
        }

        // Overwritten for each file; only the single-file case reads it, and it then holds that
        // file's type.
        String mimeType = null;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String str : pathList) {
            // Paths are not checked for existence; each becomes a file URI as given.
            File file = new File(str);
            mimeType = getMimeType(file);
            Uri uri = Uri.fromFile(file);
            uris.add(uri);
        }

        boolean hasMultiple = uris.size() > 1 ? true : false;
        Intent intent = new Intent( hasMultiple ?
                                    Intent.ACTION_SEND_MULTIPLE :
                                    Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (hasMultiple) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        Intent chooser = Intent.createChooser(intent, "Share");
        // The chooser is the intent passed to startActivity, so it needs the new-task flag too.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * 启动浏览器
     *
     * @param context
     * @param url
     */
    public static void openOtherBrowser(Context context, String url) {
        // Any exception, such as a null or bad URL or no app to view it, is printed and ignored.
        // Unlike openFile, this sets no new-task flag.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
