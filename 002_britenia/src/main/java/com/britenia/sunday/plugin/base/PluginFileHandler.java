/*
 * Clears one named subfolder of the app's private miniapp directory, ignoring every failure.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

import java.io.File;

public class PluginFileHandler {

    // <app data dir>/app_zlzp-miniapp-dir/<name>
    public static void cleanPluginDir(Context context,String name){
        try {
            File dir= context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
            // getDir creates the parent folder when it is missing, before the path is built.
            String path=String.format("%s/%s",dir.getAbsolutePath(),name);
            FileUtil.cleanDir(new File(path));
        }catch (Exception e){

        }
    }
}
