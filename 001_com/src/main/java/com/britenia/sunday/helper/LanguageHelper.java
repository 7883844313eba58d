/*
 * Stores the user's app language choice in private SharedPreferences and applies it to the
 * application Resources. Only the keys zh-CN and en-US are recognized. A null or unknown key means
 * following the system, which getLocaleByKey maps to Locale.getDefault(). setLanguage both updates
 * the live configuration and persists the key, while getCurrentLocale derives the locale from the
 * persisted key.
 */
package com.britenia.sunday.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.britenia.sunday.App;

import java.util.Locale;

public class LanguageHelper {

    public static final String ZH_CN = "zh-CN";
    public static final String EN_US = "en-US";

    private static final String APP_LANGUAGE_FILENAME = "language_config";
    private static final String KEY_LANGUAGE = "app_language";

    /**
     * Null and any unrecognized key both map to the JVM default locale.
     */
    private static Locale getLocaleByKey(String language){
        if(language == null){
            return Locale.getDefault();
        }

        Locale locale;
        switch (language) {
            case ZH_CN:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case EN_US:
                locale = Locale.US;
                break;
            default:
                locale = Locale.getDefault();
                break;
        }

        return locale;
    }

    /**
     * Normalizes the stored value: a missing entry or any value other than the two known keys
     * reads as null.
     */
    public static String getCurrentLanguageKey(){
        SharedPreferences sp = App.i().getSharedPreferences(APP_LANGUAGE_FILENAME, Activity.MODE_PRIVATE);
        String language = sp.getString(KEY_LANGUAGE, null);

        if(TextUtils.equals(ZH_CN, language)){
            return ZH_CN;
        }else if(TextUtils.equals(EN_US, language)){
            return EN_US;
        }
        return null;//跟随系统语言
    }

    /**
     * The configuration is applied before the key is saved. Passing null stores no value, which
     * later reads as following the system.
     */
    public static void setLanguage(String languageKey){
        Locale locale = getLocaleByKey(languageKey);

        Resources resources = App.i().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        SharedPreferences sp = App.i().getSharedPreferences(APP_LANGUAGE_FILENAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_LANGUAGE, languageKey);
        // commit writes synchronously, so the choice is on disk when the method returns.
        editor.commit();
    }


    public static Locale getCurrentLocale(){
        String languageKey = getCurrentLanguageKey();
        return getLocaleByKey(languageKey);
    }

    public static boolean isFollowSystemLanguage(){
        return getCurrentLanguageKey() == null;
    }

    public static String getString(int resId){
        // Resolved through the application context, whose Resources setLanguage updates.
        return App.i().getString(resId);
    }


    public static String getString(int resId, Object... formatArgs){
        return App.i().getString(resId, formatArgs);
    }
}
