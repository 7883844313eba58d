/*
 * A debug screen shown inside the host through its proxy activity: it lists the loaded mini-app
 * plugins, shows the current work mode and, in debug mode only, offers a button that toggles the
 * "enableGrayPluginConfig" cache flag. start() can be called from any thread; it posts to the UI
 * thread an Intent that targets the host's proxy activity class and carries this class name and
 * the plugin id. onCreate then inflates the layout, runs initView and then initListData. That
 * order matters because initView assigns lvPlist and btnGraySwitch, which initListData and
 * switchGray read. Toggling the flag also clears mini-app files and asks the host app to restart.
 */
package com.britenia.sunday.plugin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.plugin.manager.R;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.base.CacheHelper;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.PluginBaseActivity;
import com.britenia.sunday.plugin.utils.CacheUtils;
import com.britenia.sunday.plugin.v2.MiniAppManager;
import com.britenia.sunday.plugin.v2.MiniAppPluginHolder;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;
import com.britenia.sunday.plugin.v2.storage.MiniAppFileMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PluginBaseActivity implements View.OnClickListener {

    /**
     * Assigned in initView; switchGray rewrites its label after each toggle.
     */
    private Button btnGraySwitch;
    /**
     * Assigned in initView and given its adapter in initListData, so it is null until initView has
     * run.
     */
    private ListView lvPlist;

    /**
     * Hands the base activity the loader that defined MyPlugin, which is the plugin's own loader
     * rather than the host's.
     */
    @Override
    protected ClassLoader getPluginClassLoader() {
        return MyPlugin.class.getClassLoader();
    }

    /**
     * Supplies the plugin's resources, so the layout and view ids used in this class are resolved
     * against the plugin package.
     */
    @Override
    protected Resources getPluginResources() {
        return MyPlugin.i().getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // Must come after initView, which assigns lvPlist.
        initListData();
    }

    @Override
    public void onClick(View v) {
        // Only the gray switch and the return button are handled; clicks from any other view are
        // ignored.
        int id = v.getId();
        switch (id) {
            case R.id.graySwitch:
                switchGray();
                break;
            case R.id.return_page:
                finish();
                break;
        }
    }


    private void switchGray() {

        // Any cached value other than "enabled" (case-insensitive), including null when the key
        // was never written, counts as disabled. So the first press stores "enabled", and the next
        // press stores "disabled".
        String pluginConfig = CacheUtils.getCacheAsString("enableGrayPluginConfig");
        if ("enabled".equalsIgnoreCase(pluginConfig)) {
            CacheUtils.cacheString("enableGrayPluginConfig", "disabled");
            btnGraySwitch.setText("开启灰度功能");
        } else {
            CacheUtils.cacheString("enableGrayPluginConfig", "enabled");
            btnGraySwitch.setText("关闭灰度功能");
        }

        // Stored mini-app files are cleared before the restart request is sent.
        MiniAppFileMgr.cleanAllFile();

        IPluginEnv pluginEnvObj = MyPlugin.i().getPluginEnvObj();
        // With no host app registered, the new flag is still stored but no restart is requested.
        IPlugin hostApp = pluginEnvObj.getPluginHostApp();
        if (hostApp != null) {
            // The restart request is a JSON command string whose "func" is "restartApp". It is
            // passed as the third argument of invoke, with the first two left null.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("func", "restartApp");
                jsonObject.put("args", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hostApp.invoke(null, null, jsonObject.toString());
        }
    }


    private void initView() {

        // The back button takes focus at start so that remote-control (D-pad) navigation has a
        // starting point.
        Button llBack = findViewById(R.id.return_page);
        llBack.setFocusable(true);
        llBack.requestFocus();
        llBack.requestFocusFromTouch();
        llBack.setOnClickListener(this);

        btnGraySwitch = findViewById(R.id.graySwitch);
        // The switch is shown only when the cached "app.debug.mode" flag is true. Its listener and
        // label are set in both cases.
        if (isDebugMode()) {
            btnGraySwitch.setFocusable(true);
            btnGraySwitch.setVisibility(View.VISIBLE);
        } else {
            btnGraySwitch.setVisibility(View.GONE);
        }

        btnGraySwitch.setOnClickListener(this);
        String pluginConfig = CacheUtils.getCacheAsString("enableGrayPluginConfig");
        // The label is picked by an exact, case-sensitive match on "enabled", unlike the
        // case-insensitive check in switchGray.
        btnGraySwitch.setText("enabled".equals(pluginConfig) ? "关闭灰度" : "开启灰度");


        //焦点设置
        btnGraySwitch.setNextFocusRightId(R.id.return_page);
        // Pointing a direction at the switch's own id keeps focus from leaving it that way. Right
        // moves to the back button and down moves to the list.
        btnGraySwitch.setNextFocusLeftId(R.id.graySwitch);
        btnGraySwitch.setNextFocusUpId(R.id.graySwitch);
        btnGraySwitch.setNextFocusDownId(R.id.lv_plist);

        lvPlist = findViewById(R.id.lv_plist);

        //返回遥控器设置
        llBack.setNextFocusDownId(R.id.lv_plist);
        // Up and right stay on the back button, left goes to the gray switch, and down goes to the
        // list.
        llBack.setNextFocusUpId(R.id.return_page);
        llBack.setNextFocusLeftId(R.id.graySwitch);
        llBack.setNextFocusRightId(R.id.return_page);

        //左右上下焦点区设置
        lvPlist.setNextFocusUpId(R.id.return_page);
        // Inside the list, focus can leave only upward, to the back button.
        lvPlist.setNextFocusDownId(R.id.lv_plist);
        lvPlist.setNextFocusLeftId(R.id.lv_plist);
        lvPlist.setNextFocusRightId(R.id.lv_plist);

        // 显示当前(主插件)工作模式
        TextView textWorkMode = findViewById(R.id.workMode);
        textWorkMode.setText(MiniAppManager.I.getWorkMode().getName());
    }


    private void initListData() {
        // Copies the id, name and version of each held mini-app into a PluginInfo row. An empty
        // holder gives an empty list.
        List<MiniAppPlugin> pluginList = MiniAppPluginHolder.getAll();

        List<PluginInfo> pluginInfos = new ArrayList<>();
        for (MiniAppPlugin plugin : pluginList) {
            String id = plugin.getAppId();
            String name = plugin.getName();
            String version = plugin.getVersion();
            PluginInfo pluginInfo = new PluginInfo(id, name, version);
            pluginInfos.add(pluginInfo);
        }

        PluginListAdapter listAdapter = new PluginListAdapter(pluginInfos);
        lvPlist.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Reads a cached boolean that defaults to false when it is absent.
     */
    private boolean isDebugMode() {
        return CacheHelper.getCacheBoolean(getSelf(), "app.debug.mode", false);
    }


    /**
     * Captures the class name and the proxy activity class on the calling thread, then builds and
     * sends the Intent on the UI thread.
     */
    public static void start() {
        final String clazzName = MainActivity.class.getName();
        final IPluginEnv pluginEnvObj = MyPlugin.i().getPluginEnvObj();
        final Class proxyActivityClass = pluginEnvObj.getProxyActivityClass(null);


        MyPlugin.i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = pluginEnvObj.getHostContext();
                // The Intent targets the host's proxy class, not this class. The extras tell it
                // which activity class to run and for which plugin id.
                Intent mIntent = new Intent(context, proxyActivityClass);
                mIntent.putExtra("activityClass", clazzName);
                mIntent.putExtra("pluginId", MyPlugin.i().id());
                // Needed because the host context may not be an Activity, and Android requires a
                // new task when starting an activity from such a context.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            }
        });
    }


    /**
     * An immutable row model holding the id, name and version strings of one mini-app, as read by
     * the adapter.
     */
    private class PluginInfo {
        private String id;
        private String name;
        private String version;


        public PluginInfo(String id, String name, String version) {
            this.id = id;
            this.name = name;
            this.version = version;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    class PluginListAdapter extends BaseAdapter {
        private final List<PluginInfo> pluginInfos;

        public PluginListAdapter(List<PluginInfo> pluginInfos) {
            this.pluginInfos = pluginInfos;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return pluginInfos == null ? 0 : pluginInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return pluginInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A layout is inflated only when no recycled view is offered. The vertical or
            // horizontal layout is chosen at inflation time, so recycled views keep the layout
            // they were created with.
            if (convertView == null) {
                int layout = R.layout.plugin_item;
                if (DeviceInfo.isVerticalScreen(getSelf())) {
                    layout = R.layout.plugin_item_v;
                }
                convertView = LayoutInflater.from(getSelf()).inflate(layout, null);
            }

            TextView tvIndex = convertView.findViewById(R.id.index);
            TextView tvPluginId = convertView.findViewById(R.id.pluginId);
            TextView tvPluginName = convertView.findViewById(R.id.pluginName);
            TextView tvPluginVer = convertView.findViewById(R.id.pluginVersion);

            PluginInfo item = (PluginInfo) getItem(position);
            // The index shown is 1-based, so position 0 shows "1".
            tvIndex.setText(String.valueOf(position + 1));
            tvPluginId.setText(item.getId());
            tvPluginName.setText(item.getName());
            tvPluginVer.setText(item.getVersion());
            return convertView;
        }
    }

}
