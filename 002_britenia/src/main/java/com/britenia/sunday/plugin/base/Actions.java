/*
 * Holds the action strings that name the scan-code result, user-login and media-volume set events.
 */
package com.britenia.sunday.plugin.base;

public class Actions {

    public static final String ACTION_SCAN_CODE_RESULT = "com.britenia.sunday.event.SCAN_CODE_RESULT";

    /**
     * 监听用户登陆事件
     */
    public static final String ACTION_ON_USER_LOGIN = "com.britenia.sunday.event.onUserLogin";

    /**
     * 设置音量
     */
    public static final String ACTION_SET_MEDIA_VOLUME = "com.britenia.sunday.media.SET_VOLUME";

}
