/*
 * Provides string checks; isInteger rejects null or whitespace-only input through isBlank before
 * matching one optional sign followed by digits.
 */
package com.pelnemex.screenrecord.util;

import java.util.regex.Pattern;

public class StringUtil {

    public static boolean isBlank(String str) {
        return (str == null) || (str.trim().equals(""));
    }

    /**
     * 判断字符串是否为整数
     */
    public static boolean isInteger(String str) {
        if(isBlank(str)) {
            return false;
        }

        final Pattern pattern = Pattern.compile("^(-|\\+)?\\d+$");
        return pattern.matcher(str).matches();
    }
}
