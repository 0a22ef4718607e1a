/*
 * Static helpers for a routing service that turn a request's source or target text into a
 * TouchPoint, run a single-target router to get Sections, and convert those Sections into
 * RoutingResultSegments. Sections returned by executeRouter feed createResult, which builds one
 * segment per section through createRRS. parseDoubleProperty reads numeric request options. No
 * state is held, and the private constructor prevents instances.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.errors.Osm2poError;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.Section;
import de.cm.osm2po.routing.SingleTargetOverlayRouter;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.routing.TouchPoint;

import java.util.Properties;

public class Osm2poServiceHelpers {

    private Osm2poServiceHelpers() {
    }

    /**
     * Overlay routers produce Sections directly from the overlay graph. Any other router yields a
     * vertex-id path on the underlying graph, which Section.makePath converts to Sections.
     */
    public static Section[] executeRouter(OverlayGraph og, SingleTargetRouter router, int sourceId, int targetId, float maxCost, Properties params) throws Osm2poError {
        Section[] sections = null;
        if (router instanceof SingleTargetOverlayRouter overlayRouter) {
            sections = overlayRouter.findPath(og, sourceId, targetId, maxCost, params);
        } else {
            int[] path = router.findPath(og.getGraph(), sourceId, targetId, maxCost, params);
            sections = Section.makePath(og.getGraph(), path);
        }
        return sections;
    }

    /**
     * The output array matches the input length position by position, and an entry stays null
     * wherever createRRS finds no section or no segment.
     */
    public static RoutingResultSegment[] createResult(Graph graph, Section[] sections) {
        RoutingResultSegment[] rrs = new RoutingResultSegment[sections.length];
        for (int i = 0; i < sections.length; i++) {
            rrs[i] = createRRS(graph, sections[i]);
        }
        return rrs;
    }

    public static RoutingResultSegment createRRS(Graph graph, Section section) {
        if (null == section) {
            return null;
        }
        RoutingResultSegment rrs = graph.lookupSegment(section.getEdgeIdx());
        if (null == rrs) {
            return null;
        }
        // Only sections carrying a geometry are scaled. With ratio 0.25, a 4 km, 0.2 h segment
        // becomes 1 km and 0.05 h. Without geometry, the looked-up values are returned unchanged.
        LatLons coords = section.getGeometry();
        if (coords != null) {
            double ratio = section.getRatio();
            rrs.setCoords(coords);
            rrs.setRatio((float) ratio);
            rrs.setH((float) (rrs.getH() * ratio));
            rrs.setKm((float) (rrs.getKm() * ratio));
        }
        return rrs;
    }

    public static TouchPoint findVertex(Graph graph, String strLatLon, boolean forOverlayRouting, boolean forSource) throws Osm2poError {
        // The forSource flag only selects whether failures are reported with the source or the
        // target error codes.
        Osm2poErrorEnum errNotFound = forSource ? Osm2poErrorEnum.ERR_SOURCE_NOT_FOUND : Osm2poErrorEnum.ERR_TARGET_NOT_FOUND;
        Osm2poErrorEnum errInvalid = forSource ? Osm2poErrorEnum.ERR_SOURCE_INVALID : Osm2poErrorEnum.ERR_TARGET_INVALID;

        String[] arrStrLatLon = strLatLon.split(",");
        // Accepts either "lat,lon" or a plain vertex id.
        if (arrStrLatLon.length == 2) {
            float lat;
            float lon;
            try {
                lat = Float.parseFloat(arrStrLatLon[0]);
                lon = Float.parseFloat(arrStrLatLon[1]);
            } catch (NumberFormatException e) {
                throw new Osm2poError(errInvalid);
            }
            // Overlay routing builds the TouchPoint from the coordinate itself. Otherwise the
            // nearest vertex is looked up, and a negative id means none was found.
            if (forOverlayRouting) {
                TouchPoint tp = TouchPoint.create(graph, new LatLon(lat, lon));
                if (null == tp) {
                    throw new Osm2poError(errNotFound);
                }
                return tp;
            } else {
                int vertexId = graph.findClosestVertexId(lat, lon);
                if (vertexId < 0) {
                    throw new Osm2poError(errNotFound);
                }
                return TouchPoint.create(graph, vertexId);
            }
        } else {
            // Any split count other than two, such as "1,2,3", ends up here, where parsing the
            // whole string as an integer fails and is reported as invalid.
            int vertexId = 0;
            try {
                vertexId = Integer.parseInt(strLatLon);
            } catch (NumberFormatException e) {
                throw new Osm2poError(errInvalid);
            }
            // Ids outside 0 to the edge-entry count minus one are reported as invalid rather than
            // not found.
            int maxVertexId = graph.getEdgeEntries().length - 1;
            if (vertexId >= 0 && vertexId <= maxVertexId) {
                return TouchPoint.create(graph, vertexId);
            }
            throw new Osm2poError(errInvalid);
        }
    }

    /**
     * An absent key yields the default. A present but unparsable value such as "abc" raises
     * ERR_PARAMETER_INVALID carrying the key and the value.
     */
    public static double parseDoubleProperty(Properties props, String key, double defaultValue) throws Osm2poError {
        String strNum = props.getProperty(key);
        if (null == strNum) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(strNum);
        } catch (Exception e) {
            throw new Osm2poError(Osm2poErrorEnum.ERR_PARAMETER_INVALID, key, strNum);
        }
    }
}
