package de.cm.osm2po.primitives;

/**
 * Readable and writable byte store with independent read and write positions.
 */
public interface RandomAccess extends InStream, OutStream {

    /**
     * Empties the store, both positions start again at 0.
     */
    void clear();

    long getReadIndex();

    void setReadIndex(long index);

    void setWriteIndex(long index);

    /**
     * Moves the write position to the end of the data.
     */
    void setWriteIndexEof();

    void writeBytes(byte[] buf, int len);
}
