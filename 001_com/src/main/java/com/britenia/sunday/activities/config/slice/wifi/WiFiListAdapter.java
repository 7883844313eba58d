/*
 * Feeds WifiItem entries into a RecyclerView. setWiFiList replaces the backing list and redraws
 * every row, and onCreateViewHolder inflates one item_wifi row per holder. onBindViewHolder passes
 * each item to WifiListViewHolder.bindData along with a click callback, which reports the row's
 * position and item to the listener set through setOnItemClickListener.
 */
package com.britenia.sunday.activities.config.slice.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.R;

import java.util.ArrayList;
import java.util.List;

public class WiFiListAdapter<T extends WifiItem> extends RecyclerView.Adapter<WifiListViewHolder> {
    public interface OnItemClickListener{
        void onItemClicked(int position, WifiItem item);
    }

    private final Context context;
    /**
     * The adapter owns this list. setWiFiList copies the entries in rather than keeping the
     * caller's list, so later changes to that list are not seen here.
     */
    private List<T> wifiItemList = new ArrayList<>();
    private final WifiManager wifiManager;

    private OnItemClickListener listener;

    public WiFiListAdapter(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    public void setWiFiList(List<T> wiFiList) {
        this.wifiItemList.clear();
        this.wifiItemList.addAll(wiFiList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WifiListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_wifi, parent, false);
        // Makes each row focusable so it can be selected by key or focus navigation, not only by
        // touch.
        rootView.setFocusable(true);
        return new WifiListViewHolder<T>(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiListViewHolder holder, int position) {
        final WifiItem wifiItem = wifiItemList.get(position);
        holder.bindData(wifiItem, v -> listener.onItemClicked(position, wifiItem));
    }

    @Override
    public int getItemCount() {
        return wifiItemList.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }
}
