/*
 * Builds Android's side of the traffic page by hand: four installed packages, Wi-Fi and mobile
 * byte counts served through a reflective netstats proxy, and the usage-access app op. The page is
 * then started three times. The first start is denied and later granted the phone-state
 * permission, and it sends the user to usage-access settings. The second start is declined at the
 * usage-access dialog and finishes. The third start, with access allowed, lists the apps, and its
 * rows are traced from the byte maps.
 */
package com.britenia.sunday.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.britenia.sunday.R;
import com.britenia.sunday.activities.TrafficMonitorActivity;
import com.britenia.sunday.driver.AppDriver.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The traffic page, started by intent. Android's part: the installed packages, the phone-state
 * permission, the usage-access app op and the system's per-uid Wi-Fi statistics (netstats).
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficMonitorTest {

    @Test
    public void askPermissionsThenListAppsByTotalTraffic() throws Exception {
        Host host = new Host();
        // Byte pairs are {rx, tx} per uid. 10101 and 10102 request INTERNET below, 10103 requests
        // only CAMERA, and 1000 is Android's system uid.
        Map<Integer, long[]> wifi = new HashMap<>();
        wifi.put(10101, new long[]{3000, 1000});
        wifi.put(1000, new long[]{1500, 500});
        wifi.put(10102, new long[]{500, 100});
        // Uid 10103 has the most traffic. It is the only package without INTERNET and the only one
        // missing from the three rows at the end.
        wifi.put(10103, new long[]{9000, 9000});
        Map<Integer, long[]> mobile = new HashMap<>();
        // Mobile bytes add to Wi-Fi: 音乐 totals 500 + 100 on Wi-Fi plus 1000 on mobile, which gives
        // the 1600 asserted at the end.
        mobile.put(10102, new long[]{1000, 0});
        // Registers the proxy as the binder behind the system's network stats service, so stats
        // queries reach the maps above.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, netstats(wifi, mobile));
        install(host, "com.example.video", "视频", 10101, Manifest.permission.INTERNET);
        install(host, "com.example.system", "系统服务", 1000, Manifest.permission.INTERNET);
        install(host, "com.example.music", "音乐", 10102, Manifest.permission.INTERNET);
        install(host, "com.example.offline", "离线", 10103, Manifest.permission.CAMERA);

        // Usage access as a device has it before the user grants it.
        usageAccess(host, AppOpsManager.MODE_DEFAULT);

        Activity page = host.start(new Intent(host.app, TrafficMonitorActivity.class));
        // The first start asks for the phone-state permission, which Robolectric records as an
        // activity started with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(host.app).getNextStartedActivity().getAction());
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        // Denies the request; the page answers with a toast saying it cannot get usage data.
        host.answerPermissions(false);
        assertEquals("应用没有得到授权，无法获取使用数据。", ShadowToast.getTextOfLatestToast());
        // Back from the system's dialog the page resumes; a denial is not asked again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // The grant takes two steps: Robolectric's grant, so permission checks agree, and the
        // result callback with request code 1001 that the page reacts to.
        shadowOf(host.app).grantPermissions(phone);
        page.onRequestPermissionsResult(1001, phone, new int[]{PackageManager.PERMISSION_GRANTED});
        // With the phone permission granted and the app op still at MODE_DEFAULT, the page
        // explains that usage access must be granted by hand.
        assertTrue(host.shownTexts().contains("获取应用流量统计信息，需要您手动进行授权，点击确定以继续。"));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons send their click through a handler on the main looper, so the looper
        // is idled before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        page.finish();
        // A new start, with usage access still not allowed, shows the dialog at once; declining it
        // finishes the page.
        Activity again = host.start(new Intent(host.app, TrafficMonitorActivity.class));
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());

        // From here usage access is allowed, so the third start lists the apps.
        usageAccess(host, AppOpsManager.MODE_ALLOWED);
        // The box has slept since boot, and Android 10 and later refuse the subscriber id to the app.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        // Without READ_PHONE_STATE, the shadow TelephonyManager throws on subscriber id calls, yet
        // mobile bytes still count: 音乐's 1600 includes its 1000 mobile bytes.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Activity list = host.start(new Intent(host.app, TrafficMonitorActivity.class));
        List<List<String>> rows = Rows.all(list, R.id.rv_apps);
        // Three rows, largest total first: 4000, then 2000, then 1600.
        assertEquals(3, rows.size());
        // Row 0 is 视频, and its texts run label, total, down, up: 3000 down plus 1000 up gives
        // 4000.
        assertEquals(Arrays.asList("视频", "总流量：" + Formatter.formatFileSize(list, 4000),
                "\t下行：" + Formatter.formatFileSize(list, 3000), "\t上行：" + Formatter.formatFileSize(list, 1000)),
                rows.get(0));
        // Uid 1000's row is labelled 操作系统, not with its package label 系统服务; its total is 1500 +
        // 500 = 2000.
        assertEquals("操作系统", rows.get(1).get(0));
        assertEquals("总流量：" + Formatter.formatFileSize(list, 2000), rows.get(1).get(1));
        assertEquals("音乐", rows.get(2).get(0));
        assertEquals("总流量：" + Formatter.formatFileSize(list, 1600), rows.get(2).get(1));
    }

    /**
     * Usage access is recorded as the GET_USAGE_STATS app op for this app's own uid and package.
     */
    private static void usageAccess(Host host, int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Builds a minimal PackageInfo. nonLocalizedLabel is the label that loadLabel returns, and
     * requestedPermissions holds the one permission the page sees for the package.
     */
    private static void install(Host host, String pkg, String label, int uid, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[]{permission};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /**
     * The system's network statistics: per uid one Wi-Fi and one mobile bucket of {rx, tx} bytes,
     * from boot on; a query that starts later misses them.
     */
    private static INetworkStatsService netstats(Map<Integer, long[]> wifi, Map<Integer, long[]> mobile) {
        // Only getHistoryIntervalForUid answers; the handler returns null for every other session
        // method.
        INetworkStatsSession session = proxy(INetworkStatsSession.class, (p, method, args) -> {
            if (!method.getName().equals("getHistoryIntervalForUid")) {
                return null;
            }
            // One one-hour bucket (3,600,000 ms) with room for one entry holds the single entry
            // this history may get.
            NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(3_600_000L, 1);
            // Wall-clock time at boot: now minus time since boot. After the simulated hour of deep
            // sleep, this is at least an hour before now.
            long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            // args[0] is the template and args[1] the uid. A Wi-Fi template reads the wifi map,
            // and any other template reads the mobile map.
            long[] bytes = (((NetworkTemplate) args[0]).getMatchRule() == NetworkTemplate.MATCH_WIFI ? wifi : mobile)
                    .get((Integer) args[1]);
            // args[5] is the query's start. The one entry is dated at boot with the pair's rx and
            // tx bytes and one packet each way. A uid with no pair, such as 10101 on mobile, gets
            // an empty history.
            if (bytes != null && (Long) args[5] <= boot) {
                history.addEntry(new NetworkStatsHistory.Entry(boot, 0, bytes[0], 1, bytes[1], 1, 0));
            }
            return history.build();
        });
        // The service hands out the session only for openSessionForUsageStats and returns null for
        // every other call.
        return proxy(INetworkStatsService.class,
                (p, method, args) -> method.getName().equals("openSessionForUsageStats") ? session : null);
    }

    /**
     * A dynamic proxy that implements only the given interface, defined in that interface's class
     * loader; every call goes to the handler.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
