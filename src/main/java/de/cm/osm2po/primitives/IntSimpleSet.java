/*
 * Builds a set where each distinct value sits alone in slot floorMod(value, prime), so contains
 * and remove need only one probe and never walk a chain. The constructor sizes the table at ten
 * times the value count, rounded to a prime, and retries with a new prime whenever two values fall
 * into the same slot. Empty slots hold NULLVALUE.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

import java.util.Arrays;

/**
 * Cheap, minimal set for integers with no allowance of null and fast lookup.
 */
public class IntSimpleSet
{
    /** Marks an array entry as empty */
    public static final int NULLVALUE = Integer.MIN_VALUE;

    // Hashtable.
    private int[] hash;
    private int prime;
    private int nValues;

    public IntSimpleSet(int[] values)
    {
        values = Utils.arrayDistinct(values);
        this.nValues = values.length;
        prime = nValues * 10;
        // grow the prime until all values fit without collision
        while (true)
        {
            prime = (int)Utils.findNextPrime(prime);
            hash = new int[prime];
            Arrays.fill(hash, Integer.MIN_VALUE);
            int i = 0;
            for (; i < nValues; i++)
            {
                // floorMod keeps the index non-negative for negative values, e.g. -3 with prime 7
                // gives slot 4.
                int hi = Math.floorMod(values[i], prime);
                if (hash[hi] != Integer.MIN_VALUE) break;
                hash[hi] = values[i];
            }
            // Only a pass that placed every value without a shared slot ends the loop.
            if (i == nValues) break;
        }
    }

    public boolean contains(int val)
    {
        int hi = Math.floorMod(val, prime);
        return (hash[hi] == val);
    }

    public boolean remove(int val)
    {
        int hi = Math.floorMod(val, prime);
        if (hash[hi] == val)
        {
            hash[hi] = Integer.MIN_VALUE;
            nValues--;
            return true;
        }
        return false;
    }

    public boolean isEmpty()
    {
        return nValues == 0;
    }

    public int[] getHash()
    {
        return hash;
    }

    public int getPrime()
    {
        return prime;
    }
}
