/*
 * Shows a read-only list of app and device details. onCreate inflates the layout, and initView
 * then connects a vertical RecyclerView with divider lines to a DeviceInfoAdapter. The adapter is
 * filled once with the rows that initData builds. onResume tags crash reports with the about scene
 * code each time the screen comes to the front.
 */
package com.britenia.sunday.activities;

import android.os.Build;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.common.NetTools;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.R;
import com.britenia.sunday.adapters.DeviceInfoAdapter;
import com.britenia.sunday.helper.Info;
import com.britenia.sunday.scene.SceneDef;
import com.britenia.sunday.version.AppVersion;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity {
    private RecyclerView rvAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        initView();
    }

    /**
     * The adapter is attached before the items are added. The list is built only once per
     * onCreate, so changing values such as the local IP show what they were at creation until the
     * activity is recreated.
     */
    private void initView() {
        rvAbout = (RecyclerView) findViewById(R.id.rv_about);

        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvAbout.setLayoutManager(manager);

        DeviceInfoAdapter adapter = new DeviceInfoAdapter();
        rvAbout.setAdapter(adapter);
        rvAbout.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        List<DeviceInfoAdapter.DataItem> datas = initData();
        adapter.addItems(datas);

    }

    /**
     * The order of the adds is the display order. The label-only rows with an empty value head the
     * app group and the device group.
     */
    private List<DeviceInfoAdapter.DataItem> initData() {
        List<DeviceInfoAdapter.DataItem> datas = new ArrayList<>();
        datas.add(new DeviceInfoAdapter.DataItem("应用信息", ""));
        datas.add(new DeviceInfoAdapter.DataItem("帐号信息（ID）:", Info.getAccoutInfo()));
        // Only this row uses the HideDataItem variant. The Build.ID row further down uses the same
        // label, so two rows read alike: this one holds the app version and the later one holds
        // the system build ID.
        datas.add(new DeviceInfoAdapter.HideDataItem("版本号:", AppVersion.getAppVersion()));
        datas.add(new DeviceInfoAdapter.DataItem("构建时间:", Info.getBuildDateAsString()));
        datas.add(new DeviceInfoAdapter.DataItem("内核版本:", Info.getEngine()));

        datas.add(new DeviceInfoAdapter.DataItem("设备信息", ""));
        datas.add(new DeviceInfoAdapter.DataItem("分辨率:", Info.getScreenSize()));
        // densityDpi is an int and DataItem takes strings, so it is converted; a density of 320
        // shows as "320".
        datas.add(new DeviceInfoAdapter.DataItem("DPI:", String.valueOf(getResources().getDisplayMetrics().densityDpi)));
        datas.add(new DeviceInfoAdapter.DataItem("本机IP:", NetTools.getLocalIp()));
        // build flavor check: the system version is hidden on the "dangbei" flavor
        if(!"huawei".equals("dangbei")) {
            datas.add(new DeviceInfoAdapter.DataItem("系统版本:", "Android " + Build.VERSION.RELEASE));
        }
        
        datas.add(new DeviceInfoAdapter.DataItem("运行内存:", Info.getMemInfo()));
        // Storage is measured for the path of the app's cache directory, which means the volume
        // that holds the app's internal data.
        datas.add(new DeviceInfoAdapter.DataItem("内部存储:", Info.getStorageInfo(getCacheDir().getAbsolutePath())));
        
        datas.add(new DeviceInfoAdapter.DataItem("LAN MAC地址:", NetTools.getLanMac()));
        datas.add(new DeviceInfoAdapter.DataItem("Wifi MAC地址:", NetTools.getWifiMac()));
        datas.add(new DeviceInfoAdapter.DataItem("PRODUCT:", Build.PRODUCT));
        datas.add(new DeviceInfoAdapter.DataItem("支持ABI:", Info.getSupportAbi()));
        datas.add(new DeviceInfoAdapter.DataItem("型号: ", Build.MODEL));
        // SDK_INT is shown as a plain number, so API level 29 appears as "29".
        datas.add(new DeviceInfoAdapter.DataItem("SDK: ", String.valueOf(Build.VERSION.SDK_INT)));
        datas.add(new DeviceInfoAdapter.DataItem("品牌:", Build.BRAND));

        datas.add(new DeviceInfoAdapter.DataItem("基板:", Build.BOARD));
        datas.add(new DeviceInfoAdapter.DataItem("设备标识:", Build.FINGERPRINT));
        datas.add(new DeviceInfoAdapter.DataItem("版本号:", Build.ID));
        datas.add(new DeviceInfoAdapter.DataItem("制造商:", Build.MANUFACTURER));


        datas.add(new DeviceInfoAdapter.DataItem("用户:", Build.USER));
        datas.add(new DeviceInfoAdapter.DataItem("硬件:", Build.HARDWARE));
        datas.add(new DeviceInfoAdapter.DataItem("主机地址:", Build.HOST));
        datas.add(new DeviceInfoAdapter.DataItem("版本类型:", Build.TYPE));
        datas.add(new DeviceInfoAdapter.DataItem("序列号:", Build.SERIAL));
        return datas;
    }

    /**
     * onResume runs every time the screen becomes visible again. The scene tag is therefore set
     * again after the user returns from other screens that may have set their own.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CrashReport.setUserSceneTag(this, SceneDef.ABOUT.getCode());
    }
}
