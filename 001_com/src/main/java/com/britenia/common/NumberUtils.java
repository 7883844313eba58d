/*
 * Parses decimal text to long, int and float, returning a fallback value instead of throwing, and
 * rounds a double to the nearest int. Each parser checks for null or empty text, trims it and
 * catches NumberFormatException.
 */
package com.britenia.common;

import android.text.TextUtils;

/**
 * Number parsing that never throws: bad input gives the default value.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Surrounding white space is ignored, so a file value such as "1200000\n" parses. Null, empty,
     * out-of-range or non-numeric text returns defaultValue.
     */
    public static long tryParseLong(String text, long defaultValue) {
        if (TextUtils.isEmpty(text)) {
            return defaultValue;
        }
        try {
            // Text of only white space passes the empty check but trims to "", which fails to
            // parse and so also gives defaultValue.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as tryParseLong.
     */
    public static int tryParseInt(String text, int defaultValue) {
        if (TextUtils.isEmpty(text)) {
            return defaultValue;
        }
        try {
            // Values beyond the int range, such as "3000000000", fail to parse and give
            // defaultValue rather than wrapping around.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as tryParseLong; "0.05" gives 0.05f.
     */
    public static float tryParseFloat(String text, float defaultValue) {
        if (TextUtils.isEmpty(text)) {
            return defaultValue;
        }
        try {
            // Float.parseFloat also accepts "NaN" and "Infinity"; they come back as those values,
            // not as defaultValue.
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Rounds to the nearest int, so 99.6 gives 100 and not 99.
     */
    public static int double2Int(double value) {
        // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(value);
    }
}
