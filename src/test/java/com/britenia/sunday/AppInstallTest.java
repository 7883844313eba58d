/*
 * Drives the app through AppDriver.Host against a StandInServer until the app_Logging plugin has
 * loaded. It then sends the install broadcast three times and checks the viewer intent that was
 * started and the error reports collected by the recording mini app.
 */
package com.britenia.sunday;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.britenia.common.cache.CacheCompat;
import com.britenia.miniapp.record.RecordMiniApp;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.boot.AppInstallReceiver;
import com.britenia.sunday.driver.AppDriver.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The install broadcast (extra app_file_path): the APK opens in the installer through the app's
 * FileProvider; an empty path or a missing file is reported to the mini app app_Logging as 2028.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstallTest {

    @Test
    public void apkOpensInInstallerThroughFileProviderAndMissingFileIsReported() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            host.launch();
            // Waits up to 60 s of simulated time until the plugin manager knows app_Logging, the
            // plugin whose received requests errorCodes() reads.
            host.runUntil(() -> ManagerPluginLoader.I.getPluginManager() != null
                    && ManagerPluginLoader.I.getPluginManager().findPluginById("app_Logging") != null, 60_000);
            // Drops the activities started during startup, so the next started activity read below
            // is the one the install broadcast caused.
            shadowOf(host.app).clearNextStartedActivities();
            // where the app's updater downloads an update
            File apk = new File(CacheCompat.getCacheDir(host.app, "common"), "update/0a1b.apk");
            apk.getParentFile().mkdirs();
            // Four bytes of content, so the provider later reports a SIZE of 4.
            Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});

            install(host, apk.getAbsolutePath());

            Intent view = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/vnd.android.package-archive", view.getType());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
            Uri uri = view.getData();
            // The file under the common cache folder maps to the provider's external_cache root,
            // and the rest of its path, common/update/0a1b.apk, stays as it is.
            assertEquals("content://com.britenia.sunday.provider/external_cache/common/update/0a1b.apk", uri.toString());
            // the provider finds the APK behind the URI, as the installer asks for it
            try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("0a1b.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            // A successful install reports no error code.
            assertEquals(Collections.emptyList(), errorCodes());

            install(host, "");
            install(host, new File(apk.getParentFile(), "gone.apk").getAbsolutePath());
            // Neither the empty path nor the path to a file that does not exist starts an
            // activity, and each adds exactly one 2028.
            assertNull(shadowOf(host.app).getNextStartedActivity());
            assertEquals(Arrays.asList("2028", "2028"), errorCodes());
        }
    }

    /**
     * Keeps the requests app_Logging received whose func is errorLogicReport and takes errorcode
     * from their args field, which is itself a JSON string. Requests accumulate over the test, so
     * the codes come back in the order the installs made them.
     */
    private static List<String> errorCodes() throws Exception {
        List<String> codes = new ArrayList<>();
        for (String request : RecordMiniApp.REQUESTS.getOrDefault("app_Logging", Collections.emptyList())) {
            JSONObject json = new JSONObject(request);
            if ("errorLogicReport".equals(json.optString("func"))) {
                codes.add(new JSONObject(json.getString("args")).getString("errorcode"));
            }
        }
        return codes;
    }

    private static void install(Host host, String path) {
        host.app.sendBroadcast(new Intent(host.app, AppInstallReceiver.class)
                .putExtra(AppInstallReceiver.KEY_APP_FILE_PATH, path));
        // The broadcast is explicit to AppInstallReceiver, and idling the main looper runs
        // onReceive, and the work it posts there, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
