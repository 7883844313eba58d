/*
 * Time helpers built on two clocks: wall-clock millis for dates and elapsed realtime for uptimes.
 * appStart must be called once at startup; appUptime and getAppFormattedStartTime measure from it.
 * Start times are derived by subtracting elapsed time from the current wall clock, and day
 * boundaries are computed in the default time zone.
 */
package com.britenia.sunday.helper;

import android.os.SystemClock;

import com.britenia.common.TimeUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeHelper {
    /**
     * Zero until appStart runs, in which case appUptime equals time since boot.
     */
    private static long appStartTimestamp;

    public static void appStart() {
        appStartTimestamp = SystemClock.elapsedRealtime();
    }

    public static long appUptime() {
        return SystemClock.elapsedRealtime() - appStartTimestamp;
    }

    public static String getAppFormattedStartTime() {
        // For example, a wall clock of 10:00:00 and an uptime of 90 s give 09:58:30, formatted to
        // the minute as ...0958.
        return getFormattedTime("yyyyMMddHHmm", (now() - appUptime()));
    }

    public static String getDeviceFormattedBootTime() {
        return getFormattedTime("yyyyMMddHHmm", (now() - SystemClock.elapsedRealtime()));
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long getPassedMillisOfToday() {
        return (now() - getTodayTimestamp());
    }

    public static long getTodayTimestamp() {
        return getDayTimestamp(now());
    }

    /**
     * 86,400,000 fits in an int, so the int multiplication does not overflow before widening.
     */
    private static final long DAY_TIME_IN_MILLIS = 1000 * 3600 * 24;

    /** Start of the day in the device's time zone. */
    public static long getDayTimestamp(long time) {
        long offset = TimeZone.getDefault().getOffset(time);
        // Worked example with an offset of +28,800,000: time 57,600,000 becomes local 86,400,000,
        // so days is 1, and 86,400,000 − 28,800,000 returns 57,600,000, the local midnight. The
        // offset is taken at time, so daylight saving is respected.
        long days = (time + offset) / DAY_TIME_IN_MILLIS;
        return (days * DAY_TIME_IN_MILLIS) - offset;
    }

    public static String getFormattedTime(String timeformat, long milliseconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return String.valueOf(TimeUtils.format(timeformat, calendar));
    }

    public static String getFormattedTime(String timeformat) {
        return getFormattedTime(timeformat, now());
    }
}
