/*
 * Receives a broadcast carrying an APK path in the app_file_path extra, checks that the file
 * exists, and opens the system package installer on it. A missing path or file, or a failure to
 * start the installer, is logged and reported through LogicErrorReporter instead.
 */
package com.britenia.sunday.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.LogicErrorReporter;

import java.io.File;

public class AppInstallReceiver extends BroadcastReceiver {

    public static final String KEY_APP_FILE_PATH = "app_file_path";

    private static final String TAG = "AppInstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An empty or absent extra and a path to a missing file both report code 2028; only a
        // failed activity start reports 2029.
        String appPath = intent.getStringExtra(KEY_APP_FILE_PATH);
        if (TextUtils.isEmpty(appPath)) {
            XLog.Log.e(TAG, "app file path is empty");
            LogicErrorReporter.report("2028", "Install Error", "apk升级失败，文件不存在", "");
            return;
        }

        File appFile = new File(appPath);
        if(!appFile.exists()) {
            LogicErrorReporter.report("2028", "Install Error", "apk升级失败，文件不存在", "");
            XLog.Log.e(TAG, "app file is not exist");
            return;
        }

        invokeAppInstaller(appFile);
    }

    private void invokeAppInstaller(File appFile) {
        XLog.Log.i(TAG, "appFile: " + appFile.getAbsolutePath());
        XLog.Log.i(TAG, "SDK_INT: " + Build.VERSION.SDK_INT);

        appFile.setExecutable(true, false);
        appFile.setReadable(true, false);
        appFile.setWritable(false, false);
        appFile.setWritable(true, true);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(App.i(), "com.britenia.sunday.provider", appFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(appFile);
        }

        // NEW_TASK is needed because the start goes through the application context, not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        try {
            App.i().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            LogicErrorReporter.report("2029", "Install Error", "apk升级失败", "");
            XLog.Log.e(TAG, "invokeAppInstaller Exception : ", e);
        }
    }
}
