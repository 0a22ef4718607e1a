package de.cm.osm2po.tsp;

/**
 * Rows are sources, columns targets, both station positions; a NaN cost marks an unreachable pair.
 */
public interface TspMatrix {

    /**
     * A matrix containing the costs of all station pairs.
     */
    float[][] getCosts();

    /**
     * A matrix containing all paths (like this: [10,23,99,3]) between the stations.
     */
    int[][][] getPaths();
}
