package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

/**
 * An long-based hash map
 */
public class LongIntHashMap implements Var
{
    /**
     * NULLVALUE means empty bucket, end of chain and deleted key, and get() returns it for absent
     * keys. A stored value equal to it cannot be told apart from a miss.
     */
    public final static int NULLVALUE = Integer.MIN_VALUE;
    private LongArray keys = new LongArray();
    private IntArray values = new IntArray();
    private IntArray nexts = new IntArray();
    private int size;
    private int capacity;
    private int collisionsMax;
    private int collisionsSum = 0;
    private IntArray map = new IntArray();
    private IntArray reuseArray = new IntArray();
    private int reuseArraySize = 0;

    public LongIntHashMap()
    {
        this(1024 * 1024);
    }

    public LongIntHashMap(int capacity)
    {
        this.capacity = (int)Utils.findNextPrime(capacity);
    }

    public long[] getKeys()
    {
        // The array is sized by the live count. Deleted slots, whose key is NULLVALUE, are
        // skipped.
        long[] ks = new long[size];
        int nKeys = keys.getSize();
        int i, j;
        for (i = j = 0; i < nKeys; i++)
        {
            long key = keys.get(i);
            if (key != NULLVALUE) ks[j++] = key;
        }
        return ks;
    }

    /**
     * Removes all items
     */
    public void clear()
    {
        keys.clear();
        values.clear();
        nexts.clear();
        map.clear();
        reuseArray.clear();
        collisionsMax = 0;
        collisionsSum = 0;
        size = 0;
        reuseArraySize = 0;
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
    public int getCollisionsMax()
    {
        return collisionsMax;
    }

    public double getCollisionsAvg()
    {
        // Average chain length walked per insert, relative to current size, e.g. sum 30 over size
        // 100 gives 0.3.
        return collisionsSum == 0 ? 0.0 : collisionsSum / (double)size;
    }

    private int calcHashMapIndex(long key)
    {
        // Hashing: Divisionsrest
        // Bucket is |key| mod capacity, e.g. key 25 with capacity 7 gives 4.
        return (int)(StrictMath.abs(key) % capacity);
    }

    /**
     * Adds a key/value pair to an hashtable entry
     */
    private int addNewKeyValue(int prevIndex, long key, int value)
    {
        int index;
        // Freed slots are reused last-in first-out before keys grows.
        if (reuseArraySize > 0)
        {
            // reuse a slot freed by remove
            index = reuseArray.get(--reuseArraySize);
        }
        else
        {
            index = keys.getSize();
        }
        size++;
        keys.set(index, key);
        values.set(index, value);
        if (prevIndex != NULLVALUE)
        {
            nexts.set(prevIndex, index);
        }
        return index;
    }

    /**
     * Inserts a key/value pair
     */
    public void put(long key, int value)
    {
        // calculates the hashmap index
        int hashIndex = calcHashMapIndex(key);
        // gets the entry of the hashmap
        int hashEntry = map.get(hashIndex);

        int listCount = 0;
        if (NULLVALUE == hashEntry)
        {
            int kvIndex = addNewKeyValue(NULLVALUE, key, value);
            map.set(hashIndex, kvIndex);
        }
        else
        {
            // search for the key/value
            int lastKvIndex = NULLVALUE;
            for (int kvIndex = hashEntry; NULLVALUE != kvIndex; kvIndex = nexts.get(kvIndex))
            {
                listCount++;
                long foundKey = keys.get(kvIndex);
                if (foundKey == key)
                {
                    // found, update value
                    values.set(kvIndex, value);
                    return;
                }
                lastKvIndex = kvIndex;
            }
            addNewKeyValue(lastKvIndex, key, value);
            if (listCount > collisionsMax)
            {
                collisionsMax = listCount;
            }
            collisionsSum += listCount;
        }
    }

    /**
     * Retrieves the value of a key
     */
    public int get(long key)
    {
        int foundValue = NULLVALUE;
        int hashIndex = calcHashMapIndex(key);
        for (int kvIndex = map.get(hashIndex); NULLVALUE != kvIndex; kvIndex = nexts.get(kvIndex))
        {
            long foundKey = keys.get(kvIndex);
            if (foundKey == key)
            {
                // found
                foundValue = values.get(kvIndex);
                break;
            }
        }
        return foundValue;
    }

    /**
     * Removes an entry, returns NULLVALUE if key wasnt found, otherwise the removed value is returned
     */
    public int remove(long key)
    {
        int hashIndex = calcHashMapIndex(key);
        if (NULLVALUE != hashIndex)
        {
            int kvIndex = map.get(hashIndex);
            int lastKvIndex = NULLVALUE;

            while (NULLVALUE != kvIndex)
            {
                long foundKey = keys.get(kvIndex);
                if (foundKey == key)
                {
                    // Unlinks the node. If it was the head, the bucket points to its successor.
                    int next = nexts.get(kvIndex);
                    if (lastKvIndex == NULLVALUE)
                    {
                        map.set(hashIndex, next);
                    }
                    else
                    {
                        nexts.set(lastKvIndex, next);
                    }
                    // A reused slot becomes a chain tail, so its old link is cleared.
                    nexts.set(kvIndex, NULLVALUE);
                    // Only the key is cleared, so the value below can still be returned. Both
                    // getKeys and writeToStream skip such slots.
                    keys.set(kvIndex, NULLVALUE); // mark as deleted
                    reuseArray.set(reuseArraySize++, kvIndex);
                    size--;
                    return values.get(kvIndex);
                }
                lastKvIndex = kvIndex;
                kvIndex = nexts.get(kvIndex);
            }
        }
        return NULLVALUE;
    }

    /**
     * Stores the map data as byte-stream.
     */
    public void writeToStream(OutStream outStream)
    {
        // Layout: int count, then count pairs of long key and int value. readFromStream expects
        // the same.
        outStream.writeInt(this.size);
        int nKeys = keys.getSize();
        for (int i = 0; i < nKeys; i++)
        {
            long key = keys.get(i);
            if (key == NULLVALUE) continue; // skip deleted entries
            outStream.writeLong(key);
            outStream.writeInt(values.get(i));
        }
    }

    /**
     * Reads the map data from a stream.
     */
    public Var readFromStream(InStream inStream)
    {
        // Clearing first makes reading replace the contents. Entries are re-inserted via put(), so
        // chains are rebuilt for this map's capacity.
        clear();
        int size = inStream.readInt();
        for (int i = 0; i < size; i++)
        {
            long key = inStream.readLong();
            int value = inStream.readInt();
            put(key, value);
        }
        return this;
    }

}
