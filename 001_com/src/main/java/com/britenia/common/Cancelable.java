/*
 * Callers stop an ongoing operation and later check whether it was stopped.
 */
package com.britenia.common;

/**
 * 取消操作封装接口
 */
public interface Cancelable {
    void cancel();
    boolean isCanceled();
}
