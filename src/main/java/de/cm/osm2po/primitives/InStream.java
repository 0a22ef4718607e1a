package de.cm.osm2po.primitives;

/**
 * Big-endian input like {@link java.io.DataInput}. I/O errors are thrown as RuntimeException.
 */
public interface InStream {

    byte readByte();

    int readInt();

    long readLong();

    /**
     * Reads up to buf.length bytes and returns the number read.
     */
    int readBytes(byte[] buf);

    /**
     * True when no byte is left.
     */
    boolean isEof();

    void close();
}
