package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

/**
 * An integer-based hash set
 */
public class IntSet
{
    // Hashtable. nexts and keys relate to the hashtable but are stored in dynamic lists
    private IntArray keys = new IntArray();
    private IntArray nexts = new IntArray();
    private int size;
    private int capacity;
    private int collisions;
    private IntArray map = new IntArray();

    public IntSet()
    {
        this(1024 * 1024);
    }

    public IntSet(int capacity)
    {
        // The capacity is rounded up to a prime by findNextPrime and never changes afterwards, so
        // clear() keeps it.
        this.capacity = (int)Utils.findNextPrime(capacity);
    }

    /**
     * Removes all items
     */
    public void clear()
    {
        keys.clear();
        nexts.clear();
        map.clear();
        collisions = 0;
        size = 0;
    }

    /**
     * Returns the number of values
     */
    public int getSize()
    {
        return size;
    }

    /**
     * Returns the hash size (used to calculate the hash key)
     */
    public int getCapacity()
    {
        return capacity;
    }

    /**
     * Returns the maximum count of collisions
     */
    public int getCollisions()
    {
        return collisions;
    }

    /**
     * Bucket index is |key| mod capacity, e.g. key -7 with capacity 11 gives bucket 7.
     */
    private int calcHashMapIndex(int key)
    {
        // Hashing: Divisionsrest
        return StrictMath.abs(key) % capacity;
    }

    /**
     * Adds a key to an hashtable entry
     */
    private int addNewKey(int prevIndex, int key)
    {
        // Keys are only ever appended, so a key's index equals the keys size before the insert and
        // stays valid.
        size++;
        int index = keys.getSize();
        keys.set(index, key);
        // Integer.MIN_VALUE means there is no predecessor. An unset map or nexts slot must read as
        // that value, which ends a chain.
        if (prevIndex != Integer.MIN_VALUE)
        {
            nexts.set(prevIndex, index);
        }
        return index;
    }

    /**
     * Inserts a key
     */
    public void add(int key)
    {
        // calculates the hashmap index
        int hashIndex = calcHashMapIndex(key);
        // gets the entry of the hashmap
        int hashEntry = map.get(hashIndex);

        int listCount = 0;
        // Empty bucket: the new key becomes the head of the chain.
        if (Integer.MIN_VALUE == hashEntry)
        {
            int index = addNewKey(Integer.MIN_VALUE, key);
            map.set(hashIndex, index);
        }
        else
        {
            // search for the key
            int lastIndex = Integer.MIN_VALUE;
            // Walks the bucket chain. A duplicate returns early, leaving size and collisions
            // unchanged.
            for (int index = hashEntry; Integer.MIN_VALUE != index; index = nexts.get(index))
            {
                listCount++;
                int foundKey = keys.get(index);
                if (foundKey == key)
                {
                    return;
                }
                lastIndex = index;
            }
            // A new key is linked at the tail, after the last node walked.
            addNewKey(lastIndex, key);
            // Collisions records the longest chain walked before an insert. Inserts into an empty
            // bucket do not count.
            if (listCount > collisions)
            {
                collisions = listCount;
            }
        }
    }

    /**
     * Checks whether a key is contained
     */
    public boolean contains(int key)
    {
        int hashIndex = calcHashMapIndex(key);
        int index = map.get(hashIndex);
        for (; Integer.MIN_VALUE != index; index = nexts.get(index))
        {
            long foundKey = keys.get(index);
            if (foundKey == key) return true;
        }
        return false;
    }

    /**
     * Keys come back in insertion order, because nothing is ever removed.
     */
    public int[] getKeys()
    {
        return keys.toPrimitive();
    }

}
