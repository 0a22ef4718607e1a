package de.cm.osm2po.primitives;

/**
 * Something whose elements can be exchanged by index, e.g. a list kept parallel to a sorted one.
 */
public interface Swappable {

    void swap(int i, int j);
}
