/*
 * Global mutable settings shared through public static fields: paths for mini apps and manager
 * updates, an application Context, a JSON array, a URL and an offline flag. Nothing here assigns
 * them; the getters return whatever was last assigned, or null before that.
 */
package com.britenia.sunday.plugin.v2;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;

public class ManagerConfig {


    public static File managerUpdatePath;

    /// 小程序加载路径
    public static File miniAppPath;

    public static Context context;

    public static JSONArray grayPluginList;

    public static String preloadUrl;

    public static boolean offlineMode;


    public static File getMiniAppPath() {
        return miniAppPath ;
    }

    public static File getManagerUpdatePath() {
        return managerUpdatePath;
    }

    public static Context getContext() {
        return context;
    }
}
