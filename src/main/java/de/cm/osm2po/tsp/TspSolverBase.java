/*
 * Shared groundwork for TSP solvers over a square cost matrix, where a tour is an array of station
 * indexes into that matrix. init must run first to attach and check the matrix. The tour helpers
 * then read its costs and paths and treat NaN as an unreachable leg. solveOptimalTour searches
 * exhaustively while keeping the first and last tour positions fixed, so ring tours keep their
 * start.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;

public abstract class TspSolverBase implements TspSolver {

    protected Log log = new Log();
    protected TspMatrix tspMatrix;

    @Override
    public TspSolver init(TspMatrix tspMatrix, Log log) {

        this.tspMatrix = tspMatrix;
        this.log = log;

        if (null == this.log) {
            this.log = new Log();
        }

        // Every row must have n columns and a zero diagonal. A NaN on the diagonal also fails the
        // check, because NaN != 0.
        final float[][] matrix = this.tspMatrix.getCosts();
        if (null == matrix) {
            throw new IllegalArgumentException("Matrix must not be null");
        }

        int n = matrix.length;

        for (int i = 0; i < n; i++) {
            if (matrix[i].length != n) {
                throw new IllegalArgumentException("Matrix: Number of columns must equal number of rows");
            }
            if (matrix[i][i] != 0) {
                throw new IllegalArgumentException("Matrix: Diagonal must be 0");
            }
        }
        return this;
    }

    @Override
    public final int[][] makePaths(int[] tour) {
        final int[][][] matrixPaths = tspMatrix.getPaths();
        // A tour of m entries yields m-1 legs, and each leg is the stored path between consecutive
        // station indexes.
        int n = tour.length - 1;
        int[][] paths = new int[n][];
        for (int i = 0; i < n; i++) {
            final int sourceIdx = tour[i];
            final int targetIdx = tour[i + 1];
            paths[i] = matrixPaths[sourceIdx][targetIdx];
        }
        return paths;
    }

    @Override
    public final int[] createInitialTour(boolean asRing) {
        // The station count comes from the path matrix. With 4 stations, asRing gives [0,1,2,3,0],
        // and otherwise the result is [0,1,2,3].
        final int n = tspMatrix.getPaths().length + (asRing ? 1 : 0);
        int[] tour = new int[n];
        for (int i = 0; i < n; i++) {
            tour[i] = i;
        }
        if (asRing) {
            tour[n - 1] = 0;
        }
        return tour;
    }

    protected final void swapStations(int[] tour, int x, int y) {
        final int swap = tour[y];
        tour[y] = tour[x];
        tour[x] = swap;
    }

    /** Takes station from x-pos, inserts it into y-pos and shifts the sidekicks to favor x */
    protected final void moveStation(int[] tour, int x, int y) {
        // For example, in [a,b,c,d] moving position 0 to 2 gives [b,c,a,d], and moving position 2
        // to 0 gives [c,a,b,d].
        final int v = tour[x];
        if (x < y) {
            System.arraycopy(tour, x + 1, tour, x, y - x);
        } else if (x > y) {
            System.arraycopy(tour, y, tour, y + 1, x - y);
        }
        tour[y] = v;
    }

    /** Returns "NaN" if NaN occurs on Matrix (= unreachable) OR cost is greater than costLimit! */
    protected final float calcTourCost(int[] tour, float costLimit) {
        float[][] matrix = tspMatrix.getCosts();
        int n = tour.length;

        // The sum is kept in a double and stops early once a leg is NaN or the running total
        // passes costLimit. This lets the permutation search drop worse tours without summing them
        // fully.
        double costSum = 0.;
        for (int i = 1; i < n; i++) {
            float cost = matrix[tour[i - 1]][tour[i]];
            if (Float.isNaN(cost)) {
                return Float.NaN;
            }
            costSum += cost;
            if (costSum > costLimit) {
                return Float.NaN;
            }
        }
        return (float) costSum;
    }

    /** Calculates cost from/to station at tour[x]! */
    protected final float calcNeighborhoodCost(int[] tour, int x) {
        // x needs a neighbor on both sides, so valid positions run from 1 to tour.length-2.
        float[][] matrix = tspMatrix.getCosts();

        float costIn = matrix[tour[x - 1]][tour[x]];
        if (Float.isNaN(costIn)) {
            return Float.NaN;
        }

        float costOut = matrix[tour[x]][tour[x + 1]];
        if (Float.isNaN(costOut)) {
            return Float.NaN;
        }

        return costIn + costOut;
    }

    /**
     * Full search but max 14 tour entries!
     */
    protected final boolean solveOptimalTour(int[] tour) {

        final int n = tour.length;

        // Positions 1 to n-2 are permuted, giving (n-2)! candidates, which is 12! for 14 entries.
        if (n > 14) {
            throw new IllegalArgumentException("Too many stations for optimal TSP.");
        }
        permutOptimalTour(tour, Arrays.copyOf(tour, n), Float.MAX_VALUE, 1, n - 2);

        // If no permutation has a finite cost, tour stays unchanged and false is returned.
        return !Float.isNaN(calcTourCost(tour, Float.MAX_VALUE));
    }

    /** Helper method for {@link #solveOptimalTour(int[])} */
    private float permutOptimalTour(int[] tour, int[] curTour, float curCost, int x1, int x2) {

        // Each level swaps every candidate from x1..x2 into x2, recurses on the shorter range,
        // then swaps back so curTour is restored. The best cost so far is passed back out and
        // serves as the limit for later candidates.
        if (x2 == x1) {
            // now which tour is cheaper?
            float cost = calcTourCost(curTour, curCost);
            // A NaN cost compares false here, so unreachable or over-limit tours are never copied
            // into tour.
            if (cost < curCost) {
                curCost = cost;
                System.arraycopy(curTour, 0, tour, 0, curTour.length);
            }
        } else {
            for (int k = x2; k >= x1; k--) {
                int t = curTour[k];
                curTour[k] = curTour[x2];
                curTour[x2] = t;
                curCost = permutOptimalTour(tour, curTour, curCost, x1, x2 - 1);
                t = curTour[k];
                curTour[k] = curTour[x2];
                curTour[x2] = t;
            }
        }
        return curCost;
    }
}
