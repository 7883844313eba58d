/*
 * A modal dialog that asks for a Wi-Fi passphrase and reports it, or a cancel, through
 * PassphraseTextCallback. Its context is wrapped so resource lookups go through DesignResource.
 * onCreate inflates the layout, sizes it from the screen width and wires the listeners. setSSID
 * and setPassphraseTextCallback can be called before show(), because the title is applied from
 * ssidName once the views exist.
 */
package com.britenia.sunday.activities.config.slice;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.britenia.sunday.BaseDialog;
import com.britenia.sunday.DesignResource;
import com.britenia.sunday.R;

public class PassphraseDialog extends BaseDialog {

    private Button btnPositive;
    private Button btnNegative;
    private EditText etPassphrase;

    private String ssidName = null;
    private TextView tvTitle;
    private CheckBox cbSwitchPassVisivility;

    public PassphraseDialog(Context context) {
        // The wrapper is installed before the dialog builds anything, so inflating its layout
        // already sees the substituted resources.
        super(new CustomizeContext(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installContent();
    }

    private void installContent() {
        setContentView(R.layout.layout_wifi_passphrase);
        View ll_content = findViewById(R.id.ll_content);
        // The content width is a fraction of the horizontal pixel count, and a larger fraction is
        // used on a vertical screen. For example, 1920 px in landscape gives 0.375 × 1920 = 720
        // px. Both the minimum width and the layout width are set to that value.
        int w = getHorizontalPixels(getContext());
        if (isVerticalScreen(getContext())) {
            ll_content.setMinimumWidth((int) (w * 0.5185185f));
            ll_content.getLayoutParams().width = (int) (w * 0.5185185f);
        } else {
            ll_content.setMinimumWidth((int) (w * 0.375f));
            ll_content.getLayoutParams().width = (int) (w * 0.375f);
        }

        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        btnNegative = (Button) findViewById(R.id.btn_dialog_negative);
        btnPositive = (Button) findViewById(R.id.btn_dialog_positive);
        etPassphrase = (EditText) findViewById(R.id.et_passphrase);
        // The field starts masked, and the checkbox below switches between masked and plain text.
        etPassphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());
        cbSwitchPassVisivility = (CheckBox) findViewById(R.id.cb_switch_pass_visibility);

        setupView();
    }

    private void setupView() {

        // Applies a title given through setSSID before the views existed.
        if (!TextUtils.isEmpty(ssidName)) {
            tvTitle.setText(ssidName);
        }

        etPassphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Eight characters is the minimum: seven typed characters keep confirm disabled,
                // and the eighth enables it.
                if (s.length() < 8) {
                    btnPositive.setEnabled(false);
                } else {
                    btnPositive.setEnabled(true);
                }
            }
        });

        // 显示/隐藏密码
        cbSwitchPassVisivility.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                etPassphrase.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                etPassphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // 取消按钮
        btnNegative.setOnClickListener(view -> {
            // The dialog is closed first and the callback is notified afterwards.
            cancel();
            if (mCallback != null) {
                mCallback.onCancel();
            }
        });

        // 确认按钮
        btnPositive.setOnClickListener(view -> {

            Editable editable = etPassphrase.getText();
            // Checked again here because the watcher only runs after an edit, so the button's
            // state before any typing comes from the layout.
            if (editable == null || editable.length() < 8) {
                return;
            }
            dismiss();
            if (mCallback != null) {
                mCallback.onPassphrase(editable.toString());
            }
        });
    }

    /**
     * Stays null until set, and both buttons test it, so without a callback they only close the
     * dialog.
     */
    private PassphraseTextCallback mCallback;

    public interface PassphraseTextCallback {

        public void onPassphrase(String passphrase);

        public void onCancel();
    }

    public void setPassphraseTextCallback(PassphraseTextCallback callback) {
        this.mCallback = callback;
    }

    public void setSSID(String ssid) {
        ssidName = ssid;
        if (tvTitle != null) {
            tvTitle.setText(ssid);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Back and Escape are consumed, so the dialog can only be closed through its two buttons.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public int dp2px(float dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 15 dp at density 1.5 gives
        // 22.5 + 0.5 = 23.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * A context wrapper whose resources are a DesignResource built from the base context and its
     * normal resources.
     */
    static class CustomizeContext extends ContextWrapper {

        private DesignResource mResources;

        public CustomizeContext(Context base) {
            super(base);
        }

        @Override
        public Resources getResources() {
            // Built on the first request and then reused for every later lookup.
            if (mResources == null) {
                mResources = new DesignResource(getBaseContext(), super.getResources());
            }
            return mResources == null ? super.getResources() : mResources;
        }
    }
}
