/*
 * Keeps the data in a byte array that starts at 1024 bytes and grows on demand, with separate read
 * and write positions stored as int. Every write path calls ensure first, which grows the array
 * and moves size to the highest end written. Only readBytes and isEof compare against size;
 * readByte and readInt index the array directly.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * RandomAccess kept in a growing byte array.
 */
public class RandomAccessMemory implements RandomAccess {

    private byte[] buf = new byte[1024];
    /**
     * Number of valid bytes, i.e. the highest written offset + 1.
     */
    private int size;
    private int readIndex;
    private int writeIndex;

    public void clear() {
        // The array and its old bytes are kept for reuse; readBytes cannot return them because it
        // stops at size.
        size = 0;
        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * Empties the store and releases its memory.
     */
    public void close() {
        buf = new byte[1024];
        clear();
    }

    public long getReadIndex() {
        return readIndex;
    }

    public void setReadIndex(long index) {
        // The long is cast to int, so offsets above Integer.MAX_VALUE do not survive here or in
        // setWriteIndex.
        readIndex = (int) index;
    }

    public long getWriteIndex() {
        return writeIndex;
    }

    public void setWriteIndex(long index) {
        writeIndex = (int) index;
    }

    public void setWriteIndexEof() {
        writeIndex = size;
    }

    public boolean isEof() {
        return readIndex >= size;
    }

    // Read ----

    public byte readByte() {
        return buf[readIndex++];
    }

    public int readInt() {
        int i = readIndex;
        readIndex += 4;
        return ((buf[i] & 0xFF) << 24) | ((buf[i + 1] & 0xFF) << 16) | ((buf[i + 2] & 0xFF) << 8)
                | (buf[i + 3] & 0xFF);
    }

    public long readLong() {
        long hi = readInt();
        long lo = readInt();
        return (hi << 32) | (lo & 0xFFFFFFFFL);
    }

    public int readBytes(byte[] b) {
        int n = Math.min(b.length, size - readIndex);
        System.arraycopy(buf, readIndex, b, 0, n);
        readIndex += n;
        return n;
    }

    // Write ----

    /**
     * Makes room for n more bytes at the write position.
     */
    private void ensure(int n) {
        int end = writeIndex + n;
        if (end > buf.length) {
            // Grows to at least twice the old length: with 1024 bytes, writeIndex 1022 and n 4,
            // end is 1026 and the new length is max(1026, 2048) = 2048.
            buf = Arrays.copyOf(buf, Math.max(end, buf.length * 2));
        }
        // Writing below size after moving the write position back leaves size unchanged.
        if (end > size) {
            size = end;
        }
    }

    public void writeByte(byte b) {
        ensure(1);
        buf[writeIndex++] = b;
    }

    public void writeInt(int i) {
        ensure(4);
        buf[writeIndex++] = (byte) (i >>> 24);
        buf[writeIndex++] = (byte) (i >>> 16);
        buf[writeIndex++] = (byte) (i >>> 8);
        buf[writeIndex++] = (byte) i;
    }

    public void writeLong(long l) {
        writeInt((int) (l >>> 32));
        writeInt((int) l);
    }

    public void writeBytes(byte[] b, int len) {
        ensure(len);
        System.arraycopy(b, 0, buf, writeIndex, len);
        writeIndex += len;
    }
}
