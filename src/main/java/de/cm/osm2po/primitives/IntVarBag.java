package de.cm.osm2po.primitives;

import java.util.Iterator;

/**
 * IntBag stores Keys and Values (Item, degenerated special sense) as bag.
 */
public class IntVarBag implements Var, Iterable<IntVarBag.KeyValue>
{
    /**
     * Maps each key to the long offset in the cache where its var's bytes start.
     */
    private IntLongBag bag = new IntLongBag();

    // The cache stores the item Vars serialized, no matter what kind of item they are.
    // So Index-long-pointer to the cache data are stored in values (instead the item itself).
    // If no fixed var type is set, the first byte of the Item-data is the item-type-Id.
    private RandomAccess cache;

    /**
     * Helps providing separate access to keys and vars.
     */
    public class KeyValue
    {
        private int key;
        private Var value;

        public KeyValue(int key, Var value)
        {
            this.key = key;
            this.value = value;
        }

        public int getKey()
        {
            return key;
        }

        public Var getValue()
        {
            return value;
        }
    }

    /**
     * 0 means any var class may be stored, and each record is then prefixed with its type byte.
     */
    private byte varType;

    /**
     * Constructs an IntBag.
     */
    public IntVarBag()
    {
        this(VarTypeDesk.TYPE_UNKNOWN);
    }

    /**
     * Constructs an IntBag.
     * @param varType A type of item var (see VarTypeDesk) instances only of that type are allowed in this bag
     */
    public IntVarBag(byte varType)
    {
        this.varType = varType;
        this.cache = new RandomAccessMemory();
    }

    /**
     * Returns the number of values
     */
    public int getSize()
    {
        return bag.getSize();
    }

    /**
     * Removes all items
     */
    public void clear()
    {
        bag.clear();
        cache.clear();
    }

    /**
     * Closes the IntBag and recycles the internal cache. Make sure that no other Bag uses this cache concurrently!
     * After closing the IntBag is as good as new, but any RandomAccessDisk cache cannot be reused any more.
     */
    public void close()
    {
        bag.clear();
        cache.close();
    }

    /**
     * Sorts the IntBag for fast retrieval.
     * Sort should be called only if content is constant.
     * If the bag is not sorted the running time of get(int key) can be up to O(n * m). (Bad!)
     * If it is sorted the running time is O(ld(n) * m). (Good!)
     */
    public void sort()
    {
        bag.sort();
    }

    /**
     * Add a key->value pair. You're allowed to add distinct vars with the same key.
     * You get all vars with the same key with 'getAll(key)' or
     * you get any var of a key set with 'get(key)'.
     */
    public void add(int key, Var var)
    {
        // The write index is taken before writing, so the stored offset points at the start of
        // this record (including any type byte).
        long idx = cache.getWriteIndex();
        writeToCacheTypeSafe(var);
        bag.add(key, idx);
        // A Const remembers its own offset so override() can rewrite it in place later.
        if (var instanceof Const) ((Const)var).setReadIndex(idx);
    }

    /**
     * Retrieves the value at raw position 'idx'. Ideal to iterate over
     * the whole bag very, very fast! :-)
     * <p> For non Const-objects be aware that any memory
     * pointet by an var will be invalid after calling get-ethods again. So work with only one
     * pointet-var or clone the data somewhere else.</p>
     */
    public Var getAt(int idx)
    {
        Var var = null;
        long index = bag.getValues().get(idx);
        cache.setReadIndex(index);
        // Long.MIN_VALUE marks an index without data, and then null is returned.
        if (Long.MIN_VALUE != index)
        {
            cache.setReadIndex(index);
            var = readFromCacheTypeSafe();
            if (var instanceof Const) ((Const)var).setReadIndex(index);
        }
        return var;
    }

    /**
     * Rewrites a Const at the offset it was read from, then restores the write index so appends
     * continue at the end. The new bytes must not be longer than the old record, or they would run
     * into the next one.
     */
    public void override(Const cvar)
    {
        long savedWriteIndex = cache.getWriteIndex();
        cache.setWriteIndex(cvar.getReadIndex());
        writeToCacheTypeSafe(cvar);
        cache.setWriteIndex(savedWriteIndex);
    }

    /**
     * Retrieves any var with the given key, or null if not found.
     * <p> For non Const-var be aware that any memory pointet
     * by the var will be invalid after calling get-ethods again. So work with only one
     * pointet-var at a time or clone the data somewhere else.</p>
     */
    public Var get(int key)
    {
        Var var = null;
        // With duplicate keys any one matching entry is returned.
        long index = bag.get(key);
        if (Long.MIN_VALUE != index)
        {
            cache.setReadIndex(index);
            var = readFromCacheTypeSafe();
            if (var instanceof Const) ((Const)var).setReadIndex(index);
        }
        return var;
    }

    /**
     * Retrieves all vars with the given key, or null if not found.
     * <p> For non Const-vars be aware that any memory pointet
     * by its var will be invalid after calling get-ethods again. So work with only one
     * pointet-var at a time or clone the data somewhere else.</p>
     */
    public Var[] getAll(int key)
    {
        Var[] vars = null;
        long[] indexes = bag.getAll(key);
        // No entry for the key yields null, not an empty array.
        if (null == indexes) return null;
        int nVars = indexes.length;
        vars = new Var[nVars];
        for (int i = 0; i < nVars; i++)
        {
            cache.setReadIndex(indexes[i]);
            vars[i] = readFromCacheTypeSafe();
            if (vars[i] instanceof Const) ((Const)vars[i]).setReadIndex(indexes[i]);
        }
        return vars;
    }

    /**
     * The type byte must be written exactly when readFromCacheTypeSafe expects to read it, keeping
     * both sides in step.
     */
    private void writeToCacheTypeSafe(Var var)
    {
        // If varType is 0, we're open for any var class, so write the class-ID first to be able to
        // instantiate the right object on readFromCacheTypeSafe()
        if (VarTypeDesk.TYPE_UNKNOWN == varType)
        {
            byte type = VarTypeDesk.typeIdOf(var.getClass());
            cache.writeByte(type);
        }
        // If varType is not 0, only that var type is expected.
        var.writeToStream(cache);
    }

    private Var readFromCacheTypeSafe()
    {
        byte type = varType;
        // With no fixed type, the first byte of the record selects the class that VarTypeDesk
        // creates.
        if (VarTypeDesk.TYPE_UNKNOWN == type) type = cache.readByte();
        Var var = VarTypeDesk.create(type);
        var.readFromStream(cache);
        return var;
    }

    public Var readFromStream(InStream inStream)
    {
        throw new RuntimeException("Not yet implemented");
    }

    public void writeToStream(OutStream outStream)
    {
        throw new RuntimeException("Not yet implemented");
    }


    /**
     * Provides a global iterator for KeyValue objects
     * over all elements inside the IntVarBag.
     */
    public Iterator<KeyValue> iterator()
    {
        return new Iterator<KeyValue>()
        {
            private int i = 0;
            // Iterates in the bag's stored order, which is key order only after sort().
            private IntArray keys = bag.getKeys();
            private LongArray values = bag.getValues();
            private RandomAccess cache = IntVarBag.this.cache;

            private int nKeys = keys.getSize();

            public boolean hasNext()
            {
                return (i < nKeys);
            }

            public KeyValue next()
            {
                int key = keys.get(i);
                long idx = values.get(i);
                i++;
                // Each step sets the read index itself, so get calls between next() calls do not
                // disturb the iteration.
                cache.setReadIndex(idx);
                Var var = readFromCacheTypeSafe();
                if (var instanceof Const) ((Const)var).setReadIndex(idx);
                return new KeyValue(key, var);
            }

            public void remove()
            {
                throw new UnsupportedOperationException("Remove not supported");
            }
        };
    }

}
