package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Router finding one path from a source to a target vertex. One instance serves one search at a
 * time; reset() must be called before every findPath.
 */
public interface SingleTargetRouter {

    void reset();

    void setLog(Log log);

    /**
     * @return edge indexes from source to target, or null when no path was found.
     */
    int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

    /**
     * @return ids of the vertices reached by the last search.
     */
    int[] getVisited();
}
