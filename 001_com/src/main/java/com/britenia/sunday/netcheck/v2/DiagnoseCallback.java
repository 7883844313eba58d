/*
 * Callback through which a network diagnosis reports that it started, was refused, needs a
 * restart, or succeeded.
 */
package com.britenia.sunday.netcheck.v2;

public interface DiagnoseCallback {

    /**
     * 诊断开始
     */
    void onStart();

    /**
     * 诊断拒绝
     */
    void onDenied();

    void doRestart();

    /**
     * 诊断结束，并成功
     */
    void onSuccess();
}
