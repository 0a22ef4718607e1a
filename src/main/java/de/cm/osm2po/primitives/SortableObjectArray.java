/*
 * Extends ObjectArray with an in-place quicksort and, once sorted, binary search. set accepts only
 * non-null objects at an existing index or directly after the last one, so the array has no gaps
 * for compareTo to hit, and any set clears the sorted flag. Each swap is also passed to an
 * optional Swappable so that a parallel structure can be kept in the same order.
 */
package de.cm.osm2po.primitives;

/**
 * Can be sorted using quicksort...
 */
public final class SortableObjectArray<T extends Comparable<T>> extends ObjectArray<T> implements Swappable {

    /**
     * Set by sort and cleared by set; searchAny uses binary search only while it is true.
     */
    private boolean isSorted = false;
    private Swappable swappable;
    
    public SortableObjectArray() {
	super();
    }
    
    public SortableObjectArray(Swappable swappable) {
	super();
	this.swappable = swappable;
    }    

    
    @Override
    public void set(int idx, T obj) {
	if ((idx > (maxIdx + 1)) || null == obj) {
	    throw new RuntimeException("Illegal Index or NULL-Object");
	}
	super.set(idx, obj);
	isSorted = false;
    }


    synchronized public void sort() {
	// The quicksort's own swaps go through set and clear isSorted, so the flag is set only after
	// it returns.
	quicksort(0, maxIdx);
	isSorted = true;
    }
    
    
    private void quicksort(int low, int high) {
	int i = low, j = high;
	// Uses the middle element as pivot. i and j close in from both ends and swap elements that lie
	// on the wrong side, then each part is sorted recursively.
	T pivot = get(low + (high - low) / 2);
	
	while (i <= j) {
	    while (get(i).compareTo(pivot) < 0) i++;
	    while (get(j).compareTo(pivot) > 0) j--;
	    
	    if (i <= j) {
		swap(i++, j--);
	    }
	}
	if (low < j) quicksort(low, j);
	if (i < high) quicksort(i, high);
    }
    
    
    @Override
    public void swap(int i, int j) {
	T tmp = get(i);
	set(i, get(j));
	set(j, tmp);
	// Forwarded after the local swap so the companion mirrors each exchange with the same indices.
	if (swappable != null) {
	    swappable.swap(i, j);
	}
    }
    

    @Override
    final public int searchAny(T searchValue) {

	// Binary search returns some index that compares equal, not necessarily the first among
	// duplicates.
	if (isSorted) {
	    return binarySearch(searchValue, 0, maxIdx);
	} else {
	    // The unsorted path calls equals on the stored elements, which set keeps non-null.
	    for (int i = 0; i <= this.maxIdx; i++) {
		if (get(i).equals(searchValue)) return i;
	    }
	}
	return NOTFOUND;
    }
    
    
    final private int binarySearch(T searchValue, int left, int right) {
	if (right < left) return NOTFOUND;
	int mid = (left + right) >>> 1; // unsigned shift keeps the midpoint valid on int overflow
	if (searchValue.compareTo(get(mid)) > 0) {
	    return binarySearch(searchValue, mid + 1, right);
	} else if (searchValue.compareTo(get(mid)) < 0) {
	    return binarySearch(searchValue, left, mid - 1);
	} else { // found.
	    return mid;
	}
    }    
}
