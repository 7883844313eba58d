/*
 * RecyclerView adapter over a list of label/value pairs. addItems replaces the list and refreshes
 * everything, and onBindViewHolder fills each recycled row. For HideDataItem rows the value stays
 * hidden until that row is clicked.
 */
package com.britenia.sunday.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息列表的适配器（AboutActivity）：每行一个名称和一个值
 */
public class DeviceInfoAdapter extends RecyclerView.Adapter<DeviceInfoAdapter.VH> {

    /**
     * Owned by the adapter. Callers' lists are copied into it, so later changes to those lists do
     * not show.
     */
    private final List<DataItem> mDatas = new ArrayList<>();

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_info, parent, false);
        return new VH(root);
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        DataItem dataItem = mDatas.get(position);
        holder.label.setText(dataItem.label);
        holder.value.setText(dataItem.value);
        // A HideDataItem row shows its value only after the row is clicked. Views are reused, so
        // every bind sets both states.
        if (dataItem instanceof HideDataItem) {
            // A revealed value is hidden again whenever the row is rebound, for example after
            // scrolling off screen and back.
            holder.value.setVisibility(View.INVISIBLE);
            // Focusable lets the row be selected and clicked with a D-pad or keyboard as well as
            // by touch.
            holder.itemView.setFocusable(true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.value.setVisibility(View.VISIBLE);
                }
            });
        } else {
            holder.value.setVisibility(View.VISIBLE);
            holder.itemView.setFocusable(false);
            holder.itemView.setOnClickListener(null);
            // Passing null to setOnClickListener does not reset clickable, which an earlier
            // listener turned on, so it is cleared here.
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Replaces the whole list.
     */
    public void addItems(List<DataItem> items) {
        mDatas.clear();
        // A null list leaves the adapter empty, unlike NormalAdapter.addItems, which keeps the old
        // rows.
        if (items != null) {
            mDatas.addAll(items);
        }
        notifyDataSetChanged();
    }

    public static class DataItem {
        public String label;
        public String value;

        public DataItem(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * 值默认隐藏，点击该行后显示
     */
    public static class HideDataItem extends DataItem {

        public HideDataItem(String label, String value) {
            super(label, value);
        }
    }

    public static class VH extends RecyclerView.ViewHolder {
        public final TextView label;
        public final TextView value;

        public VH(View v) {
            super(v);
            this.label = (TextView) v.findViewById(R.id.tv_label);
            this.value = (TextView) v.findViewById(R.id.tv_value);
        }
    }
}
