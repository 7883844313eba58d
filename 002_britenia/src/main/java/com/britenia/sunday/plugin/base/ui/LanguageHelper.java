/*
 * Thin wrappers around Context string lookup, plus a check of whether the current resource
 * configuration's language is English.
 */
package com.britenia.sunday.plugin.base.ui;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * @desc 国际化辅助类
 */
public class LanguageHelper {

    /**
     * 获取字符串
     */
    public static String getString(Context context, int msgId) {
        return context.getString(msgId);
    }

    /**
     * 获取字符串
     */
    public static String getString(Context context, int msgId, Object... args) {
        // args are passed as format arguments to the resource's format string.
        return context.getString(msgId, args);
    }

    /**
     * 判断是否是英语
     */
    public static boolean isEnglishLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        // Only the language part is compared, so "en_US" and "en_GB" both count as English; new
        // Locale("en").getLanguage() yields "en".
        return locale.getLanguage().equals(new Locale("en").getLanguage());
    }
}
