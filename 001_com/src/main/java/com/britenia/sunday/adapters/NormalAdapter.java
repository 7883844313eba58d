/*
 * RecyclerView adapter for settings rows. Each DataItem gives a title, a subtitle, an action
 * string and an optional switch state, and addItems swaps in a new list. Clicks are routed to
 * onItemClicked, an empty hook that subclasses override to act on a row. The adapter itself never
 * changes item data or the switch.
 */
package com.britenia.sunday.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页列表的适配器（SettingActivity / SettingActivityV2）
 */
public class NormalAdapter extends RecyclerView.Adapter<NormalAdapter.VH> {

    private final List<DataItem> mDatas = new ArrayList<>();

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        DataItem dataItem = mDatas.get(position);
        // A null state marks a plain action item. INVISIBLE keeps the switch's space so all
        // cards line up.
        if (null == dataItem.state) {
            holder.switchItem.setVisibility(View.INVISIBLE);
        } else {
            holder.switchItem.setVisibility(View.VISIBLE);
            // The null check above keeps this unboxing from throwing. Setting the state on every
            // bind overwrites whatever a recycled view showed.
            holder.switchItem.setChecked(dataItem.state);
        }
        holder.title.setText(dataItem.title);
        holder.subTitle.setText(dataItem.subTitle);
        // The position is captured at bind time. This is valid because the list only changes
        // through addItems, which rebinds every row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(position, v, holder);
            }
        });
    }

    /**
     * Does nothing here. Overrides receive the bind-time adapter position, the clicked row view
     * and its holder, for example to toggle holder.switchItem.
     */
    protected void onItemClicked(int position, View v, VH holder) {

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With attachToRoot false, the parent's layout params apply to the row but it is not
        // added; RecyclerView attaches it later.
        View root = inflater.inflate(R.layout.setting_item_v2, parent, false);
        return new VH(root);
    }

    public void addItems(List<DataItem> items) {
        // A null or empty list is ignored and keeps the rows already shown. Otherwise the
        // whole list is replaced and every row is rebound.
        if (null == items || items.isEmpty()) {
            return;
        }
        mDatas.clear();
        mDatas.addAll(items);
        notifyDataSetChanged();
    }

    public static class DataItem {
        /**
         * index is the item's own number set by the caller and is separate from the adapter
         * position passed to onItemClicked.
         */
        public int index;
        public String title;
        public String subTitle;
        public String action;
        /**
         * Three states: null hides the switch, and TRUE or FALSE shows it checked or unchecked.
         */
        public Boolean state;

        /**
         * Leaves state null, so the item shows no switch.
         */
        public DataItem(int index, String title, String subTitle, String action) {
            this.index = index;
            this.title = title;
            this.subTitle = subTitle;
            this.action = action;
        }

        public DataItem(int index, String title, String subTitle, String action, Boolean state) {
            this.index = index;
            this.title = title;
            this.subTitle = subTitle;
            this.action = action;
            this.state = state;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class VH extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subTitle;
        public final Switch switchItem;

        public VH(View v) {
            super(v);
            // Ids bound to views of another type make these casts throw ClassCastException.
            // Missing ids leave null fields that fail at bind time.
            this.title = (TextView) v.findViewById(R.id.tv_title);
            this.subTitle = (TextView) v.findViewById(R.id.tv_sub_title);
            this.switchItem = (Switch) v.findViewById(R.id.switch_item);
        }
    }
}
