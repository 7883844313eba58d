/*
 * Wraps a toast made by the host's own Toast class when its methods can be found by reflection,
 * and by android.widget.Toast otherwise. The static block looks up the host methods once, and
 * makeText wraps whichever object was built. show and cancel then call that object directly for a
 * platform toast, or by reflection for a host one.
 */
package com.britenia.sunday.plugin.base;

import android.content.Context;

import java.lang.reflect.Method;

public class Toast {
    private static Method makeTextIntMethod;
    private static Method makeTextStringMethod;
    private static Method showMethod;
    private static Method cancelMethod;
    /**
     * Same values as the platform constants, so a duration passes through to either implementation
     * unchanged.
     */
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;
    static {
        try {
            Class<?> clz = Class.forName("com.britenia.sunday.Toast");
            // Lookups run in order, so one failure stops the rest and leaves them null. A null
            // method makes its call fall back or do nothing.
            makeTextIntMethod = clz.getMethod("makeText", Context.class, int.class, int.class);
            makeTextStringMethod = clz.getMethod("makeText", Context.class, String.class, int.class);
            showMethod = clz.getMethod("show");
            cancelMethod = clz.getMethod("cancel");
        } catch (Exception e) {
        }
    }

    private final Object mInstance;

    private Toast(Object instance) {
        mInstance = instance;
    }

    public void show() {
        // A host makeText that returned null leaves no instance, and show and cancel then do
        // nothing.
        if (mInstance == null) {
            return;
        }
        if (mInstance instanceof android.widget.Toast) {
            ((android.widget.Toast) mInstance).show();
        } else {
            try {
                if (showMethod != null) {
                    showMethod.invoke(mInstance);
                }
            } catch (Exception e) {
                Log.w("Toast", "invoke host show error", e);
            }
        }
    }

    public void cancel() {
        if (mInstance == null) {
            return;
        }
        if (mInstance instanceof android.widget.Toast) {
            ((android.widget.Toast) mInstance).cancel();
        } else {
            try {
                if (cancelMethod != null) {
                    cancelMethod.invoke(mInstance);
                }
            } catch (Exception e) {
                Log.w("Toast", "invoke host cancel error", e);
            }
        }
    }

    public static Toast makeText(Context context, int resId, int duration) {
        if (makeTextIntMethod != null) {
            try {
                // The host makeText is static, so the receiver is null. If the call throws, the
                // platform toast is built instead.
                Object instance = makeTextIntMethod.invoke(null, context, resId, duration);
                return new Toast(instance);
            } catch (Throwable e) {
            }
        }
        android.widget.Toast instance = android.widget.Toast.makeText(context, resId, duration);
        return new Toast(instance);
    }

    public static Toast makeText(Context context, String text, int duration) {
        if (makeTextStringMethod != null) {
            try {
                Object instance = makeTextStringMethod.invoke(null, context, text, duration);
                return new Toast(instance);
            } catch (Throwable e) {
            }
        }
        android.widget.Toast instance = android.widget.Toast.makeText(context, text, duration);
        return new Toast(instance);
    }
}
