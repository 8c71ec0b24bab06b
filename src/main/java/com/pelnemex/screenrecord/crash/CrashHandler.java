/*
 * A process-wide crash logger is installed as the default uncaught-exception handler by init,
 * which remembers the handler that was there before. On a crash, the log is written first and then
 * the previous handler runs, even when writing failed. Each crash adds a block with time, thread,
 * version, model, SDK level and stack trace, encoded as UTF-8.
 */
package com.pelnemex.screenrecord.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends every uncaught exception to the crash log, then hands it on to the handler that was in
 * place before (which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    /**
     * The application context is kept, so the singleton holds no activity.
     */
    private Context context;
    private String logPath;
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String logPath) {
        this.context = context.getApplicationContext();
        this.logPath = logPath;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Calling init again does not chain the handler to itself; otherwise previousHandler would
        // become this and recurse without end.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            writeLog(thread, throwable);
        } catch (Throwable e) {
            Log.e("CrashHandler", "cannot write " + logPath, e);
        }
        // With no earlier handler, the call simply returns.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeLog(Thread thread, Throwable throwable) throws IOException {
        File file = new File(logPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Append mode keeps earlier crashes in the same file.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
        try {
            writer.println("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " thread:" + thread.getName());
            writer.println("version:" + getVersionName() + " model:" + Build.MODEL + " sdk:" + Build.VERSION.SDK_INT);
            throwable.printStackTrace(writer);
        } finally {
            writer.close();
        }
    }

    private String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The "?" fallback lets the header line still be written when the package cannot be
            // looked up.
            return "?";
        }
    }
}
