/*
 * Dialog that acts as a tracker and shows each diagnose step as a row. Starting a check shows it
 * and clears old rows, each item start adds a loading row keyed by its name, and each finish
 * updates that row. A full success dismisses it. Rows are matched by the tasks' display names, so
 * those names and the literals tested here must stay equal.
 */
package com.britenia.sunday.netcheck.v2.tracker;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.britenia.sunday.BaseDialog;
import com.britenia.sunday.DesignResource;
import com.britenia.sunday.R;
import com.britenia.sunday.compat.DeviceCompat;
import com.britenia.sunday.netcheck.v2.common.NetInfo;
import com.britenia.sunday.views.CheckItemView;
import com.britenia.sunday.views.ConnectionCheckItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkDiagnoseDialog extends BaseDialog implements Tracker {
    private final Context mContext;
    private LinearLayout llCheckItemContainer;

    /**
     * A repeated name replaces the earlier entry, so its finish updates only the newest row.
     */
    private Map<String, CheckItemView> checkItemMap = new HashMap<>();

    public NetworkDiagnoseDialog(Context context) {
        this(context, R.style.Exit_Dialog_Style);
    }

    /**
     * Wraps the context so resources come from a DesignResource built on first request; the plain
     * context is kept for building rows.
     */
    public NetworkDiagnoseDialog(Context context, int themeResId) {
        super(new ContextWrapper(context) {
            private DesignResource mResources;

            @Override
            public Resources getResources() {
                if (mResources == null) {
                    mResources = new DesignResource(context, super.getResources());
                }
                return mResources == null ? super.getResources() : mResources;
            }
        }, themeResId);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        setCancelable(true);
    }

    private void initView() {
        setContentView(R.layout.network_diagnose);
        llCheckItemContainer = (LinearLayout) findViewById(R.id.ll_checkitem_container);
        findViewById(R.id.btn_to_setting).setOnClickListener(view -> DeviceCompat.I.openSettings());
    }

    @Override
    public void onStartChecking() {
        // Show comes first because the container is looked up in onCreate, which the first show
        // triggers; clearing then drops rows left from an earlier run.
        if (!isShowing()) {
            show();
        }
        llCheckItemContainer.removeAllViews();
        checkItemMap.clear();
    }

    @Override
    public void onCheckItem(String name) {
        CheckItemView checkItemView;
        // Must match the connection task's name to get the row that can show network details.
        if (TextUtils.equals("网络连接", name)) {
            checkItemView = new ConnectionCheckItemView(mContext);
        } else {
            checkItemView = new CheckItemView(mContext);
        }
        checkItemMap.put(name, checkItemView);
        llCheckItemContainer.addView(checkItemView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkItemView.setInfo("检查" + name);
        checkItemView.setLoading();
    }

    @Override
    public void onCheckItemFinished(String name, boolean success, Object data) {
        CheckItemView checkItemView = checkItemMap.get(name);
        // A finish for a name that was never started has no row and is dropped.
        if (checkItemView == null) {
            return;
        }
        checkItemView.setStateSuccess(success);
        if (success) {
            // Only the connection row with NetInfo data shows the type and details; for example,
            // type "WiFi" becomes the WiFi label after the name.
            if (checkItemView instanceof ConnectionCheckItemView && data instanceof NetInfo) {
                NetInfo netInfo = (NetInfo) data;
                checkItemView.setInfo(name + "正常：" + formatNetType(netInfo.getType()));
                ((ConnectionCheckItemView) checkItemView).setConnectInfo(netInfo);
            } else {
                checkItemView.setInfo(name + "正常");
            }
        } else {
            // A failed server check sends its HTTP code as an Integer, so a 503 reply shows that
            // number after the failure text.
            if (TextUtils.equals("服务器连接", name) && data instanceof Integer) {
                int connectionCode = (int) data;
                checkItemView.setInfo(name + "异常: " + connectionCode);
            } else {
                checkItemView.setInfo(name + "异常");
            }
        }
    }

    @Override
    public void onSuccess() {
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void reset() {
        // Dismisses without first checking isShowing, unlike onSuccess.
        dismiss();
    }

    /**
     * Joins the items with a comma and a space, for example [a, b] gives "a, b"; null or an empty
     * list gives an empty string.
     */
    public static String format(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        return String.join(", ", list);
    }

    /**
     * Turns a network type string into a display label; null or empty gives the error label, and
     * any unlisted value gives the not-connected label.
     */
    public static String formatNetType(String type) {
        if (TextUtils.isEmpty(type)) {
            return "错误";
        }
        switch (type) {
            case "WiFi": {
                return "WiFi网络";
            }
            case "Mobile": {
                return "移动网络";
            }
            case "Ethernet": {
                return "有线网络";
            }
            case "Other": {
                return "其他网络";
            }
            default:
                return "未连接网络";
        }
    }
}
