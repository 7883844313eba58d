/*
 * Lets the user set the app's entrance address in three ways: typing it, choosing a preset
 * platform, or sending it from a browser to a local server whose address (local IP, port 12249) is
 * shown as text and as a QR code. AppServerHelper.I is restarted in onCreate and onRestart and
 * shut down in onStop, and this activity is registered as its listener so onSetUrlFromWeb feeds
 * doSetUrl. doSetUrl probes url + "/ott/main" and, on success, caches the entrance and preload
 * addresses and schedules a restart. The platform dialog caches three addresses read from a
 * PlatformHelper triple.
 */
package com.britenia.sunday.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.common.NetTools;
import com.britenia.common.qrcode.encoder.QRCode;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.BaseDialog;
import com.britenia.sunday.PlayerRotateHelper;
import com.britenia.sunday.R;
import com.britenia.sunday.Toast;
import com.britenia.sunday.helper.CacheHelper;
import com.britenia.sunday.helper.PlatformHelper;
import com.britenia.sunday.helper.RestartHelper;
import com.britenia.sunday.helper.server.AppServerHelper;
import com.britenia.sunday.net.HttpCallback;
import com.britenia.sunday.net.HttpUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * App首页URL设置页面
 */
public class ChangeIndexUrlActivity extends BaseActivity implements AppServerHelper.OnSetUrlFromWebListener {

    private TextView mTextView;
    private EditText mEditText;
    private Button mBtn_Back;
    private Button mBtn_Choose;
    private Button mBtn_Connect;
    private ImageView mQRCodeImg;
    private boolean restarting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PlayerRotateHelper.isVerticalLayout()) {
            setContentView(R.layout.activity_change_index_url_vertical);
        } else {
            setContentView(R.layout.activity_change_index_url);
        }
        startLocalService();
        initView();
        requestQRCode();
    }

    private void initView() {
        mQRCodeImg = findViewById(R.id.img_qrcode);
        // The port literal 12249 also appears in requestQRCode; the text and the QR code only
        // agree if both are changed together.
        mTextView = (TextView) findViewById(R.id.tv_ipAddress);
        String ipAddr = NetTools.getLocalIp() + ":12249";
        mTextView.setText(ipAddr);
        mEditText = (EditText) findViewById(R.id.et_seturl);
        mBtn_Choose = (Button) findViewById(R.id.btn_choose);
        mBtn_Back = (Button) findViewById(R.id.btn_back);
        Intent intent = getIntent();
        // The choose button becomes visible only when the launching intent carries
        // showChooseBtn=true; it still gets the initial focus at the end of initView either way.
        boolean showChooseBtn = intent.getBooleanExtra("showChooseBtn", false);
        if (showChooseBtn) {
            mBtn_Choose.setVisibility(View.VISIBLE);
        }
        mBtn_Choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIndexUrlAlert();
            }
        });
        mBtn_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtn_Connect = (Button) findViewById(R.id.btn_connect);
        mBtn_Connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a hint toast and sends no request.
                if (TextUtils.isEmpty(mEditText.getText())) {
                    Toast.makeText(App.i().getApplicationContext(), R.string.input_right_url, Toast.LENGTH_SHORT).show();
                } else {
                    doSetUrl(mEditText.getText().toString());
                }
            }
        });
        mBtn_Choose.requestFocus();
    }

    private void requestQRCode() {
        String ipAddr = "http://" + NetTools.getLocalIp() + ":12249/";
        // The bitmap density is set to the screen densityDpi so the ImageView draws its pixels at
        // their real size instead of rescaling from the default density; the side length is 300 dp
        // converted by dp2px.
        Bitmap bitmap = QRCode.encodeAsBitmap(ipAddr, dp2px(300), 5);
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        mQRCodeImg.setImageBitmap(bitmap);
    }

    public int dp2px(float dp) {
        // Rounds to the nearest pixel by density, unlike Toast.dp2px; for example, 300 dp at
        // density 2.0 gives 600.5, truncated to 600.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    private void startLocalService() {
        // Calls shutdown before start on every entry, then registers this activity to receive
        // addresses posted from the web page.
        AppServerHelper.I.shutdown();
        AppServerHelper.I.start();
        AppServerHelper.I.setUrlFromWebListener(this);
    }

    private void stopLocalService() {
        AppServerHelper.I.shutdown();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        startLocalService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Between onStop and onRestart the server is down, so addresses sent from the browser in
        // that time are not received.
        stopLocalService();
    }

    @Override
    public void onSetUrlFromWeb(String url) {
        doSetUrl(url);
    }

    public void doSetUrl(final String url) {
        App.i().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setText(url);
                mEditText.setSelection(url.length());
            }
        });
        HttpUtils.newTask()
                .url(url + "/ott/main")
                .get()
                .exec(new HttpCallback<String>() {

                    @Override
                    protected void onError(final int errCode, Exception e) {
                        // Posted to the UI thread because Toast.makeText returns an inert instance
                        // when called off the main thread.
                        App.i().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(App.i().getApplicationContext(), R.string.input_url_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    protected void onResult(String s) {
                        App.i().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Caches only after a successful response; unlike the platform
                                // dialog, this path leaves message_url unchanged.
                                CacheHelper.cache("entrance_url", url + "/ott/main");
                                CacheHelper.cache("preload_url", url + "/terminal/miniapp/v2/preload/configs/terminal");
                                // 重启APP
                                String msg = getString(R.string.index_url_toast, url);
                                Toast.makeText(App.i().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                RestartHelper.restartWithDelay();
                            }
                        });
                    }
                });
    }

    private void showIndexUrlAlert() {
        List<String> items = PlatformHelper.getAllPlatform();
        new PlatformSelectDialog(this, items).show();
    }

    /**
     * Static nested dialog, so it holds no implicit reference to the activity; it uses the context
     * passed to it.
     */
    private static class PlatformSelectDialog extends BaseDialog {
        private final List<String> items;

        public PlatformSelectDialog(Context context, List<String> items) {
            super(context);
            this.items = items;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_platform_options);
            ListView listView = findViewById(R.id.lv_items);
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @SuppressLint("ViewHolder")
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewGroup viewRoot = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_platform_item, null);
                    ((TextView) viewRoot.findViewById(R.id.id_tv)).setText(String.valueOf(getItem(position)));
                    return viewRoot;
                }
            });
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The dialog closes before the lookup, so the success or error toast appears
                // without it.
                cancel();
                String key = items.get(position);
                PlatformHelper.Triple<String, String, String> triple = null;
                // Any exception from the lookup is treated like a null result and ends in the
                // system_error toast.
                try {
                    triple = PlatformHelper.getUrlsByKey(key);
                } catch (Exception ignored) {
                }
                if (triple == null) {
                    Toast.makeText(App.i().getApplicationContext(), R.string.system_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                final String indexUrl;
                final String messageUrl;
                final String preloadUrl;
                // 通过反射读取三元组中的各个地址
                try {
                    // The fields are looked up by name on the triple's runtime class: first is the
                    // entrance address, second the message address, third the preload address. A
                    // failed lookup or cast jumps to the catch before anything is cached.
                    Field entranceField = triple.getClass().getDeclaredField("first");
                    Field messageField = triple.getClass().getDeclaredField("second");
                    Field preloadField = triple.getClass().getDeclaredField("third");

                    indexUrl = (String) entranceField.get(triple);
                    messageUrl = (String) messageField.get(triple);
                    preloadUrl = (String) preloadField.get(triple);

                    CacheHelper.cache("entrance_url", indexUrl);
                    CacheHelper.cache("message_url", messageUrl);
                    CacheHelper.cache("preload_url", preloadUrl);
                    // 重启APP
                    String msg = getContext().getString(R.string.index_url_toast, indexUrl);
                    Toast.makeText(App.i().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    // The toast is shown before the restart so the user sees the new address; the
                    // restart is delayed.
                    RestartHelper.restartWithDelay();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(App.i().getApplicationContext(), R.string.system_error, Toast.LENGTH_SHORT).show();
                }

            });

        }
    }

}
