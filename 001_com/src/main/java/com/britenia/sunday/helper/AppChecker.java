/*
 * Singleton watchdog that, once init has run, repeats a check pass every 30 seconds on the
 * AsyncHandler thread. Each pass restarts the app if the heartbeat stamp is more than 60 seconds
 * old, then updates consecutive-low counters for free memory and storage. handleCounter then
 * restarts the app after sustained low memory, or otherwise clears two cache folders after
 * sustained low storage. The stamp is kept fresh by MESSAGE_CLOCK_SECOND events that the light
 * event bus delivers to heartbeat on an async thread.
 */
package com.britenia.sunday.helper;

import android.os.SystemClock;

import com.britenia.common.FileUtil;
import com.britenia.common.SizeUnit;
import com.britenia.common.cache.CacheCompat;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.CommonMessage;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public enum AppChecker {
    I;

    private static final boolean DEBUG = false;
    private static final String TAG = "AppChecker";

    private long heartbeatTimestamp;
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicInteger memoryCounter = new AtomicInteger(0);
    private AtomicInteger storageCounter = new AtomicInteger(0);

    public void init() {
        // getAndSet makes init idempotent: only the first call registers with the bus and starts
        // the loop, and later calls return at once.
        if (running.getAndSet(true)) {
            return;
        }

        // Registration lets the bus deliver MESSAGE_CLOCK_SECOND to heartbeat, which keeps
        // heartbeatTimestamp fresh.
        LightEventBus.register(this);

        // Seeding the stamp here keeps the first pass, 30 s later, from measuring against zero and
        // restarting immediately.
        heartbeatTimestamp = SystemClock.elapsedRealtime();

        final long delay = TimeUnit.SECONDS.toMillis(30);
        AsyncHandler.postDelay(new Runnable() {
            @Override
            public void run() {
                // Exceptions from a pass are swallowed so the repost below still runs.
                try {
                    checkAll();
                    handleCounter();
                } catch (Exception e) {
                    // ignore
                }
                // The runnable reposts itself, and nothing removes it, so checks continue for the
                // life of the process.
                AsyncHandler.postDelay(this, delay);
            }
        }, delay);
    }

    // 检测性能
    private void checkAll() {
        checkAppHeartbeat();
        checkMemory();
        checkStorage();
    }

    private void handleCounter() {
        // The counters only count consecutive low readings, because each check resets its counter
        // on a good reading. For example, the 11th low pass in a row, about 330 s after the first,
        // triggers a restart.
        if (memoryCounter.get() > 10) {
            App.i().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XLog.Log.i(TAG, "重启应用");
                    App.restart();
                }
            });
        } else if (storageCounter.get() > 10) {
            // Resetting here means another 11 consecutive low readings are needed before the next
            // cleanup.
            storageCounter.set(0);

            String cacheDir = CacheCompat.getStorageDir(App.i());
            FileUtil.clearDir(new File(cacheDir, "http_cache"));
            FileUtil.clearDir(new File(cacheDir, "zlzpProxy"));

            XLog.Log.i(TAG, "清理缓存");
        }
    }

    private void checkMemory() {
        long size = Info.getDeviceAvailMemory();
        // Below 50 MB of available device memory counts as a low reading.
        if (size < SizeUnit.MEGABYTES.toBytes(50L)) {
            XLog.Log.w(TAG, "DeviceAvailMemory --> " + formatFileSize(size));
            memoryCounter.incrementAndGet();
        } else {
            memoryCounter.set(0);
        }
    }

    private void checkStorage() {
        long size = Info.getDeviceAvailStorage();
        // The storage threshold is 100 MB of available device storage.
        if (size < SizeUnit.MEGABYTES.toBytes(100L)) {
            XLog.Log.w(TAG, "DeviceAvailStorage --> " + formatFileSize(size));
            storageCounter.incrementAndGet();
        } else {
            storageCounter.set(0);
        }
    }

    private void checkAppHeartbeat() {
        // A gap of more than 60 s with no clock event means heartbeat stopped arriving, and the
        // app is restarted.
        if ((SystemClock.elapsedRealtime() - heartbeatTimestamp) > TimeUnit.SECONDS.toMillis(60)) {
            XLog.Log.i(TAG, "checkAppHeartbeat kill main process and restart");
            App.restart();
        }
    }

    @LightEvent(eventId = CommonMessage.MESSAGE_CLOCK_SECOND, threadMode = LightEventBus.MODE_ASYNC_THREAD)
    public void heartbeat(Object o) {
        heartbeatTimestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Picks the largest 1024-based unit the size strictly exceeds. For example, 1536 bytes goes
     * through toKB, while exactly 1024 falls through to "1024B".
     */
    private String formatFileSize(long origin) {
        long size = origin;
        if (size > 1073741824L) {
            return SizeUnit.BYTES.toGB(size) + "GB";
        } else if (size > 1048576L) {
            return SizeUnit.BYTES.toMB(size) + "MB";
        } else if (size > 1024L) {
            return SizeUnit.BYTES.toKB(size) + "KB";
        }

        return size + "B";
    }
}
