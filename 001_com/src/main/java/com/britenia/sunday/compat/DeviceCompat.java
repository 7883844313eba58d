/*
 * Builds one Device when the class is initialised and exposes it as I; instances of this class
 * only forward both calls to it. buildDevice runs the DeviceInfo checks in a fixed order and the
 * first true one picks the subclass, so when two checks hold, the earlier decides. With none true,
 * the generic AndroidDevice is used.
 */
package com.britenia.sunday.compat;

import android.content.Context;
import android.content.Intent;

import com.britenia.sunday.App;
import com.britenia.sunday.compat.core.AndroidDevice;
import com.britenia.sunday.compat.core.AocHisiVDevice;
import com.britenia.sunday.compat.core.AocMT9632Device;
import com.britenia.sunday.compat.core.TclBussDevice;
import com.britenia.sunday.compat.core.TclDevice;
import com.britenia.sunday.compat.core.XiaomiDevice;
import com.britenia.sunday.version.DeviceInfo;

public class DeviceCompat implements Device {

    /**
     * App.i() is read once at this point, and its context is kept by the chosen device for the
     * rest of the process.
     */
    public static final Device I = buildDevice();

    private static AndroidDevice buildDevice() {
        Context context = App.i();
        if (DeviceInfo.isXiaomiDevice() || DeviceInfo.isRedmiDevice()) {
            return new XiaomiDevice(context);
        }
        if (DeviceInfo.isTclBussDevice()) {
            return new TclBussDevice(context);
        }
        if (DeviceInfo.isTclDevice()) {
            return new TclDevice(context);
        }
        if (DeviceInfo.isAOCHisiVDevice()) {
            return new AocHisiVDevice(context);
        }
        if (DeviceInfo.isAOC_MT9632Device()) {
            return new AocMT9632Device(context);
        }
        return new AndroidDevice(context);
    }

    @Override
    public Intent createIntent(Context context) {
        return I.createIntent(context);
    }

    @Override
    public boolean openSettings() {
        return I.openSettings();
    }
}
