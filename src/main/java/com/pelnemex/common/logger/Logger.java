/*
 * Every public logging method maps to a priority and a tag (its own or the default) and ends in
 * one private println. That method sends the text to each printer in the shared static list. The
 * list starts with a ConsolePrinter from the static block. init swaps the list for one printer,
 * and addPrinter, reached through the returned instance, appends more. Throwable variants add the
 * stack trace below the message and use the default tag.
 */
package com.pelnemex.common.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's log: every message goes to each printer. Until {@link #init} runs, messages go to
 * logcat. Messages without a tag carry the tag given to init.
 */
public final class Logger {

    private static final Logger INSTANCE = new Logger();
    /**
     * A copy-on-write list lets println iterate a snapshot while init or addPrinter changes the
     * list on another thread, without a ConcurrentModificationException.
     */
    private static final List<Printer> printers = new CopyOnWriteArrayList<Printer>();
    private static volatile String defaultTag = "Logger";

    static {
        // This is what makes logging before init reach logcat.
        printers.add(new ConsolePrinter());
    }

    private Logger() {
    }

    /**
     * Replaces the printers by this one and sets the default tag. Returns the logger so more
     * printers can be added.
     */
    public static Logger init(Printer printer, String tag) {
        printers.clear();
        printers.add(printer);
        defaultTag = tag;
        return INSTANCE;
    }

    /**
     * Printers are not checked for duplicates, so adding one twice prints each message twice.
     */
    public Logger addPrinter(Printer printer) {
        printers.add(printer);
        return this;
    }

    private static void println(int priority, String tag, String message) {
        // A null message becomes the text "null", so printers never receive null.
        String text = String.valueOf(message);
        for (Printer printer : printers) {
            printer.print(priority, tag, text);
        }
    }

    private static void println(int priority, Throwable throwable, String message) {
        // For example, error(e, "save failed") prints "save failed", a line break, then the full
        // stack trace of e, all as one message.
        println(priority, defaultTag, message + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * These wrappers differ only in priority and in whether the tag is passed; d, debug, log,
     * logMessage and print all log at DEBUG.
     */
    public static void d(String tag, String message) {
        println(Log.DEBUG, tag, message);
    }

    public static void debug(String message) {
        println(Log.DEBUG, defaultTag, message);
    }

    public static void debug(String tag, String message) {
        println(Log.DEBUG, tag, message);
    }

    public static void log(String message) {
        println(Log.DEBUG, defaultTag, message);
    }

    public static void log(String tag, String message) {
        println(Log.DEBUG, tag, message);
    }

    public static void logMessage(String message) {
        println(Log.DEBUG, defaultTag, message);
    }

    public static void print(String message) {
        println(Log.DEBUG, defaultTag, message);
    }

    public static void i(String tag, String message) {
        println(Log.INFO, tag, message);
    }

    public static void info(String message) {
        println(Log.INFO, defaultTag, message);
    }

    public static void info(String tag, String message) {
        println(Log.INFO, tag, message);
    }

    public static void infoMessage(String message) {
        println(Log.INFO, defaultTag, message);
    }

    public static void warn(String message) {
        println(Log.WARN, defaultTag, message);
    }

    public static void warn(String tag, String message) {
        println(Log.WARN, tag, message);
    }

    public static void error(String message) {
        println(Log.ERROR, defaultTag, message);
    }

    public static void error(String tag, String message) {
        println(Log.ERROR, tag, message);
    }

    public static void logError(String message) {
        println(Log.ERROR, defaultTag, message);
    }

    public static void e(Throwable throwable, String message) {
        println(Log.ERROR, throwable, message);
    }

    public static void error(Throwable throwable, String message) {
        println(Log.ERROR, throwable, message);
    }

    public static void exception(Throwable throwable, String message) {
        println(Log.ERROR, throwable, message);
    }

    public static void logException(Throwable throwable, String message) {
        println(Log.ERROR, throwable, message);
    }

    public static void logError(Throwable throwable, String message) {
        println(Log.ERROR, throwable, message);
    }
}
