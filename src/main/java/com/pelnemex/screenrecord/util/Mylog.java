/*
 * Sends each message to logcat while isDebugEnable is set, and to a text file on external storage
 * while saveLog2File is set. The file path is resolved once during class initialization by
 * getSDAppPath, which can also switch file logging off when no card is mounted. saveFile opens the
 * file, appends one dated line and closes it on each call, restarting the file past 2 MB.
 * showSaveLog instead keeps one writer open in a static field across calls.
 */
package com.pelnemex.screenrecord.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Mylog {

    private static String tag = "Mylog";
    /**
     * Gates only logcat output; file writing is controlled separately by saveLog2File.
     */
    private static boolean isDebugEnable = true;
    /**
     * Must stay declared before saveLogPath: static initializers run in text order, so
     * getSDAppPath can set this to false while saveLogPath is being initialized and the value
     * sticks. Placed after it, the true initializer would run later and overwrite that.
     */
    private static boolean saveLog2File = true;
    /**
     * Resolved once at class load; when getSDAppPath finds no storage it returns an empty string
     * and the path becomes "/cache/screen_shot_log.txt".
     */
    public static String saveLogPath = Mylog.getSDAppPath()
            + "/cache/screen_shot_log.txt";
    public static final String date_format = "yyyy.MM.dd";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance through
     * getDateFormat.
     */
    private static ThreadLocal<DateFormat> threadLocal = new ThreadLocal<DateFormat>();
    /**
     * Writer kept open across showSaveLog calls; saveFile uses its own local writer and never
     * touches this one.
     */
    private static FileWriter fWriter = null;


    /**
     * Each level method logs to logcat only when enabled, but always hands the message to
     * save2File; a null message becomes the text "null" through string concatenation.
     */
    public static void d(Object message) {
        if (isDebugEnable) {
            Log.d(tag, "" + message);
        }
        save2File("" + message);

    }
    public static void i(Object message) {
        if (isDebugEnable) {
            Log.i(tag, "" + message);

        }
        save2File("" + message);
    }
    /**
     * Tagged variants write "TAG,message" to the file, so the tag is kept there too.
     */
    public static void i(String TAG,Object message) {
        if (isDebugEnable) {
            Log.i(TAG, "" + message);

        }
        save2File(TAG+","+message);
    }
    public static void e(String TAG,Object message) {
        if (isDebugEnable) {
            Log.e(TAG, "" + message);

        }
        save2File(TAG+","+message);
    }
    public static void e(Object message) {
        if (isDebugEnable) {
            Log.e(tag, "" + message);

        }
        save2File("" + message);
    }

    public static void v(Object message) {
        if (isDebugEnable) {
            Log.v(tag, "" + message);

        }
        save2File("" + message);
    }

    public static void w(Object message) {
        if (isDebugEnable) {
            Log.w(tag, "" + message);

        }
        save2File("" + message);
    }

    private static void save2File(String log) {
        if (saveLog2File) {
            saveFile(log, saveLogPath,true);
        }
    }

    public static DateFormat getDateFormat() {
        DateFormat df = threadLocal.get();
        if (df == null) {
            df = new SimpleDateFormat(date_format);
            threadLocal.set(df);
        }
        return df;
    }
    /**
     * Creates missing parent directories and the file, returns silently if the file is not
     * writable, and appends one line made of the date, " -->", the message and CRLF. IO errors are
     * logged to logcat, not thrown.
     */
    public static void saveFile(String str, String savePath,boolean append) {
        StringBuffer sb = new StringBuffer();
        try {
            File file = new File(savePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            if (!file.canWrite()) {
                return;
            }

            String time = getDateFormat().format(new Date(System.currentTimeMillis()));
            sb.append(time);
            sb.append(" -->");
            sb.append(str);
            sb.append("\r\n");

            // start over once the log grows past 2 MB
            if (file.length() > 1024 * 1024 * 2) {

                file.delete();
                file.createNewFile();
            }
            // The size check runs before writing, so the file can pass 2 MB by one line until the
            // next call resets it; with append false the file is overwritten on every call.
            FileWriter fWriter = new FileWriter(savePath, append);
            if (null == fWriter) {
                return;
            }
            try {
                fWriter.write(sb.toString());
                fWriter.flush();
                fWriter.close();
            } catch (IOException e) {
                Log.e(tag, "IOException in Mylog 92:"+(e.getMessage()==null ? "Null":e.getMessage()));
            }
        } catch (IOException e) {
            Log.e(tag, "IOException in Mylog 92:"+(e.getMessage()==null ? "Null":e.getMessage()));
        }

    }
    /**
     * Writes msg twice: e(msg) sends it through save2File with a date, then this method appends
     * "tag-->msg" without a date through the shared writer, putting messages of 100 or more
     * characters on their own line. A null tag or msg skips the second write, and exceptions are
     * ignored.
     */
    public static void showSaveLog(String tag, String msg) {
        e(msg);
        if (saveLog2File) {

            try {
                if (null == fWriter) {
                    fWriter = new FileWriter(saveLogPath, true);
                }
                if ((tag != null) && (msg != null)) {

                    String log_s = tag + "-->";
                    if (msg.length() >= 100) {
                        log_s += "\r\n";
                    }
                    fWriter.write(log_s + msg + "\r\n");
                    fWriter.flush();
                }
            } catch (IOException e) {
            }catch (Exception e) {
            }
        }

    }

    public static String getSDAppPath() {
        String strPath = "";
        File sdDir = null;
        Map<String, String> env = System.getenv();
        if (env != null) {

            // Emulated storage takes priority, and the path becomes that directory plus "/0".
            // Otherwise EXTERNAL_STORAGE is used only when the card is mounted, and an unmounted
            // card turns file logging off.
            if (env.containsKey("EMULATED_STORAGE_TARGET")) {
                Log.i(tag, "EMULATED_STORAGE_TARGET");
                String path = env.get("EMULATED_STORAGE_TARGET")
                        + File.separator + 0;
                sdDir = new File(path);

            } else if (env.containsKey("EXTERNAL_STORAGE")) {
                Log.i(tag, "EXTERNAL_STORAGE");
                boolean sdCardExist = Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
                if (sdCardExist) {
                    sdDir = new File(env.get("EXTERNAL_STORAGE"));
                } else {
                    saveLog2File = false;
                }
            }
            // The canonical path is preferred, with the absolute path used if resolving it fails;
            // the app directory is created here. An empty string is returned when neither variable
            // leads to a directory.
            if (sdDir != null) {
                try {
                    strPath = sdDir.getCanonicalPath()
                            + "/com.pelnemex/screenrecord/";
                    Log.i(tag, "strPath : " + strPath);

                } catch (IOException e) {
                    e.printStackTrace();
                    strPath = sdDir.getAbsolutePath()
                            + "/com.pelnemex/screenrecord/";
                }
                File file = new File(strPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }

        return strPath;
    }
}
