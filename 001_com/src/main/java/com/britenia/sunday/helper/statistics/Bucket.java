/*
 * Holds a pair of received and sent byte counts. It offers setters, accumulating adds and a total,
 * and converts to and from JSON shaped like {"rx":…,"tx":…}. toJSON writes the same names the
 * field annotations declare, so parse reads back what toJSON produced. TrafficStatisticHelper
 * stores one such string per app launch.
 */
package com.britenia.sunday.helper.statistics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/**
 * 存储上传流量信息
 */
@JSONType
public class Bucket {

    @JSONField(name = "rx")
    long rxBytes;
    @JSONField(name = "tx")
    long txBytes;

    public Bucket() {
    }

    /**
     * Copies both counts so the new object is independent of later changes to the source.
     */
    public Bucket(Bucket bucket) {
        this.rxBytes = bucket.getRxBytes();
        this.txBytes = bucket.getTxBytes();
    }

    public Bucket(long rx, long tx) {
        this.rxBytes = rx;
        this.txBytes = tx;
    }

    public void reset() {
        rxBytes = 0;
        txBytes = 0;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public long getTotal() {
        // Example: 300 received plus 200 sent gives 500.
        return rxBytes + txBytes;
    }

    public void addRxBytes(long rxBytes) {
        this.rxBytes += rxBytes;
    }

    public void addTxBytes(long txBytes) {
        this.txBytes += txBytes;
    }

    public String toJSON() {
        JSONObject object = new JSONObject();
        object.put("rx", rxBytes);
        object.put("tx", txBytes);
        return object.toJSONString();
    }

    /**
     * Uses the annotated names, so keys other than "rx" and "tx" are not mapped to the counts.
     */
    public static Bucket parse(String str) {
        return JSON.parseObject(str, Bucket.class);
    }
}
