/*
 * Maps long keys to long values with separate chaining kept in parallel arrays instead of entry
 * objects: map holds each bucket's head slot, keys and values hold each entry's data, and nexts
 * holds the slot of its successor. Integer.MIN_VALUE marks both an empty bucket and the end of a
 * chain. put and get walk a bucket's chain from map through nexts. remove unlinks an entry, marks
 * its key with NULLVALUE and pushes the slot onto reuseArray, which addNewKeyValue pops before
 * growing the arrays. NULLVALUE is also the not-found result of get and remove, so a stored value
 * equal to it reads as absent.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

public class LongLongHashMap implements Var {

    public final static long NULLVALUE = Long.MIN_VALUE;

    private LongArray keys = new LongArray();
    private LongArray values = new LongArray();
    private IntArray nexts = new IntArray();
    private int size;
    private int capacity;
    
    /**
     * collisionsMax is the longest chain walked by a put that appended. collisionsSum adds up
     * those walk lengths, and remove never lowers it.
     */
    private int collisionsMax;
    private int collisionsSum = 0;

    private IntArray map = new IntArray();
    /**
     * Stack of freed slot indices; reuseArraySize is its top, and popping does not shrink the
     * IntArray.
     */
    private IntArray reuseArray = new IntArray();
    private int reuseArraySize = 0;


    public LongLongHashMap() {
	this(1048576);
    }


    public LongLongHashMap(final int capacity) {
	// The bucket count is rounded to a prime by Utils.findNextPrime and never changes afterwards,
	// so chains lengthen once entries outnumber buckets.
	this.capacity = (int) Utils.findNextPrime(capacity);
    }


    public LongArray getRawKeys() {
	return this.keys;
    }
    
    
    public long[] getKeys() {
	long[] ks = new long[this.size];
	// Scans every slot ever used, freed ones included, and keeps only keys not marked NULLVALUE; j
	// fills an array of length size.
	int nKeys = keys.getSize();
	for (int i = 0, j = 0; i < nKeys; i++) {
	    long key = keys.get(i);
	    if (key != NULLVALUE) {
		ks[j++] = key;
	    }
	}
	return ks;
    }


    public void clear() {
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


    public int getSize() {
	return this.size;
    }


    public int getCapacity() {
	return this.capacity;
    }


    public int getCollisionsMax() {
	return collisionsMax;
    }


    public double getCollisionsAvg() {
	if (collisionsSum == 0) { return 0; }
	// Average walk per live entry, for example keys a, b and c in one bucket give walks of 1 and
	// 2, so 3 / 3 = 1.0.
	return ((double) collisionsSum) / size;
    }


    private int calcHashMapIndex(final long key) {
	// Example: with capacity 11, key -25 gives abs 25, and 25 % 11 = 3.
	return (int) (StrictMath.abs(key) % this.capacity);
    }


    /**
     * Takes the most recently freed slot if there is one, else appends at the current end of keys.
     * prevIndex links the new slot after a chain tail; Integer.MIN_VALUE means the caller makes it
     * a bucket head itself.
     */
    private int addNewKeyValue(final int prevIndex, final long key, final long value) {

	final int index;
	if (reuseArraySize > 0) {
	    // rescue and reuse a slot
	    index = reuseArray.get(--reuseArraySize);
	} else {
	    index = keys.getSize();
	}
	size++;

	keys.set(index, key);
	values.set(index, value);

	if (prevIndex != Integer.MIN_VALUE) {
	    nexts.set(prevIndex, index);
	}
	return index;
    }


    public void put(final long key, final long value) {

	final int hashIndex = calcHashMapIndex(key);

	final int hashEntry = this.map.get(hashIndex);

	int listCount = 0;

	// An empty bucket takes the new entry directly as its head.
	if (Integer.MIN_VALUE == hashEntry) {

	    // new entry
	    final int kvIndex = addNewKeyValue(Integer.MIN_VALUE, key, value);
	    map.set(hashIndex, kvIndex);

	} else {

	    int kvIndex;
	    int lastKvIndex = Integer.MIN_VALUE;

	    for (kvIndex = hashEntry; kvIndex != Integer.MIN_VALUE; kvIndex = nexts.get(kvIndex)) {

		listCount++;

		final long foundKey = keys.get(kvIndex);

		// An existing key gets its value overwritten in place, leaving size and the collision
		// counters unchanged.
		if (foundKey == key) {
		    values.set(kvIndex, value);
		    return;
		}
		lastKvIndex = kvIndex;
	    }

	    // new entry
	    addNewKeyValue(lastKvIndex, key, value);

	    // listCount is the chain length before the append.
	    if (listCount > collisionsMax) {
		collisionsMax = listCount;
	    }
	    collisionsSum += listCount;
	}
    }


    public long get(final long key) {

	// Stays NULLVALUE when no slot in the chain holds the key.
	long foundValue = NULLVALUE;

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


    public long remove(final long key) {

	// hashIndex is the index of the hash of the key in Map[]
	final int hashIndex = calcHashMapIndex(key);

	if (hashIndex != Integer.MIN_VALUE) {

	    int kvIndex = map.get(hashIndex);

	    int lastKvIndex = Integer.MIN_VALUE;

	    while (kvIndex != Integer.MIN_VALUE) {

		final long foundKey = keys.get(kvIndex);

		if (foundKey == key) {

		    // Unlinks the entry by pointing its predecessor, or the bucket head when it is first,
		    // at its successor.
		    final int next = nexts.get(kvIndex);

		    // update the parent in the collisionlist
		    if (lastKvIndex == Integer.MIN_VALUE) {
			map.set(hashIndex, next);
		    } else {
			nexts.set(lastKvIndex, next);
		    }
		    // A reused slot becomes a chain tail, so its old link is cleared.
		    nexts.set(kvIndex, Integer.MIN_VALUE);

		    // The NULLVALUE key hides the slot from getKeys and writeToStream until it is reused.
		    // values is left as it is, which lets the return below still read it.
		    keys.set(kvIndex, NULLVALUE);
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


    @Override
    public void writeToStream(final OutStream outStream) {
	// The format is the live count as an int, then key and value as long pairs in slot order.
	outStream.writeInt(size);
	int nKeys = keys.getSize();
	for (int i = 0; i < nKeys; i++) {
	    long key = keys.get(i);
	    if (key != NULLVALUE) {
		outStream.writeLong(key);
		outStream.writeLong(values.get(i));
	    }
	}
    }


    @Override
    public Var readFromStream(final InStream inStream) {
	// Rebuilds through put, so slots come back compacted and the free list is empty. The stream
	// must hold as many pairs as its leading count.
	clear();
	int size = inStream.readInt();
	for (int i = 0; i < size; i++) {
	    long key = inStream.readLong();
	    long value = inStream.readLong();
	    put(key, value);
	}
	return this;
    }
}
