package de.cm.osm2po.primitives;

/**
 * Bag of long keys and int values. Duplicate keys are kept; sort() before searching.
 */
public class LongIntBag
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

    public void add(long key, int value)
    {
        keys.push(key);
        values.push(value);
    }

    public void sort()
    {
        keys.sort();
    }

    /**
     * All values of the key, null when absent.
     */
    public int[] getAll(long key)
    {
        int[] idxs = keys.searchAll(key);
        if (null == idxs) return null;
        int[] all = new int[idxs.length];
        for (int i = 0; i < idxs.length; i++)
        {
            all[i] = values.get(idxs[i]);
        }
        return all;
    }

    /**
     * The values in key order after sort().
     */
    public IntArray getValues()
    {
        return values;
    }
}
