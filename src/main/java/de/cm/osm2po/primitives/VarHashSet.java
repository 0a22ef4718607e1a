/*
 * Stores distinct Var values, each serialized once into a RandomAccess buffer, and hands out each
 * entry's buffer offset as its id. An IntArray maps a bucket (hashCode modulo a prime capacity) to
 * the offset of that bucket's first entry. Each entry is followed by an int offset to the next
 * entry of the same bucket, or NOTFOUND, forming a chain. put and get(Var) walk that chain
 * comparing with equals, and get(int) decodes the entry at a given offset. When varType is
 * TYPE_UNKNOWN, each entry carries a leading type byte from VarTypeDesk, so values of different
 * Var classes can share one set.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

/**
 * A transparent {@link java.util.HashSet} handling {@link Var} Objects.
 * In opposite to {@link java.util.HashSet} this one ensures
 * the uniqueness of Key-Objects which are allowed to be of dynamic size.<br/>
 * Additionally the stored data is kept within a compact {@link RandomAccess}-Buffer.<br/>
 * An entry point is to use {@link VarString}.<br/>
 * 
 */
public class VarHashSet implements Var {

    /**
     * Returned by get(Var) for a missing value and stored as the end-of-chain pointer; this value
     * read from map is treated as an empty bucket.
     */
    public final static int NOTFOUND = Integer.MIN_VALUE;

    private IntArray map;
    private RandomAccess cache;
    /**
     * Bucket count, rounded up to a prime by the constructor and never changed afterwards, so
     * chains only lengthen as entries are added.
     */
    private int capacity;
    private int size;
    /**
     * Longest chain met while inserting, counted as the entries already in the bucket; it stays 0
     * until some bucket receives a second entry.
     */
    private int collisions;
    private byte varType;

    public VarHashSet() {
        this(1048576);
    }

    public VarHashSet(int capacity) {
        this(VarTypeDesk.TYPE_UNKNOWN, capacity);
    }

    public VarHashSet(byte varType, int capacity) {
        this(varType, capacity, new RandomAccessMemory());
    }

    public VarHashSet(byte varType, int capacity, RandomAccess cache) {
        map = new IntArray();
        this.capacity = (int) Utils.findNextPrime(capacity);
        this.varType = varType;
        this.cache = cache;
    }

    public void clear() {
        map.clear();
        cache.clear();
        collisions = 0;
        size = 0;
    }

    public int getSize() {
        return size;
    }

    public int getCollisions() {
        return collisions;
    }

    /**
     * The int hash is widened to long before abs, so Integer.MIN_VALUE still gives a non-negative
     * result; e.g. hash -7 with capacity 11 gives bucket 7.
     */
    private int calcHashMapIndex(long key) {
        return (int) (StrictMath.abs(key) % capacity);
    }

    /**
     * index must be an entry offset returned by put or get(Var); any failure while decoding is
     * rethrown unchecked.
     */
    public Var get(int index) {
        try {
            cache.setReadIndex(index);
            return readFromCacheTypeSafe(cache);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int get(Var value) {
        int foundCacheIndex = NOTFOUND;
        int mapIndex = calcHashMapIndex(value.hashCode());
        int cacheIndex = map.get(mapIndex);
        while (cacheIndex != NOTFOUND) {
            cache.setReadIndex(cacheIndex);
            Var var = readFromCacheTypeSafe(cache);
            if (var.equals(value)) {
                foundCacheIndex = cacheIndex;
                break;
            }
            // After decoding, the read position sits on this entry's next pointer.
            cacheIndex = cache.readInt();
        }
        return foundCacheIndex;
    }

    public int put(Var value) {
        int mapIndex = calcHashMapIndex(value.hashCode());
        int mapValue = map.get(mapIndex);
        if (NOTFOUND == mapValue) { // slot is still empty
            int cacheIndex = (int) cache.getWriteIndex();
            writeToCacheTypeSafe(value, cache);
            cache.writeInt(NOTFOUND);
            map.set(mapIndex, cacheIndex);
            size++;
            return cacheIndex;
        }
        // Walk the collision chain and remember where the last 'next' pointer is stored
        int listCount = 0;
        int cacheIndex = mapValue;
        int lastNextIndex = NOTFOUND;
        while (cacheIndex != NOTFOUND) {
            listCount++;
            cache.setReadIndex(cacheIndex);
            Var var = readFromCacheTypeSafe(cache);
            if (var.equals(value)) {
                return cacheIndex;
            }
            // Offset of this entry's next pointer, kept so the new entry can be linked from the
            // last node of the chain.
            lastNextIndex = (int) cache.getReadIndex();
            cacheIndex = cache.readInt();
        }
        // write new ...
        cacheIndex = (int) cache.getWriteIndex();
        // append to list
        cache.setWriteIndex(lastNextIndex);
        cache.writeInt(cacheIndex);
        cache.setWriteIndex(cacheIndex); // back to previous position
        writeToCacheTypeSafe(value, cache);
        cache.writeInt(NOTFOUND);
        size++;
        // listCount is the number of entries the new one collided with, e.g. 2 for the third entry
        // in a bucket.
        if (listCount > collisions) {
            collisions = listCount;
        }
        return cacheIndex;
    }

    /**
     * Writes the type byte only when the set is untyped, matching readFromCacheTypeSafe, which
     * reads one under the same condition.
     */
    private void writeToCacheTypeSafe(Var var, OutStream outStream) {
        if (VarTypeDesk.TYPE_UNKNOWN == varType) {
            byte type = VarTypeDesk.typeIdOf(var.getClass());
            outStream.writeByte(type);
        }
        var.writeToStream(outStream);
    }

    private Var readFromCacheTypeSafe(InStream inStream) {
        byte type = varType;
        if (VarTypeDesk.TYPE_UNKNOWN == type) {
            type = inStream.readByte();
        }
        Var var = VarTypeDesk.create(type);
        var.readFromStream(inStream);
        return var;
    }

    /**
     * Entries lie contiguously in insertion order, so reading size entries from offset 0 visits
     * each once. Chain pointers are dropped; only the header (size, varType) and the values are
     * written.
     */
    public void writeToStream(OutStream out) {
        cache.setReadIndex(0);

        out.writeInt(size);
        out.writeByte(varType);

        for (int i=0; i < size; i++) {
            Var var = readFromCacheTypeSafe(cache);
            cache.readInt(); // skip the chain pointer
            writeToCacheTypeSafe(var, out);
        }
    }

    /**
     * Reads the header written by writeToStream; varType is set before the values, so a type byte
     * is read per value only when untyped. Each value is re-inserted with put, which rebuilds
     * buckets and chains.
     */
    public Var readFromStream(InStream in) {
        clear();
        int size = in.readInt();
        this.varType = in.readByte();
        for (int i=0; i < size; i++) {
            Var var = readFromCacheTypeSafe(in);
            put(var);
        }
        return this;
    }
}
