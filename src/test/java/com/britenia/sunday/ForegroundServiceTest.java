package com.britenia.sunday;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.britenia.miniapp.record.RecordMiniApp;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.service.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The foreground service, started as Android starts it after startForegroundService: it shows its
 * notification on channel ForegroundChannel, and after the login broadcast it sends a heartbeat to
 * the mini app zlzp-DeviceInfo every 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    @Test
    public void notificationThenHeartbeatEvery30sAfterLogin() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Host host = new Host();
            host.useServer(server.url());
            host.launch();
            // Waits up to 60 s for the plugin manager to exist and hold the mini app, checking the
            // manager for null first.
            host.runUntil(() -> ManagerPluginLoader.I.getPluginManager() != null
                    && ManagerPluginLoader.I.getPluginManager().findPluginById("zlzp-DeviceInfo") != null, 60_000);

            ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
            // Called with a null intent, flags 0 and startId 1, as for a start with no intent; the
            // service must ask to be kept.
            assertEquals(Service.START_STICKY_COMPATIBILITY, service.onStartCommand(null, 0, 1));
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("ForegroundChannel", notification.getChannelId());
            // The title is the app name directly followed by the app_running text, with no
            // separator.
            assertEquals(host.app.getString(R.string.app_name) + host.app.getString(R.string.app_running),
                    shadowOf(notification).getContentTitle());
            assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
            NotificationManager manager = host.app.getSystemService(NotificationManager.class);
            assertEquals(host.app.getString(R.string.daemon_service),
                    manager.getNotificationChannel("ForegroundChannel").getName());

            host.app.sendBroadcast(new Intent("com.britenia.sunday.event.onUserLogin"));
            // At 29 s after login no heartbeat has gone out.
            host.step(29_000);
            assertEquals(Collections.emptyList(), beats());
            // At 30 s the first one arrives; 30 s later there must be exactly two.
            host.step(1_000);
            assertEquals(Collections.singletonList("{\"func\":\"heartbeat\"}"), beats());
            host.step(30_000);
            assertEquals(2, beats().size());
        }
    }

    private static List<String> beats() {
        // Requests recorded for the mini app id, or an empty list if none were sent yet.
        return RecordMiniApp.REQUESTS.getOrDefault("zlzp-DeviceInfo", Collections.emptyList());
    }
}
