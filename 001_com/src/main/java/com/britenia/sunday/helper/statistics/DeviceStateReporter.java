/*
 * Sends the day's uptime, traffic, free memory, free storage and offline count to the server as a
 * single GET request. The event bus delivers a clock-second event on an async thread. The handler
 * compares the current time with the last report time and calls submitDeviceState when 30 minutes
 * have passed. init must run first, because it sets up the uptime and traffic helpers that the
 * report reads.
 */
package com.britenia.sunday.helper.statistics;

import android.text.TextUtils;

import com.britenia.common.Logger;
import com.britenia.sunday.CommonMessage;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.Info;
import com.britenia.sunday.helper.TimeHelper;
import com.britenia.sunday.helper.UserInfoProvider;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;
import com.britenia.sunday.net.HttpUtils;
import com.britenia.sunday.net.StringCallback;

import java.util.concurrent.TimeUnit;

/**
 * 设备状态记录及上报
 */
public class DeviceStateReporter {

    private static final String TAG = "DeviceStateReporter";

    private static class Holder {
        private static final DeviceStateReporter INSTANCE = new DeviceStateReporter();
    }

    /**
     * Zero makes the first tick report as soon as the clock reading is at least 30 minutes of
     * milliseconds past zero.
     */
    private long lastReportTimestamp = 0;

    /**
     * Makes repeated init calls do nothing.
     */
    private boolean inited = false;

    public static DeviceStateReporter i() {
        return Holder.INSTANCE;
    }

    private DeviceStateReporter() {
        LightEventBus.register(this);
    }

    public void init() {
        if (inited) {
            return;
        }
        inited = true;
        // The returned instance is discarded; the call only makes sure the UptimeHelper singleton
        // exists.
        UptimeHelper.i();
        // This records the traffic base snapshot; getTrafficBucket subtracts that base, so the
        // traffic helper must be initialised before any report reads traffic.
        TrafficStatisticHelper.i().init();
        Logger.d(TAG, "Device state reporter init finished.");
    }

    @LightEvent(eventId = CommonMessage.MESSAGE_CLOCK_SECOND, threadMode = LightEventBus.MODE_ASYNC_THREAD)
    private void onSecondChanged(Object o) {
        long now = TimeHelper.now();
        // Example: last report at 1,000,000 ms and now at 2,800,000 ms gives a difference of
        // 1,800,000, exactly 30 minutes, so it reports.
        long diff = now - lastReportTimestamp;
        // 距上次上报超过 30 分钟则再次上报
        if (diff >= TimeUnit.MINUTES.toMillis(30)) {
            // The timestamp is updated before sending, so a slow or failed request does not cause
            // a new send on the following ticks.
            lastReportTimestamp = now;
            submitDeviceState();
        }
    }

    public void submitDeviceState() {
        String userId = UserInfoProvider.userId();
        String enterpriseId = UserInfoProvider.enterpriseId();
        String token = UserInfoProvider.token();

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(enterpriseId) || TextUtils.isEmpty(token)) {
            // Resetting to zero lets the very next tick try again once login data becomes
            // available.
            lastReportTimestamp = 0L;
            return;
        }

        long appUptime = UptimeHelper.i().getAppTodayTotalUptime();
        long deviceUptime = UptimeHelper.i().getDeviceTodayTotalUptime();
        Bucket trafficBucket = TrafficStatisticHelper.i().getTodayTotalTrafficData();

        // Any negative figure skips this report without resetting the timer, so the next attempt
        // comes 30 minutes later.
        if (appUptime < 0 || deviceUptime < 0 || trafficBucket.getTxBytes() < 0
                || trafficBucket.getRxBytes() < 0) {
            return;
        }

        // The user id is sent as the deviceId parameter, and day is TimeHelper's timestamp for
        // today.
        HttpUtils.newTask()
                .get()
                .url(IndexUrlHelper.getHostPrefix() + "/statistics/logReport/app/state/runningInfo")
                .param("deviceId", userId)
                .param("enterpriseId", enterpriseId)
                .param("txTrafficData", trafficBucket.getTxBytes())
                .param("rxTrafficData", trafficBucket.getRxBytes())
                .param("deviceUpTime", deviceUptime)
                .param("appUpTime", appUptime)
                .param("freeMemory", Info.getDeviceAvailMemory())
                .param("freeStorage", Info.getDeviceAvailStorage())
                .param("netOffCount", OfflineCounter.getOfflineCount())
                .param("day", TimeHelper.getTodayTimestamp())
                .param("token", token)
                .exec(new StringCallback() {
                    // The callbacks only log the outcome; the report is never retried here.
                    @Override
                    protected void onResult(String response) {
                        Logger.d(TAG, "submitDeviceState: \n " + response);
                    }

                    @Override
                    protected void onError(int errorCode, Exception ex) {
                        Logger.e(TAG, "submitDeviceState: \n errorCode" + errorCode);
                    }
                });
    }

}
