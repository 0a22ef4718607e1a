package de.cm.osm2po.primitives;

/**
 * Big-endian output like {@link java.io.DataOutput}. I/O errors are thrown as RuntimeException.
 */
public interface OutStream {

    void writeByte(byte b);

    void writeInt(int i);

    void writeLong(long l);

    /**
     * Offset at which the next byte is written.
     */
    long getWriteIndex();

    void close();
}
