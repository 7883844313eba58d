/*
 * Shows a list of per-app network traffic, sorted by total bytes, plus a button that opens the
 * system data-usage screen. Each onResume runs a permission chain, checking the READ_PHONE_STATE
 * runtime permission and then the factory's own access check, before trafficMonitor loads data.
 * trafficMonitor scans installed packages that request INTERNET and reads received and sent byte
 * counts per uid from TrafficStatsFactory. Traffic for the system uid goes into one added system
 * row, and the sorted list goes to MainAdapter, which shows icon, label and formatted sizes. The
 * phoneStateDenied flag is set by the permission callback and read by the chain, so a refusal is
 * not requested again.
 */
package com.britenia.sunday.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.common.Logger;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.R;
import com.britenia.sunday.helper.factory.TrafficStatsFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrafficMonitorActivity extends BaseActivity {
    private static final String TAG = "TrafficMonitorActivity";

    private RecyclerView rvApps;
    private Button btnDataUsage;
    /**
     * At most one permission dialog is kept, because showPermissionTips can run on every resume
     * while access is still missing.
     */
    private AlertDialog dialog;
    private TrafficStatsFactory statsFactory;
    /**
     * Set only when the READ_PHONE_STATE request is refused and never cleared here, so later
     * resumes of this instance skip the request.
     */
    private boolean phoneStateDenied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic);
        rvApps = findViewById(R.id.rv_apps);
        btnDataUsage = findViewById(R.id.btn_data_usage);
        btnDataUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goDataUsage();
            }
        });
        // D-pad wiring: left, right and up keep focus on the button, and down moves into the list.
        btnDataUsage.setNextFocusLeftId(R.id.btn_data_usage);
        btnDataUsage.setNextFocusRightId(R.id.btn_data_usage);
        btnDataUsage.setNextFocusUpId(R.id.btn_data_usage);
        btnDataUsage.setNextFocusDownId(R.id.rv_apps);

        //设置RecyclerView获取焦点
        rvApps.requestFocus();
        rvApps.requestFocusFromTouch();
        // Up from the list returns to the button, and down keeps focus inside the list.
        rvApps.setNextFocusUpId(R.id.btn_data_usage);
        rvApps.setNextFocusDownId(R.id.rv_apps);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        rvApps.setItemAnimator(itemAnimator);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvApps.setLayoutManager(manager);

        // Kept for the life of the activity; it serves both the access check and the per-uid byte
        // reads.
        statsFactory = TrafficStatsFactory.getInstance(this);
    }

    private void goDataUsage() {
        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        // The explicit component decides which screen opens. If the device has no such activity,
        // startActivity throws and the toast is shown instead.
        ComponentName cName = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        intent.setComponent(cName);
        // Starts the settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(TrafficMonitorActivity.this, "无法启动。", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPermissionTips() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Not cancelable, so only the buttons close it. Negative finishes the page. Positive opens
        // usage-access settings, and the next onResume checks access again.
        dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("获取应用流量统计信息，需要您手动进行授权，点击确定以继续。")
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();

        // getButton only returns the buttons after show() has built the dialog, so restyling has
        // to come after it.
        int color = getResources().getColor(R.color.colorText);
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(color);
        button.setBackgroundResource(R.drawable.button_selector);
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(color);
        button.setBackgroundResource(R.drawable.button_selector);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from settings rechecks access and rebuilds the list
        // with a new adapter.
        checkPermissionAndPrepareData();
    }

    /**
     * Order matters: the READ_PHONE_STATE runtime permission first, then the factory's own access
     * check, and only then the data load. Each step stops the chain until it is granted. A denied
     * READ_PHONE_STATE is not asked again by this page, since the system's dialog resumes it.
     */
    private void checkPermissionAndPrepareData() {
        if (!checkReadPhoneStatePermission()) {
            if (!phoneStateDenied) {
                requestReadPhoneStatePermission();
            }
        } else if (!statsFactory.hasPermission()) {
            showPermissionTips();
        } else {
            trafficMonitor();
        }
    }

    private boolean checkReadPhoneStatePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestReadPhoneStatePermission() {
        // The request code must match the 1001 checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1001);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // An empty result array, as on an interrupted request, counts as a refusal. A grant
            // reruns the chain, which moves on to the factory check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionAndPrepareData();
            } else {
                phoneStateDenied = true;
                Toast.makeText(TrafficMonitorActivity.this, "应用没有得到授权，无法获取使用数据。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs synchronously on the main thread, doing a package scan and two byte reads per counted
     * package before the list is shown.
     */
    private void trafficMonitor() {
        final PackageManager pm = getPackageManager();
        final List<AppTraffic> listApps = new ArrayList<AppTraffic>();
        // A synthetic row for the system uid, built from a bare ApplicationInfo with only a name
        // and the launcher icon. It is added even if no system traffic is found, and it then shows
        // zero.
        final AppTraffic systemAppTraffic = new AppTraffic();
        ApplicationInfo systemInfo = new ApplicationInfo();
        systemInfo.name = "操作系统";
        systemInfo.icon = R.drawable.ic_launcher;
        systemAppTraffic.setAppInfo(systemInfo);
        listApps.add(systemAppTraffic);

        // GET_PERMISSIONS is what fills requestedPermissions. Without it the INTERNET filter below
        // would match nothing.
        int flags = PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_PERMISSIONS;
        List<PackageInfo> packinfos = pm.getInstalledPackages(flags);
        for (PackageInfo info : packinfos) {
            String[] premissions = info.requestedPermissions;
            if (premissions != null && premissions.length > 0) {
                for (String premission : premissions) {
                    if (Manifest.permission.INTERNET.equals(premission)) {
                        final int uid = info.applicationInfo.uid;
                        final long rx = statsFactory.getAllRxBytesByUid(uid);
                        final long tx = statsFactory.getAllTxBytesByUid(uid);
                        // Packages with no traffic in either direction are left out of the list.
                        if (rx + tx > 0) {
                            // Packages sharing the system uid all report the same uid totals, so
                            // each one overwrites the single system row instead of adding rows.
                            // For example, two such packages with rx 500 and tx 200 both leave
                            // that row at a total of 700.
                            if (uid == Process.SYSTEM_UID) {
                                Logger.i(TAG, "System App : " + info.packageName);
                                systemAppTraffic.setUpload(tx);
                                systemAppTraffic.setDownload(rx);
                            } else {
                                AppTraffic appTrafficModel = new AppTraffic();
                                appTrafficModel.setAppInfo(info.applicationInfo);
                                appTrafficModel.setDownload(rx);
                                appTrafficModel.setUpload(tx);
                                listApps.add(appTrafficModel);
                            }
                            // Leaves the permission loop once a package has been counted, so it
                            // adds at most one row.
                            break;
                        }
                    }
                }
            }
        }
        // Sorts in descending order of total using comparisons rather than subtraction, so long
        // totals cannot overflow the sign. For example, totals 700, 1200 and 0 become 1200, 700,
        // 0, and the sort is stable, so equal totals keep their scan order.
        Collections.sort(listApps, new Comparator<AppTraffic>() {
            @Override
            public int compare(AppTraffic o1, AppTraffic o2) {
                long total1 = o1.getTotal();
                long total2 = o2.getTotal();
                if (total2 > total1) {
                    return 1;
                } else if (total2 < total1) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        MainAdapter mainAdapter = new MainAdapter(listApps);
        rvApps.setAdapter(mainAdapter);
        mainAdapter.notifyDataSetChanged();
        // Focus is requested again after the adapter is replaced, so D-pad navigation starts in
        // the new list.
        rvApps.requestFocusFromTouch();
        rvApps.requestFocus();
    }

    private class MainAdapter extends RecyclerView.Adapter {
        PackageManager pm = getPackageManager();
        private final List<AppTraffic> listApps;

        private MainAdapter(List<AppTraffic> listApps) {
            this.listApps = listApps;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TrafficMonitorActivity.this).inflate(R.layout.traffic_item, parent, false);
            // Rows must be focusable for D-pad selection to move between them.
            view.setFocusable(true);
            return new MainHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AppTraffic trafficModel = listApps.get(position);
            MainHolder mainHolder = (MainHolder) holder;
            // Icon and label are resolved from the PackageManager at bind time, each time a row
            // scrolls into view.
            mainHolder.ivLauncher.setImageDrawable(trafficModel.getAppInfo().loadIcon(pm));
            mainHolder.tvName.setText((String) pm.getApplicationLabel(trafficModel.getAppInfo()));
            // formatFileSize turns the byte count into a locale-formatted size with units.
            mainHolder.tvTotal.setText("总流量：" + Formatter.formatFileSize(TrafficMonitorActivity.this, trafficModel.getTotal()));
            mainHolder.tvReceive.setText("\t下行：" + Formatter.formatFileSize(TrafficMonitorActivity.this, trafficModel.getDownload()));
            mainHolder.tvSend.setText("\t上行：" + Formatter.formatFileSize(TrafficMonitorActivity.this, trafficModel.getUpload()));
        }

        @Override
        public int getItemCount() {
            return listApps.size();
        }

        class MainHolder extends RecyclerView.ViewHolder {
            ImageView ivLauncher;
            TextView tvName;
            TextView tvTotal;
            TextView tvReceive;
            TextView tvSend;

            public MainHolder(View itemView) {
                super(itemView);
                ivLauncher = itemView.findViewById(R.id.iv_item_laucher);
                tvName = itemView.findViewById(R.id.tv_item_name);
                tvTotal = itemView.findViewById(R.id.tv_item_total);
                tvReceive = itemView.findViewById(R.id.tv_item_download);
                tvSend = itemView.findViewById(R.id.tv_item_send);
            }
        }
    }

    /**
     * Byte counts for one uid. The total is the sum of download and upload, and it is the sort key
     * and the first figure shown.
     */
    private class AppTraffic {
        private long download;
        private long upload;
        private ApplicationInfo appInfo;

        public long getTotal() {
            return download + upload;
        }

        public long getDownload() {
            return download;
        }

        public void setDownload(long download) {
            this.download = download;
        }

        public long getUpload() {
            return upload;
        }

        public void setUpload(long upload) {
            this.upload = upload;
        }

        public ApplicationInfo getAppInfo() {
            return appInfo;
        }

        public void setAppInfo(ApplicationInfo appInfo) {
            this.appInfo = appInfo;
        }
    }
}
