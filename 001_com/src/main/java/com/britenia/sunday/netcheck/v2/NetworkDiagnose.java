/*
 * Allows a new diagnosis only after cancel() clears a static flag, and keeps the current
 * DiagnoseContext so that cancel() can stop it and drop it.
 */
package com.britenia.sunday.netcheck.v2;

import com.britenia.sunday.App;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkDiagnose {

    private static AtomicBoolean started = new AtomicBoolean(false);

    private static DiagnoseContext diagnoseContext;

    /**
     * 开始执行网络诊断，如果已经开始则回调onDenied
     */
    public static void start(DiagnoseCallback callback) {
        // 通过标志位避免状态被多次修改
        if (started.getAndSet(true)) {
            callback.onDenied();
            return;
        }
        // Any context left from an earlier start is cancelled before a new one replaces it.
        DiagnoseContext ctx = diagnoseContext;
        if (ctx != null) {
            ctx.cancel();
        }
        ctx = diagnoseContext = new DiagnoseContext(App.i(), callback);
        ctx.start();
    }

    /**
     * 取消正在执行的网络诊断，并清空diagnoseContext
     */
    public static void cancel() {
        started.set(false);
        DiagnoseContext ctx = diagnoseContext;
        if (ctx != null) {
            ctx.cancel();
            diagnoseContext = null;
        }
    }
}
