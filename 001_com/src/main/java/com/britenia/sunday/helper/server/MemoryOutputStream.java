/*
 * Collects written bytes in one growing array that callers may read or refill directly.
 * getDataSize says how much of getDataBuffer is valid. close only runs the onClose hook, so the
 * buffer stays usable afterwards.
 */
package com.britenia.sunday.helper.server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 可增长的内存输出流，直接暴露内部缓冲区
 */
public class MemoryOutputStream extends OutputStream {
    private byte[] _buffer;
    private int _dataSize;

    public MemoryOutputStream(int initialSize) {
        this._buffer = new byte[initialSize];
        this._dataSize = 0;
    }

    /**
     * 清空数据，并保证缓冲区至少有 size 字节
     */
    public void reset(int size) {
        // The old array is replaced rather than copied, because its data is being cleared anyway.
        if (this._buffer.length < size)
            this._buffer = new byte[size];
        this._dataSize = 0;
    }

    public int getDataSize() {
        return this._dataSize;
    }

    /**
     * 设置有效数据长度，读到流末尾时传入的 -1 按 0 处理
     */
    public void setDataSize(int size) {
        this._dataSize = size < 0 ? 0 : size;
    }

    /**
     * 保证缓冲区至少有 minCapacity 字节，已有数据保留
     */
    public void expand(int minCapacity) {
        if (this._buffer.length >= minCapacity)
            return;
        // Doubling spreads out the cost of growth: a full 16-byte buffer given one more byte grows
        // to 32, while a request for 100 grows straight to 100.
        byte[] buffer = new byte[Math.max(minCapacity, this._buffer.length * 2)];
        // Only the first _dataSize bytes are valid, so only those are carried over.
        System.arraycopy(this._buffer, 0, buffer, 0, this._dataSize);
        this._buffer = buffer;
    }

    /**
     * Returns the live array, which may be longer than the data and is swapped for a new one on
     * any growth; callers must fetch it again after writing.
     */
    public byte[] getDataBuffer() {
        return this._buffer;
    }

    /**
     * 关闭时回调，子类可回收缓冲区
     */
    public void onClose() {
    }

    @Override
    public void write(int b) throws IOException {
        expand(this._dataSize + 1);
        this._buffer[this._dataSize++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        expand(this._dataSize + len);
        System.arraycopy(b, off, this._buffer, this._dataSize, len);
        this._dataSize += len;
    }

    @Override
    public void close() throws IOException {
        onClose();
    }
}
