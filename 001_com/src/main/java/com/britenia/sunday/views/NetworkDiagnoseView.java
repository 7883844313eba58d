/*
 * Shows a full-screen dialog that reports network diagnosis in two stages: the local link (Wi-Fi
 * or wired) and then the server connection labelled zlzp. It implements
 * NetworkChecker.NetworkDiagnoseCallback, and each callback sets the two state fields and then
 * redraws through showNetworkState and showZlzpState, always network first. A retry hint is tied
 * to device uptime: during the first minute after boot a runnable polls every second and hides the
 * hint once that minute has passed. The button opens a device-specific network settings screen. A
 * sequence of D-pad key releases, tracked in a static shift register, opens
 * ChangeIndexUrlActivity.
 */
package com.britenia.sunday.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.common.NetTools;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseDialog;
import com.britenia.sunday.DesignResource;
import com.britenia.sunday.R;
import com.britenia.sunday.Toast;
import com.britenia.sunday.activities.ChangeIndexUrlActivity;
import com.britenia.sunday.netcheck.NetworkChecker;
import com.britenia.sunday.version.DeviceInfo;

public class NetworkDiagnoseView extends BaseDialog implements View.OnClickListener, NetworkChecker.NetworkDiagnoseCallback{
    private Context mContext;
    /**
     * Colors are resolved once, while the object is built, after the super constructor has set up
     * the dialog context.
     */
    private final int redTextColor = getContext().getResources().getColor(R.color.networdDisconnect);
    private final int greenTextColor = getContext().getResources().getColor(R.color.networdConnect);
    private final int whiteTextColor = getContext().getResources().getColor(R.color.colorWhite);
    private final int grayTextColor = getContext().getResources().getColor(R.color.colorGray);
    private Animation rotateAnimation;
    private Button mButton;
    private LinearLayout layout_wifi, layout_net;
    private TextView tv_wifi, tv_net, tv_wifi_ip, tv_net_ip, tv_zlzp;
    private TextView tv_retry;
    private LoadingIndicatorView leftView, rightView;
    private ImageView leftCrossView, rightCrossView;
    private ImageView imgstate_network;

    /**
     * Stage of one diagnosis row. DEFAULT is the value before any callback arrives, and neither
     * show method has a branch for it.
     */
    public static enum NetConnectState {
        SUCCESS(1),
        ERROR(-1),
        LOADING(0),
        DEFAULT(-99);

        NetConnectState(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return this.value;
        }
    }

    public NetConnectState mNetworkCurrentState = NetConnectState.DEFAULT;
    public NetConnectState mZlzpCurrentState = NetConnectState.DEFAULT;

    public NetworkDiagnoseView(Context context) {
        this(context, R.style.Exit_Dialog_Style);
    }

    public NetworkDiagnoseView(final Context context, int themeResId) {
        // Wraps the caller's context so the dialog's resources come from a DesignResource, built
        // lazily on the first getResources call and then reused.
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
        // Keeps the unwrapped context, so dp2px reads display metrics from the original resources,
        // not from the DesignResource.
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because initLayout uses the views it looks up.
        initView();
        initLayout();
    }

    private void initView() {
        setContentView(R.layout.network_diagnose);
        layout_wifi = (LinearLayout) findViewById(R.id.ll_wifi);
        layout_net = (LinearLayout) findViewById(R.id.ll_net);
        tv_wifi = (TextView) findViewById(R.id.tv_wifi);
        tv_net = (TextView) findViewById(R.id.tv_net);
        tv_wifi_ip = (TextView) findViewById(R.id.tv_wifi_ip);
        tv_net_ip = (TextView) findViewById(R.id.tv_net_ip);
        tv_zlzp = (TextView) findViewById(R.id.tv_zlzp);
        tv_retry = (TextView) findViewById(R.id.tv_retry);
        mButton = (Button) findViewById(R.id.btn_to_setting);
        imgstate_network = (ImageView) findViewById(R.id.img_network);
        leftCrossView = (ImageView) findViewById(R.id.netoff_left);
        rightCrossView = (ImageView) findViewById(R.id.netoff_right);
        leftView = (LoadingIndicatorView) findViewById(R.id.loadingview_left);
        rightView = (LoadingIndicatorView) findViewById(R.id.loadingview_right);
        mButton.setOnClickListener(this);
    }

    /**
     * Resets the view to its starting look: the rotation animation is loaded only once and reused,
     * the status icon is hidden, the left indicator spins, and the uptime countdown for the retry
     * hint starts.
     */
    public void initLayout() {
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        }
        imgstate_network.clearAnimation();
        imgstate_network.setVisibility(View.INVISIBLE);
        leftView.startAnimation();
        checkElapsedRealTime();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window dialogWindow = getWindow();
        // Semi-transparent black backdrop. The size and margin settings below stretch the window
        // over the whole screen.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;
        p.horizontalMargin = 0;
        p.verticalMargin = 0;
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating. For
     * example, density 1.5 and 10 dp gives 15.0 + 0.5 = 15.5, which becomes 15.
     */
    public int dp2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_to_setting:
                openSysSettings();
                break;
        }
    }

    /**
     * Tries device-specific settings entry points in order and returns at the first one that
     * starts without an exception. A failure, including a null launch intent throwing inside the
     * try, falls through to the next branch. Only if the generic system settings screen also fails
     * is a toast shown.
     */
    protected void openSysSettings() {
        if (DeviceInfo.isXiaomiDevice() || DeviceInfo.isRedmiDevice()) {
            try {
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.xiaomi.mitv.settings");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (DeviceInfo.isTclBussDevice()) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.tcl.settings", "com.tcl.settings.ShowWindowService");
                // Extras and action read by the vendor settings service so that it opens straight
                // at the network category.
                intent.putExtra("flag", 1);
                intent.putExtra("isFromHotelMenu", true);
                intent.putExtra("Type", "Settings");
                intent.putExtra("Catagory", "network");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.tcl.settings.SHOW_WINDOW");
                getContext().startService(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (DeviceInfo.isAOC_43XDevice()) {
            try {
                Intent intent = new Intent();
                intent.setAction("cms.intent.action.SettingsOSD");
                getContext().sendBroadcast(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.launch_app_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws the local-network row from mNetworkCurrentState.
     */
    private void showNetworkState() {
        // LOADING shows the rotating icon, marks the Wi-Fi line as being checked and the wired
        // line as waiting.
        if (NetConnectState.LOADING == mNetworkCurrentState) {
            leftView.startAnimation();
            leftCrossView.setVisibility(View.GONE);
            rightCrossView.setVisibility(View.GONE);
            imgstate_network.setVisibility(View.VISIBLE);
            imgstate_network.setImageResource(R.drawable.icon_loading);
            imgstate_network.startAnimation(rotateAnimation);

            tv_wifi.setText(R.string.network_checking);
            tv_wifi.setTextColor(whiteTextColor);
            tv_net.setText(R.string.network_waiting_check);
            tv_net.setTextColor(grayTextColor);

            mButton.setVisibility(View.VISIBLE);
        } else if (NetConnectState.ERROR == mNetworkCurrentState) {
            leftView.stopAnimation();
            leftCrossView.setVisibility(View.VISIBLE);
            imgstate_network.setVisibility(View.INVISIBLE);
            imgstate_network.clearAnimation();

            tv_wifi.setText(R.string.network_connection_failed);
            tv_wifi.setTextColor(redTextColor);
            tv_net.setText(R.string.network_connection_failed);
            tv_net.setTextColor(redTextColor);


            mButton.setVisibility(View.VISIBLE);
        } else if (NetConnectState.SUCCESS == mNetworkCurrentState) {
            imgstate_network.clearAnimation();
            imgstate_network.setVisibility(View.INVISIBLE);
            if (NetTools.getNetState(getContext()) == NetTools.NetState.WIFI) {
                tv_wifi.setText(R.string.network_connect_success);
                tv_wifi.setTextColor(greenTextColor);
                tv_wifi.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // With no local IP a blank placeholder is shown instead of an address.
                if (TextUtils.isEmpty(NetTools.getLocalIp())) {
                    tv_wifi_ip.setText("IP ___  :  ___  :  ___  :  ___");
                } else {
                    tv_wifi_ip.setText("IP :" + NetTools.getLocalIp());
                }
                layout_net.setVisibility(View.GONE);
            } else if (NetTools.getNetState(getContext()) == NetTools.NetState.NET) {
                tv_net.setText(R.string.network_connect_success);
                tv_net.setTextColor(greenTextColor);
                tv_net.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                if (TextUtils.isEmpty(NetTools.getLocalIp())) {
                    tv_net_ip.setText("IP __ : __ : __ : __");
                } else {
                    tv_net_ip.setText("IP :" + NetTools.getLocalIp());
                }
                layout_wifi.setVisibility(View.GONE);
            }
            mButton.setVisibility(View.INVISIBLE);
            leftCrossView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the server row from mZlzpCurrentState. The button is made visible first, so only
     * SUCCESS hides it again.
     */
    private void showZlzpState() {
        // After the first minute of uptime the retry hint is hidden first, and the ERROR branch
        // may show it again.
        if (SystemClock.elapsedRealtime() > 60 * 1000) {
            tv_retry.setVisibility(View.INVISIBLE);
        }
        mButton.setVisibility(View.VISIBLE);
        // LOADING moves the progress animation from the left indicator to the right one, meaning
        // the local link is done and the server is being contacted.
        if (NetConnectState.LOADING == mZlzpCurrentState) {
            leftView.stopAnimation();
            rightView.startAnimation();
            rightCrossView.setVisibility(View.GONE);
            tv_zlzp.setText(R.string.connecting_server);
            tv_zlzp.setTextColor(whiteTextColor);
        } else if (NetConnectState.ERROR == mZlzpCurrentState) {

            if (SystemClock.elapsedRealtime() > 60 * 1000) {
                tv_retry.setVisibility(View.VISIBLE);
                tv_retry.setText(R.string.network_auto_checking);
            }
            tv_zlzp.setText(R.string.network_unavailable_do_config);
            tv_zlzp.setTextColor(redTextColor);
            mButton.setVisibility(View.VISIBLE);
            rightView.stopAnimation();
            rightCrossView.setVisibility(View.VISIBLE);
        } else if (NetConnectState.SUCCESS == mZlzpCurrentState) {
            leftView.stopAnimation();
            rightView.stopAnimation();
            mButton.setVisibility(View.INVISIBLE);
            tv_zlzp.setText(R.string.network_connect_success);
            tv_zlzp.setTextColor(greenTextColor);
            tv_zlzp.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mButton.setVisibility(View.INVISIBLE);
            rightCrossView.setVisibility(View.GONE);
        }
    }

    /**
     * Local link is up: network row goes to SUCCESS and the server row to LOADING.
     */
    @Override
    public void wifiOrNetConnected() {
        netWorkConnected();
    }

    @Override
    public void wifiAndNetDisconnect(int status) {
        netWorkDisonnected(status);
    }

    private void netWorkConnected() {
        mNetworkCurrentState = NetConnectState.SUCCESS;
        showNetworkState();
        mZlzpCurrentState = NetConnectState.LOADING;
        showZlzpState();
    }

    /**
     * Dispatches on the disconnect status from NetworkChecker. An unknown status changes nothing.
     */
    private void netWorkDisonnected(int status) {
        if (status == NetworkChecker.NET_OFF) {
            if (SystemClock.elapsedRealtime() > 60 * 1000) { //1分钟后显示自动检测提示。
                tv_retry.setVisibility(View.VISIBLE);
                tv_retry.setText(R.string.network_auto_checking);
            }
            mNetworkCurrentState = NetConnectState.ERROR;
            showNetworkState();
            mZlzpCurrentState = NetConnectState.ERROR;
            showZlzpState();
        } else if (status == NetworkChecker.WIFI_OFF) {
            if (SystemClock.elapsedRealtime() > 60 * 1000) {
                tv_retry.setVisibility(View.INVISIBLE);
            }
            tv_wifi.setText(R.string.network_connection_failed);
            tv_wifi.setTextColor(redTextColor);
            tv_net.setText(R.string.network_checking);
            tv_net.setTextColor(whiteTextColor);

            imgstate_network.setVisibility(View.VISIBLE);
            imgstate_network.setImageResource(R.drawable.icon_loading);
            imgstate_network.startAnimation(rotateAnimation);

        } else if (status == NetworkChecker.BOTH_OFF) { //网络探测中。
            mNetworkCurrentState = NetConnectState.LOADING;
            showNetworkState();
            mZlzpCurrentState = NetConnectState.ERROR;
            showZlzpState();
            // Runs after showZlzpState, which can show the retry hint in its ERROR branch after
            // the first minute, so this order keeps the hint hidden.
            if (SystemClock.elapsedRealtime() > 60 * 1000) {
                tv_retry.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void zlzpDisconnect() {
        zlzpDisconnected();
    }

    /**
     * Same network SUCCESS as zlzpDisconnected, but the server row returns to LOADING instead of
     * ERROR.
     */
    @Override
    public void zlzpRetry() {
        mNetworkCurrentState = NetConnectState.SUCCESS;
        showNetworkState();
        mZlzpCurrentState = NetConnectState.LOADING;
        showZlzpState();
    }

    private void zlzpDisconnected() {
        mNetworkCurrentState = NetConnectState.SUCCESS;
        showNetworkState();
        mZlzpCurrentState = NetConnectState.ERROR;
        showZlzpState();
    }

    @Override
    public void zlzpConnect() {
        zlzpConnected();
    }

    private void zlzpConnected() {
        // Hides the retry hint regardless of uptime, because no retry is pending once the server
        // is reached.
        tv_retry.setVisibility(View.INVISIBLE);
        mNetworkCurrentState = NetConnectState.SUCCESS;
        showNetworkState();
        mZlzpCurrentState = NetConnectState.SUCCESS;
        showZlzpState();
    }

    /**
     * Reposts itself every second while device uptime is under 60 seconds. After that it hides the
     * retry hint and stops rescheduling.
     */
    private final Runnable elapsedRealTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (SystemClock.elapsedRealtime() < 60 * (1000)) {
                App.i().runOnUiThreadDelay(elapsedRealTimeRunnable, 1000);
            } else {
                tv_retry.setVisibility(View.INVISIBLE);
                App.i().removeCallbacks(elapsedRealTimeRunnable);
            }
        }
    };


    /**
     * elapsedRealtime counts from device boot, so the waiting hint and the polling appear only
     * when the dialog is set up within a minute of boot.
     */
    private void checkElapsedRealTime() {
        if (SystemClock.elapsedRealtime() < 60 * (1000)) {
            App.i().runOnUiThreadDelay(elapsedRealTimeRunnable, 1000);
            tv_retry.setVisibility(View.VISIBLE);
            tv_retry.setText(R.string.waiting_device_configure_network);
        } else {
            tv_retry.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Required by the callback interface and does nothing in this view.
     */
    @Override
    public void baiduConnect() {

    }

    /**
     * Required by the callback interface and does nothing in this view.
     */
    @Override
    public void baiduDisconnect() {

    }

    /**
     * Direction code of the last released key: 1 up, 2 down, 3 left, 4 right, 0 any other key.
     */
    private int direction = 0;
    /**
     * Static, so the key history is shared by every instance of this dialog and survives reopening
     * it.
     */
    private static int KEY_ACTION = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key releases are counted, so a held key counts once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = 1;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = 2;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    direction = 3;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    direction = 4;
                    break;
                default:
                    direction = 0;
            }

            // Shifts the history right by 3 bits and puts the new direction in bits 9 to 11. This
            // keeps the last four releases, oldest in the low bits, and the fifth-oldest drops
            // out. Example from 0: up gives 1<<9 = 512, then down gives 512>>3 | 2<<9 = 64 | 1024
            // = 1088.
            KEY_ACTION = KEY_ACTION >> 3 | direction << 9;
            if (KEY_ACTION == 0x8d1) {
                // Started from the application context with NEW_TASK so that it does not depend on
                // the dialog's window. The history is then cleared so the same keys do not trigger
                // it again at once.
                Intent intent = new Intent(App.i().getApplicationContext(), ChangeIndexUrlActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.i().getApplicationContext().startActivity(intent);
                KEY_ACTION = 0;
            }
        }

        // Every key event still goes to the dialog's normal handling, whether or not it matched.
        return super.dispatchKeyEvent(event);
    }
}
