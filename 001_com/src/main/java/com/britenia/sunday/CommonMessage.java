/*
 * Shared integer codes for app-wide messages, such as the clock tick, scheduled power on and off
 * changes, the debug float switch, splash loading, network changes and a simulated heartbeat.
 */
package com.britenia.sunday;

public class CommonMessage {

    /**
     * Each code is this base plus an offset: MESSAGE_CLOCK_SECOND is 10001 and
     * MESSAGE_FAKE_HEARTBEAT is 10010. Offsets 3, 5 and 6 are not assigned here, so a new code
     * must avoid every value already taken.
     */
    private static final int COMMON_MESSAGE_BASE = 10000;

    /**
     * 时钟服务广播
     */
    public static final int MESSAGE_CLOCK_SECOND = COMMON_MESSAGE_BASE + 1;

    /**
     * 定时开关机广播
     */
    public static final int MESSAGE_SCHEDULE_OFFON_CHANGED = COMMON_MESSAGE_BASE + 2;

    /**
     * 调整DebugFloat开关状态(调试用)
     */
    public static final int MESSAGE_DEBUG_FLOAT_SWITCH = COMMON_MESSAGE_BASE + 4;

    /**
     * 启动界面 加载中消息
     */
    public static final int MESSAGE_SPLASH_LOADING = COMMON_MESSAGE_BASE + 7;

    /**
     * 网络状态发生了变化(含不可用)
     */
    public static final int MESSAGE_NETWORK_CHANGE = COMMON_MESSAGE_BASE + 8;

    /**
     * 网络状态发生了变化(可用)
     */
    public static final int MESSAGE_NETWORK_AVAILABLE_CHANGE = COMMON_MESSAGE_BASE + 9;

    /**
     * 模拟心跳
     */
    public static final int MESSAGE_FAKE_HEARTBEAT = COMMON_MESSAGE_BASE + 10;
}
