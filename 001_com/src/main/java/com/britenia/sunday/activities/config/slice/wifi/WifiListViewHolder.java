/*
 * Fills one item_wifi row from a WifiItem. The icon drawable depends on whether the network is
 * open, and its level is the signal strength on a 0 to 4 scale. The name shows the SSID, the state
 * text comes from WifiState, and the whole row gets the given click listener.
 */
package com.britenia.sunday.activities.config.slice.wifi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.R;

public class WifiListViewHolder<T extends WifiItem> extends RecyclerView.ViewHolder {
    private final ImageView ivWifiIcon;
    private final TextView tvWifiName;
    private final TextView tvWifiState;

    public WifiListViewHolder(@NonNull View itemView) {
        super(itemView);

        // These views are looked up once and reused on every bindData call as the holder is
        // recycled.
        ivWifiIcon = itemView.findViewById(R.id.iv_wifi_icon);
        tvWifiName = itemView.findViewById(R.id.tv_wifi_name);
        tvWifiState = itemView.findViewById(R.id.tv_wifi_state);
    }

    public void bindData(WifiItem wifiItem, View.OnClickListener onItemClickListener) {
        final boolean openSSID = wifiItem.isOpenSSID();

        if (openSSID) {
            ivWifiIcon.setImageResource(R.drawable.wifi_bar);
        } else {
            ivWifiIcon.setImageResource(R.drawable.wifi_bar_lo);
        }

        final int signalLevel = wifiItem.getSignalLevel(5);
        // getSignalLevel(5) yields 0 to 4, and setImageLevel hands that value to the drawable to
        // pick its level.
        ivWifiIcon.setImageLevel(signalLevel);

        final String ssid = wifiItem.getName();
        tvWifiName.setText(ssid);

        final WifiState wifiState = wifiItem.getWifiState();
        if (wifiState != null) {
            tvWifiState.setText(wifiState.getName());
        } else {
            tvWifiState.setText("");
        }

        itemView.setOnClickListener(onItemClickListener);
    }
}
