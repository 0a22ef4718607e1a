package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

public interface TspSolver {

    /**
     * Must be called before any other method!
     */
    public TspSolver init(TspMatrix tspMatrix, Log log);

    /**
     * Returns 0..n-1 in order; a ring adds a final 0, e.g. n=3 gives [0,1,2,0].
     */
    public int[] createInitialTour(boolean asRing);

    /**
     * Optimizes the given tour in place and returns true if it is reachable.
     */
    public boolean solveTour(int[] tour, Properties params);

    /**
     * Returns one path per consecutive pair, so tour.length - 1 paths.
     */
    public int[][] makePaths(int[] tour);

}
