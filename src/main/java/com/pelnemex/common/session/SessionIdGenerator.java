package com.pelnemex.common.session;

import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names one run of the app: its start time and the process id, e.g. "20240131_235959_123_4567".
 * The names sort by time.
 */
public final class SessionIdGenerator {

    private SessionIdGenerator() {
    }

    public static String generate() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "_" + Process.myPid();
    }
}
