/*
 * Maps long keys to objects of type T using parallel arrays: map holds each bucket's head slot,
 * keys and values hold the entries, nexts chains them, and Integer.MIN_VALUE marks empty buckets
 * and chain ends. remove unlinks an entry, marks its key with LongLongHashMap.NULLVALUE and pushes
 * the slot onto reuseArray, which addNewKeyValue pops before appending new slots. The iterator
 * walks the slots in order, skips the markers and stops after size values, so it yields values,
 * not keys.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

import java.util.Iterator;

public class LongTHashMap<T> implements Iterable<T> {

    private LongArray keys = new LongArray();
    private ObjectArray<T> values = new ObjectArray<T>();
    private IntArray nexts = new IntArray();

    private IntArray map = new IntArray();

    private int capacity;

    private IntArray reuseArray = new IntArray();
    private int reuseArraySize = 0;

    private int size;

    /**
     * The longest chain walked by a put that appended a new entry.
     */
    private int collisions;


    public LongTHashMap() {
	this(1048576);
    }


    public LongTHashMap(int capacity) {
	this.capacity = (int) Utils.findNextPrime(capacity);
    }


    final public long[] getKeys() {
	return keys.toPrimitive();
    }


    public void clear() {
	keys.clear();
	values.clear();
	nexts.clear();
	map.clear();
	reuseArray.clear();
	reuseArraySize = 0;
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


    private int addNewKeyValue(final int prevIndex, long key, T value) {

	final int index;
	// The most recently freed slot comes first; otherwise the next unused slot at the end of keys
	// is taken.
	if (reuseArraySize > 0) {
	    // rescue and reuse a slot
	    index = reuseArray.get(--reuseArraySize);
	} else {
	    index = keys.getSize();
	}
	size++;

	keys.set(index, key);
	values.set(index, value);

	// Integer.MIN_VALUE means the caller makes this slot a bucket head.
	if (prevIndex != Integer.MIN_VALUE) {
	    nexts.set(prevIndex, index);
	}
	return index;
    }


    public void put(final long key, T value) {

	final int hashIndex = calcHashMapIndex(key);

	int kvIndex = map.get(hashIndex);

	if (Integer.MIN_VALUE == kvIndex) {

	    // new entry
	    kvIndex = addNewKeyValue(Integer.MIN_VALUE, key, value);
	    map.set(hashIndex, kvIndex);

	} else {

	    int listCount = 0;
	    int lastKvIndex = Integer.MIN_VALUE;

	    while (kvIndex != Integer.MIN_VALUE) {

		listCount++;

		final long foundKey = keys.get(kvIndex);

		// The same key replaces the value without taking a new slot.
		if (foundKey == key) {
		    values.set(kvIndex, value);
		    return;
		}
		lastKvIndex = kvIndex;
		kvIndex = nexts.get(kvIndex);
	    }

	    // new entry
	    addNewKeyValue(lastKvIndex, key, value);

	    // listCount is the number of entries the new one was chained after.
	    if (listCount > collisions) {
		collisions = listCount;
	    }
	}
    }


    public T remove(final long key) {

	// hashIndex is the index of the hash of the key in Map[]
	final int hashIndex = calcHashMapIndex(key);

	if (hashIndex != Integer.MIN_VALUE) {

	    int kvIndex = map.get(hashIndex);

	    int lastKvIndex = Integer.MIN_VALUE;

	    while (kvIndex != Integer.MIN_VALUE) {

		final long foundKey = keys.get(kvIndex);

		if (foundKey == key) {

		    // The predecessor, or the bucket head when the entry is first, is pointed past the
		    // removed entry.
		    final int next = nexts.get(kvIndex);

		    // update the parent in the collisionlist
		    if (lastKvIndex == Integer.MIN_VALUE) {
			map.set(hashIndex, next);
		    } else {
			nexts.set(lastKvIndex, next);
		    }

		    keys.set(kvIndex, LongLongHashMap.NULLVALUE);
		    // A slot handed out again is appended at a chain's end, so it must not point anywhere.
		    nexts.set(kvIndex, Integer.MIN_VALUE);
		    reuseArray.set(reuseArraySize++, kvIndex);
		    size--;

		    // values is not cleared, so the removed object is read back from its slot.
		    return values.get(kvIndex);
		}

		lastKvIndex = kvIndex;
		kvIndex = nexts.get(kvIndex);
	    }
	}
	return null;
    }


    public T get(final long key) {

	// Returns null for an absent key, the same result as for a key mapped to null.
	T foundValue = null;

	final int hashIndex = calcHashMapIndex(key);

	for (int kvIndex = map.get(hashIndex); kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {

	    final long foundKey = keys.get(kvIndex);

	    if (foundKey == key) {
		foundValue = values.get(kvIndex);
		break;
	    }
	}
	return foundValue;
    }


    public boolean contains(final long key) {

	final int hashIndex = calcHashMapIndex(key);

	for (int kvIndex = map.get(hashIndex); kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {

	    final long foundKey = keys.get(kvIndex);

	    if (foundKey == key) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public Iterator<T> iterator() {
	return new Iterator<T>() {
	    private int idx = 0;
	    // number of values handed out so far; idx may run ahead because of removed slots
	    private int returned = 0;

	    @Override
	    public boolean hasNext() {
		// Counting returned values rather than slots ends the iteration after the last live entry,
		// even when freed slots follow it.
		return returned < size;
	    }

	    // Skips slots whose key is the removal marker, then returns the value of the first live
	    // slot and moves past it.
	    @Override
	    public T next() {
		while (keys.get(idx) == LongLongHashMap.NULLVALUE) idx++;
		returned++;
		return values.get(idx++);
	    }

	    @Override
	    public void remove() {
		throw new RuntimeException("remove() not supported");
	    }
	};
    }
}
