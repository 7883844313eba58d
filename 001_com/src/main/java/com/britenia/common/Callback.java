package com.britenia.common;

/**
 * 回调函数。
 *
 * @param <T> 回调函数参数类型
 */
public interface Callback<T> {
    /**
     * 回调函数的实现。
     *
     * @param object 回调函数参数
     */
    void apply(T object);

}
