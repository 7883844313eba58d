/*
 * Keeps a count of offline events per day in the cache, stored as JSON {"date":…,"count":…}, where
 * date is TimeHelper's timestamp for today. getOfflineCount returns the stored count only when its
 * date is today and returns 0 otherwise. This makes the count start over each day without any
 * explicit clearing. incTodayOfflineCount does its read-modify-write on the UI thread, so
 * increments posted from different threads run one at a time.
 */
package com.britenia.sunday.helper.statistics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.britenia.sunday.App;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.TimeHelper;

public class OfflineCounter {

    public static final String KEY_OFFLINE_COUNT = "OffLineCount";

    public static long getOfflineCount() {
        // No cached record means nothing has been counted yet, so the result is 0.
        String dailyOfflineString = CacheHelper.getCacheString(KEY_OFFLINE_COUNT, null);
        if (dailyOfflineString == null) {
            return 0;
        }

        try {
            DailyOffline dailyOffline = JSON.parseObject(dailyOfflineString, DailyOffline.class);
            if (dailyOffline == null) {
                return 0;
            }

            long date = dailyOffline.getDate();
            // Example: a stored record with yesterday's date and a count of 5 returns 0.
            return TimeHelper.getTodayTimestamp() == date ? dailyOffline.getCount() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void incTodayOfflineCount() {
        App.i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This default applies when nothing has been cached yet, so the first increment of
                // the day writes a count of 1.
                DailyOffline dailyOffline = new DailyOffline(TimeHelper.getTodayTimestamp(), 0);
                String dailyOfflineString = CacheHelper.getCacheString(KEY_OFFLINE_COUNT, null);
                if (dailyOfflineString != null) {
                    try {
                        dailyOffline = JSON.parseObject(dailyOfflineString, DailyOffline.class);
                    } catch (Exception e) {
                        // Unparseable cached text is replaced by a fresh record for today.
                        dailyOffline = new DailyOffline(TimeHelper.getTodayTimestamp(), 0);
                    }
                    // A record from an earlier day is dropped, so yesterday's count of 5 becomes
                    // today's count of 1 after the increment.
                    if (dailyOffline.getDate() != TimeHelper.getTodayTimestamp()) {
                        dailyOffline = new DailyOffline(TimeHelper.getTodayTimestamp(), 0);
                    }
                    dailyOffline.count();
                } else {
                    dailyOffline.count();
                }
                // The whole record is written back on every increment.
                CacheHelper.cache(KEY_OFFLINE_COUNT, dailyOffline.toJSONString());
            }
        });
    }

    @JSONType
    private static class DailyOffline {
        @JSONField
        private long date;
        @JSONField
        private long count;

        public DailyOffline() {
        }

        public DailyOffline(long date, long count) {
            this.date = date;
            this.count = count;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        public void count() {
            ++count;
        }

        public String toJSONString() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("date", date);
            jsonObject.put("count", count);
            return jsonObject.toJSONString();
        }
    }

}
