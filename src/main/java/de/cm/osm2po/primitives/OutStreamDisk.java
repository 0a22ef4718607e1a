/*
 * Writes big-endian values through a 64 KiB buffered DataOutputStream, either to a new file or to
 * any given OutputStream, and counts every byte in writeIndex so callers can record offsets of
 * what they write. concatFile copies the tail of another file into the same buffered stream. close
 * must come last, because bytes still in the buffer reach the target only then. Each IOException
 * is rethrown wrapped in a RuntimeException.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Buffered OutStream writing a new file.
 */
public class OutStreamDisk implements OutStream {

    private DataOutputStream dos;
    /**
     * Counts only bytes written through this object, starting at 0, so for a stream that already
     * has content, such as a file opened for appending, it is relative to where this object began.
     */
    private long writeIndex;

    public OutStreamDisk(File file) {
        try {
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 0x10000));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes to any OutputStream, e.g. a file opened for appending or a compressing stream.
     */
    public OutStreamDisk(OutputStream os) {
        dos = new DataOutputStream(new BufferedOutputStream(os, 0x10000));
    }

    public void writeByte(byte b) {
        try {
            dos.writeByte(b);
            writeIndex++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeInt(int i) {
        try {
            dos.writeInt(i);
            writeIndex += 4;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeLong(long l) {
        try {
            dos.writeLong(l);
            writeIndex += 8;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long getWriteIndex() {
        return writeIndex;
    }

    /**
     * Appends the bytes of file from offset on.
     */
    public void concatFile(File file, long offset) {
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than offset makes this throw EOFException, rethrown wrapped; a
            // 100-byte file with offset 40 appends 60 bytes and raises writeIndex by 60.
            in.skipNBytes(offset);
            byte[] buf = new byte[0x10000];
            int n;
            while ((n = in.read(buf)) > 0) {
                dos.write(buf, 0, n);
                writeIndex += n;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        try {
            dos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
