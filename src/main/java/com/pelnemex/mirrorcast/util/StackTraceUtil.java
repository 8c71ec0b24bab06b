/*
 * Turns an exception into text: its printed stack trace, followed by the printed trace of each
 * cause down its chain. A null exception gives an empty string.
 */
package com.pelnemex.mirrorcast.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

    /**
     * 获取错误堆栈信息
     *
     * @param e 异常
     * @return 错误堆栈信息
     */
    public static String toStackTraceString(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        pw.close();
        return sw.toString();
    }
}
