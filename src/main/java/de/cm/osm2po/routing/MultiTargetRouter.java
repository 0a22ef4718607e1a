package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Router expanding from one source until several targets are reached. reset() must be called
 * before every traverse.
 */
public interface MultiTargetRouter {

    void reset();

    void setLog(Log log);

    void traverse(Graph graph, int sourceId, int[] targetIds, float maxCost, Properties params);

    /**
     * @return the highest cost reached by the last traverse.
     */
    float getMaxCost();

    boolean isVisited(int vertexId);

    float getCost(int vertexId);

    /**
     * @return edge indexes from the source to the vertex, or null when it was not reached.
     */
    int[] makePath(int vertexId);
}
