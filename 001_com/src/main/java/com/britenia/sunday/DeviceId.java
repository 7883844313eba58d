/*
 * Produces an upper-case device identifier and caches it in a static field. Sources are tried in
 * order: an MD5 of the LAN and Wi-Fi MAC addresses, then the system ANDROID_ID, then an MD5 of
 * board, manufacturer, model, serial and the app's first install time. The first non-empty result
 * is returned. "undefined" is returned when all of them fail.
 */
package com.britenia.sunday;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.britenia.common.NetTools;
import com.britenia.libs.qlog.XLog;

import java.security.MessageDigest;

public class DeviceId {
    /**
     * Filled by the finally block on every call. A null or empty value makes the next call run the
     * whole chain again, and "undefined" itself is never cached.
     */
    private static String deviceId;

    public static String get(Context context) {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        String strDeviceId = null;
        try {
            String mac = NetTools.getLanMac();
            String wifiMac = NetTools.getWifiMac();
            // Either MAC alone is enough. md5 returns an empty string on failure, which falls
            // through to the next source.
            if (!TextUtils.isEmpty(mac) || !TextUtils.isEmpty(wifiMac)) {
                strDeviceId = md5(NetTools.getLanMac() + NetTools.getWifiMac()).toUpperCase();
            }
            if (!TextUtils.isEmpty(strDeviceId)) {
                XLog.i("DeviceId", "DeviceId from device mac is %s", strDeviceId);
                return strDeviceId;
            }
            // ANDROID_ID is used as stored, only upper-cased and not hashed.
            strDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(strDeviceId)) {
                strDeviceId = strDeviceId.toUpperCase();
                XLog.i("DeviceId", "DeviceId from AndroidId is %s", strDeviceId);
                return strDeviceId;
            }
            String pkgName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            try {
                // firstInstallTime ties this fallback to the installation, so a reinstall can
                // change the identifier.
                long time = packageManager.getPackageInfo(pkgName, 0).firstInstallTime;
                strDeviceId = md5(Build.BOARD + Build.MANUFACTURER + Build.MODEL + Build.SERIAL + time);
                if (!TextUtils.isEmpty(strDeviceId)) {
                    strDeviceId = strDeviceId.toUpperCase();
                    XLog.i("DeviceId", "DeviceId from app install time is %s", strDeviceId);
                }
            } catch (Exception e) {
                // ignore
            }
            if (!TextUtils.isEmpty(strDeviceId)) {
                return strDeviceId;
            }
        } finally {
            deviceId = strDeviceId;
        }
        return "undefined";
    }

    /**
     * Hex-encodes the 16-byte digest in lower case, 32 characters in all. Each byte is masked with
     * 0xFF and left-padded: byte 0x0A gives "a", then "0a".
     */
    private static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte messageDigest1 : messageDigest) {
                String h = Integer.toHexString(0xFF & messageDigest1);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception e) {
        }
        return "";
    }
}
