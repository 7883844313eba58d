/*
 * Shows the current connection state, network type and local IP, and lets the user continue only
 * when the server is reachable. onResume resets the labels, disables confirm and asks
 * NetworkScanner whether the server can be reached. Its callback fills the labels through helpers
 * that post to the UI thread. Confirm calls AppConfigActivity.next(), and the settings button
 * switches the activity to the Wi-Fi fragment.
 */
package com.britenia.sunday.activities.config.slice;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.common.NetTools;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.config.AppConfigActivity;
import com.britenia.sunday.net.NetworkScanner;

public class NetworkCheckFragment extends Fragment {

    private View btnToSetting;
    private View btnConfirm;
    private TextView tvNetState;
    private TextView tvNetType;
    private TextView tvNetIp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fg_network_checker, container, false);
        btnToSetting = viewRoot.findViewById(R.id.btn_to_setting);
        btnToSetting.setOnClickListener(v -> {
            openSettings();
        });
        btnConfirm = viewRoot.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(v -> goAhead());
        tvNetState = (TextView) viewRoot.findViewById(R.id.tv_net_state);
        tvNetType = (TextView) viewRoot.findViewById(R.id.tv_net_type);
        tvNetIp = (TextView) viewRoot.findViewById(R.id.tv_net_ip);

        // The scanner is initialised whenever the view is created, before onResume starts the
        // first check.
        NetworkScanner.i().init();
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking again on every resume picks up changes made while away, for example in system
        // settings.
        initNetInfo();
    }

    private void setBtnConfirmEnabled(boolean enabled) {
        // Posted to the UI thread because it is also called from inside the availability callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnConfirm.setEnabled(enabled);
            }
        });
    }

    private void initNetInfo() {
        tvNetState.setText("正在检查网络状态");
        tvNetType.setText("");
        tvNetIp.setText("");
        // Confirm stays off until a check reports the server reachable, so an earlier result
        // cannot be confirmed while a new check runs.
        setBtnConfirmEnabled(false);

        NetworkScanner.i().checkAvailable(available -> {

            // The local link is tested first. If it is gone, the availability answer is ignored
            // and confirm stays disabled from the reset above.
            if (!NetTools.isNetworkConnected(getActivity())) {
                setText(tvNetState, "连接断开");
                setText(tvNetType, "");
                setText(tvNetIp, "");
            } else {

                if (available) {
                    setText(tvNetState, "已连接，访问正常。");
                    setBtnConfirmEnabled(true);
                } else {
                    setText(tvNetState, "已连接，但无法访问服务器。");
                    setBtnConfirmEnabled(false);
                }

                String ip = NetTools.getLocalIp();
                NetTools.NetState netState = NetTools.getNetState(getActivity());

                // The type label depends on the transport: a Wi-Fi network named Home shows as
                // WiFi[Home], and any state other than the three listed shows --.
                switch (netState) {
                    case WIFI:
                        String ssid = NetTools.getConnectedWifiName(getActivity());
                        setText(tvNetType, String.format("WiFi[%s]", ssid));
                        break;
                    case ETHERNET:
                        setText(tvNetType, "有线网络");
                        break;
                    case MOBILE:
                        setText(tvNetType, "移动数据");
                        break;
                    default:
                        setText(tvNetType, "--");
                        break;
                }
                setText(tvNetIp, ip);
            }
        });
    }

    private void setText(TextView textView, String text) {
        getActivity().runOnUiThread(() -> textView.setText(text));
    }

    private void goAhead() {
        Activity activity = getActivity();
        // The instanceof test also fails when the fragment is detached and getActivity() returns
        // null, so nothing is called in that case.
        if (activity instanceof AppConfigActivity) {
            ((AppConfigActivity) activity).next();
        }
    }

    private void openSettings() {
        Activity activity = getActivity();
        if (activity instanceof AppConfigActivity) {
            ((AppConfigActivity) activity).toSetting();
        }
    }

}
