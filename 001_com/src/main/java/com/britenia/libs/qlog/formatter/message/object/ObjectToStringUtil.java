/*
 * Builds logcat-style text for Bundle and Intent objects. bundleToString and intentToString call
 * each other through valueToString, so bundles nested in extras and intents stored in bundles are
 * expanded to any depth. Each public method returns the literal "null" for a null input rather
 * than throwing.
 */
package com.britenia.libs.qlog.formatter.message.object;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Set;

/**
 * Turns a Bundle or an Intent into readable text, extras included.
 */
public class ObjectToStringUtil {

    private ObjectToStringUtil() {
    }

    /**
     * "Bundle[{key=value, ...}]"; nested bundles, intents and object arrays are written out too, null gives
     * "null".
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("Bundle[{");
        boolean first = true;
        // Entries come in keySet order. For keys a=1 and b="x" the result is "Bundle[{a=1, b=x}]",
        // and an empty bundle gives "Bundle[{}]".
        for (String key : bundle.keySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(key).append('=').append(valueToString(bundle.get(key)));
        }
        return sb.append("}]").toString();
    }

    /**
     * "Intent { act=... cat=[...] dat=... typ=... flg=0x... cmp=... extras=Bundle[...] }"; parts
     * the intent does not have are left out, null gives "null".
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("Intent {");
        String action = intent.getAction();
        if (action != null) {
            sb.append(" act=").append(action);
        }
        Set<String> categories = intent.getCategories();
        if (categories != null) {
            sb.append(" cat=").append(categories);
        }
        Uri data = intent.getData();
        if (data != null) {
            sb.append(" dat=").append(data);
        }
        String type = intent.getType();
        if (type != null) {
            sb.append(" typ=").append(type);
        }
        if (intent.getFlags() != 0) {
            // Integer.toHexString prints the flags as unsigned hex with no padding, e.g.
            // "flg=0x10000000" for a flag value of 268435456.
            sb.append(" flg=0x").append(Integer.toHexString(intent.getFlags()));
        }
        String pkg = intent.getPackage();
        if (pkg != null) {
            sb.append(" pkg=").append(pkg);
        }
        ComponentName component = intent.getComponent();
        if (component != null) {
            // The short form drops the package prefix from the class name when it repeats the
            // package.
            sb.append(" cmp=").append(component.flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(" extras=").append(bundleToString(extras));
        }
        return sb.append(" }").toString();
    }

    private static String valueToString(Object value) {
        if (value instanceof Bundle) {
            return bundleToString((Bundle) value);
        }
        if (value instanceof Intent) {
            return intentToString((Intent) value);
        }
        // Only reference arrays reach deepToString, which also expands arrays nested inside them.
        // Primitive arrays such as int[] are not Object[] and fall through to String.valueOf.
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        // String.valueOf also covers a null value, giving "null".
        return String.valueOf(value);
    }
}
