/*
 * Builds a line of optional time, level letter, tag and message and appends it to one file. The
 * writer is opened lazily on the first print and kept open, flushing after each line. On a write
 * error it is closed and reopened on the next print.
 */
package com.pelnemex.common.logger;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one line per message to a log file. With append the file keeps what it already holds;
 * otherwise it is emptied when the first line is written. With showTime each line starts with the
 * date and time of the message.
 */
public class FilePrinter implements Printer {

    /**
     * Indexed by the android.util.Log priority, VERBOSE 2 to ASSERT 7; slots 0 and 1 are unused,
     * and any value out of range is printed as its number.
     */
    private static final String[] LEVELS = {"", "", "V", "D", "I", "W", "E", "A"};

    private final String filePath;
    private final boolean append;
    private final boolean showTime;
    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside the synchronized print.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer writer;
    /**
     * Set after the first open so that a reopen after a write error appends and does not erase
     * lines already written, even without append.
     */
    private boolean opened;

    public FilePrinter(String filePath, boolean append, boolean showTime) {
        this.filePath = filePath;
        this.append = append;
        this.showTime = showTime;
    }

    @Override
    public synchronized void print(int priority, String tag, String message) {
        StringBuilder line = new StringBuilder();
        if (showTime) {
            line.append(timeFormat.format(new Date())).append(' ');
        }
        line.append(priority >= 0 && priority < LEVELS.length ? LEVELS[priority] : String.valueOf(priority))
                .append('/').append(tag).append(": ").append(message).append('\n');
        try {
            if (writer == null) {
                File file = new File(filePath);
                File parent = file.getParentFile();
                // If the folders cannot be made, the FileOutputStream below throws and the error
                // path handles it.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                writer = new OutputStreamWriter(new FileOutputStream(file, append || opened), "UTF-8");
                opened = true;
            }
            writer.write(line.toString());
            // Flushing each line keeps the file complete even if the process dies without closing
            // the writer.
            writer.flush();
        } catch (IOException e) {
            Log.w("FilePrinter", "cannot write " + filePath, e);
            // Dropping the writer makes the next print try a fresh open.
            close();
        }
    }

    private void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
