/*
 * Handles key events for the splash activity. It watches D-pad key-ups for a hidden four-key
 * sequence that opens ChangeIndexUrlActivity. It also turns MENU and SETTINGS key-ups into either
 * a plugin settings page or an exit flow. The exit flow first asks the zlzp-DeviceInfo plugin to
 * exit and shows a FullscreenExitDialog only when the plugin does not answer SUCCESS.
 */
package com.britenia.sunday.activities.component;

import android.content.Intent;
import android.view.KeyEvent;

import com.britenia.common.Utils;
import com.britenia.libs.qlog.XLog;
import com.britenia.plugin.core.IManager;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.host.ManagerPluginLoader;
import com.britenia.sunday.activities.ChangeIndexUrlActivity;
import com.britenia.sunday.activities.SplashActivity;
import com.britenia.sunday.compat.DeviceCompat;
import com.britenia.sunday.version.AppVersion;
import com.britenia.sunday.views.FullscreenExitDialog;

public class SplashKeyEventMgr {

    private final SplashActivity activity;
    private FullscreenExitDialog menuDialog;
    /**
     * Shift register of the last four D-pad key-ups, 3 bits each, with the newest in bits 9 to 11.
     * It is static, so it persists across instances.
     */
    private static int KEY_ACTION = 0;

    public SplashKeyEventMgr(SplashActivity activity) {
        this.activity = activity;
    }

    public boolean dispatchKeyEvent(KeyEvent event, boolean isTesting) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (!isTesting && action == KeyEvent.ACTION_UP) {
            // 上 -> 0b001
            // 下 -> 0b010
            // 左 -> 0b011
            // 右 -> 0b100
            int keyValue = 0;
            // A key-up that is not a D-pad key leaves keyValue at 0. That pushes an empty slot and
            // breaks any partial sequence.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    keyValue = 0b001;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    keyValue = 0b010;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    keyValue = 0b011;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    keyValue = 0b100;
                    break;
            }
            KEY_ACTION = KEY_ACTION >> 3;
            KEY_ACTION = KEY_ACTION | (keyValue << 9);
            // Read oldest to newest, the target is up, down, left, right. Trace: up gives
            // 001000000000, down shifts and adds to 010001000000, left to 011010001000, and right
            // to 100011010001, which matches. The register is then cleared.
            if (KEY_ACTION == 0b100011010001) {
                Intent intent = new Intent(activity, ChangeIndexUrlActivity.class);
                activity.startActivity(intent);
                KEY_ACTION = 0;
            }
        }

        // Menu按键处理
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The dialog opens only on key-up, yet both down and up are consumed below, so no
            // other handler sees MENU.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showMenuListDialog(KeyEvent.KEYCODE_MENU);
            }

            return true;
        }

        // SETTINGS opens the menu on key-up but is not consumed, so the method still returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_SETTINGS && event.getAction() == KeyEvent.ACTION_UP) {
            showMenuListDialog(KeyEvent.KEYCODE_SETTINGS);
        }

        return false;
    }


    /**
     * Home-app status or certain AppVersion flags pick the settings path. There, MENU or SETTINGS
     * launch the plugin settings page through the activity's proxy class, falling back to system
     * settings if starting it throws. Otherwise the exit path runs, which ignores keyCode.
     */
    public void showMenuListDialog(int keyCode) {
        // 桌面应用或特殊版本不显示退出对话框，MENU/SETTINGS键打开设置页
        if (Utils.isHomeApp(activity) || AppVersion.isXJYYVersion() || AppVersion.blockBackKeyEvent()) {
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
                // 打开设置页
                Class proxyActivity = activity.getProxyActivity();
                Intent myIntent = new Intent(activity, proxyActivity);
                myIntent.putExtra("activityClass", "com.britenia.sunday.device.page.SettingActivityV3");
                myIntent.putExtra("pluginId", "zlzp-DeviceInfo");
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(myIntent);
                } catch (Exception e) {
                    // 无法打开插件设置页时打开系统设置
                    DeviceCompat.I.openSettings();
                }
            } else {
                XLog.Log.i("SplashKeyEventMgr", String.format("%s is disabled by app config.",
                        KeyEvent.keyCodeToString(keyCode)));
            }
        } else {

            // 先交由设备信息插件处理退出
            IManager pluginManager = ManagerPluginLoader.I.getPluginManager();
            if (pluginManager != null) {
                IPlugin deviceInfoPlugin = pluginManager.findPluginById("zlzp-DeviceInfo");
                if (deviceInfoPlugin != null) {
                    String json = "{\"func\": \"doExitApp\"}";
                    // The plugin gets a JSON command. Only an exact SUCCESS result stops here; any
                    // other result, or a missing manager or plugin, falls through to the dialog.
                    String result = deviceInfoPlugin.invoke(null, null, json);
                    if ("SUCCESS".equals(result)) {
                        // 插件已处理退出，则忽略
                        return;
                    }
                }
            }

            // At most one dialog exists at a time. The dismiss listener clears menuDialog, so a
            // new one can open only after the current one closes.
            if (menuDialog != null) {
                return;
            }

            menuDialog = new FullscreenExitDialog(activity);
            menuDialog.setCancelable(true);
            menuDialog.setOnDismissListener(dialog -> {
                menuDialog = null;
            });
            menuDialog.show();
            Utils.setNavigationAndStatusBar(menuDialog.getWindow());
        }
    }


}
