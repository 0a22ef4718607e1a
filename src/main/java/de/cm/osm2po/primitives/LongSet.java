/*
 * Holds a set of long keys using the same array-based chaining as LongLongHashMap, but without
 * values: map gives each bucket's head slot, nexts chains slots, and Integer.MIN_VALUE marks empty
 * buckets and chain ends. Removed slots are marked with LongLongHashMap.NULLVALUE and never taken
 * again, so keys grows with every new key, and getKeys filters the markers out.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

public class LongSet {

    private LongArray keys = new LongArray();
    private IntArray nexts = new IntArray();
    private int size;
    private int capacity;
    /**
     * The longest chain walked by an add that appended; remove does not lower it.
     */
    private int collisions;

    private IntArray map = new IntArray();


    public LongSet() {
	this(1048576);
    }


    public LongSet(final int capacity) {
	this.capacity = (int) Utils.findNextPrime(capacity);
    }


    public void clear() {
	keys.clear();
	nexts.clear();
	map.clear();
	collisions = 0;
	size = 0;
    }


    public int getSize() {
	return this.size;
    }


    public int getCapacity() {
	return this.capacity;
    }


    public int getCollisions() {
	return collisions;
    }


    private int calcHashMapIndex(final long key) {
	return (int) (StrictMath.abs(key) % this.capacity);
    }


    /**
     * Always appends at the end of keys; there is no free list.
     */
    private int addNewKey(final int prevIndex, final long key) {
	size++;
	final int index = keys.getSize();
	keys.set(index, key);
	if (prevIndex != Integer.MIN_VALUE) {
	    nexts.set(prevIndex, index);
	}
	return index;
    }


    public void add(final long key) {

	final int hashIndex = calcHashMapIndex(key);

	final int hashEntry = this.map.get(hashIndex);

	int listCount = 0;

	// An empty bucket: the new slot becomes its head.
	if (Integer.MIN_VALUE == hashEntry) {

	    // new entry
	    int index = addNewKey(Integer.MIN_VALUE, key);
	    map.set(hashIndex, index);

	} else {

	    int index;
	    int lastIndex = Integer.MIN_VALUE;

	    for (index = hashEntry; index != Integer.MIN_VALUE; index = nexts.get(index)) {

		listCount++;

		final long foundKey = keys.get(index);

		// Adding a key that is already present does nothing.
		if (foundKey == key) {
		    return;
		}
		lastIndex = index;
	    }

	    // new entry
	    addNewKey(lastIndex, key);

	    if (listCount > collisions) {
		collisions = listCount;
	    }
	}
    }


    public boolean remove(final long key) {

	// hashIndex is the index of the hash of the key in Map[]
	final int hashIndex = calcHashMapIndex(key);

	final int hashEntry = map.get(hashIndex);

	if (hashEntry != Integer.MIN_VALUE) {

	    int lastKvIndex = Integer.MIN_VALUE;

	    for (int kvIndex = hashEntry; kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {

		final long foundKey = keys.get(kvIndex);

		if (foundKey == key) {

		    // Unlinks the entry by pointing its predecessor or the bucket head at its successor.
		    // The removed slot keeps its own next link, but no chain reaches it any longer.
		    final int next = nexts.get(kvIndex);

		    // update the parent in the collisionlist
		    if (lastKvIndex == Integer.MIN_VALUE) {
			map.set(hashIndex, next);
		    } else {
			nexts.set(lastKvIndex, next);
		    }

		    keys.set(kvIndex, LongLongHashMap.NULLVALUE);
		    size--;

		    return true;
		}
		lastKvIndex = kvIndex;
	    }
	}
	return false;
    }


    public boolean contains(final long key) {

	final int hashIndex = calcHashMapIndex(key);

	for (int index = map.get(hashIndex); index != Integer.MIN_VALUE; index = nexts.get(index)) {

	    final long foundKey = keys.get(index);

	    if (foundKey == key) {
		return true;
	    }
	}
	return false;
    }

    
    public long[] getKeys() {
	// Scans every slot ever used, skipping NULLVALUE markers, into an array of length size.
	long[] ks = new long[this.size];
	int nKeys = keys.getSize();
	for (int i = 0, j = 0; i < nKeys; i++) {
	    long key = keys.get(i);
	    if (key != LongLongHashMap.NULLVALUE) {
		ks[j++] = key;
	    }
	}
	return ks;
    }
}
