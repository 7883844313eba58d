package com.britenia.sunday.netcheck.v2.tracker;

/**
 * 网络诊断检查追踪器
 */
public interface Tracker {
    /**
     * 开始检查
     */
    void onStartChecking();

    /**
     * 检查项目
     *
     * @param name 项目名称
     */
    void onCheckItem(String name);

    /**
     * 检查项目完成
     * @param name    项目名称
     * @param success 是否成功
     * @param data    检查结果
     */
    void onCheckItemFinished(String name, boolean success, Object data);

    /**
     * 检查完成，一切正常
     */
    void onSuccess();

    /**
     * 重置
     */
    void reset();
}
