package de.cm.osm2po.primitives;

/**
 * Bag of int keys and long values. Duplicate keys are kept; sort() before searching.
 */
public class IntLongBag
{
    private LongArray values = new LongArray();
    // sorting the keys swaps the values along
    private IntArray keys = new IntArray(values);

    public int getSize()
    {
        return keys.getSize();
    }

    public void clear()
    {
        keys.clear();
        values.clear();
    }

    public void add(int key, long value)
    {
        keys.push(key);
        values.push(value);
    }

    public void sort()
    {
        keys.sort();
    }

    /**
     * Any value of the key, Long.MIN_VALUE when absent.
     */
    public long get(int key)
    {
        int idx = keys.searchAny(key);
        if (Integer.MIN_VALUE == idx) return Long.MIN_VALUE;
        return values.get(idx);
    }

    /**
     * All values of the key, null when absent.
     */
    public long[] getAll(int key)
    {
        int[] idxs = keys.searchAll(key);
        if (null == idxs) return null;
        long[] all = new long[idxs.length];
        for (int i = 0; i < idxs.length; i++)
        {
            all[i] = values.get(idxs[i]);
        }
        return all;
    }

    public IntArray getKeys()
    {
        return keys;
    }

    public LongArray getValues()
    {
        return values;
    }
}
