package de.cm.osm2po.routing;

/**
 * Router 0: the basic single target router on an overlay graph.
 */
public class DefaultRouter extends OvlEdgeRouter {
}
