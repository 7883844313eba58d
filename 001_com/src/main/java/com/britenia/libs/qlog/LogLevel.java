/*
 * Holds no state. It only maps android.util.Log priority values to the single letters logcat
 * shows, with a fallback for unknown numbers.
 */
package com.britenia.libs.qlog;

/**
 * Log levels, the same values as android.util.Log (VERBOSE 2 .. ASSERT 7).
 */
public class LogLevel {

    private LogLevel() {
    }

    /**
     * One-letter name of the level as in logcat: 2..7 give "V", "D", "I", "W", "E", "A"; any
     * other value gives "L" and the number, e.g. "L9".
     *
     * @param level the level
     * @return the short name
     */
    public static String getShortLevelName(int level) {
        // Out-of-range values such as 0 or Integer.MIN_VALUE fall to the default case, giving "L0"
        // and "L-2147483648".
        switch (level) {
            case android.util.Log.VERBOSE:
                return "V";
            case android.util.Log.DEBUG:
                return "D";
            case android.util.Log.INFO:
                return "I";
            case android.util.Log.WARN:
                return "W";
            case android.util.Log.ERROR:
                return "E";
            case android.util.Log.ASSERT:
                return "A";
            default:
                return "L" + level;
        }
    }
}
