/*
 * Builds the all-pairs cost and path tables a TspSolver works on by running one PoiRouter
 * traversal per station, from that station to all the others. Row and column indexes follow the
 * order of the given vertex ids. Unreachable pairs keep a NaN cost and a null path, and
 * TspSolverBase treats NaN as an unreachable leg.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.errors.Osm2poError;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MultiTargetRouter;
import de.cm.osm2po.routing.PoiRouter;

import java.util.Arrays;
import java.util.Properties;

public class TspDefaultMatrix implements TspMatrix {

    /**
     * A matrix containing the costs of all station pairs.
     */
    private float[][] matrixCosts;

    /**
     * A matrix containing all paths (like this: [10,23,99,3])
     * between the stations.
     */
    private int[][][] matrixPaths;

    /**
     * Sets up the underlying matrices for routing algorithm.
     */
    public TspDefaultMatrix(Graph graph, int[] vertexIds, float maxCost, Log log, Properties params) {

        if (null == log) {
            log = new Log();
        }

        int n = vertexIds.length;

        // Duplicate vertex ids are rejected with ERR_TSP_VERTEX_DUPLICATE before any routing
        // starts.
        for (int i = 0; i < n - 1; i++) {
            for (int j = i + 1; j < n; j++) {
                if (vertexIds[i] == vertexIds[j]) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TSP_VERTEX_DUPLICATE);
                }
            }
        }

        int[] cpVertexIds = Arrays.copyOf(vertexIds, n);

        matrixCosts = new float[n][n];
        matrixPaths = new int[n][n][];

        int fullSearchLoops = Integer.parseInt(params.getProperty("matrix.fullSearchLoops", "3"));
        MultiTargetRouter router = new PoiRouter();
        router.setLog(log);
        float heuristicMaxCost = 0;

        // Positions above y are still untouched when row y swaps, so cpVertexIds[0] becomes
        // vertexIds[y] and the targets are every other station.
        for (int y = 0; y < n; y++) {

            // swap row y into position [0]
            int swap = cpVertexIds[0];
            cpVertexIds[0] = cpVertexIds[y];
            cpVertexIds[y] = swap;

            int sourceId = cpVertexIds[0];
            int[] targetIds = Arrays.copyOfRange(cpVertexIds, 1, n);

            router.reset();
            router.traverse(graph, sourceId, targetIds, maxCost, params);

            // The largest search cost seen in the first fullSearchLoops rows later becomes the
            // cap. With the default of 3, rows 0 to 2 collect it, row 3 sets it, and rows from 4
            // onward traverse with it as maxCost.
            if (fullSearchLoops == y) {
                maxCost = heuristicMaxCost;
                log.debug("Heuristic MaxCost set to " + maxCost);
            } else if (router.getMaxCost() > heuristicMaxCost) {
                heuristicMaxCost = router.getMaxCost();
            }

            for (int z = 0; z < n; z++) {

                // column index counting from y to n-1 and then from 0 to y-1
                int x = z + y;
                if (x >= n) {
                    x -= n;
                }

                // Columns are read by the original vertexIds order, so the reordered copy does not
                // affect indexing. NaN remains for targets the router did not visit.
                matrixCosts[y][x] = Float.NaN;
                if (router.isVisited(vertexIds[x])) {
                    matrixCosts[y][x] = router.getCost(vertexIds[x]);
                    matrixPaths[y][x] = router.makePath(vertexIds[x]);
                } else {
                    log.warn("Matrix [" + y + "][" + x + "] unreachable!");
                }
            }
        }
    }

    @Override
    public float[][] getCosts() {
        return matrixCosts;
    }

    @Override
    public int[][][] getPaths() {
        return matrixPaths;
    }

}
