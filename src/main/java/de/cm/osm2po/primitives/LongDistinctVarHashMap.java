/*
 * Maps long keys to Vars in two steps: the VarHashSet stores each Var, and the LongIntHashMap
 * keeps only the int index that set.put returns. A lookup goes key to index to Var.
 */
package de.cm.osm2po.primitives;

public class LongDistinctVarHashMap implements Var
{
    private VarHashSet set;
    private LongIntHashMap map;

    public LongDistinctVarHashMap(byte varTypeId, int capacity)
    {
        this.map = new LongIntHashMap(capacity);
        this.set = new VarHashSet(varTypeId, capacity);
    }

    public void put(long key, Var var)
    {
        int index = set.put(var);
        map.put(key, index);
    }

    public Var get(long key)
    {
        int index = map.get(key);
        // NULLVALUE from the map means the key was never put, so null is returned instead of
        // reading the set.
        if (LongIntHashMap.NULLVALUE == index) return null;
        return set.get(index);
    }

    public Var readFromStream(InStream inStream)
    {
        throw new RuntimeException("Not yet implemented");
    }

    public void writeToStream(OutStream outStream)
    {
        throw new RuntimeException("Not yet implemented");
    }

}
