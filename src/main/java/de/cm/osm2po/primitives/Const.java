package de.cm.osm2po.primitives;

/**
 * A Var of constant byte size that remembers the offset it was read from, so a container can
 * rewrite it in place.
 */
public interface Const extends Var {

    long getReadIndex();

    void setReadIndex(long index);
}
