/*
 * Keeps the app running as a foreground service with a notification. Once a user-login broadcast
 * arrives, it starts a repeating heartbeat into a device-info plugin. onCreate registers the login
 * receiver and keeps the service in a static field, so onAppExit can unregister it later. The
 * receiver enables the heartbeat, which reposts itself on the main looper every 30 seconds until
 * disabled.
 */
package com.britenia.sunday.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.R;
import com.britenia.sunday.helper.LanguageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundService extends Service {

    private static final int SERVICE_ID = 100;
    private static final String TAG = "ForegroundService";
    private static final String CHANNEL_ID = "ForegroundChannel";

    @Override
    public IBinder onBind(Intent intent) {
        XLog.Log.i(TAG, "onBind");
        // Returning null means the service cannot be bound; it can only be started.
        return null;
    }

    /**
     * Main-thread handler shared by the heartbeat loop, so every beat and its plugin call run on
     * the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the service instance after onCreate; while it is null, onAppExit does nothing.
     */
    private static Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        LoginReceiver.registerOnLoginReceiver(this);
    }
    public static void onAppExit() {
        if(mContext == null) return;
        LoginReceiver.unregisterReceiver(mContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The channel only has to exist when the notification is posted, so building the
        // notification before creating the channel works.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getAppName() + getString(R.string.app_running))
                .setSmallIcon(R.drawable.icon)
                .build();

        // Notification channels exist only from API 26; each start creates the same channel ID
        // again, which the system accepts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.daemon_service), NotificationManager.IMPORTANCE_DEFAULT);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        // On API 26 and later, this must follow channel creation, because the notification refers
        // to CHANNEL_ID.
        startForeground(SERVICE_ID, notification);

        // Compatibility sticky mode: the system may recreate the service after killing it, without
        // guaranteeing a new onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

    private String getAppName() {
        return LanguageHelper.getString(R.string.app_name);
    }

    public static class LoginReceiver extends BroadcastReceiver {

        private static final String ACTION_LOGIN = "com.britenia.sunday.event.onUserLogin";

        /**
         * One receiver and one heartbeat per process, so repeated registration never creates a
         * second loop.
         */
        private static LoginReceiver receiver = new LoginReceiver();
        private static HeartbeatHandler heartbeatHandler = new HeartbeatHandler();

        public static void unregisterReceiver(Context context) {

            try {
                // Unregistering a receiver that is not registered throws, so the exception is
                // swallowed.
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.equals(action, ACTION_LOGIN)) {
                XLog.Log.i(TAG, "onReceive " + action);
                // Each login broadcast restarts the 30-second countdown instead of adding another
                // loop.
                heartbeatHandler.enable();
            }
        }

        public static void registerOnLoginReceiver(Context context) {
            try {
                // Unregistering first keeps a second onCreate from registering the same receiver
                // twice; the failure when it is not yet registered is ignored.
                context.unregisterReceiver(receiver);
            } catch (Exception ignoredException) {
            }

            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_LOGIN);
                context.registerReceiver(receiver, filter);
                XLog.Log.i(TAG, "registerOnLoginReceiver");
            } catch (Exception ignoredException) {
            }
        }
    }

    private static class HeartbeatHandler {

        private static final int ALIVE_MS = 30 * 1000;

        /**
         * Builds {"func":"heartbeat"}: in org.json, putting a null value removes the key, so args
         * never appears in the output.
         */
        public static String buildInvokeArgs(String func) {

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("func", func);
                jsonObject.put("args", null);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            return jsonObject.toString();
        }

        private Runnable alive = new Runnable() {
            public void run() {
                // Sends the heartbeat by calling the plugin's invoke on the main thread.
                ManagerPluginLoader.I.getPluginManager()
                        .findPluginById("zlzp-DeviceInfo")
                        .invoke("", "", buildInvokeArgs("heartbeat"));
                // Reschedules only after the call returns, so beats are ALIVE_MS apart plus the
                // call's duration.
                mHandler.postDelayed(this, ALIVE_MS);
            }
        };

        public void enable() {
            // Removing first keeps at most one pending beat, and the first beat comes 30 seconds
            // after enabling.
            mHandler.removeCallbacks(alive);
            mHandler.postDelayed(alive, ALIVE_MS);
        }

        public void disable() {
            mHandler.removeCallbacks(alive);
        }
    }
}
