package de.cm.osm2po.primitives;

/**
 * A Var that remembers the offset it was read from, so a container can rewrite it in place
 * (the rewritten record must not grow).
 */
public interface Const extends Var {

    long getReadIndex();

    void setReadIndex(long index);
}
