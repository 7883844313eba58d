/*
 * Extends the check row with a panel listing IP addresses, gateways and DNS servers taken from a
 * NetInfo. The parent constructor has already inflated connect_check_item when init runs, so init
 * can find the panel's text views.
 */
package com.britenia.sunday.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.sunday.R;
import com.britenia.sunday.netcheck.v2.common.NetInfo;

import java.util.List;

public class ConnectionCheckItemView extends CheckItemView {

    private ViewGroup connectInfo;
    private TextView tvDns;
    private TextView tvIp;
    private TextView tvGateway;

    public ConnectionCheckItemView(Context context) {
        this(context, null);
    }

    public ConnectionCheckItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectionCheckItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        connectInfo = findViewById(R.id.connection_info);
        tvDns = findViewById(R.id.tv_dns);
        tvIp = findViewById(R.id.tv_ip);
        tvGateway = findViewById(R.id.tv_gateway);
    }

    public void setConnectInfo(NetInfo info) {
        // A null info hides the panel with INVISIBLE rather than GONE, so it keeps its space and
        // the row height does not change.
        if (info == null) {
            connectInfo.setVisibility(View.INVISIBLE);
        } else {
            tvIp.setText(format(info.getIpList()));
            tvGateway.setText(format(info.getGatewayList()));
            tvDns.setText(format(info.getDnsList()));
            connectInfo.setVisibility(View.VISIBLE);
        }
    }

    private static String format(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        return String.join(", ", list);
    }

    @Override
    protected int getLayout() {
        return R.layout.connect_check_item;
    }
}
