/*
 * Builds the dialog shown when leaving fullscreen mode, which offers exit, cache reset with
 * restart, plain restart and cancel. The given context is wrapped so that every resource lookup
 * made by the dialog goes through one DesignResource built over the original resources. initDialog
 * picks a portrait or landscape layout and decides whether a QR-code panel or an exit confirmation
 * text is shown. It then wires the four buttons to onClick, which always dismisses the dialog
 * before acting.
 */
package com.britenia.sunday.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.britenia.common.cache.CacheCompat;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseDialog;
import com.britenia.sunday.DesignResource;
import com.britenia.sunday.R;
import com.britenia.sunday.SpInfo;
import com.britenia.sunday.version.AppVersion;

public class FullscreenExitDialog extends BaseDialog implements View.OnClickListener {

    private Button btnFsExit;
    private Button btnFsCancel;
    private Button btnFsReset;
    private Button btnFsRestart;

    public FullscreenExitDialog(Context context) {
        this(context, R.style.Exit_Dialog_Style);
    }

    public FullscreenExitDialog(Context context, int themeResId) {
        super(new ContextWrapper(context) {
            private DesignResource mResources;

            @Override
            public Resources getResources() {
                // The DesignResource is created on first request and reused afterwards, wrapping
                // the base context's own resources.
                if (mResources == null) {
                    mResources = new DesignResource(context, super.getResources());
                }
                return mResources == null ? super.getResources() : mResources;
            }
        }, themeResId);
        initDialog();
    }

    private void initDialog() {
        // Portrait screens get fs_exit_vertical and others get fs_exit, so both layouts must
        // contain every id looked up below.
        if (isVerticalScreen(getContext())) {
            setContentView(R.layout.fs_exit_vertical);
        } else {
            setContentView(R.layout.fs_exit);
        }
        // Because && binds tighter than ||, the QR-code panel replaces the confirmation text when
        // the sp code is non-null and empty, or whenever isCxypVersion is true. A null sp code on
        // its own leaves the confirmation text shown.
        if (SpInfo.getSpCode() != null && SpInfo.getSpCode().isEmpty() || AppVersion.isCxypVersion()) {
            findViewById(R.id.tv_exitconfirm).setVisibility(View.GONE);
            findViewById(R.id.rl_qrcode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_exitconfirm).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_qrcode).setVisibility(View.GONE);
        }
        // The Pswl build keeps the QR-code panel but hides its slogan, guide and QR image,
        // overriding whatever the branch above chose.
        if (AppVersion.isPswlVersion()) {
            findViewById(R.id.tv_exitconfirm).setVisibility(View.GONE);
            findViewById(R.id.rl_qrcode).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_slogan).setVisibility(View.GONE);
            findViewById(R.id.tv_guide).setVisibility(View.GONE);
            findViewById(R.id.iv_qrcode).setVisibility(View.GONE);
        }
        btnFsExit = (Button) findViewById(R.id.btn_fs_exit);
        btnFsReset = (Button) findViewById(R.id.btn_fs_reset);
        btnFsCancel = (Button) findViewById(R.id.btn_fs_cancel);
        btnFsRestart = (Button) findViewById(R.id.btn_fs_restart);
        btnFsExit.setOnClickListener(this);
        btnFsReset.setOnClickListener(this);
        btnFsCancel.setOnClickListener(this);
        btnFsRestart.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dismissing before the switch means every button, cancel included, closes the dialog
        // before its action runs.
        dismiss();
        switch (id) {
            case R.id.btn_fs_restart:
                restartApp();
                break;
            case R.id.btn_fs_reset:
                clearCache();
                break;
            case R.id.btn_fs_exit:
                exitApp();
                break;
            case R.id.btn_fs_cancel:
                dismiss();
                break;
        }
    }

    private void restartApp() {
        App.restart();
    }

    private void clearCache() {
        CacheCompat.cleanAllCache(getContext());
        // The restart waits 1000 ms on the UI thread after the caches are cleared.
        App.i().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                App.restart();
            }
        }, 1000);
    }

    private void exitApp() {
        App.exitApp();
    }

}
