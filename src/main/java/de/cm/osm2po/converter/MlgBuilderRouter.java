/*
 * Runs a Dijkstra search for MlgBuilder from one source vertex, confined to a single raster cell
 * and to edges whose level is at least a given level. traverse picks the cost array, seeds a
 * 1-based binary min-heap with the source's edges into the cell and settles vertices until the
 * heap is empty. Vertices outside the cell are settled but never expanded, so they can only end a
 * path. All per-vertex state lives in vertexStates, which the heap keeps pointing at heap slots
 * and which isVisited, makePath and getVisited read afterwards.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

public class MlgBuilderRouter {

    private Log log = new Log();

    /**
     * Initial priority queue size = 10000. The size will be incremented by the same value
     * on demand.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;
    /**
     * Slot 0 of the heap is unused and the top is slot 1, so pqSize is also the index of the last
     * filled slot.
     */
    private int pqSize, pqCapacity;
    private int[] pqEdgeIdxs;
    private double[] pqCosts;
    /**
     * Per vertex: 0 means unseen, a positive value is the vertex's heap slot, and a negative value
     * means settled, with the low 31 bits holding the edge that reached it. -1 marks the start;
     * its masked value Integer.MAX_VALUE stops makePath.
     */
    private int[] vertexStates;
    private int pqrEdgeIdx;
    private double pqrCost;
    private Graph graph;
    private float[] edgeCosts;
    private boolean dirty;
    private boolean ignoreOneWays;
    private boolean ignoreRestrictions;


    public void reset() {
        dirty = false;
        pqEdgeIdxs = null;
        pqCosts = null;
        vertexStates = null;
    }


    public void setLog(Log log) {
        this.log = log;
    }

    /**
     * vertexStates[0] = -1 makes vertex id 0 count as settled, so it is never queued.
     */
    private void initPqAndVertexStates() {
        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqCosts = new double[pqCapacity];
        int nVertices = graph.getEdgeEntries().length;
        vertexStates = new int[nVertices];
        vertexStates[0] = -1;
    }


    /**
     * cellIds is indexed by vertex id and levels by edge index. The steps run in a fixed order:
     * init checks and sets the in-use flag, the state arrays are allocated, the source is seeded
     * and the heap is drained.
     */
    public void traverse(Graph graph, int cellId, int[] cellIds, byte level, byte[] levels,
                         int sourceId, boolean findShortest, boolean ignoreOneWays,
                         boolean ignoreRestrictions) {

        this.ignoreOneWays = ignoreOneWays;
        this.ignoreRestrictions = ignoreRestrictions;

        init(graph, findShortest);
        initPqAndVertexStates();
        startWithVertex(sourceId, cellId, cellIds, level, levels);
        traverseInternal(cellId, cellIds, level, levels);
    }


    /**
     * Init the graph for routing.
     */
    private void init(Graph graph, boolean shortest) {

        this.graph = graph;

        if (dirty) {
            throw new RuntimeException("Router already in use. Call reset() first.");
        }

        dirty = true;

        if (shortest) {
            edgeCosts = this.graph.getEdgeCostsKm();
        } else {
            edgeCosts = this.graph.getEdgeCostsH();
        }
    }


    /**
     * Start the calculation at from-vertex.
     *
     * @param fromSourceId
     */
    private void startWithVertex(int fromSourceId, int cellId, int[] cellIds, byte level, byte[] levels) {

        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();

        // Setting the source to -1 first keeps an edge that loops back to it from queueing it. An
        // edge's run of outgoing edges is contiguous from edgeEntries[v] until edgeSourceIds
        // changes.
        vertexStates[fromSourceId] = -1;
        for (int edgeIdx = edgeEntries[fromSourceId];
             edgeSourceIds[edgeIdx] == fromSourceId;
             edgeIdx++) {

            int targetId = edgeTargetIds[edgeIdx];
            // The source is an exit outside the cell, so only its edges into the cell are seeded.
            // No turn restriction is checked for these first edges.
            if (cellId == cellIds[targetId]) {
                int toLevel = levels[edgeIdx];
                if (toLevel >= level && vertexStates[targetId] >= 0) {
                    // An edge counts as wrong-way when its id has the sign bit set and bit 0
                    // clear.
                    boolean isWrongWay = ((edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE);
                    if (!isWrongWay || ignoreOneWays) {
                        double cost = edgeCosts[edgeIdx];
                        pqInsertOrUpdate(edgeIdx, cost, targetId);
                    }
                }
            }
        }
    }


    /**
     * Heres, where the traversal runs.
     */
    private void traverseInternal(int cellId, int[] cellIds, byte level, byte[] levels) {

        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();
        byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

        while (pqSize > 0) {

            // pqSwap rewrites vertexStates of the removed target, so the settled marker must be written
            // after pqRemove.
            pqRemove();
            int targetId = edgeTargetIds[pqrEdgeIdx];  // edge = edge, which leads me here.
            vertexStates[targetId] = pqrEdgeIdx | Integer.MIN_VALUE;

            // A vertex outside the cell stays settled, so makePath can end there, but none of its
            // edges is followed.
            if (cellId != cellIds[targetId]) {
                continue;
            }

            int sourceId = targetId;

            int edgeIdx = edgeEntries[sourceId];
            // Bit k of the arriving edge's no-turn byte forbids leaving through the k-th outgoing
            // edge of this vertex, counted from edgeEntries[sourceId]; noTurnBit moves in step
            // with edgeIdx. For example, bits 0b010 block only the second outgoing edge.
            int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];  // edgeNoTurnBits = no turn from, which leads me here
            int noTurnBit = 1;
            do {
                int toLevel = levels[edgeIdx];
                if (toLevel >= level) {
                    targetId = edgeTargetIds[edgeIdx];
                    // Settled vertices are never queued again. A queued vertex changes only if
                    // this route is cheaper.
                    if (vertexStates[targetId] >= 0) {
                        boolean mayTurn = true;
                        if (noTurnBits != 0 && !ignoreRestrictions) {
                            mayTurn &= (noTurnBits & noTurnBit) == 0;
                        }
                        if (!ignoreOneWays) {
                            mayTurn &= ((edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE);
                        }
                        if (mayTurn) {
                            double cost = pqrCost + edgeCosts[edgeIdx];
                            pqInsertOrUpdate(edgeIdx, cost, targetId);
                        }
                    }
                }

                noTurnBit <<= 1;
                edgeIdx++;
            }
            while (sourceId == edgeSourceIds[edgeIdx]);
        }
    }


    /**
     * Creates an integer array of the edge indices of the path found to the supplied vertex,
     * ordered from the start vertex.
     *
     * @param toTargetId
     * @return edges path to supplied vertex or null, if the vertex is unreachable.
     */
    public final int[] makePath(final int toTargetId) {

        if (!isVisited(toTargetId)) {
            return null;
        }

        final int[] edgeSourceIds = graph.getEdgeSourceIds();

        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];

        int n = 0;

        int targetId = toTargetId;
        while (true) {
            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            // Masking off the settled flag leaves the edge index. For example, T settled via edge
            // 9 from A, and A via edge 5 from start S, collect [9, 5], which is reversed to [5,
            // 9]. A target equal to the start yields an empty array.
            int edgeIdx = vertexStates[targetId] & Integer.MAX_VALUE;
            if (edgeIdx == Integer.MAX_VALUE) {
                break;
            }
            int sourceId = edgeSourceIds[edgeIdx];
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }

        pathIds = Arrays.copyOf(pathIds, n);

        int j = n - 1;
        for (int i = 0; i < j; i++, j--) {
            int z = pathIds[i];
            pathIds[i] = pathIds[j];
            pathIds[j] = z;
        }

        return pathIds;
    }


    /**
     * Returns, in rising order, each vertex id from 1 upward whose state is negative, which covers
     * the start and the settled vertices. Vertices that are queued but not yet settled are left
     * out.
     */
    public final int[] getVisited() {

        int len = vertexStates.length;
        int[] buffer = new int[len / 2];
        int n = 0;

        for (int vertexId = 1; vertexId < len; vertexId++) {
            int edgeIdx = vertexStates[vertexId];
            if (edgeIdx < 0) {
                if (buffer.length < vertexId) {
                    buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5));
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }


    /**
     * Returns true, if vertex is reachable and false otherwise.
     *
     * @param vertexId
     * @return true, if vertex is reachable and false otherwise.
     */
    public final boolean isVisited(final int vertexId) {
        // Ids outside 1 to length-1 report false instead of indexing out of range. Vertices still
        // in the heap also report false.
        if (vertexId < 1 || vertexId > vertexStates.length - 1) {
            return false;
        }
        return (vertexStates[vertexId] < 0);
    }


    /**
     * Increases the queue capacity.
     */
    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    /**
     * Keeps at most one heap entry per target vertex, and callers pass only targets whose state is
     * not negative. A new vertex takes slot ++pqSize, growing the heap first when that index
     * reaches capacity. A queued vertex is replaced only when the new cost is strictly lower: 7.0
     * becomes 5.0, but 5.0 stays against 5.0. Either way, the entry then moves up.
     */
    private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId) {

        int pqPos = vertexStates[targetId];

        if (0 == pqPos) {
            pqPos = ++pqSize;
            if (pqSize >= pqCapacity) {
                pqGrow();
            }
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCosts[pqPos] = cost;
            vertexStates[targetId] = pqPos;
        } else if (pqCosts[pqPos] > cost) {
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCosts[pqPos] = cost;
        } else {
            return;
        }
        pqUpheap(pqPos);
    }


    /**
     * Removes Entry with lowest cost.
     */
    private void pqRemove() {

        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrCost = pqCosts[1];

        pqSwap(1, pqSize);
        pqSize--;

        pqDownheap(1);
    }

    /**
     * Swapping keeps each target's vertexStates pointing at its entry's current heap position.
     */
    private void pqSwap(int pos1, int pos2) {

        int[] edgeTargetIds = graph.getEdgeTargetIds();

        int edgeIdx1 = pqEdgeIdxs[pos1];
        double cost1 = pqCosts[pos1];
        int edgeIdx2 = pqEdgeIdxs[pos2];
        double cost2 = pqCosts[pos2];

        pqEdgeIdxs[pos1] = edgeIdx2;
        pqCosts[pos1] = cost2;
        pqEdgeIdxs[pos2] = edgeIdx1;
        pqCosts[pos2] = cost1;

        // Targets are read from the edges as they were before the swap, so each vertex receives
        // the other slot. When pos1 == pos2, the same vertex receives that slot.
        int targetId1 = edgeTargetIds[edgeIdx1];
        int targetId2 = edgeTargetIds[edgeIdx2];

        vertexStates[targetId1] = pos2;
        vertexStates[targetId2] = pos1;
    }


    /**
     * Moves an entry toward slot 1 unless its parent is strictly cheaper, so equal costs still
     * swap. The parent of slot v is v >> 1; for example, slot 5's parent is slot 2.
     */
    private void pqUpheap(int pos) {
        int v = pos;
        int u;
        while (v != 1) {
            u = v >> 1;
            if (pqCosts[u] < pqCosts[v]) {
                break;
            }
            pqSwap(v, u);
            v = u;
        }
    }


    /**
     * The children of slot u are 2u and 2u+1. The cheaper child is chosen, and sinking stops once
     * the entry is strictly cheaper than that child.
     */
    private void pqDownheap(int pos) {
        int u = pos;
        int v = u << 1;
        while (v <= pqSize) {
            if (v + 1 <= pqSize && pqCosts[v + 1] < pqCosts[v]) {
                v = v + 1;
            }
            if (pqCosts[u] < pqCosts[v]) {
                break;
            }
            pqSwap(u, v);
            u = v;
            v = u << 1;
        }
    }
}
