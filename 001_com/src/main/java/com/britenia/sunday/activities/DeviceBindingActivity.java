/*
 * Lets an operator enter a sign ID and sign password and save them as JSON in a hidden file inside
 * the app's private "device" directory. The save happens only after the operator password matches.
 * onCreate builds the views and checks storage permission. If the permission is granted, it
 * resolves the target file and pre-fills the fields from the saved binding; otherwise the inputs
 * stay disabled until onRequestPermissionsResult sees both permissions granted. The static
 * getBindingData reads the same file, so other code can obtain the saved binding without this
 * screen.
 */
package com.britenia.sunday.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.britenia.common.FileUtil;
import com.britenia.common.lib.StringUtils;
import com.britenia.sunday.App;
import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.R;

import java.io.File;

public class DeviceBindingActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    /**
     * handleStoreSignInfo compares the typed operator password with this value by exact string
     * equality. Any other input, including one with extra spaces, is refused.
     */
    private static final String OPERATOR_PASS = "9527";
    /**
     * Directory name passed to getDir. The file that getBindingData reads sits under this
     * directory, so renaming it leaves earlier saved bindings unreachable.
     */
    public static final String STORE_DIR = "device";
    private EditText etSignId;
    private EditText etSignPass;
    private EditText etOperatorPass;
    private TextView tvWarnTip;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Stays null until prepareStoreDir runs, which happens only once permission is granted. The
     * views are disabled until then, so the OK button cannot reach the write while this is null.
     */
    private File deviceInfo;
    private boolean granted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        initView();
        // initView must run first, because the denied branch calls setEnableViews on the views it
        // looks up.
        granted = checkPermission();
        if(granted) {
            prepareStoreDir();
            initData();
        } else {
            setEnableViews(false);
        }
    }

    /**
     * The warning tip is not part of the toggle, so it keeps whatever text it last had.
     */
    private void setEnableViews(boolean enable) {
        etSignId.setEnabled(enable);
        etSignPass.setEnabled(enable);
        etOperatorPass.setEnabled(enable);
        btnOk.setEnabled(enable);
        btnCancel.setEnabled(enable);
    }

    /**
     * A null result from getBindingData (no file, empty content or unparsable JSON) leaves the
     * fields empty. Any exception while filling them is swallowed, leaving the fields as they
     * were.
     */
    private void initData() {
        try {
            JSONObject data = getBindingData();
            if (data == null) {
                return;
            }
            String signId = data.getString("signId");
            String signPass = data.getString("signPass");

            // Setting the text fires the shared text watcher, which also clears the warning tip.
            etSignId.setText(signId);
            etSignPass.setText(signPass);
        } catch (Exception ignored) {
        }
    }

    private void initView() {
        etSignId = (EditText) findViewById(R.id.et_sign_id);
        etSignPass = (EditText) findViewById(R.id.et_sign_pass);
        etOperatorPass = (EditText) findViewById(R.id.et_operator_pass);
        tvWarnTip = (TextView) findViewById(R.id.tv_warn_tip);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        // All three fields share one watcher, so editing any of them clears the warning.
        etSignId.addTextChangedListener(this);
        etSignPass.addTextChangedListener(this);
        etOperatorPass.addTextChangedListener(this);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
        case R.id.btn_ok: {
            handleStoreSignInfo();
            break;
        }
        case R.id.btn_cancel: {
            finish();
            break;
        }
        }
    }

    /**
     * Only the operator password is validated; the sign ID and sign password are stored as typed,
     * even when empty. An empty operator password gets the first message, a wrong one gets the
     * second, and a match writes the file and shows the success toast. The toast does not check
     * the outcome of the write.
     */
    private void handleStoreSignInfo() {
        String signId = etSignId.getText().toString();
        String signPass = etSignPass.getText().toString();
        String operatorPass = etOperatorPass.getText().toString();

        // Emptiness is checked before equality so that an empty entry gets its own message.
        if (StringUtils.isAnyEmpty(operatorPass)) {
            tvWarnTip.setText("操作密码不能为空");
            return;
        }
        if (!OPERATOR_PASS.equals(operatorPass)) {
            tvWarnTip.setText("操作密码不正确。");
            return;
        }

        internalStoreSignInfo(signId, signPass);
        Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * The keys "signId" and "signPass" must match the ones initData reads, or saved values will
     * not be found.
     */
    private void internalStoreSignInfo(final String signId, final String signPass) {
        JSONObject json = new JSONObject();
        json.put("signId", signId);
        json.put("signPass", signPass);
        String content = json.toJSONString();
        StringUtils.string2File(content, deviceInfo);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The warning is cleared just before any field changes, so a stale error disappears as
        // soon as the user edits.
        tvWarnTip.setText("");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void prepareStoreDir() {
        File storeDir = getStoreDir();
        // The hidden file name must stay identical to the one in getBindingData, because both
        // point at the same file.
        deviceInfo = new File(storeDir, ".briteniaDeviceInfo");
    }

    /**
     * Builds the same path independently of the instance field, so it works without this activity
     * having run. TextUtils.isEmpty treats both null and empty content as no binding.
     */
    public static JSONObject getBindingData() {
        File storeDir = getStoreDir();
        File deviceInfo = new File(storeDir, ".briteniaDeviceInfo");
        String content = FileUtil.readUTFContent(deviceInfo);
        if(TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return JSON.parseObject(content);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The app's private directory (getDir creates it), which other apps cannot read and cache
     * cleaning leaves alone.
     */
    @NonNull
    private static File getStoreDir() {
        return App.i().getDir(STORE_DIR, Context.MODE_PRIVATE);
    }

    /**
     * Below API 23, permissions are granted at install, so the method returns true. Above that,
     * only the write permission is checked but both read and write are requested. In that case it
     * returns false at once, and the answer arrives later in onRequestPermissionsResult under
     * request code 300.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storage != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE }, 300);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 300 must match the request code used in checkPermission.
        switch (requestCode) {
        case 300: {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int writeStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                // Both permissions must be granted. Only then does this repeat the setup that
                // onCreate skipped and re-enable the inputs; otherwise the views stay disabled and
                // a toast is shown.
                if (writeStorage == PackageManager.PERMISSION_GRANTED
                        && readStorage == PackageManager.PERMISSION_GRANTED) {
                    prepareStoreDir();
                    initData();
                    setEnableViews(true);
                } else {
                    if (writeStorage != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "没有设置写存储的权限", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (readStorage != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "没有设置写存储的权限", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
            break;
        default:
            break;
        }
    }

}
