/*
 * Registry of viewport sources queried in priority order: init fills it once, and
 * findMatchViewPort returns the rectangle of the first source that has one.
 */
package com.britenia.sunday.port;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPortFactory {

    static final List<ViewPort> ports = new ArrayList<>();
    private static AtomicBoolean inited = new AtomicBoolean(false);

    public static void init(Context context) {
        // getAndSet turns repeat calls into no-ops, so each port is created, and the service
        // bound, only once.
        if (inited.getAndSet(true)) return;

        // List order is priority: the hardware service beats the property, which beats the file.
        // Because binding is asynchronous, early lookups may return a lower-priority rectangle.
        ports.add(new HuiduViewPort(context));
        ports.add(new PropViewPort(context));
        ports.add(new FileViewPort(context));
    }

    public static Rect findMatchViewPort() {
        if(ports.isEmpty()) {
            return null;
        }

        for (ViewPort port : ports) {
            if (port.test()) {
                return port.get();
            }
        }

        return null;
    }
}
