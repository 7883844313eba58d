/*
 * Builds and runs a settings screen whose rows come from two sources: the configured preference
 * toggles and a fixed set of actions such as device info, cache clearing, logout, entrance URL
 * selection and system settings. buildData fills the shared items list, and initRecyclerView hands
 * that same list to the adapter. Both the bind and click callbacks look rows up in items by
 * adapter position, so items must stay in the order the adapter shows. Most actions write to
 * CacheHelper or delete files and then restart the app through killAndRestart.
 */
package com.britenia.sunday.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.britenia.common.FileUtil;
import com.britenia.common.Logger;
import com.britenia.common.cache.CacheCompat;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.R;
import com.britenia.sunday.adapters.NormalAdapter;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.DaemonClient;
import com.britenia.sunday.helper.IndexUrlHelper;
import com.britenia.sunday.helper.PlatformHelper;
import com.britenia.sunday.helper.Preferences;
import com.britenia.sunday.helper.PrefrencesConfigHelper;
import com.britenia.sunday.helper.RestartHelper;
import com.britenia.sunday.helper.ScreenOrientationHelper;
import com.britenia.sunday.scene.SceneDef;
import com.britenia.sunday.version.AppVersion;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SettingActivity extends BaseActivity {
    private static final String TAG = "SettingActivity";

    /**
     * Created once in initRecyclerView and reused by refreshList, so refreshList must not run
     * before onCreate has finished.
     */
    private NormalAdapter adapter;
    private RecyclerView rvSettings;

    /**
     * Shared between buildData, which rebuilds it in place, and the adapter callbacks, which index
     * it by row position.
     */
    private List<NormalAdapter.DataItem> items = new ArrayList<>();

    /**
     * Actions removed from the list while the cached hideAdvanceConfig flag is true, which is its
     * default when unset.
     */
    private static final List<String> excludeItem = new ArrayList<>();

    static {
        excludeItem.add("app.features.xwalkbrowser");
        excludeItem.add("restore_entrance_setting");
        excludeItem.add("entrance_setting");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        rvSettings = (RecyclerView) findViewById(R.id.rv_settings);

        // buildData must run first because initRecyclerView passes the filled items list to the
        // adapter.
        buildData();
        initRecyclerView();
        Logger.i(TAG, "orientation " +ScreenOrientationHelper.getOrientation(this));
    }

    private void switchExoPlayer() {
        // Toggles the stored flag; any stored value other than the exact string "false" is treated
        // as on, so the next call stores "false".
        String orig = CacheHelper.getCacheString("exo_player_enabled", "false");
        if ("false".equals(orig)) {
            CacheHelper.cache("exo_player_enabled", "true");
            Toast.makeText(this, "exo_player_enabled: true", Toast.LENGTH_SHORT).show();
        } else {
            CacheHelper.cache("exo_player_enabled", "false");
            Toast.makeText(this, "exo_player_enabled: false", Toast.LENGTH_LONG).show();
        }
    }

    private void switchDebuguMask() {
    }

    private void buildData() {
        // Cleared first so that a rebuild from refreshList replaces the rows instead of appending
        // duplicates.
        items.clear();
        List<PrefrencesConfigHelper.PrefrencesItem> prefrencesItems = PrefrencesConfigHelper.getPrefrences();
        for(PrefrencesConfigHelper.PrefrencesItem prefrencesItem: prefrencesItems) {
            // With the system engine, the xwalk browser toggle is skipped here, whatever the
            // hideAdvanceConfig flag says.
            if(AppVersion.isSystemEngine() && "app.features.xwalkbrowser".equalsIgnoreCase(prefrencesItem.getKey())){
                continue;
            }
            // Each preference subtitle is a format template with one placeholder, filled with the
            // on or off label taken from the preference's current value.
            items.add(new NormalAdapter.DataItem(prefrencesItem.getIndex(), prefrencesItem.getName(),
                    String.format(prefrencesItem.getSubTitle(), Preferences.getConfig(prefrencesItem.getKey())?"开启":"关闭"),
                    prefrencesItem.getKey()));
        }

        // Fixed rows get explicit indexes so the sort below can place them among the preference
        // rows, which carry their own indexes.
        items.add(new NormalAdapter.DataItem(10, "设备信息","查看设备信息", "device_info"));
        items.add(new NormalAdapter.DataItem(20, "清空缓存", "清空应用缓存文件，再次运行应用可能会耗费更多流量", "clear_app_data"));
        items.add(new NormalAdapter.DataItem(30, "退出登录", "再次进入应用时需要重新输入账号和密码", "user_logout"));
        items.add(new NormalAdapter.DataItem(8000, "入口地址设置", "设置应用入口地址，当前：" + IndexUrlHelper.getIndexUrl(), "entrance_setting"));
        items.add(new NormalAdapter.DataItem(8010, "清空入口地址设置", "还原应用默认加载的网络地址", "restore_entrance_setting"));
        items.add(new NormalAdapter.DataItem(9999, "系统设置", "进入系统设置", "system_setting"));
        // With the default of true, the entrance URL rows and the xwalk toggle stay hidden until
        // the hidden D-pad gesture on the device info row flips the flag.
        boolean hideAdvanceConfig = CacheHelper.getCacheBoolean("hideAdvanceConfig", true);
        if (hideAdvanceConfig) {
            // An explicit iterator is used so rows can be removed while the list is being walked.
            Iterator<NormalAdapter.DataItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                NormalAdapter.DataItem di = iterator.next();
                if (excludeItem.contains(di.getAction())) {
                    iterator.remove();
                }
            }
        }

        // Sorts rows by ascending index. Collections.sort is stable, so rows with equal indexes
        // keep their insertion order, with preference rows ahead of fixed rows. For example, a
        // preference with index 15 ends up between device info (10) and clear cache (20).
        Collections.sort(items, new Comparator<NormalAdapter.DataItem>() {
            @Override
            public int compare(NormalAdapter.DataItem o1, NormalAdapter.DataItem o2) {
                if (o1.getIndex() > o2.getIndex()) {
                    return 1;
                }
                else if(o1.getIndex() < o2.getIndex()) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });
    }

    private void initRecyclerView() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new NormalAdapter() {
            @Override
            public void onBindViewHolder(VH vh, int position) {
                super.onBindViewHolder(vh, position);
                // The row is looked up in the activity's own list by position, which only works
                // while that list is the one the adapter displays.
                DataItem currItem = SettingActivity.this.items.get(position);
                if (currItem == null) {
                    return;
                }
                if ("device_info".equals(currItem.action)) {
                    // A new listener is attached on every bind of this row, so its counters start
                    // from zero after each rebind.
                    vh.itemView.setOnKeyListener(new View.OnKeyListener() {
                        private int leftCounter = 0;
                        private int rightCounter = 0;
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                            // Counters change only on key release, but both thresholds below are
                            // checked for every event.
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                switch (keyCode) {
                                    // A left press resets the right streak and extends the left
                                    // one. Any other key resets both, so only an unbroken run of
                                    // one direction counts.
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        rightCounter = 0;
                                        leftCounter ++;
                                        break;
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        leftCounter = 0;
                                        rightCounter ++;
                                        break;
                                    default:
                                        rightCounter = 0;
                                        leftCounter = 0;
                                        break;
                                }
                            }

                            // Four consecutive right releases open the device binding screen, and
                            // the streak restarts at zero.
                            if (rightCounter >= 4) {
                                rightCounter = 0;
                                startDeviceActivity();
                            }

                            // Four consecutive left releases flip hideAdvanceConfig and rebuild
                            // the list, showing or hiding the excluded rows.
                            if (leftCounter >= 4) {
                                leftCounter = 0;
                                CacheHelper.cache("hideAdvanceConfig", !CacheHelper.getCacheBoolean("hideAdvanceConfig", true));
                                refreshList();
                            }
                            // Returning false leaves the key unconsumed, so normal focus movement
                            // and click handling still happen.
                            return false;
                        }
                    });
                }
            }

            @Override
            protected void onItemClicked(int position, View view, VH vh) {
                super.onItemClicked(position, view, vh);
                DataItem currItem = SettingActivity.this.items.get(position);
                // Fixed actions are matched by name. Every other action is treated as a preference
                // key and toggled.
                switch (currItem.action) {
                    case "system_setting":
                        startSystemSettings();
                        break;
                    case "entrance_setting":
                        setIndexUrl();
                        break;
                    case "restore_entrance_setting":
                        clearEntranceSetting();
                        break;
                    case "user_logout":
                        logout();
                        break;
                    case "clear_app_data":
                        clearCache();
                        break;
                    case "device_info":
                        showDeviceAbout();
                        break;
                    default:
                        handleConfig(currItem.action, vh);
                        break;
                }
            }

            private void handleConfig(String key, VH vh) {
                // The row is only updated when switchConfig reports success.
                if(Preferences.switchConfig(key)) {
                    boolean switchValue =  Preferences.getConfig(key);
                    PrefrencesConfigHelper.PrefrencesItem prefrencesItem = PrefrencesConfigHelper.getPrefrencesItem(key);
                    // The current adapter position is used instead of a captured position, because
                    // the holder may have been rebound to another row.
                    DataItem currItem = SettingActivity.this.items.get(vh.getAdapterPosition());
                    // Kept in the row's item too, so a rebind shows the new subtitle.
                    currItem.subTitle = String.format(prefrencesItem.getSubTitle(), switchValue?"开启":"关闭");
                    vh.subTitle.setText(currItem.subTitle);
                    Toast.makeText(App.i(), String.format(prefrencesItem.getName() + "：%s", switchValue?"开启":"关闭"), Toast.LENGTH_SHORT).show();

                    // Preferences marked as needing a reload restart the app right after the toast
                    // is shown.
                    if (prefrencesItem.getReload()) {
                        killAndRestart();
                    }
                }
            }
        };
        rvSettings.setLayoutManager(linearLayoutManager);
        rvSettings.setAdapter(adapter);
        rvSettings.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));//添加分割线
        // The adapter is filled only after the layout manager and decoration are set on the
        // RecyclerView.
        adapter.addItems(items);
    }

    private void refreshList() {
        // Rebuilds items in place and gives the same list to the adapter again, so the filter flag
        // and preference values are read fresh.
        buildData();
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
        // Only the http_cache directory is cleared here. The restart that follows makes the app
        // run without those cached files.
        File currentCacheDir = CacheCompat.getCacheDir(App.i(), "http_cache");
        FileUtil.clearDir(currentCacheDir);
        killAndRestart();
    }

    private void setIndexUrl() {
        // The same list backs both the dialog rows and the lookup, so the index passed to onClick
        // maps directly to a platform key.
        final List<String> allPlatforms = PlatformHelper.getAllPlatform();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(new ArrayAdapter<String>(SettingActivity.this, R.layout.list_item, R.id.tv_text, allPlatforms), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                PlatformHelper.Triple<String, String, String> urls = PlatformHelper.getUrlsByKey(allPlatforms.get(which));
                // An unknown key shows an error toast and returns without saving anything or
                // restarting.
                if (urls == null) {
                    Toast.makeText(SettingActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Of the looked-up triple, only the first two values are stored: the entrance URL
                // and the message URL.
                CacheHelper.cache("entrance_url", urls.first);
                CacheHelper.cache("message_url", urls.second);
                Toast.makeText(SettingActivity.this, "设置入口地址:" + urls.first, Toast.LENGTH_SHORT).show();

                killAndRestart();
            }
        });

        builder.setTitle(R.string.menu_title_dialog);
        builder.setCancelable(true);
        builder.show();
    }

    private void startSystemSettings() {
        try {
            // NEW_TASK launches the system settings in their own task. A failure to start, such as
            // no matching activity, only shows a toast.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "启动失败。", Toast.LENGTH_SHORT).show();
        }
    }

    private void clearEntranceSetting() {
        // Both stored URLs are overwritten instead of removed, and then the app restarts to pick
        // up the change.
        CacheHelper.cache("entrance_url", "");
        CacheHelper.cache("message_url", "");
        killAndRestart();
    }

    private void logout() {
        // Removes the cached identity and token entries before the web storage is cleared, so a
        // restart finds no logged-in user.
        CacheHelper.removeCache("EnterpriseId");
        CacheHelper.removeCache("UserId");
        CacheHelper.removeCache("UserName");
        CacheHelper.removeCache("EnterpriseName");
        CacheHelper.removeCache("token");

        //清理xwalkview缓存
        File pathXwalkView = this.getDir("xwalkcore", Activity.MODE_PRIVATE);
        // Context.getDir creates the directory if it is missing, so the derived paths can always
        // be built. Deletion is left to FileUtil.
        String pathStringXwalkView =pathXwalkView.getAbsolutePath();
        File localStorageXwalkView = new File(pathStringXwalkView + "/Default/Local Storage");
        FileUtil.delete(localStorageXwalkView);
        File filesDir = this.getFilesDir();
        File mozillaDir = new File(filesDir, "mozilla");
        FileUtil.clearDir(mozillaDir);

        //清理systemwebview缓存
        File pathWebview = this.getDir("webview", Activity.MODE_PRIVATE);
        String pathStringWebview = pathWebview.getAbsolutePath();
        File localStorageWebview = new File(pathStringWebview + "/Local Storage");
        FileUtil.delete(localStorageWebview);
        File cacheDir = this.getCacheDir();
        // The whole app cache directory is cleared, which includes the http_cache contents that
        // clearCache also empties.
        FileUtil.clearDir(cacheDir);

        killAndRestart();
    }

    private void killAndRestart() {
        // The toast is shown immediately. The restart is queued through delayRunOnUiThread with a
        // delay of 1000, giving the toast a chance to appear first.
        Toast.makeText(this, R.string.notice_reload_app_toast, Toast.LENGTH_SHORT).show();
        delayRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The daemon restart request and the RestartHelper call both run before exitApp
                // ends the current process.
                DaemonClient.I.reStartApp();
                RestartHelper.restart(SettingActivity.this);
                exitApp();
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tags crash reports with the settings scene code each time the screen returns to the
        // foreground.
        CrashReport.setUserSceneTag(this, SceneDef.SETTINGS.getCode());
    }
}
