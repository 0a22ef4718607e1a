/*
 * Solves every tour by exhaustive permutation search, ignoring the supplied params.
 */
package de.cm.osm2po.tsp;

import java.util.Properties;

public class TspDefaultSolver extends TspSolverBase {

    @Override
    public boolean solveTour(int[] tour, Properties params) {
        return solveOptimalTour(tour);
    }
}
