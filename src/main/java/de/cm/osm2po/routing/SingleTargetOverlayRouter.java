/*
 * Adds a findPath that searches an OverlayGraph between two vertex ids, bounded by maxDistance.
 */
package de.cm.osm2po.routing;

import java.util.Properties;

public interface SingleTargetOverlayRouter extends SingleTargetRouter {
  Section[] findPath(OverlayGraph overlayGraph, int startVertexId, int endVertexId, float maxDistance, Properties options);
}
