/*
 * Keeps a file readable and writable at two independent positions, staging reads in a 64 KiB
 * window and writes in one contiguous 64 KiB run. Every refill of the read window goes through
 * fillRead, which flushes pending writes first, so a read sees bytes written earlier; writeByte
 * empties the read window when it writes inside it. length tracks the logical end including
 * unflushed bytes, which isEof and setWriteIndexEof rely on. close flushes the write run before
 * closing the file.
 */
package de.cm.osm2po.primitives;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccess on a file. Reads and writes go through one small buffer each; the write buffer is
 * flushed before the read buffer is refilled, and a write into the read buffer's range drops it.
 */
public class RandomAccessDisk implements RandomAccess {

    private final static int BUFSIZE = 0x10000;

    private RandomAccessFile raf;
    /**
     * Length of the data including bytes still in the write buffer.
     */
    private long length;
    private long readIndex;
    private long writeIndex;

    private byte[] rbuf = new byte[BUFSIZE];
    /**
     * The read window covers offsets rbufStart .. rbufStart+rbufLen-1; rbufLen 0 means it is
     * empty, so the next read refills it.
     */
    private long rbufStart;
    private int rbufLen;

    private byte[] wbuf = new byte[BUFSIZE];
    /**
     * Pending bytes belong at offsets wbufStart .. wbufStart+wbufLen-1 and reach the file only in
     * flushWrite.
     */
    private long wbufStart;
    private int wbufLen;

    /**
     * @param clear true empties the file, false keeps its content.
     */
    public RandomAccessDisk(File file, boolean clear) {
        try {
            raf = new RandomAccessFile(file, "rw");
            if (clear) raf.setLength(0);
            length = raf.length();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void clear() {
        try {
            raf.setLength(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        length = 0;
        readIndex = 0;
        writeIndex = 0;
        rbufLen = 0;
        wbufLen = 0;
        // Resetting wbufStart to 0 lets the first write at offset 0 extend the empty run instead
        // of starting a new one; rbufLen 0 alone marks the read window empty.
        wbufStart = 0;
    }

    public void close() {
        try {
            // Flushing first matters: bytes still in wbuf would otherwise never reach the file.
            flushWrite();
            raf.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getReadIndex() {
        return readIndex;
    }

    public void setReadIndex(long index) {
        readIndex = index;
    }

    public long getWriteIndex() {
        return writeIndex;
    }

    public void setWriteIndex(long index) {
        writeIndex = index;
    }

    public void setWriteIndexEof() {
        writeIndex = length;
    }

    public boolean isEof() {
        return readIndex >= length;
    }

    // Read ----

    /**
     * Loads the read buffer from the read position.
     */
    private void fillRead() throws IOException {
        flushWrite();
        // Loads at most up to length: with length 100000 and readIndex 70000 this reads 30000
        // bytes, and at or past length the EOFException surfaces as a RuntimeException.
        int n = (int) Math.min(BUFSIZE, length - readIndex);
        if (n <= 0) throw new EOFException();
        raf.seek(readIndex);
        raf.readFully(rbuf, 0, n);
        rbufStart = readIndex;
        rbufLen = n;
    }

    public byte readByte() {
        try {
            if (readIndex < rbufStart || readIndex >= rbufStart + rbufLen) fillRead();
            return rbuf[(int) (readIndex++ - rbufStart)];
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int readInt() {
        // Java evaluates the operands left to right, so the four bytes are consumed in big-endian
        // order.
        return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 8)
                | (readByte() & 0xFF);
    }

    public long readLong() {
        long hi = readInt();
        long lo = readInt();
        // lo is masked because readInt sign-extends, which would otherwise set the upper 32 bits.
        return (hi << 32) | (lo & 0xFFFFFFFFL);
    }

    public int readBytes(byte[] buf) {
        try {
            // Clamped to the bytes left before length, so near the end fewer than buf.length bytes
            // are copied and that count is returned.
            int n = (int) Math.min(buf.length, length - readIndex);
            int done = 0;
            while (done < n) {
                if (readIndex < rbufStart || readIndex >= rbufStart + rbufLen) fillRead();
                int off = (int) (readIndex - rbufStart);
                int len = Math.min(n - done, rbufLen - off);
                System.arraycopy(rbuf, off, buf, done, len);
                done += len;
                readIndex += len;
            }
            return n;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Write ----

    private void flushWrite() throws IOException {
        if (wbufLen > 0) {
            raf.seek(wbufStart);
            raf.write(wbuf, 0, wbufLen);
            wbufLen = 0;
        }
    }

    public void writeByte(byte b) {
        try {
            // The write buffer holds one contiguous run; a jump or a full buffer starts a new one.
            if (writeIndex != wbufStart + wbufLen || wbufLen == BUFSIZE) {
                flushWrite();
                wbufStart = writeIndex;
            }
            wbuf[wbufLen++] = b;
            // A write inside the read window makes its copy stale, so the window is dropped and
            // the next read reloads from the file after the flush.
            if (writeIndex >= rbufStart && writeIndex < rbufStart + rbufLen) rbufLen = 0;
            writeIndex++;
            // length only grows, so rewriting earlier data keeps the end unchanged.
            if (writeIndex > length) length = writeIndex;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt(int i) {
        writeByte((byte) (i >>> 24));
        writeByte((byte) (i >>> 16));
        writeByte((byte) (i >>> 8));
        writeByte((byte) i);
    }

    public void writeLong(long l) {
        writeInt((int) (l >>> 32));
        writeInt((int) l);
    }

    public void writeBytes(byte[] buf, int len) {
        // Going byte by byte runs the contiguity and read-window checks of writeByte on each byte.
        for (int i = 0; i < len; i++) {
            writeByte(buf[i]);
        }
    }
}
