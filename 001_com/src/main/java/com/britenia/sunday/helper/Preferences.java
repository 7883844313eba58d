/*
 * Reads and toggles boolean settings stored in CacheHelper. The plain methods accept only keys
 * declared in PrefrencesConfigHelper and fall back to the declared default; the native methods
 * skip that check and default to false.
 */
package com.britenia.sunday.helper;

public class Preferences {

    /**
     * Flips the stored value; for example, an unset key declared with default true is saved as
     * false. An unknown key is not written, and the method returns false.
     */
    public static boolean switchConfig(String key) {
        PrefrencesConfigHelper.PrefrencesItem item = PrefrencesConfigHelper.getPrefrencesItem(key);
        if (item == null) {
            return false;
        }

        CacheHelper.cache(key, !CacheHelper.getCacheBoolean(key, item.getDefaultValue()));

        return true;
    }


    public static boolean getConfig(String key) {
        PrefrencesConfigHelper.PrefrencesItem item = PrefrencesConfigHelper.getPrefrencesItem(key);
        if (item == null) {
            return false;
        }

        return CacheHelper.getCacheBoolean(key, item.getDefaultValue());
    }


    /**
     * defaultValue applies only to undeclared keys; a declared key still falls back to its
     * declared default.
     */
    public static boolean getConfig(String key, boolean defaultValue) {
        PrefrencesConfigHelper.PrefrencesItem item = PrefrencesConfigHelper.getPrefrencesItem(key);
        if (item == null) {
            return defaultValue;
        }

        return CacheHelper.getCacheBoolean(key, item.getDefaultValue());
    }

    /**
     * Writes keys that are not declared as well, and always returns true.
     */
    public static boolean setConfig(String key, boolean value) {
        CacheHelper.cache(key, value);

        return true;
    }

    public static boolean nativeSwitchConfig(String key) {
        CacheHelper.cache(key, !CacheHelper.getCacheBoolean(key, false));
        return true;
    }

    public static boolean nativeGetConfig(String key) {
        return CacheHelper.getCacheBoolean(key, false);
    }
}
