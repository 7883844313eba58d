/*
 * Mutable bean holding one mini-app's configuration, filled through setters after the no-argument
 * constructor; beyond plain get and set, it offers only a shared retry counter and a short
 * appId[version] label.
 */
package com.britenia.sunday.plugin.v2.model;

/**
 * 一条小程序配置：appId、名称、版本、包下载地址 location、页面地址 pathUrl、控制标记 ctrlFlags 和传给
 * runInstance 的 rawData。retryCnt 是加载失败后还能重试的次数。
 */
public class MiniApp {
    /**
     * Every new instance starts with this budget, and no setter changes it.
     */
    private static final int DEFAULT_RETRY_CNT = 1;

    private String appId;
    private String name;
    private String version;
    private String location;
    private String pathUrl;
    private String ctrlFlags;
    private String rawData;
    private int retryCnt = DEFAULT_RETRY_CNT;

    public MiniApp() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPathUrl() {
        return pathUrl;
    }

    public void setPathUrl(String pathUrl) {
        this.pathUrl = pathUrl;
    }

    public String getCtrlFlags() {
        return ctrlFlags;
    }

    public void setCtrlFlags(String ctrlFlags) {
        this.ctrlFlags = ctrlFlags;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /**
     * 返回当前剩余重试次数，然后减一
     */
    public synchronized int getAndDecrementRetryCnt() {
        // Post-decrement returns the old value, and synchronized gives concurrent callers distinct
        // values. With the default of 1 the calls return 1, then 0, then -1, and the counter keeps
        // falling below zero.
        return retryCnt--;
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", appId, version);
    }
}
