/*
 * Null-safe equality: true if both are the same reference, or first is non-null and
 * first.equals(second).
 */
package com.britenia.plugin.host.utils;

public class StringUtils {
    public static boolean equals(CharSequence first, CharSequence second) {
        return first == second?true:(first != null && first.equals(second));
    }
}
