package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growable long array. A never-set index reads Long.MIN_VALUE. Every swap is passed on to an
 * optional Swappable, so a parallel list follows the sort order.
 */
public class LongArray implements Swappable {

    private final static int NOTFOUND = Integer.MIN_VALUE;

    private long[] data = new long[0];
    /**
     * Highest index set + 1.
     */
    private int size;
    private Swappable swappable;

    public LongArray() {
    }

    public LongArray(Swappable swappable) {
        this.swappable = swappable;
    }

    public void clear() {
        data = new long[0];
        size = 0;
    }

    public int getSize() {
        return size;
    }

    public long get(int idx) {
        if (idx >= data.length) return Long.MIN_VALUE;
        return data[idx];
    }

    public void set(int idx, long value) {
        if (idx >= data.length) {
            int n = data.length;
            data = Arrays.copyOf(data, Math.max(idx + 1, Math.max(16, n * 2)));
            Arrays.fill(data, n, data.length, Long.MIN_VALUE);
        }
        data[idx] = value;
        if (idx >= size) size = idx + 1;
    }

    public void push(long value) {
        set(size, value);
    }

    /**
     * Appends all values of the argument.
     */
    public void push(LongArray values) {
        for (int i = 0; i < values.size; i++) {
            push(values.data[i]);
        }
    }

    public long[] toPrimitive() {
        return Arrays.copyOf(data, size);
    }

    public void swap(int i, int j) {
        long tmp = data[i];
        data[i] = data[j];
        data[j] = tmp;
        if (swappable != null) swappable.swap(i, j);
    }

    // Sorting and searching ----

    /**
     * Sorts ascending (heap sort, every exchange through swap).
     */
    public void sort() {
        for (int i = size / 2 - 1; i >= 0; i--) {
            siftDown(i, size);
        }
        for (int end = size - 1; end > 0; end--) {
            swap(0, end);
            siftDown(0, end);
        }
    }

    private void siftDown(int i, int n) {
        while (true) {
            int child = 2 * i + 1;
            if (child >= n) return;
            if (child + 1 < n && data[child + 1] > data[child]) child++;
            if (data[i] >= data[child]) return;
            swap(i, child);
            i = child;
        }
    }

    /**
     * Binary search on the sorted array. Any matching index, NOTFOUND when absent.
     */
    public int searchAny(long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (data[mid] < value) {
                lo = mid + 1;
            } else if (data[mid] > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return NOTFOUND;
    }

    /**
     * All matching indexes of the sorted array in ascending order, null when absent.
     */
    public int[] searchAll(long value) {
        int idx = searchAny(value);
        if (NOTFOUND == idx) return null;
        int first = idx;
        int last = idx;
        while (first > 0 && data[first - 1] == value) first--;
        while (last < size - 1 && data[last + 1] == value) last++;
        int[] idxs = new int[last - first + 1];
        for (int i = 0; i < idxs.length; i++) {
            idxs[i] = first + i;
        }
        return idxs;
    }
}
