package de.cm.osm2po.primitives;

/**
 * Bag of long keys and unsigned int values (0 .. 2^32-1), kept in 4 bytes each. Duplicate keys
 * are kept; sort() before searching.
 */
public class LongUIntBag
{
    private IntArray values = new IntArray();
    // sorting the keys swaps the values along
    private LongArray keys = new LongArray(values);

    public int getSize()
    {
        return keys.getSize();
    }

    public void clear()
    {
        keys.clear();
        values.clear();
    }

    public void add(long key, long value)
    {
        keys.push(key);
        values.push((int) value);
    }

    public void sort()
    {
        keys.sort();
    }

    /**
     * Any value of the key, -1 when absent.
     */
    public long get(long key)
    {
        int idx = keys.searchAny(key);
        if (Integer.MIN_VALUE == idx) return -1;
        return values.get(idx) & 0xFFFFFFFFL;
    }
}
