/*
 * Parses a decimal long and returns the given default for null, empty or malformed text, such as
 * "12a" or a number beyond the long range.
 */
package com.britenia.sunday.helper.factory.utils;

import android.text.TextUtils;

public class Numbers {

    public static long tryParseLong(String longStr, long defaultValue) {
        if (TextUtils.isEmpty(longStr)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(longStr);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
