/*
 * Stores objects in a growable two-level array: slots holds up to 8192 blocks of 65536 entries
 * each, and a block is allocated only when an index in it is first set. maxIdx tracks the highest
 * index ever set. getSize, the iterator, asList and the searches all run from 0 up to it, reading
 * null for unset entries.
 */
package de.cm.osm2po.primitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ObjectArray<T> implements Iterable<T> {

    private final static int BLOCKSIZE = 0x00010000;
    private final static int SLOTSIZE = 0x00002000;
    public final static int NOTFOUND = Integer.MIN_VALUE;
    
    protected int maxIdx = -1;
    /**
     * Example: index 70000 lies in block 70000 >>> 16 = 1 at offset 70000 & 0xFFFF = 4464. The
     * largest usable index is 8192 * 65536 - 1.
     */
    private Object slots[] = new Object[SLOTSIZE];

   
    public void clear() {
	// Drops every block reference rather than nulling the entries inside the blocks.
	for (int i = 0; i < SLOTSIZE; i++) {
	    slots[i] = null;
	}
	maxIdx = -1;
    }
  
    public List<T> asList() {
    	List<T> list = new ArrayList<T>();
    	for (int i = 0; i < getSize(); i++) {
    		list.add(get(i));
    	}
    	return list;
    }

    /**
     * Appends directly after the highest index set so far.
     */
    public void push(T t) {
	set(maxIdx + 1, t);
    }


    public void set(int idx, T obj) {

	if (idx < 0) { throw new ArrayIndexOutOfBoundsException(idx); }
	// maxIdx only grows, so gaps below it count toward the size and read as null.
	if (idx > maxIdx) {
	    maxIdx = idx;
	}
	int slotIdx = idx >>> 16;

	T[] block = (T[]) slots[slotIdx];
	if (null == block) {
	    block = (T[]) new Object[BLOCKSIZE];
	    slots[slotIdx] = block;
	}
	idx &= 0x0000FFFF;
	block[idx] = obj;
    }


    @SuppressWarnings("unchecked")
    public T get(int idx) {

	if (idx < 0) { throw new ArrayIndexOutOfBoundsException(idx); }

	int slotIdx = idx >>> 16;
	T block[] = (T[]) slots[slotIdx];
	// An unallocated block makes every index in it read as null.
	if (null == block) { return null; }
	idx &= 0x0000FFFF;
	return block[idx];
    }


    public int getSize() {
	return maxIdx + 1;
    }

    
    public int searchAny(T searchValue) {
	for (int i = 0; i <= this.maxIdx; i++) {
	    // equals is called on searchValue, so it must not be null. Returns the lowest matching
	    // index.
	    if (searchValue.equals(get(i))) return i;
	}
	return NOTFOUND;
    }
    

    final public int[] searchAll(T searchValue) {

	// The result buffer starts at 10 entries, doubles when full and is trimmed to the match count
	// at the end.
	int[] retArr = new int[10];
	int retArrSize = 0;

	for (int i = 0; i <= this.maxIdx; i++) {
	    if (searchValue.equals(get(i))) {
		if (retArrSize == retArr.length) {
		    retArr = Arrays.copyOf(retArr, retArr.length * 2);
		}
		retArr[retArrSize++] = i;
	    }
	}

	return Arrays.copyOf(retArr, retArrSize);
    }

    
    @Override
    public Iterator<T> iterator() {
	return new Iterator<T>() {
	    private int idx = 0;
	    @Override
	    public boolean hasNext() {
		return idx < getSize();
	    }
	    @Override
	    public T next() {
		return get(idx++);
	    }
	    @Override
	    public void remove() {
		throw new RuntimeException("remove() not supported");
	    }
	};
    }    
}
