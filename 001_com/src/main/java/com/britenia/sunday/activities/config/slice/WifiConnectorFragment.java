/*
 * Lists nearby Wi-Fi networks, connects to the one the user taps, and advances setup once the
 * server is reachable. On resume it requests location permission and scans with WifiUtils. It
 * stores the raw results in latestScanResult and rebuilds the adapter list from them. Each rebuild
 * finds the connected network and runs NetworkScanner's availability check. On success, that check
 * caches the guide-finished flag and calls AppConfigActivity.next() after one second. Tapping an
 * open network connects directly, while other networks collect a passphrase through
 * PassphraseDialog first. A ConnectListener writes each connection stage into the tapped item's
 * state. Network-change events on LightEventBus, received between onResume and onStop, trigger
 * another rebuild.
 */
package com.britenia.sunday.activities.config.slice;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.common.NetTools;
import com.britenia.libs.EasyPermission;
import com.britenia.libs.GrantResult;
import com.britenia.libs.NextAction;
import com.britenia.libs.NextActionType;
import com.britenia.libs.PermissionRequestListener;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.AlertDialog;
import com.britenia.sunday.App;
import com.britenia.sunday.CommonMessage;
import com.britenia.sunday.R;
import com.britenia.sunday.Toast;
import com.britenia.sunday.activities.config.AppConfigActivity;
import com.britenia.sunday.activities.config.slice.wifi.WiFiListAdapter;
import com.britenia.sunday.activities.config.slice.wifi.WifiItem;
import com.britenia.sunday.activities.config.slice.wifi.WifiState;
import com.britenia.sunday.compat.DeviceCompat;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.ibus.LightEventBus;
import com.britenia.sunday.ibus.annotations.LightEvent;
import com.britenia.sunday.net.NetworkScanner;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.connect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.connect.ConnectionSuccessListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiConnectorFragment extends Fragment {

    private static final String LOG_TAG = "WifiConnectorFragment";
    private RecyclerView rvWifiList;
    private Button btnToSetting;
    private View btnRefresh;
    private TextView tvLoadingWifi;
    private WiFiListAdapter<WifiItem> adapter;

    /**
     * Holds the raw results of the latest scan. It is replaced wholesale on each scan and read
     * again whenever the list is rebuilt, including after a network-change event that runs no new
     * scan.
     */
    List<ScanResult> latestScanResult = new ArrayList<ScanResult>();

    private Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissionAndScanWifi();
        // Paired with the unregister in onStop, so events arrive from each resume until the next
        // stop.
        LightEventBus.register(this);
    }

    @LightEvent(eventId = CommonMessage.MESSAGE_NETWORK_CHANGE)
    public void onNetworkChanged(Object connected) {

        XLog.Log.i(LOG_TAG, "on network changed: connected = " + connected);
        // Only a true Boolean payload goes on; null and false, meaning a lost connection, leave
        // the list unchanged.
        if (connected == null || !(Boolean) connected) {
            return;
        }

        Toast.makeText(getActivity(), "网络已连接, 正在检查是否可用", Toast.LENGTH_SHORT).show();
        // Rebuilds from the stored scan rather than scanning again, then checks server access
        // again.
        updateWifiList();
    }

    @Override
    public void onStop() {
        super.onStop();
        LightEventBus.unregister(this);
    }

    private void updateWifiList() {

        XLog.Log.i(LOG_TAG, "update WifiList");
        // The adapter list is replaced before the search, so the connected item found below is the
        // same object the adapter shows, and its state change appears on the next refresh.
        List<WifiItem> wifis = filterScanResults(latestScanResult);
        adapter.setWiFiList(wifis);
        WifiItem connectedItem = null;
        for (WifiItem item : wifis) {
            if (item.getWifiState() == WifiState.CONNECTED) {
                connectedItem = item;
                break;
            }
        }
        // Runs even when no listed network is connected and item is null, for example on a wired
        // link, so setup can still advance.
        checkNetworkAvailable(connectedItem);
    }

    private void checkNetworkAvailable(final WifiItem item) {

        XLog.Log.i(LOG_TAG, "check network AVAILABLE -> " + item);
        NetworkScanner.i().checkAvailable((available) -> {
            XLog.Log.i(LOG_TAG, "checkAvailable callback " + available);

            // Success caches the guide flag itself, so next() finishes the activity even if no
            // Wi-Fi item matched.
            if (available) {
                if (item != null) {
                    item.updateState(WifiState.CONNECTED_SUCCESS);
                }
                CacheHelper.cache("app_guide_finished", true);
                // After 1000 ms, next() decides where to go, and with the flag cached it finishes
                // with RESULT_OK.
                goAhead(1000L);
            } else if (item != null) {
                item.updateState(WifiState.CONNECTED_NOT_AVAILABLE);
            }

            // The state changes above happen on the callback's thread, while the toast and adapter
            // refresh are posted to the UI thread.
            getActivity().runOnUiThread(() -> {

                if (available) {
                    Toast.makeText(getActivity(), "网络已连接, 服务器访问正常", Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            });

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.fg_network_setting, container, false);
        rvWifiList = (RecyclerView) viewRoot.findViewById(R.id.rv_wifi_list);

        btnToSetting = (Button) viewRoot.findViewById(R.id.btn_to_setting);
        btnToSetting.setOnClickListener(v -> {
            // Hands off to DeviceCompat.I.openSettings(). When the activity resumes afterwards, it
            // runs next() again and this fragment scans again.
            DeviceCompat.I.openSettings();
        });

        btnRefresh = viewRoot.findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(v -> {
            // Refresh goes through the same permission check as resume, so a revoked permission is
            // requested again.
            checkPermissionAndScanWifi();
        });

        tvLoadingWifi = (TextView) viewRoot.findViewById(R.id.tv_loading_wifi);

        initWifiListView();
        return viewRoot;
    }

    private void checkPermissionAndScanWifi() {

        // Only ACCESS_FINE_LOCATION is requested. When a rationale is needed, the dialog below
        // decides whether the request continues.
        EasyPermission.with(getActivity())
                .addPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .addRequestPermissionRationaleHandler(Manifest.permission.ACCESS_FINE_LOCATION,
                        (permission, showRationale, action) -> {
                            // 弹出对话框提醒
                            makeRationaleDialog(showRationale, action);
                        })
                .request(new PermissionRequestListener() {
                    @Override
                    public void onGrant(Map<String, GrantResult> results) {
                        GrantResult grantResult = results.get(Manifest.permission.ACCESS_FINE_LOCATION);
                        // Any result other than GRANT leaves the list as it is and starts no scan.
                        if (grantResult == GrantResult.GRANT) {// 授权成功
                            startScan();
                        }
                    }

                    @Override
                    public void onCancel(String permission) {
                        // Cancelling the request closes the whole setup activity, not just this
                        // fragment.
                        getActivity().finish();
                    }
                });
    }

    private void makeRationaleDialog(boolean showRationale, NextAction action) {

        // The dialog is not cancelable, so the user has to press one of its two buttons.
        new AlertDialog.Builder(getActivity())
                .setTitle("定位权限申请")
                .setCancelable(false)
                .setMessage("获取设备周围的WiFi信息，需要使用设备位置权限，请授予应用位置访问权限后继续")
                .setNegativeButton("拒绝", (dialogInterface, which) -> {
                    // STOP ends the permission request.
                    action.next(NextActionType.STOP);
                    dialogInterface.cancel();
                })
                .setPositiveButton("去授权", (dialogInterface, which) -> {
                    // With showRationale true the request is resumed. When it is false, the
                    // request is not resumed, and EasyPermission.openAppDetailSettings is called
                    // instead so the permission can be granted by hand.
                    if (showRationale) {
                        action.next(NextActionType.NEXT);
                    } else {// 跳转手动授权
                        EasyPermission.openAppDetailSettings(getActivity(), DeviceCompat.I);
                    }
                    dialogInterface.dismiss();
                }).show();
    }

    private void startScan() {

        XLog.Log.i(LOG_TAG, "start scan ...");
        // When results arrive, the list is rebuilt, which also starts a server check. Then the
        // loading label is hidden, the list is shown and refresh is enabled again.
        WifiUtils.withContext(getApplicationContext()).scanWifi(scanResults -> {

            XLog.Log.i(LOG_TAG, "onScanResults " + scanResults);
            latestScanResult.clear();
            latestScanResult.addAll(scanResults);
            updateWifiList();

            // 刷新完成
            tvLoadingWifi.setText("");
            tvLoadingWifi.setVisibility(View.GONE);
            rvWifiList.setVisibility(View.VISIBLE);
            btnRefresh.setEnabled(true);
        }).start();

        // Refresh stays disabled until results arrive, so this button cannot start a second scan
        // meanwhile.
        btnRefresh.setEnabled(false);
        // The loading label replaces the list only while the adapter is empty, as on the first
        // scan, so a refresh keeps the previous list on screen.
        if (adapter != null && adapter.getItemCount() <= 0) {
            tvLoadingWifi.setText("正在获取WIFI列表");
            tvLoadingWifi.setVisibility(View.VISIBLE);
            rvWifiList.setVisibility(View.GONE);
            rvWifiList.clearFocus();
        }
    }

    private void initWifiListView() {
        adapter = new WiFiListAdapter<WifiItem>(getActivity());
        rvWifiList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
        rvWifiList.setLayoutManager(layoutManager);
        rvWifiList.setVisibility(View.GONE);
        tvLoadingWifi.setVisibility(View.VISIBLE);
        tvLoadingWifi.setText("");

        // Each click builds a listener bound to that item and its position, so every callback
        // updates only the tapped row.
        adapter.setOnItemClickListener((position, wifiItem) -> {

            ConnectListener connectListener = new ConnectListener() {
                @Override
                public void onStart() {
                    wifiItem.updateState(WifiState.CONNECTING);
                    adapter.notifyItemChanged(position);
                }

                @Override
                public void success() {
                    wifiItem.updateState(WifiState.CONNECTED);
                    adapter.notifyItemChanged(position);

                    XLog.Log.i(LOG_TAG, "connect wifi success.");
                }

                @Override
                public void failed(ConnectionErrorCode code) {
                    // Library error codes map onto item states, and any code not listed becomes
                    // CONNECT_ERROR.
                    switch (code) {
                        case USER_CANCELLED:
                            wifiItem.updateState(WifiState.CONNECT_USER_CANCEL);
                            break;
                        case TIMEOUT_OCCURRED:
                            wifiItem.updateState(WifiState.CONNECT_TIMEOUT);
                            break;
                        case AUTHENTICATION_ERROR_OCCURRED:
                            wifiItem.updateState(WifiState.CONNECT_AUTH_ERROR);
                            break;
                        default:
                            wifiItem.updateState(WifiState.CONNECT_ERROR);
                            break;
                    }
                    adapter.notifyItemChanged(position);
                }
            };

            // 连接中或已连接时不再发起连接
            WifiState state = wifiItem.getWifiState();
            // Failed states such as CONNECT_TIMEOUT or CONNECT_AUTH_ERROR still pass this test, so
            // tapping again retries.
            if (state != WifiState.CONNECTING && state != WifiState.CONNECTED) {
                // Open networks connect with an empty passphrase, and all others go through the
                // dialog first.
                if (wifiItem.isOpenSSID()) {
                    goConnect(wifiItem.getName(), "", connectListener);
                } else {
                    toPassphraseInput(wifiItem.getName(), connectListener);
                }
            }
        });
    }

    /**
     * Adds a start notice to the library's success and failure callbacks, so the row can show
     * CONNECTING before the result arrives.
     */
    public interface ConnectListener extends ConnectionSuccessListener {
        void onStart();
    }

    private void goAhead(long delay) {
        // The activity is looked up when the delayed task runs. If the fragment has been detached
        // by then, getActivity() is null and nothing happens.
        App.i().runOnUiThreadDelay(() -> {
            Activity activity = getActivity();
            if (activity instanceof AppConfigActivity) {
                ((AppConfigActivity) activity).next();
            }
        }, delay);
    }

    private List<WifiItem> filterScanResults(List<ScanResult> list) {
        List<WifiItem> filterList = new ArrayList<WifiItem>();
        Set<String> names = new HashSet<>();

        String connectedWifiName = NetTools.getConnectedWifiName(getActivity());

        for (ScanResult r : list) {
            // Entries with an empty SSID are dropped and only the first result for each SSID is
            // kept. For example, SSIDs A, empty, A, B give two items, A and B.
            if (TextUtils.isEmpty(r.SSID) || names.contains(r.SSID)) {
                continue;
            }
            names.add(r.SSID);
            WifiItem item = new WifiItem(r);
            filterList.add(item);
            // An item is marked connected when its name equals the one NetTools reports. A null
            // connected name matches nothing, since empty SSIDs were already skipped.
            if (TextUtils.equals(connectedWifiName, r.SSID)) {
                item.updateState(WifiState.CONNECTED);
            }
        }
        return filterList;
    }

    private void toPassphraseInput(String ssid, ConnectListener listener) {

        PassphraseDialog dialog = new PassphraseDialog(getActivity());
        dialog.setSSID(ssid);
        dialog.setPassphraseTextCallback(new PassphraseDialog.PassphraseTextCallback() {
            @Override
            public void onPassphrase(String passphrase) {
                goConnect(ssid, passphrase, listener);
            }

            // Cancelling the dialog leaves the item's state unchanged and starts no connection.
            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    private void goConnect(String ssid, String passphrase, ConnectListener listener) {

        // onStart runs before the request, so the row shows CONNECTING at once, and the same
        // listener then receives success or failure.
        listener.onStart();
        WifiUtils.withContext(getApplicationContext())
                .connectWith(ssid, passphrase)
                .onConnectionResult(listener)
                .start();
    }

}
