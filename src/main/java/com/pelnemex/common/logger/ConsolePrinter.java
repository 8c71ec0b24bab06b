/*
 * Passes each message unchanged to logcat at its priority and tag.
 */
package com.pelnemex.common.logger;

import android.util.Log;

/**
 * Prints to logcat.
 */
public class ConsolePrinter implements Printer {

    @Override
    public void print(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
