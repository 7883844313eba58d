/*
 * Formats calendar times with a SimpleDateFormat pattern, and formats durations in milliseconds as
 * clock text.
 */
package com.britenia.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time formatting helpers.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Formats the calendar's time with a SimpleDateFormat pattern, in the calendar's time zone.
     * "SSS" gives the milliseconds, e.g. "HH:mm:ss SSS" gives "09:05:03 042".
     */
    public static CharSequence format(String pattern, Calendar calendar) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe; a
        // shared instance could not be used from several threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Formats a duration as "HH:mm:ss", with a day count in front when it is a day or longer:
     * 93784000 ms gives "1d 02:03:04".
     */
    public static String formatDuration(long ms) {
        // Integer division drops the part below a second: 1999 ms gives 00:00:01. For 93784000 ms:
        // 93784 s, 1 day, 26 h mod 24 = 2, 1563 min mod 60 = 3, 4 s.
        long seconds = ms / 1000;
        long days = seconds / (24 * 3600);
        long hours = seconds / 3600 % 24;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        // Locale.US keeps the digits ASCII whatever the default locale is.
        String hms = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        if (days > 0) {
            return days + "d " + hms;
        }
        return hms;
    }
}
