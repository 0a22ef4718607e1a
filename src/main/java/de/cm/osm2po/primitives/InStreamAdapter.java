/*
 * Wraps an InputStream in a 64 KiB BufferedInputStream with a DataInputStream on top, so typed
 * reads are big-endian and every IOException surfaces as a RuntimeException. isEof peeks through
 * the buffer itself, so a byte it inspects stays there for the next read.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InStream on any InputStream.
 */
public class InStreamAdapter implements InStream {

    private BufferedInputStream bis;
    private DataInputStream dis;

    public InStreamAdapter(InputStream in) {
        bis = new BufferedInputStream(in, 0x10000);
        dis = new DataInputStream(bis);
    }

    public byte readByte() {
        try {
            // At end of stream DataInputStream throws EOFException, which ends up wrapped in a
            // RuntimeException.
            return dis.readByte();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int readInt() {
        try {
            return dis.readInt();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public long readLong() {
        try {
            return dis.readLong();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int readBytes(byte[] buf) {
        try {
            // Can return fewer bytes than requested, or -1 at end of stream.
            return dis.read(buf);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isEof() {
        try {
            // Peeks one byte and steps back.
            bis.mark(1);
            if (bis.read() < 0) return true;
            bis.reset();
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        try {
            dis.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
