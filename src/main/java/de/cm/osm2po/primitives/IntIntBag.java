package de.cm.osm2po.primitives;

/**
 * Bag of int keys and int values. Duplicate keys are kept; sort() before searching.
 */
public class IntIntBag
{
    private IntArray values = new IntArray();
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

    public void add(int key, int value)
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
    public int[] getAll(int key)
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

    public IntArray getKeys()
    {
        return keys;
    }
}
