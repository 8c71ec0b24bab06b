/*
 * Converts between epoch timestamps and date strings using SimpleDateFormat in the default locale,
 * and formats durations as mm:ss. Each method builds its own formatter, so no SimpleDateFormat
 * instance, which is not thread-safe, is shared between calls.
 */
package com.pelnemex.screenrecord.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateShowUtil {
    public static final String DEFAULT_FORMAT = "yyyy/MM/dd HH:mm:ss";
    public static final String FILE_NAME_FORMAT = "yyyyMMdd_HHmmss";


    /**
     * 将时间戳转为时间字符串 <br>
     * 格式为yyyy/MM/dd HH:mm:ss
     *
     * @param second 秒
     * @return formatDate
     */
    public static String formatSecond(long second) {
        // Seconds become milliseconds before formatting, e.g. 1700 becomes 1,700,000.
        long mSecond = second * 1000L;
        return getFormatDate(mSecond, null);
    }

    /**
     * 将时间戳转为时间字符串 <br>
     * 格式为yyyy/MM/dd HH:mm:ss
     *
     * @param millisecond 毫秒
     * @return formatDate
     */
    public static String formatMillisecond(long millisecond) {
        return getFormatDate(millisecond, null);
    }

    public static String formatDuring(long during) {
        // Only minutes and seconds are printed, so hours are dropped: 125,000 ms and 3,725,000 ms
        // both give 02:05.
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // 时长不受本地时区偏移影响
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(during);
    }

    /**
     * 将偏移量long转成String类型
     *
     * @param time
     * @param format 格式，为 null 时使用 DEFAULT_FORMAT
     * @return
     */
    public static String getFormatDate(long time, String format) {
        // Uses the device's default time zone, unlike formatDuring.
        if (format == null)
            format = DEFAULT_FORMAT;
        SimpleDateFormat st = new SimpleDateFormat(format, Locale.getDefault());
        Date date = new Date(time);
        return st.format(date);
    }

    /**
     * 将时间字符串转为时间戳 并转成Long类型<br>
     * 格式为yyyy/MM/dd HH:mm:ss
     *
     * @param strDate
     * @return mDate
     */
    public static long parseDate(String strDate) {
        return parseDate(strDate, null);
    }

    /**
     * 将时间字符串转为时间戳 并转成Long类型<br>
     * 格式为 yyyy/MM/dd HH:mm:ss
     *
     * @param strDate
     * @param format
     * @return mDate
     */
    public static long parseDate(String strDate, String format) {
        // Null, empty and unparseable input all return 0, so callers cannot tell these cases from
        // the epoch itself.
        if (TextUtils.isEmpty(strDate)) {
            return 0;
        } else {
            try {
                long mDate = 0;
                if (format == null)
                    format = DEFAULT_FORMAT;
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
                Date date = formatter.parse(strDate);
                mDate = date.getTime();
                return mDate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Today's date in the default time zone.
     */
    public static String getToday() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(new Date());
    }
}
