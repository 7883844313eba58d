/*
 * Collects debug text from anywhere in the app into static stores and renders it into one shared
 * TextView overlay about once per second while that view is visible. Writers call setDebugInfo,
 * setErrorInfoForJava, setTraceInfo or setTraceInfoForJava, and all of them drop their input while
 * VISIBLE is false. Keyed values go into debugInfo, and trace lines go into a list of at most 25
 * entries built from a recycling TraceInfo pool. A background thread waits on latch, runs
 * updateTips, then sleeps a second. onResume releases that thread when debug mode is on; when it
 * is off, onResume releases it once and then arms a fresh latch so the thread parks again.
 */
package com.britenia.sunday.activities.component;

import android.view.View;
import android.widget.TextView;

import com.britenia.common.TimeUtils;
import com.britenia.common.cache.CacheCompat;
import com.britenia.sunday.App;
import com.britenia.sunday.CommonMessage;
import com.britenia.sunday.R;
import com.britenia.sunday.helper.BrowserEngineHelper;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.Info;
import com.britenia.sunday.helper.LanguageHelper;
import com.britenia.sunday.helper.Preferences;
import com.britenia.sunday.helper.PrefrencesConfigHelper;
import com.britenia.sunday.helper.TimeHelper;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;
import com.britenia.sunday.version.AppVersion;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DebugTipsComponent {
    /**
     * Keyed entries shown as key:value, guarded by synchronizing on the map itself; LastError and
     * TraceInfo are keys with special handling.
     */
    static Map<String, String> debugInfo = new HashMap<>();
    /**
     * Static, so every instance shares the view set by the last constructor; onDestroy clears it
     * only when given this same view.
     */
    private static TextView tips;
    /**
     * Most recent trace lines, oldest first, capped at 25 by setTraceInfo and guarded by
     * synchronizing on the list.
     */
    private static List<TraceInfo> traces = new LinkedList<>();
    /**
     * Tracks whether the overlay is on screen; the setters read it to skip work while hidden, and
     * updateTips and onResume write it.
     */
    private static AtomicBoolean VISIBLE = new AtomicBoolean(false);

    static {
        new Thread("DEBUG_REFRESH_THREAD") {
            @Override
            public void run() {
                try {
                    // noinspection InfiniteLoopStatement
                    while (true) {
                        try {
                            // Blocks until onResume counts the current latch down; once a latch is
                            // released and not replaced, the loop runs every second.
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DebugTipsComponent.updateTips();
                        try {
                            // Sets the refresh rate to about once per second.
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // The field declared below has no initializer, so this value is kept; onResume counts it
        // down and may replace it.
        latch = new CountDownLatch(1);
    }

    private static CountDownLatch latch;

    /**
     * TraceInfo is refused because updateTips writes that key itself from the trace list;
     * LastError gets a [Web] prefix and a full timestamp before it is stored.
     */
    public static void setDebugInfo(String tag, String info) {
        if (!VISIBLE.get()) {
            return;
        }
        if ("TraceInfo".equals(tag)) {
            return;
        } else if ("LastError".equals(tag)) {
            info = String.format("[Web] %s %s", getFormattedTime("yyyy-MM-dd HH:mm:ss SSS"), info);
        }

        synchronized (debugInfo) {
            debugInfo.put(tag, info);
        }
    }

    /**
     * Registering lets MESSAGE_DEBUG_FLOAT_SWITCH reach switchDebugFloat; onDestroy unregisters.
     */
    public DebugTipsComponent(TextView tips) {
        DebugTipsComponent.tips = tips;
        LightEventBus.register(this);
    }

    public static CharSequence getFormattedTime(String format) {
        return TimeUtils.format(format, Calendar.getInstance());
    }

    /**
     * When the list passes 25 lines, the oldest is removed and returned to the TraceInfo pool, so
     * at most 25 lines are ever shown.
     */
    public static void setTraceInfo(String tag, String content) {
        if (!VISIBLE.get() || content == null || tag == null) {
            return;
        }
        TraceInfo t = TraceInfo.obtains(tag, content, System.currentTimeMillis());

        synchronized (traces) {
            traces.add(t);
            if (traces.size() > 25) {
                traces.remove(0).recycle();
            }
        }
    }

    /**
     * Reusable trace line: obtains takes one from pools or creates one, and recycle puts it back
     * after it leaves traces.
     */
    public static class TraceInfo {
        private static List<TraceInfo> pools = new LinkedList<>();
        private String tag;
        private String content;
        private long timestamp;

        private TraceInfo() {
        }

        private void setInfo(String tag, String content, long timestamp) {
            this.tag = tag;
            this.content = content;
            this.timestamp = timestamp;
        }

        public static TraceInfo obtains(String tag, String content, long timestamp) {
            TraceInfo tf;
            synchronized (pools) {
                if (pools.isEmpty()) {
                    tf = new TraceInfo();
                } else {
                    tf = pools.remove(0);
                }
            }
            tf.setInfo(tag, content, timestamp);
            return tf;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            Calendar ca = Calendar.getInstance();
            ca.setTimeInMillis(timestamp);
            builder.append(TimeUtils.format("HH:mm:ss SSS", ca));
            builder.append(" ");
            builder.append(tag);
            builder.append(" ");
            builder.append(content);
            // Caps each line at 70 characters: a 90-character line is cut to 67 and ends with
            // "...", giving 70.
            if (builder.length() > 70) {
                builder.setLength(67);
                builder.append("...");
            }
            return builder.toString();
        }

        /**
         * setTraceInfo calls this only after removing the entry from traces, so a pooled instance
         * is no longer displayed.
         */
        public void recycle() {
            synchronized (pools) {
                pools.add(this);
            }
        }
    }

    public static void setTraceInfoForJava(String info) {
        if (!VISIBLE.get()) {
            return;
        }
        DebugTipsComponent.setTraceInfo("[Java]", info);
    }

    /**
     * Overwrites the same LastError entry that setDebugInfo uses for Web errors, so only the
     * latest error of either kind is shown; this one uses the shorter MMdd HHmmss SSS timestamp.
     */
    public static void setErrorInfoForJava(String info) {
        if (!VISIBLE.get()) {
            return;
        }
        info = String.format("[Java] %s %s", getFormattedTime("MMdd HHmmss SSS"), info);
        synchronized (debugInfo) {
            debugInfo.put("LastError", info);
        }
    }

    /**
     * Reused buffer for the rendered text, written only by the refresh thread.
     */
    static final StringBuilder textInfo = new StringBuilder();
    /**
     * Maps preference keys to localized labels; keys not listed fall back to the item's own name,
     * and only the browser engine of this build is mapped.
     */
    private static Map<String, String> nameMapper = new HashMap<>();

    static {
        nameMapper.put("app.features.nativeplayer", LanguageHelper.getString(R.string.f_mediaplayer));
        nameMapper.put("app.features.transferserver", LanguageHelper.getString(R.string.f_proxy));
        nameMapper.put("app.features.scalarimage", LanguageHelper.getString(R.string.f_imgscalar));
        if (AppVersion.isX5Engine()) {
            nameMapper.put("app.features.x5browser", LanguageHelper.getString(R.string.f_x5));
        } else if (AppVersion.isXwalkEngine()) {
            nameMapper.put("app.features.xwalkbrowser", LanguageHelper.getString(R.string.f_xwalk));
        }

        nameMapper.put("app.debug.mode", LanguageHelper.getString(R.string.f_debug));
        nameMapper.put("app.features.customua", LanguageHelper.getString(R.string.f_customua));
        nameMapper.put("app.feature.bootstart", LanguageHelper.getString(R.string.f_booton));
        nameMapper.put("app.feature.exoplayer", LanguageHelper.getString(R.string.f_exo_player));
        nameMapper.put("app.feature.subprocesswebview", LanguageHelper.getString(R.string.f_daemon));
    }

    // Collects the debug information and shows it in the tips view
    private static void updateTips() {

        // A missing or hidden view turns VISIBLE off so the setters stop collecting, and this pass
        // is skipped.
        if (tips != null && tips.getVisibility() == View.VISIBLE) {
            VISIBLE.compareAndSet(false, true);
        } else {
            VISIBLE.set(false);
            return;
        }

        // Insertion-ordered, so the overlay lists account, index URL, switch lines, time and
        // system rows, then the collected debugInfo entries.
        Map<String, String> infos = new LinkedHashMap<>();
        String userName = CacheHelper.getCacheString("UserName");
        String enterName = CacheHelper.getCacheString("EnterpriseName");
        infos.put(LanguageHelper.getString(R.string.account), String.format("%s,  %s", userName, enterName));
        infos.put(LanguageHelper.getString(R.string.index), IndexUrlHelper.getIndexUrl());

        String key, name;
        List<PrefrencesConfigHelper.PrefrencesItem> items = PrefrencesConfigHelper.getPrefrences();
        StringBuilder vBuilder = new StringBuilder();
        int index = 0;
        // Packs switches four per line under keys starting with notitle, which are printed without
        // a title; 10 items give two full lines plus a notitlelast line holding the last 2.
        for (PrefrencesConfigHelper.PrefrencesItem item : items) {
            key = item.getKey();
            name = nameMapper.get(key) == null ? item.getName() : nameMapper.get(key);

            // The browser-engine switches show the engine's actual state instead of the stored
            // preference.
            boolean bOpen = Preferences.getConfig(key);
            if ("app.features.xwalkbrowser".equals(key)) {
                bOpen = BrowserEngineHelper.isXWalkEnabled();
            } else if ("app.features.x5browser".equals(key)) {
                bOpen = BrowserEngineHelper.isX5Enabled();
            }
            vBuilder.append(name);
            vBuilder.append(":");
            vBuilder.append(LanguageHelper.getString(bOpen ? R.string.switch_on : R.string.switch_off));
            vBuilder.append("  ");
            ++index;
            if (index % 4 == 0) {
                infos.put("notitle" + key, vBuilder.toString());
                vBuilder.setLength(0);
                index = 0;
            }
        }
        if (vBuilder.length() > 0) { // 最后一行补上
            infos.put("notitlelast", vBuilder.toString());
        }

        // Split entries only separate groups in the map; the render loop skips any entry whose
        // value equals split, ignoring case.
        infos.put("split1", "split");

        infos.put(LanguageHelper.getString(R.string.time), String.valueOf(getFormattedTime("yyyy-MM-dd HH:mm:ss SSS")));
        infos.put(LanguageHelper.getString(R.string.device_app_uptime), Info.getDeviceUpTime()
                + " \t|\t " + TimeUtils.formatDuration(TimeHelper.appUptime()));

        infos.put("CPU", Info.getProcessCpuUsage() + "%  " + Info.getCpuFreqs() + "\t|\t" + LanguageHelper.getString(R.string.app_mem) + ": " + Info.getAppMemInfo());
        infos.put(LanguageHelper.getString(R.string.app_mem_storage), Info.getMemInfo() + " \t|\t" + Info.getStorageInfo(CacheCompat.getStorageDir(App.i())));
        // Empty placeholder that fixes where SyncTime appears: a SyncTime entry in debugInfo
        // replaces this value through putAll but keeps this position.
        infos.put("SyncTime", "");

        infos.put("split2", "split");

        // trace
        infos.put("split3", "split");

        StringBuilder tbuilder = new StringBuilder();
        // Each TraceInfo renders through its toString, one per line after a leading newline.
        synchronized (traces) {
            int size = traces.size();
            for (int i = 0; i < size; i++) {
                tbuilder.append("\n");
                tbuilder.append(traces.get(i));
            }
        }

        synchronized (debugInfo) {
            // Stored as the TraceInfo entry, which the render loop prints without its key.
            debugInfo.put("TraceInfo", tbuilder.toString());

            infos.putAll(debugInfo);
        }
        textInfo.delete(0, textInfo.length());
        for (Map.Entry<String, String> entrie : infos.entrySet()) {
            if(entrie.getValue().equalsIgnoreCase("split")){
                continue;
            }
            if (entrie.getKey().startsWith("notitle")) {
                textInfo.append(entrie.getValue()).append("\n");
            } else if(entrie.getKey().startsWith("TraceInfo")){
                textInfo.append(entrie.getValue()).append("\n");
            } else {
                textInfo.append(entrie.getKey()).append(":").append(entrie.getValue()).append("\n");
            }
        }

        // setText must run on the UI thread. tips is checked again because onDestroy may have
        // cleared it in the meantime. It gets a copy, since the next pass rebuilds textInfo on this
        // thread, maybe while the UI thread is still reading it.
        final String text = textInfo.toString();
        App.i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tips != null) {
                    tips.setText(text);
                }
            }
        });
    }

    // 显示或隐藏
    public void onResume() {
        if (tips == null) {
            return;
        }

        // Debug mode comes from the stored app.debug.mode config. Turning it on counts the latch
        // down without replacing it, so the thread keeps refreshing every second.
        if (Preferences.nativeGetConfig("app.debug.mode")) {
            VISIBLE.set(true);
            tips.setVisibility(View.VISIBLE);
            tips.bringToFront();

            // notify debugtips thread
            try {
                latch.countDown();
            } catch (Exception ignored) {
            }
        } else {
            VISIBLE.set(false);
            tips.setVisibility(View.GONE);

            // notify debugtips thread
            try {
                // Turning it off releases the thread for one more pass, which sees the hidden view
                // and returns, then arms a new latch on which the thread waits.
                latch.countDown();
                latch = new CountDownLatch(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Dumps debugInfo only, one key-tab-value line each between asterisk rules; trace lines appear
     * only through the TraceInfo entry written by updateTips.
     */
    public static String getDebugInfo() {
        StringBuilder builder = new StringBuilder("*************************************************\n");
        Set<Map.Entry<String, String>> entries = null;
        synchronized (debugInfo) {
            // A copy, so a setter running on another thread cannot change the entries while they
            // are read below.
            entries = new HashMap<>(debugInfo).entrySet();
        }
        if (entries != null) {
            for (Map.Entry<String, String> entrie : entries) {
                builder.append(entrie.getKey());
                builder.append("\t");
                builder.append(entrie.getValue());
                builder.append("\n");
            }
        }
        builder.append("*************************************************");
        return builder.toString();
    }

    public void onDestroy(Object rootView) {
        // Ignores views other than the current one, so an older instance cannot clear a view that
        // a newer instance set.
        if (rootView != tips) {
            return;
        }
        tips = null;
        LightEventBus.unregister(this);
    }

    /**
     * Reapplies the debug-mode setting through onResume.
     */
    @LightEvent(eventId = CommonMessage.MESSAGE_DEBUG_FLOAT_SWITCH)
    public void switchDebugFloat(Object data) {
        onResume();
    }

}
