package com.britenia.sunday.plugin.base;

/**
 * 数据单位换算（二进制单位）
 */
public enum DataUnit {
    MEBIBYTES {
        @Override
        public long toBytes(long v) {
            return v * 1024 * 1024;
        }
    };

    public abstract long toBytes(long v);
}
