/*
 * Tracks how many bytes this app's uid has moved today. It reads the kernel's per-uid counters in
 * /proc/net/xt_qtaguid/stats, which grow from boot, and subtracts a base snapshot. init takes the
 * first snapshot. On each clock-second event the base is reset if the day has changed, and every
 * two minutes of uptime the current difference is cached under a key made of the date and the app
 * start time. getTodayTotalTrafficData adds this launch's live difference to the stored
 * differences of today's other launches.
 */
package com.britenia.sunday.helper.statistics;

import android.os.Process;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britenia.common.FileUtil;
import com.britenia.common.NumberUtils;
import com.britenia.sunday.CommonMessage;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.TimeHelper;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 流量信息记录
 */
public class TrafficStatisticHelper {

    /**
     * Cache keys begin with today's date in this pattern, so a prefix match selects today's
     * entries.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";
    public static final String KEY_TRAFFIC_STORE = "TrafficStats";
    static final File STATS_FILE = new File("/proc/net/xt_qtaguid/stats");

    public static class Holder {
        private static final TrafficStatisticHelper INSTANCE = new TrafficStatisticHelper();
    }

    /**
     * Measured with uptimeMillis, which stops during deep sleep, so stores can be further apart in
     * wall time.
     */
    private static final long STORE_INTERVAL = TimeUnit.MINUTES.toMillis(2);

    /**
     * getTrafficBucket returns this same object each time, so a caller's result is overwritten by
     * the next call.
     */
    private Bucket tempBucket = new Bucket();
    /**
     * Starting at zero makes the first tick store right away once uptime reaches two minutes.
     */
    private long lastStoreTimestamp;
    private long dateStamp = 0;

    static boolean inited = false;

    private static Bucket launchBucket = null;
    /**
     * Subtracted from every reading; it is replaced when the date changes.
     */
    private static Bucket baseBucket = null;

    public static TrafficStatisticHelper i() {
        return Holder.INSTANCE;
    }

    private TrafficStatisticHelper() {
        LightEventBus.register(this);
    }

    public void init() {
        if (inited) {
            return;
        }
        inited = true;

        // init must run before any tick or query, because getTrafficBucket subtracts baseBucket.
        launchBucket = customGetTrafficData();
        // Copied so the base and launch snapshots are separate objects.
        baseBucket = new Bucket(launchBucket);
        dateStamp = TimeHelper.getTodayTimestamp();
    }

    @LightEvent(eventId = CommonMessage.MESSAGE_CLOCK_SECOND, threadMode = LightEventBus.MODE_ASYNC_THREAD)
    private void onSecondChanged(Object o) {
        long currentDateStamp = TimeHelper.getTodayTimestamp();
        if (dateStamp != currentDateStamp) {
            dateStamp = currentDateStamp;
            onDateChanged();
        }

        long now = SystemClock.uptimeMillis();
        if (now - lastStoreTimestamp >= STORE_INTERVAL) {
            lastStoreTimestamp = now;
            storeNetworkTrafficBytes();
        }
    }

    private void onDateChanged() {
        // Rebasing makes later differences count from this moment. The store then writes a
        // near-zero entry under the new day's key.
        baseBucket = customGetTrafficData();
        storeNetworkTrafficBytes();
    }

    public Bucket getTodayTotalTrafficData() {
        JSONObject cacheData = getStoreBucket();
        // A missing or unreadable cache falls back to this launch's live difference alone.
        if (cacheData == null) {
            return getTrafficBucket();
        }

        Set<Map.Entry<String, Object>> keySet = cacheData.entrySet();
        long rxTotal = 0, txTotal = 0;
        String cacheKey = genCacheKey();
        String todayStr = TimeHelper.getFormattedTime(DATE_FORMAT);
        Iterator<Map.Entry<String, Object>> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            if (key.startsWith(todayStr)) {
                // The entry for this launch is replaced by the live difference, because the stored
                // value can be up to two minutes old. Example: another launch stored 1,000
                // received bytes and this launch has 1,500 live, giving 2,500.
                if (key.startsWith(cacheKey)) {
                    Bucket bucket = getTrafficBucket();
                    rxTotal += bucket.getRxBytes();
                    txTotal += bucket.getTxBytes();
                } else {
                    String item = cacheData.getString(key);
                    Bucket innerBucket = Bucket.parse(item);
                    rxTotal += innerBucket.getRxBytes();
                    txTotal += innerBucket.getTxBytes();
                }
            } else {
                // Entries from other days are removed only from this parsed copy; the cache itself
                // is not rewritten here.
                iterator.remove();
            }
        }

        return new Bucket(rxTotal, txTotal);
    }

    public void storeNetworkTrafficBytes() {
        Bucket trafficBucket = getTrafficBucket();
        storeBucket(trafficBucket);
    }

    private Bucket getTrafficBucket() {
        Bucket bucket = customGetTrafficData();
        // Example: a reading of 10,000 received bytes minus a base of 4,000 gives 6,000. If the
        // counter reads below the base, the result is negative.
        tempBucket.setRxBytes(bucket.getRxBytes() - baseBucket.getRxBytes());
        tempBucket.setTxBytes(bucket.getTxBytes() - baseBucket.getTxBytes());

        return tempBucket;
    }

    private String genCacheKey() {
        // Each app launch gets its own entry for the day, in the form date@start-time.
        return String.format("%s@%s",
                TimeHelper.getFormattedTime(DATE_FORMAT),
                TimeHelper.getAppFormattedStartTime());
    }

    private void storeBucket(Bucket bucket) {
        if (bucket == null) {
            return;
        }
        JSONObject data = getStoreBucket();
        if (data == null) {
            data = new JSONObject();
        }
        // Overwrites this launch's entry. The value is a JSON string nested inside the object,
        // which is why it is read back with getString and Bucket.parse.
        data.put(genCacheKey(), bucket.toJSON());
        CacheHelper.cache(KEY_TRAFFIC_STORE, data.toJSONString());
    }

    private static JSONObject getStoreBucket() {
        try {
            String bucketString = CacheHelper.getCacheString(KEY_TRAFFIC_STORE);
            // Any parse failure yields null, and callers then start a new object.
            return JSON.parseObject(bucketString);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bucket customGetTrafficData() {
        Bucket bucket = new Bucket(0, 0);
        try {
            String content = FileUtil.readContent(STATS_FILE);
            // The uid is compared as a decimal string against the fourth column. Rows for every
            // counter set of that uid are added together.
            String myUid = String.valueOf(Process.myUid());
            if (content != null) {
                String[] lines = content.trim().split("\n");
                // Row 0 is the header, and the untagged (0x0) non-loopback rows for this app's uid
                // are summed; tagged rows repeat bytes already in those. On any failure the partial
                // or zero sum is returned.
                for (int i = 1; i < lines.length; i++) {
                    String[] segs = lines[i].split(" ");
                    String uId = segs[3];
                    if (myUid.equals(uId) && "0x0".equals(segs[2])) {
                        String iface = segs[1];
                        if (iface == null || !iface.contains("lo")) {
                            long rxBytes = NumberUtils.tryParseLong(segs[5], 0); // recv
                            long txBytes = NumberUtils.tryParseLong(segs[7], 0); // send
                            bucket.addRxBytes(rxBytes);
                            bucket.addTxBytes(txBytes);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bucket;
    }

}
