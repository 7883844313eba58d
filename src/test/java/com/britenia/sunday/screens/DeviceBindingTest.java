package com.britenia.sunday.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.britenia.sunday.R;
import com.britenia.sunday.activities.DeviceBindingActivity;
import com.britenia.sunday.driver.AppDriver.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device binding, started by intent: disabled until the storage permissions are granted, then the
 * operator password 9527 stores the sign id and password in the app's private storage, not on the
 * shared storage that other apps read.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void bindingNeedsStorageAndOperatorPassword() throws Exception {
        Host host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity binding = host.start(new Intent(host.app, DeviceBindingActivity.class));
        EditText signId = binding.findViewById(R.id.et_sign_id);
        EditText signPass = binding.findViewById(R.id.et_sign_pass);
        EditText operator = binding.findViewById(R.id.et_operator_pass);
        TextView tip = binding.findViewById(R.id.tv_warn_tip);
        assertFalse(signId.isEnabled() || binding.findViewById(R.id.btn_ok).isEnabled());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(host.app).getNextStartedActivity().getAction());
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        binding.onRequestPermissionsResult(300, STORAGE, denied);
        assertEquals("没有设置写存储的权限", ShadowToast.getTextOfLatestToast());
        assertFalse(signId.isEnabled());

        shadowOf(host.app).grantPermissions(STORAGE);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        binding.onRequestPermissionsResult(300, STORAGE, granted);
        assertTrue(signId.isEnabled() && operator.isEnabled());

        signId.setText("dev-1");
        signPass.setText("p-1");
        binding.findViewById(R.id.btn_ok).performClick();
        assertEquals("操作密码不能为空", tip.getText().toString());
        operator.setText("1234");
        assertEquals("", tip.getText().toString());
        binding.findViewById(R.id.btn_ok).performClick();
        assertEquals("操作密码不正确。", tip.getText().toString());
        File stored = new File(host.app.getDir("device", Context.MODE_PRIVATE), ".briteniaDeviceInfo");
        assertFalse(stored.exists());

        operator.setText("9527");
        binding.findViewById(R.id.btn_ok).performClick();
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        assertEquals("dev-1", json.getString("signId"));
        assertEquals("p-1", json.getString("signPass"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "device/.briteniaDeviceInfo").exists());

        binding.findViewById(R.id.btn_cancel).performClick();
        assertTrue(binding.isFinishing());
        Activity again = host.start(new Intent(host.app, DeviceBindingActivity.class));
        assertEquals("dev-1", ((TextView) again.findViewById(R.id.et_sign_id)).getText().toString());
        assertEquals("p-1", ((TextView) again.findViewById(R.id.et_sign_pass)).getText().toString());
    }
}
