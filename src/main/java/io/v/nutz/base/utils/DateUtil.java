/*
 * Formats the current local time as date or date-time text, or returns the current year. Each call
 * reads the system clock and default zone afresh.
 */
package io.v.nutz.base.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    /**
     * 当前日期，yyyy-MM-dd
     */
    public static String getDate() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * 当前时间，yyyy-MM-dd HH:mm:ss
     */
    public static String getDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static Integer getYear() {
        return LocalDateTime.now().getYear();
    }
}
