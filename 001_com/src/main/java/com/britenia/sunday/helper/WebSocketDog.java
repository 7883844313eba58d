/*
 * A watchdog that posts event 10003 on LightEventBus when feedDog has not been called for over ten
 * minutes. Its one lazily built instance feeds itself once, then checks every two seconds. It
 * refeeds after each timeout, so the event repeats at most once per ten minutes of silence.
 */
package com.britenia.sunday.helper;

import android.os.SystemClock;

import com.britenia.common.Logger;
import com.britenia.sunday.ibus.LightEventBus;

import java.util.concurrent.TimeUnit;

public class WebSocketDog {
    private static final String TAG = "WebSocketDog";
    private long lastFeedTime = 0L;
    private static final long WATCH_DOG_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

    private WebSocketDog() {
        // 初始化的时候Feed一次，看门狗下条线程就立即开工。
        feedDog();
        AsyncHandler.postDelay(new Runnable() {
            @Override
            public void run() {
                checkDogAlive();
                AsyncHandler.postDelay(this, 2000);
            }
        }, 2000);
    }

    public static WebSocketDog i() {
        return Holder.HOLDER;
    }

    private static long currentTime() {
        // elapsedRealtime is used so wall-clock changes cannot shift the measured gap.
        return SystemClock.elapsedRealtime();
    }

    public void feedDog() {
        Logger.d(TAG, "feedDog");
        lastFeedTime = currentTime();
    }

    private void checkDogAlive() {
        // With a feed at 0 ms, the check at 602000 ms is the first past 600000 and posts the
        // event.
        long delta = currentTime() - lastFeedTime;
        if (delta > WATCH_DOG_TIMEOUT) {
            feedDog();
            LightEventBus.post(10003);
        }
    }

    public long getWebSocketAliveTime() {
        return currentTime() - lastFeedTime;
    }

    private static class Holder {
        private final static WebSocketDog HOLDER = new WebSocketDog();
    }

}
