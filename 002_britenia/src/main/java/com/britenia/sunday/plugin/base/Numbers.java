/*
 * Parses text into numbers and booleans, returning the caller's default for null, empty or
 * unparsable text instead of throwing.
 */
package com.britenia.sunday.plugin.base;

import android.text.TextUtils;

public class Numbers {

    public static long parseLong(String text,long def){
        if(TextUtils.isEmpty(text)) return def;
        try {
            // Text with surrounding spaces or outside the long range, such as " 5" or
            // 9223372036854775808, throws and yields def.
            return Long.parseLong(text);
        }catch (NumberFormatException e){
            return def;
        }
    }

    public static int parseInt(String text,int def){
        if(TextUtils.isEmpty(text)) return def;
        try {
            return Integer.parseInt(text);
        }catch (NumberFormatException e){
            return def;
        }
    }

    public static boolean parseBoolean(String text,boolean def){
        if(TextUtils.isEmpty(text)) return def;
        // Any text other than true, in any letter case, gives false rather than def; def is used
        // only for null or empty text.
        try {
            return Boolean.parseBoolean(text);
        }catch (NumberFormatException e){
            return def;
        }
    }

    public static double parseDouble(String text,double def){
        if(TextUtils.isEmpty(text)) return def;
        try {
            return Double.parseDouble(text);
        }catch (NumberFormatException e){
            return def;
        }
    }

    public static double parseDouble(String text){
        return parseDouble(text,0.0000);
    }


}
