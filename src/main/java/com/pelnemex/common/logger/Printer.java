package com.pelnemex.common.logger;

/**
 * One output of {@link Logger}. Priority is one of the android.util.Log levels.
 */
public interface Printer {

    void print(int priority, String tag, String message);
}
