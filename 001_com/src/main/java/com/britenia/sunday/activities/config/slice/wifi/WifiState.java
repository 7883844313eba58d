/*
 * Lists the connection states of a network in the list, each carrying the user-facing text that
 * getName returns. NONE has empty text, so a row in that state shows a blank label.
 */
package com.britenia.sunday.activities.config.slice.wifi;

public enum WifiState {
    NONE(""),

    CONFIGURED("已保存"),

    CONNECTING("正在连接"),
    CONNECTED("已连接，正在检查可用性"),
    CONNECTED_SUCCESS("已连接，服务器访问正常"),
    CONNECTED_NOT_AVAILABLE("已连接,但无法访问服务器"),
    CONNECT_AUTH_ERROR("连接失败，密码错误"),
    CONNECT_TIMEOUT("连接超时"),
    CONNECT_USER_CANCEL("连接取消"),
    CONNECT_ERROR("连接失败"),
    ;

    private final String desc;

    WifiState(String desc) {
        this.desc = desc;
    }

    public String getName(){
        return desc;
    }
}
