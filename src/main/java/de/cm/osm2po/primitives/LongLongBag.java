/*
 * Appends key/value pairs at position size in two parallel LongArrays, with keys constructed over
 * values. get finds a key through searchAny and returns the value at that position.
 */
package de.cm.osm2po.primitives;

public class LongLongBag
{
    private LongArray values = new LongArray();
    private LongArray keys = new LongArray(values);
    public static final long NULLVALUE = Long.MIN_VALUE;
    private int size;

    public int getSize()
    {
        return size;
    }

    public void clear()
    {
        keys.clear();
        values.clear();
        size = 0;
    }

    public void add(long key, long value)
    {
        keys.set(size, key);
        values.set(size, value);
        size++;
    }

    public long get(long key)
    {
        int idx = keys.searchAny(key);
        // searchAny reports no match as Integer.MIN_VALUE, which is returned to callers as
        // NULLVALUE.
        if (Integer.MIN_VALUE == idx) return NULLVALUE;
        return values.get(idx);
    }

    public void sort()
    {
        keys.sort();
        // works because keys and values refer to same list
    }
}
