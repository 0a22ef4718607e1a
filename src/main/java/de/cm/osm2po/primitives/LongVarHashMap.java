/*
 * Maps long keys to Var objects by serializing each value into a RandomAccessMemory cache and
 * keeping only its start offset in a LongLongHashMap. put records the cache's write index and then
 * writes the object. get moves the cache's read index to the stored offset and deserializes a new
 * object. Without a varClass, each record is preceded by a VarTypeDesk type byte; with one, only
 * that exact class is accepted and no type byte is written. A null value is stored as the
 * NULLOBJECT offset and read back as a new default instance of varClass.
 */
package de.cm.osm2po.primitives;

public class LongVarHashMap {

    /**
     * One above LongLongHashMap.NULLVALUE, so it cannot be confused with the absent-key result.
     */
    public final static long NULLOBJECT = Long.MIN_VALUE + 1;

    private RandomAccess cache;
    private LongLongHashMap map;

    private Class<? extends Var> varClass = null;


    public LongVarHashMap() {
	this(1 << 20);
    }


    public LongVarHashMap(int capacity) {
	this.cache = new RandomAccessMemory();
	this.map = new LongLongHashMap(capacity);
    }


    public LongVarHashMap(Class<? extends Var> varClass, int capacity) {
	this(capacity);
	this.varClass = varClass;
    }


    public LongVarHashMap(Class<? extends Var> varClass) {
	this();
	this.varClass = varClass;
    }


    public LongVarHashMap(byte varType, int capacity) {
	this(capacity);
	varClass = VarTypeDesk.create(varType).getClass();
    }


    public void clear() {
	cache.clear();
	map.clear();
    }


    public boolean isEmpty() {
	return (map.getSize() == 0);
    }


    public LongArray getKeys() {
	// Returns the inner map's raw key storage, not a copy of its live keys.
	return map.getRawKeys();
    }


    public int getCollisionsMax() {
	return map.getCollisionsMax();
    }


    public double getCollisionsAvg() {
	return map.getCollisionsAvg();
    }


    @Override
    public String toString() {
	// Lists at most ten entries, decoding each one through get, then the count of the rest.
	int maxi = 10;
	long[] keys = map.getKeys();
	int nKeys = keys.length;
	String s = "Keys:" + nKeys;
	int i;
	for (i = 0; i < nKeys && i < maxi; i++) {
	    long key = keys[i];
	    Var var = get(key);
	    s += "\n[" + key + "] = " + var.toString();
	}
	if (nKeys > maxi) { s += "\n" + (nKeys - maxi) + " more..."; }
	return s;
    }


    public void put(final long key, final Var var) {

	if (null == var) {
	    if (null == varClass) { throw new IllegalStateException("cannot put(null). VarType is unknown"); }
	    map.put(key, NULLOBJECT);
	} else {
	    // The class must match exactly, so a subclass of varClass is rejected too.
	    if (varClass != null && !var.getClass().equals(varClass)) {
		throw new IllegalStateException("Cannot put objects of class " + var.getClass().getSimpleName());
	    }

	    // The offset is taken before writing, so it points at the record's first byte. Putting an
	    // existing key again appends a new record and leaves the old bytes in the cache.
	    final long writeIndex = cache.getWriteIndex();
	    map.put(key, writeIndex);
	    writeToCacheTypeSafe(var);
	    if (var instanceof Const) {
		((Const) var).setReadIndex(writeIndex);
	    }
	}
    }


    public Var get(final long key) {
	final long idx = map.get(key);
	Var var = null;
	// An absent key yields null.
	if (LongLongHashMap.NULLVALUE != idx) {
	    if (NULLOBJECT == idx) {
		try {
		    // NULLOBJECT entries come back as a new instance, so get never returns null for a key
		    // stored with put(null).
		    var = varClass.newInstance();
		} catch (Exception e) {
		    throw new RuntimeException(e);
		}
	    } else {
		cache.setReadIndex(idx);
		var = readFromCacheTypeSafe();
		if (var instanceof Const) {
		    ((Const) var).setReadIndex(idx);
		}
	    }
	}
	return var;
    }


    public boolean contains(final long key) {
	final long idx = map.get(key);
	return (idx != LongLongHashMap.NULLVALUE);
    }


    public boolean isNull(final long key) {
	final long idx = map.get(key);
	return (idx == NULLOBJECT);
    }


    public void override(final Const cvar) {

	// Rewrites the record at cvar's read index in place, then restores the write index so later
	// puts still append after the last record. The new serialization must fit within the old
	// record, because the bytes after it belong to other records.
	final long savedWriteIndex = cache.getWriteIndex();

	cache.setWriteIndex(cvar.getReadIndex());
	writeToCacheTypeSafe(cvar);
	cache.setWriteIndex(savedWriteIndex);
    }


    private void writeToCacheTypeSafe(final Var var) {

	// The type byte is written only when the map is untyped; readFromCacheTypeSafe mirrors this so
	// reads stay aligned with writes.
	if (null == varClass) {
	    byte type = VarTypeDesk.typeIdOf(var.getClass());
	    cache.writeByte(type);
	}
	var.writeToStream(cache);
    }


    private Var readFromCacheTypeSafe() {

	final Var var;

	if (null == varClass) {
	    byte type = cache.readByte();
	    var = VarTypeDesk.create(type);
	} else {
	    try {
		var = varClass.newInstance();
	    } catch (Exception e) {
		throw new RuntimeException(e);
	    }
	}
	var.readFromStream(cache);
	return var;
    }
}
