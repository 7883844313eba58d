package com.britenia.sunday.helper.factory;

/**
 * 流量获得服务
 */
public interface TrafficStats {

    /**
     * 获得指定 Uid 的所有已发送字节数
     */
    long getAllTxBytesByUid(int uid);

    /**
     * 获得指定 Uid 的所有已接收字节数
     */
    long getAllRxBytesByUid(int uid);

    /**
     * 检查是否具备使用此服务的权限
     */
    boolean hasPermission();

}
