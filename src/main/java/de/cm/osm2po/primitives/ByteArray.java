package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growable byte array, e.g. as the Swappable partner of a sorted IntArray or LongArray.
 */
public class ByteArray implements Swappable {

    private byte[] data = new byte[0];
    private int size;

    public void clear() {
        data = new byte[0];
        size = 0;
    }

    public void push(byte b) {
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(16, size * 2));
        }
        data[size++] = b;
    }

    public byte get(int idx) {
        return data[idx];
    }

    public void swap(int i, int j) {
        byte tmp = data[i];
        data[i] = data[j];
        data[j] = tmp;
    }
}
