package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * Dijkstra from one source over the graph's arrays until all targets are settled or no vertex
 * within maxCost is left. Reads the params findShortestPath (km instead of hours), ignoreOneWays and
 * ignoreRestrictions. Each traverse needs reset() first.
 */
public class PoiRouter implements MultiTargetRouter {

    private Log log = new Log();

    /**
     * Initial priority queue size. The size will be incremented by the same value on demand.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;
    private int pqSize, pqCapacity;
    private int[] pqEdgeIdxs;
    private double[] pqCosts;
    /**
     * Per vertex: 0 means unseen and a positive value is its heap position. A negative value means
     * settled, holding the reaching edge index with the sign bit set. -1 marks the source.
     */
    private int[] vertexStates;
    /**
     * Cost of each settled vertex.
     */
    private float[] costs;
    private int pqrEdgeIdx;
    private double pqrCost;
    private double maxCostReached;
    private Graph graph;
    private float[] edgeCosts;
    private boolean dirty;
    private boolean ignoreOneWays;
    private boolean ignoreRestrictions;

    @Override
    public void reset() {
        dirty = false;
        pqEdgeIdxs = null;
        pqCosts = null;
        vertexStates = null;
        costs = null;
    }

    @Override
    public void setLog(Log log) {
        if (null == log) {
            log = new Log();
        }
        this.log = log;
    }

    @Override
    public void traverse(Graph graph, int sourceId, int[] targetIds, float maxCost, Properties params) {

        if (dirty) {
            throw new IllegalStateException("Router already in use. Call reset() first.");
        }
        dirty = true;
        this.graph = graph;

        if (null == params) {
            params = new Properties();
        }
        boolean findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        edgeCosts = findShortestPath ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();

        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqCosts = new double[pqCapacity];
        int nVertices = graph.getEdgeEntries().length;
        vertexStates = new int[nVertices];
        costs = new float[nVertices];
        // Vertex 0 counts as settled, so it is never queued.
        vertexStates[0] = -1;
        maxCostReached = 0;

        int[] sortedTargetIds = Arrays.copyOf(targetIds, targetIds.length);
        Arrays.sort(sortedTargetIds);
        int nOpenTargets = sortedTargetIds.length;

        // The source is settled with -1, which makePath reads as the end of the chain.
        vertexStates[sourceId] = -1;
        if (Arrays.binarySearch(sortedTargetIds, sourceId) >= 0) {
            nOpenTargets--;
        }
        expand(sourceId, 0, 0, maxCost);

        while (pqSize > 0 && nOpenTargets > 0) {
            // pqSwap rewrites vertexStates of the removed target, so the settled marker is written
            // after pqRemove.
            pqRemove();
            int vertexId = graph.getEdgeTargetIds()[pqrEdgeIdx];
            vertexStates[vertexId] = pqrEdgeIdx | Integer.MIN_VALUE;
            costs[vertexId] = (float) pqrCost;
            maxCostReached = pqrCost;
            if (Arrays.binarySearch(sortedTargetIds, vertexId) >= 0) {
                nOpenTargets--;
            }
            expand(vertexId, pqrCost, graph.getEdgeNoTurnBits()[pqrEdgeIdx], maxCost);
        }
    }

    /**
     * Queues the outgoing edges of a settled vertex. Bit k of noTurnBits (of the edge reaching the
     * vertex) forbids the k-th outgoing edge.
     */
    private void expand(int sourceId, double sourceCost, int noTurnBits, float maxCost) {

        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();

        int noTurnBit = 1;
        for (int edgeIdx = edgeEntries[sourceId]; edgeSourceIds[edgeIdx] == sourceId; edgeIdx++) {
            int targetId = edgeTargetIds[edgeIdx];
            if (vertexStates[targetId] >= 0) {
                boolean mayTurn = (ignoreRestrictions || (noTurnBits & noTurnBit) == 0)
                        && (ignoreOneWays || !Graph.isWrongWay(edgeIds[edgeIdx]));
                double cost = sourceCost + edgeCosts[edgeIdx];
                if (mayTurn && cost <= maxCost) {
                    pqInsertOrUpdate(edgeIdx, cost, targetId);
                }
            }
            noTurnBit <<= 1;
        }
    }

    @Override
    public float getMaxCost() {
        return (float) maxCostReached;
    }

    @Override
    public boolean isVisited(int vertexId) {
        // Id 0 and out-of-range ids report false. The source reports true.
        if (vertexId < 1 || vertexId > vertexStates.length - 1) {
            return false;
        }
        return vertexStates[vertexId] < 0;
    }

    @Override
    public float getCost(int vertexId) {
        return costs[vertexId];
    }

    /**
     * @return edge indexes from the source to the vertex (empty for the source itself), or null
     *         when the vertex was not reached.
     */
    @Override
    public int[] makePath(int vertexId) {

        if (!isVisited(vertexId)) {
            return null;
        }

        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] pathIdxs = new int[1000];
        int n = 0;

        int targetId = vertexId;
        while (true) {
            // Masking -1 gives Integer.MAX_VALUE, the source marker.
            int edgeIdx = vertexStates[targetId] & Integer.MAX_VALUE;
            if (edgeIdx == Integer.MAX_VALUE) {
                break;
            }
            if (pathIdxs.length == n) {
                pathIdxs = Arrays.copyOf(pathIdxs, n + 1000);
            }
            pathIdxs[n++] = edgeIdx;
            targetId = edgeSourceIds[edgeIdx];
        }

        pathIdxs = Arrays.copyOf(pathIdxs, n);

        // Edges were collected from the vertex back to the source; reverse them in place.
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            int z = pathIdxs[i];
            pathIdxs[i] = pathIdxs[j];
            pathIdxs[j] = z;
        }
        return pathIdxs;
    }

    // PriorityQueue -----------------------------------------------------

    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    /**
     * One heap entry per target vertex; an existing entry is replaced only by a cheaper one. Heap
     * positions start at 1.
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

        vertexStates[edgeTargetIds[edgeIdx1]] = pos2;
        vertexStates[edgeTargetIds[edgeIdx2]] = pos1;
    }

    private void pqUpheap(int pos) {
        while (pos != 1) {
            int parentPos = pos >> 1;
            if (pqCosts[parentPos] < pqCosts[pos]) {
                break;
            }
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }

    private void pqDownheap(int pos) {
        int childPos = pos << 1;
        while (childPos <= pqSize) {
            if (childPos + 1 <= pqSize && pqCosts[childPos + 1] < pqCosts[childPos]) {
                childPos++;
            }
            if (pqCosts[pos] < pqCosts[childPos]) {
                break;
            }
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }
}
