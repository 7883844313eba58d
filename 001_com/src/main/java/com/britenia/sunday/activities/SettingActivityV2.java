/*
 * Shows the app's settings as a grid of tiles and runs the action behind each tile. On create,
 * buildData merges toggle rows from PrefrencesConfigHelper with fixed action rows, hides advanced
 * rows when the cached "hideAdvanceConfig" flag is set, and sorts them by index. initRecyclerView
 * then hands that shared items list to a NormalAdapter, whose click handler either starts a screen
 * or dialog or flips a preference. Actions that change stored URLs, login data, caches or
 * reload-flagged preferences finish with killAndRestart, which restarts the app after a short
 * toast. Layout sizes go through an AutoSize resource wrapper chosen by screen orientation.
 */
package com.britenia.sunday.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.britenia.common.FileUtil;
import com.britenia.common.Logger;
import com.britenia.common.cache.CacheCompat;
import com.britenia.lib.easyview.AutoSize;
import com.britenia.lib.easyview.AutoSizeResourceWrapper;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.HostPlugin;
import com.britenia.sunday.R;
import com.britenia.sunday.adapters.NormalAdapter;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.DataCleanHelper;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.PlatformHelper;
import com.britenia.sunday.helper.Preferences;
import com.britenia.sunday.helper.PrefrencesConfigHelper;
import com.britenia.sunday.scene.SceneDef;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.webview.AndroidWebView;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivityV2 extends BaseActivity {
    private static final String TAG = "SettingActivityV2";
    /**
     * Shared between buildData, which rebuilds it in place, and the adapter callbacks, which look
     * rows up by adapter position, so both must see the same list.
     */
    private List<NormalAdapter.DataItem> items = new ArrayList<>();
    private RecyclerView rvSettingGrid;
    private NormalAdapter adapter;

    /**
     * Static and shared by all instances; the constructor values are the design widths used for
     * landscape (1920) and portrait (1080) screens.
     */
    private static AutoSize autoSizeHorizontal = new AutoSize(1920f, true);
    private static AutoSize autoSizeVertical = new AutoSize(1080f, true);
    private AutoSizeResourceWrapper mResources;

    @Override
    public Resources getResources() {
        // Built lazily on the first call, so the orientation is read only once per activity
        // instance and later calls reuse the same wrapper.
        if (mResources == null) {
            mResources = new AutoSizeResourceWrapper(super.getResources(), App.isVerticalScreen() ? autoSizeVertical : autoSizeHorizontal);
        }
        return mResources == null ? super.getResources() : mResources;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tags crash reports raised while this screen is in front with the settings scene code.
        CrashReport.setUserSceneTag(this, SceneDef.SETTINGS.getCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_v2);
        rvSettingGrid = (RecyclerView) findViewById(R.id.rv_settings_grid);
        // buildData must fill items before initRecyclerView passes the list to the adapter,
        // otherwise the grid starts empty.
        buildData();
        initRecyclerView();
    }

    /**
     * Action keys removed from the list while "hideAdvanceConfig" is true; it holds both
     * preference keys and fixed action names.
     */
    private static final List<String> excludeItem = new ArrayList<>();

    static {
        excludeItem.clear();
        excludeItem.add("app.feature.subprocesswebview");
        excludeItem.add("app.features.xwalkbrowser");
        excludeItem.add("app.feature.bootstart");
        excludeItem.add("app.feature.exoplayer");
        excludeItem.add("restore_entrance_setting");
        excludeItem.add("entrance_setting");
        excludeItem.add("traffic_usage_page");
        excludeItem.add("app_plugin_list");
    }

    private int spanCount() {
        // Two columns in portrait and four in landscape; the same value feeds the layout manager
        // and the spacing decoration so their row math agrees.
        return App.isVerticalScreen() ? 2 : 4;
    }

    private void buildData() {
        // Cleared first because refreshList calls this again on the same list.
        items.clear();
        List<PrefrencesConfigHelper.PrefrencesItem> prefrences = PrefrencesConfigHelper.getPrefrences();
        for (PrefrencesConfigHelper.PrefrencesItem item : prefrences) {
            // With the system engine, the xwalkbrowser toggle is skipped entirely, whatever the
            // advanced-row flag says.
            if (AppVersion.isSystemEngine() && "app.features.xwalkbrowser".equalsIgnoreCase(item.getKey())) {
                continue;
            }
            boolean state = Preferences.getConfig(item.getKey());
            // The preference subtitle is a format string whose %s receives "开启" (on) or "关闭" (off)
            // from the stored state; the preference key doubles as the row's action.
            NormalAdapter.DataItem dataItem = new NormalAdapter.DataItem(item.getIndex(), item.getName(), String.format(item.getSubTitle(), state ? "开启" : "关闭"), item.getKey(), state);
            items.add(dataItem);
        }
        // Fixed rows carry their own sort index, so after sorting, indices 10, 20 and 30 place
        // these before any preference row with a larger index, and 9999 puts system settings near
        // the end.
        items.add(new NormalAdapter.DataItem(10, "设备信息", "查看设备信息", "device_info"));
        items.add(new NormalAdapter.DataItem(20, "清空缓存", "清空应用缓存文件，再次运行应用可能会耗费更多流量", "clear_app_data"));
        items.add(new NormalAdapter.DataItem(30, "退出登录", "再次进入应用时需要重新输入账号和密码", "user_logout"));
        items.add(new NormalAdapter.DataItem(6000, "流量使用情况", "应用流量使用情况", "traffic_usage_page"));
        items.add(new NormalAdapter.DataItem(7000, "插件列表", "应用加载的插件列表", "app_plugin_list"));
        items.add(new NormalAdapter.DataItem(8000, "入口地址设置", "设置应用入口地址，当前：" + IndexUrlHelper.getIndexUrl(), "entrance_setting"));
        items.add(new NormalAdapter.DataItem(8010, "清空入口地址设置", "还原应用默认加载的网络地址", "restore_entrance_setting"));
        items.add(new NormalAdapter.DataItem(9999, "系统设置", "进入系统设置", "system_setting"));
        if ("huawei".equals("shafa")) {
            items.add(new NormalAdapter.DataItem(10000, "隐私政策", "查看隐私政策", "privacy_info"));
        }

        // A missing cache entry counts as true, so advanced rows start hidden until the four-left
        // key sequence flips the flag.
        boolean hideAdvanceConfig = CacheHelper.getCacheBoolean("hideAdvanceConfig", true);
        if (hideAdvanceConfig) {
            // Removal goes through the iterator because removing from items directly during a
            // for-each loop would throw ConcurrentModificationException.
            Iterator<NormalAdapter.DataItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                NormalAdapter.DataItem item = iterator.next();
                if (excludeItem.contains(item.getAction())) {
                    iterator.remove();
                }
            }
        }
        // Sorts ascending by index; Collections.sort is stable, so rows with equal indices keep
        // the order they were added in.
        Collections.sort(items, new Comparator<NormalAdapter.DataItem>() {
            @Override
            public int compare(NormalAdapter.DataItem o1, NormalAdapter.DataItem o2) {
                if (o1.getIndex() > o2.getIndex())
                    return 1;
                if (o1.getIndex() < o2.getIndex())
                    return -1;
                return 0;
            }
        });
    }

    private void initRecyclerView() {
        // Set LayoutManager based on provided value
        int spanCount = spanCount();
        GridLayoutManager manager = new GridLayoutManager(this, spanCount);
        adapter = new NormalAdapter() {
            @Override
            public void onBindViewHolder(VH holder, int position) {
                super.onBindViewHolder(holder, position);
                NormalAdapter.DataItem dataItem = items.get(position);
                if (dataItem == null) {
                    return;
                }
                // Only the device-info row gets the hidden key-sequence listener; its counters
                // live in the listener object, so a new bind starts them again from zero.
                if ("device_info".equals(dataItem.action)) {
                    holder.itemView.setOnKeyListener(new View.OnKeyListener() {
                        private int leftCounter = 0;
                        private int upCounter = 0;

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Counters change only on key release, so each press counts once even
                            // though onKey also sees the matching ACTION_DOWN.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                switch (keyCode) {
                                    // Up and left reset each other, and any other key resets both,
                                    // so only unbroken runs count.
                                    case KeyEvent.KEYCODE_DPAD_UP:
                                        leftCounter = 0;
                                        upCounter++;
                                        break;
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        upCounter = 0;
                                        leftCounter++;
                                        break;
                                    default:
                                        leftCounter = 0;
                                        upCounter = 0;
                                        break;
                                }
                            }
                            // Four releases of up in a row, e.g. UP, UP, UP, UP, open
                            // DeviceBindingActivity; UP, UP, LEFT, UP leaves upCounter at 1.
                            if (upCounter >= 4) {
                                upCounter = 0;
                                startDeviceActivity();
                            }
                            // Four left releases in a row invert "hideAdvanceConfig" and rebuild
                            // the list, showing or hiding the rows in excludeItem.
                            if (leftCounter >= 4) {
                                leftCounter = 0;
                                boolean hide = CacheHelper.getCacheBoolean("hideAdvanceConfig", true);
                                CacheHelper.cache("hideAdvanceConfig", !hide);
                                refreshList();
                            }
                            // Returns false so the key event still reaches normal focus handling
                            // and the D-pad keeps moving between tiles.
                            return false;
                        }
                    });
                }
            }

            @Override
            protected void onItemClicked(int position, View v, VH holder) {
                super.onItemClicked(position, v, holder);
                NormalAdapter.DataItem item = items.get(position);
                // Matches on the row's action string; any action not listed here is taken to be a
                // preference key and toggled by handleConfig.
                switch (item.action) {
                    case "system_setting": // 系统设置
                        openSysSettings();
                        return;
                    case "traffic_usage_page": // 打开流量监测页面
                        openTrafficUsagePage();
                        return;
                    case "entrance_setting": // 入口地址设置
                        setIndexUrl();
                        return;
                    case "restore_entrance_setting": // 清空入口地址设置
                        clearEntranceSetting();
                        return;
                    case "user_logout": // 退出登录
                        logout();
                        return;
                    case "clear_app_data": // 清理数据
                        clearCache();
                        return;
                    case "device_info": // 设备详情
                        showDeviceAbout();
                        return;
                    case "app_plugin_list": // 应用插件列表
                        showPluginList();
                        return;
                    case "privacy_info": //隐私政策
                        showPrivacyInfo();
                        break;
                    default:
                        handleConfig(item.action, holder);
                }
            }

            private void handleConfig(String key, VH holder) {
                // switchConfig's result decides whether anything changes; on false the switch,
                // subtitle and stored state stay as they were.
                boolean ret = Preferences.switchConfig(key);
                if (ret) {
                    boolean state = Preferences.getConfig(key);
                    PrefrencesConfigHelper.PrefrencesItem prefrencesItem = PrefrencesConfigHelper.getPrefrencesItem(key);
                    holder.switchItem.setChecked(state);
                    // The row's item keeps the new state and subtitle, so a rebind shows them too.
                    NormalAdapter.DataItem dataItem = items.get(holder.getAdapterPosition());
                    dataItem.state = state;
                    dataItem.subTitle = String.format(prefrencesItem.getSubTitle(), state ? "开启" : "关闭");
                    holder.subTitle.setText(dataItem.subTitle);
                    Toast.makeText(App.i(), String.format(prefrencesItem.getName() + "：%s", state ? "开启" : "关闭"), Toast.LENGTH_SHORT).show();
                    // Preferences flagged for reload only take effect after a restart, so the app
                    // restarts right after the toast.
                    if (prefrencesItem.getReload()) {
                        killAndRestart();
                    }
                }
            }
        };

        // Set layout manager to position the items
        rvSettingGrid.setLayoutManager(manager);
        // Spacing depends on spanCount to know which tiles sit in the last row.
        rvSettingGrid.addItemDecoration(new SpacesItemDecoration(spanCount));
        // Attach the adapter to the recyclerview to populate items
        rvSettingGrid.setAdapter(adapter);
        // Items are handed over after the adapter is attached to the RecyclerView.
        adapter.addItems(items);
    }


    // 系统设置
    private void openSysSettings() {
        try {
            // Opens the system settings screen; the try/catch covers devices where nothing handles
            // this intent, showing a "launch failed" toast instead of crashing.
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "启动失败。", Toast.LENGTH_SHORT).show();
        }
    }

    // 流量检测页面
    private void openTrafficUsagePage() {
        Intent intent = new Intent(this, TrafficMonitorActivity.class);
        startActivity(intent);
    }

    private void showPrivacyInfo() {
        // 显示 隐私政策
        WebView wvPrivacy = new AndroidWebView(this);
        // The dialog is shown before its size is set, because setting window attributes on an
        // already-shown dialog is what lets the 75% width and height take effect here.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setCancelable(true)
                .setView(wvPrivacy).show();

        // Uses the AutoSize-wrapped resources; on a 1920x1080 display this gives a 1440x810
        // dialog.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //获取屏幕宽、高用
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;

        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
        layoutParams.width = (int) (widthPixels * .75f); //宽高可设置具体大小
        layoutParams.height = (int) (heightPixels * .75f);
        alertDialog.getWindow().setAttributes(layoutParams);

        WebSettings webSettings = wvPrivacy.getSettings();
        // LOAD_NO_CACHE makes the page load from the network each time instead of from the WebView
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        // The minimum font size takes pixels, so 18dp is converted with dp2px.
        webSettings.setMinimumFontSize(dp2px(18));
        wvPrivacy.loadUrl("https://m.company.example/privacy.html");
        // Focus moves into the WebView so D-pad input scrolls the page.
        wvPrivacy.requestFocus();
    }

    private void showPluginList() {
        HostPlugin.startPluginList();
    }

    private void refreshList() {
        buildData();
        // Refills the adapter from the rebuilt items list after the hide flag changes.
        adapter.addItems(items);
    }

    private void startDeviceActivity() {
        Intent intent = new Intent(this, DeviceBindingActivity.class);
        startActivity(intent);
    }

    private void showDeviceAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void clearCache() {
        //清理缓存
        // 清理文件缓存
        File dir = CacheCompat.getCacheDir(App.i(), "http_cache");
        // The two named cache directories keep the directory itself and drop its contents, while
        // the directories below are deleted whole.
        FileUtil.clearDir(dir);
        File zlzpFileCacheDir = CacheCompat.getCacheDir(App.i(), "zlzpProxy");
        FileUtil.clearDir(zlzpFileCacheDir);

        File[] cacheDirs = new File[]{
                App.i().getDir("bugly", Activity.MODE_PRIVATE),
                App.i().getDir("crashrecord", Activity.MODE_PRIVATE),
                App.i().getDir("textures", Activity.MODE_PRIVATE),
                App.i().getDir("webview", Activity.MODE_PRIVATE),
                App.i().getDir("xwalkcore", Activity.MODE_PRIVATE),
                App.i().getDir("zlzp-miniapp-dir", Activity.MODE_PRIVATE), // 小程序缓存目录
                App.i().getDir("manager-working-dir", Activity.MODE_PRIVATE), // 升级时用的工作目录
                App.i().getDir("manager-update-dir", Activity.MODE_PRIVATE), // 升级器目录
                App.i().getCacheDir(), // cache目录
                App.i().getFilesDir(), // files目录
                App.i().getDatabasePath("tmp").getParentFile(), // database目录
        };

        // Each delete has its own try/catch, so a failure on one directory is logged and the rest
        // are still removed.
        for (File cacheDir : cacheDirs) {
            try {
                FileUtil.delete(cacheDir);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }
        // External cache is cleared after the internal directories.
        DataCleanHelper.cleanExternalCache(App.i());

        // 清除小程序缓存
        IManager miniAppManager = ManagerPluginLoader.I.getPluginManager();
        // The mini-app cache is cleared only when the manager plugin is loaded; the request is a
        // JSON string with func set to "clearMiniAppCache".
        if (null != miniAppManager) {
            JSONObject req = new JSONObject();
            try {
                req.put("func", "clearMiniAppCache");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            miniAppManager.invoke(null, null, req.toString());
        }
        // Restarts so the app comes back up on the emptied directories instead of running on state
        // loaded before they were deleted.
        killAndRestart();
    }

    private void setIndexUrl() {
        final List<String> allPlatform = PlatformHelper.getAllPlatform();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(new ArrayAdapter<String>(SettingActivityV2.this, R.layout.list_item, R.id.tv_text, allPlatform),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // which is the tapped row in the adapter, and it indexes the same
                        // allPlatform list, so the platform key matches the label shown.
                        final String key = allPlatform.get(which);
                        final PlatformHelper.Triple<String, String, String> urlsByKey = PlatformHelper.getUrlsByKey(key);
                        // An unknown platform key shows a "system error" toast and leaves the
                        // stored URLs and the running app untouched.
                        if (null == urlsByKey) {
                            Toast.makeText(SettingActivityV2.this, "系统错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The three URLs are stored under separate cache keys, first as the
                        // entrance, second as the message and third as the preload address; the
                        // restart makes them take effect.
                        CacheHelper.cache("entrance_url", urlsByKey.first);
                        CacheHelper.cache("message_url", urlsByKey.second);
                        CacheHelper.cache("preload_url", urlsByKey.third);
                        Toast.makeText(SettingActivityV2.this, "设置入口地址:" + urlsByKey.first, Toast.LENGTH_SHORT).show();
                        killAndRestart();
                    }
                });
        builder.setTitle(R.string.menu_title_dialog);
        builder.setCancelable(true);
        builder.show();
    }

    private void clearEntranceSetting() {
        // All three URL keys are overwritten together, matching what setIndexUrl writes, and the
        // app restarts to load with them.
        CacheHelper.cache("entrance_url", "");
        CacheHelper.cache("message_url", "");
        CacheHelper.cache("preload_url", "");
        killAndRestart();
    }


    private void logout() {
        // Removes the cached enterprise and user identity and the token, then web storage, before
        // restarting.
        CacheHelper.removeCache("EnterpriseId");
        CacheHelper.removeCache("UserId");
        CacheHelper.removeCache("UserName");
        CacheHelper.removeCache("EnterpriseName");
        CacheHelper.removeCache("token");
        File xwalkcore = getDir("xwalkcore", Activity.MODE_PRIVATE);
        // Crosswalk keeps page local storage under Default/Local Storage in its private directory,
        // and that folder is deleted here.
        File localStorage = new File(xwalkcore.getAbsolutePath() + "/Default/Local Storage");
        FileUtil.delete(localStorage);
        File filesDir = getFilesDir();
        File mozilla = new File(filesDir, "mozilla");
        FileUtil.clearDir(mozilla);
        File webviewDir = getDir("webview", Activity.MODE_PRIVATE);
        FileUtil.delete(webviewDir);
        File cacheDir = getCacheDir();
        FileUtil.clearDir(cacheDir);
        killAndRestart();
    }

    private void killAndRestart() {
        // The toast shows first, and the restart is scheduled 1000 ms later so the message can
        // appear before the process goes away.
        Toast.makeText(this, R.string.notice_reload_app_toast, Toast.LENGTH_SHORT).show();
        delayRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.restart();
            }
        }, 1000);
    }

    public int dp2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.0, 15dp gives
        // 30.5 and then 30.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Gives each tile 15dp padding on the left and right and 30dp below, except tiles in the last
     * row, which get no bottom space; being an inner class lets it use the activity's dp2px.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Computed once when the decoration is built, using the activity's resources at that
         * moment.
         */
        private final int paddingHorizontal = dp2px(15);
        private final int spaceVertical = dp2px(30);
        private final int spanCount;

        SpacesItemDecoration(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int itemPosition = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            // Uses the adapter's total count, not the number of visible children, so the last-row
            // check holds while scrolling.
            boolean lastRow = isLastRow(parent, itemPosition, spanCount, itemCount);
            outRect.set(
                    paddingHorizontal,
                    0,
                    paddingHorizontal,
                    lastRow ? 0 : spaceVertical);
        }

        private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                // Rows are found by rounding up; with 13 items and 4 columns, lines is 4, and
                // position 12 gives 12/4+1 = 4, so it is in the last row, while position 11 gives
                // 3.
                int lines = childCount % spanCount == 0 ? childCount / spanCount : childCount / spanCount + 1;
                return lines == pos / spanCount + 1;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
                if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                    // For a vertical staggered grid, the count is cut down to whole rows, and any
                    // position past that cut is treated as the last row; with 13 items and 4
                    // columns, only position 12 qualifies.
                    childCount = childCount - childCount % spanCount;
                    if (pos >= childCount)// 如果是最后一行，则不需要绘制底部
                        return true;
                } else {
                    // For a horizontal staggered grid, a position counts when its next index is a
                    // multiple of spanCount, e.g. positions 3 and 7 with 4 spans.
                    return (pos + 1) % spanCount == 0;
                }
            }
            return false;
        }


    }
}
