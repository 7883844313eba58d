/*
 * Keeps each session's app and device uptime for the current day in the cache under
 * KEY_STAT_UP_TIMES. The stored value is a JSON object: each key is
 * date@deviceBootTime@appStartTime, and each value holds appUptime and deviceUptime in
 * milliseconds. The singleton registers on LightEventBus when first fetched and calls doCalc at
 * once, then again on every 120th clock event; each doCalc drops entries from other days and
 * overwrites the running session's entry. The getters read the object back. App time sums today's
 * sessions, while device time keeps the largest value per boot and sums across boots; both use
 * live values for the running session and cap at the time passed today.
 */
package com.britenia.sunday.helper.statistics;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britenia.sunday.CommonMessage;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.TimeHelper;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class UptimeHelper {
    public static final String APP_UPTIME = "appUptime";
    public static final String DEVICE_UPTIME = "deviceUptime";

    /**
     * The whole JSON object under this key is rewritten by each doCalc.
     */
    public static final String KEY_STAT_UP_TIMES = "StatUpTimes"; // 保存key

    private final static String DATE_FORMAT = "yyyyMMdd";

    /**
     * Counts clock events since the last doCalc; it is atomic because the handler runs on an async
     * thread.
     */
    private AtomicInteger timeCounter = new AtomicInteger(0);

    private UptimeHelper() {
        LightEventBus.register(this);

        doCalc();
    }

    @LightEvent(eventId = CommonMessage.MESSAGE_CLOCK_SECOND, threadMode = LightEventBus.MODE_ASYNC_THREAD)
    public void onSecondChanged(Object obj) {
        // On the 120th event since the last reset the counter returns to 0 and doCalc runs, so
        // events 120, 240 and 360 each trigger one recalculation.
        if (timeCounter.incrementAndGet() >= 120) {
            timeCounter.set(0);
            doCalc();
        }
    }

    public void doCalc() {
        String date = TimeHelper.getFormattedTime(DATE_FORMAT);
        JSONObject jObj = getStoreUptime();

        if (jObj == null) {
            jObj = new JSONObject();
        }

        // 移除不是今天的key
        Set<Map.Entry<String, Object>> set = jObj.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            JSONObject old = jObj.getJSONObject(key);
            if (!key.startsWith(date)) {
                onGetBeforeData(key, old);
                iterator.remove();
            }
        }

        // The same day, boot and app start give the same key, so repeated runs overwrite one entry
        // instead of adding new ones.
        String key = genCacheKey(date);
        JSONObject newJObj = new JSONObject();
        newJObj.put(APP_UPTIME, calcAppUptime());
        newJObj.put(DEVICE_UPTIME, calcDeviceUptime());

        jObj.put(key, newJObj);
        storeUptime(jObj);
    }

    /**
     * 获取到之前的数据键值对
     */
    private void onGetBeforeData(String key, JSONObject jObj) {
    }

    /**
     * Any read or parse exception is swallowed and null is returned; callers treat null as no
     * stored data.
     */
    private JSONObject getStoreUptime() {
        JSONObject jObj = null;
        try {
            String str = CacheHelper.getCacheString(KEY_STAT_UP_TIMES);
            jObj = JSON.parseObject(str);
        } catch (Exception e) {
        }
        return jObj;
    }

    /**
     * The holder class creates the instance on the first call, which also registers it on the bus
     * and stores a first entry.
     */
    public static UptimeHelper i() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private final static UptimeHelper INSTANCE = new UptimeHelper();
    }

    private String genCacheKey() {
        return String.format("%s@%s@%s",
                             TimeHelper.getFormattedTime(DATE_FORMAT),
                             TimeHelper.getDeviceFormattedBootTime(),
                             TimeHelper.getAppFormattedStartTime());
    }

    private String genCacheKey(String date) {
        return String.format("%s@%s@%s",
                             date,
                             TimeHelper.getDeviceFormattedBootTime(),
                             TimeHelper.getAppFormattedStartTime());
    }

    /**
     * Capping by the time passed today drops a session's hours before midnight: a session started
     * at 22:00 has 3 hours of uptime at 01:00, and this returns 1 hour.
     */
    private long calcAppUptime() {
        long todayPassed = TimeHelper.getPassedMillisOfToday();
        long uptime = TimeHelper.appUptime();

        return Math.min(todayPassed, uptime);
    }

    private long calcDeviceUptime() {
        long todayPassed = TimeHelper.getPassedMillisOfToday();
        long uptime = SystemClock.uptimeMillis();

        return Math.min(todayPassed, uptime);
    }

    private void storeUptime(JSONObject jObj) {
        CacheHelper.cache(KEY_STAT_UP_TIMES, jObj.toJSONString());
    }

    public long getAppTodayTotalUptime() {
        JSONObject jObj = getStoreUptime();
        if (jObj == null) {
            return calcAppUptime();
        }

        Set<String> set = jObj.keySet();
        String date = TimeHelper.getFormattedTime(DATE_FORMAT);
        Iterator<String> iterator = set.iterator();
        long appUptime = 0;
        String selKey = genCacheKey();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject old = jObj.getJSONObject(key);

            // The running session's stored value can be up to one recalculation old, so the live
            // value is added instead.
            if (key.equals(selKey)) {
                appUptime += calcAppUptime();
                continue;
            }

            if (!key.startsWith(date)) {
                continue;
            }

            long appUptimePart = old.getLongValue(APP_UPTIME);
            appUptime += appUptimePart;
        }

        // 不超过今天时间
        long todayPassed = TimeHelper.getPassedMillisOfToday();
        if (appUptime > todayPassed) {
            appUptime = todayPassed;
        }

        return appUptime;
    }

    public long getDeviceTodayTotalUptime() {
        JSONObject jObj = getStoreUptime();
        if (jObj == null) {
            return calcDeviceUptime();
        }

        Set<String> set = jObj.keySet();
        String date = TimeHelper.getFormattedTime(DATE_FORMAT);
        Iterator<String> iterator = set.iterator();
        long deviceUptime = 0;
        String selKey = genCacheKey();
        // Dropping the last @ segment leaves date@bootTime, so every app session from the current
        // boot today matches and collapses into one live entry.
        String selfBootKey = selKey.substring(0, selKey.lastIndexOf('@')); // 移除自己
        Map<String, Long> bootKeyMap = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject old = jObj.getJSONObject(key);

            if (!key.startsWith(date)) {
                continue;
            }

            if (key.startsWith(selfBootKey)) {
                bootKeyMap.put(TimeHelper.getDeviceFormattedBootTime(), calcDeviceUptime());
                continue;
            }

            String bootKey = parseBootTimestampFromCacheKey(key);
            Long uptime = bootKeyMap.get(bootKey);
            if (uptime == null) uptime = new Long(0);
            // Each app session in one boot stored that boot's growing device uptime, so the
            // largest value is kept, not the sum: sessions storing 2h and 5h count as 5h.
            bootKeyMap.put(bootKey, Math.max(uptime, old.getLongValue(DEVICE_UPTIME)));
        }

        for (Long t : bootKeyMap.values()) {
            deviceUptime += t;
        }

        // 不超过今天时间
        long todayPassed = TimeHelper.getPassedMillisOfToday();
        if (deviceUptime > todayPassed) {
            deviceUptime = todayPassed;
        }

        return deviceUptime;
    }

    private String parseBootTimestampFromCacheKey(String key) {
        return key.substring(key.indexOf('@'), key.lastIndexOf('@'));
    }

    /**
     * 开机至今
     * 注意: SystemClock.uptimeMillis() 不包含关机或休眠时间
     */
    public long getDeviceUptime() {
        return SystemClock.uptimeMillis();
    }
}
