/*
 * Snaps a coordinate to the nearest spot on nearby graph edges, which is either a geometry node or
 * the foot of a perpendicular on a segment. It then splits that edge's geometry there and sets
 * ratio to the split length before the spot over the whole edge length. The coordinate-based
 * create runs find and then splitEdgeAndCalcRatio; the vertex-based create and the protected
 * constructor do neither. findOutgoingEdges and findIncomingEdges turn the result into Sections,
 * and compareTo orders instances by edge index and then by ratio.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import java.util.HashMap;
import java.util.Map;

/**
 * This class finds the closest point on edge [if edge is a polyline] such that distance between given lat lon is min.
 * After the point is found it split's the parent line or effected edge with respect to ratio!
 */
public class TouchPoint implements Comparable<TouchPoint> {
    private int id;
    private int edgeIdx;
    /**
     * -1 means the spot is not a graph vertex; isVertex tests for a value of 0 or more.
     */
    private int vertexId = -1;
    /**
     * Index of the matched node, or of the first node of the matched segment.
     */
    private int pointIdx;
    /**
     * True when the match is a geometry node, false when it falls inside a segment.
     */
    private boolean isPoint;

    private double lat;
    private double lon;
    /**
     * The coordinate that was asked for, kept so toString can report the snapping distance.
     */
    private double latOrg;
    private double lonOrg;
    private double ratio;

    private LatLons geometry;
    /**
     * Set only by splitEdgeAndCalcRatio, so these stay null for instances built from a vertex id
     * or by the protected constructor.
     */
    private LatLons geometryIn;
    private LatLons geometryOut;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isVertex() {
        return vertexId >= 0;
    }

    public int getVertexId() {
        return vertexId;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    public int getEdgePointIdx() {
        return pointIdx;
    }

    public boolean isPoint() {
        return isPoint;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getRatio() {
        return ratio;
    }

    public LatLons getGeometryIn() {
        return geometryIn;
    }

    public LatLons getGeometryOut() {
        return geometryOut;
    }

    private TouchPoint() {
    }

    public int compareTo(TouchPoint that) {
        if (edgeIdx == that.edgeIdx) {
            if (this.ratio != that.ratio) {
                return this.ratio > that.ratio ? 1 : -1;
            } else {
                return 0;
            }
        }
        return edgeIdx > that.edgeIdx ? 1 : -1;
    }

    /**
     * minCount is passed to findCloseEdges. Returns null when no candidate produced a distance,
     * for example when no edges are returned.
     */
    public static TouchPoint create(Graph graph, float lat, float lon, int minCount) {
        TouchPoint tp = new TouchPoint();
        tp.latOrg = lat;
        tp.lonOrg = lon;
        int[] edgeIdxs = graph.findCloseEdges(lat, lon, minCount);
        // The split depends on geometry, pointIdx and isPoint, which find sets.
        if (tp.find(graph, lat, lon, edgeIdxs)) {
            tp.splitEdgeAndCalcRatio();
            return tp;
        } else {
            return null;
        }
    }

    public static TouchPoint create(Graph graph, float lat, float lon) {
        return create(graph, lat, lon, 100);
    }

    public static TouchPoint create(Graph graph, LatLon latLon) {
        return create(graph, (float) latLon.getLat(), (float) latLon.getLon());
    }

    /**
     * A negative id returns null. The result has no edge, a ratio of 0 and no split geometries.
     */
    public static TouchPoint create(Graph graph, int vertexId) {
        if (vertexId < 0) {
            return null;
        }
        TouchPoint tp = new TouchPoint();
        tp.vertexId = vertexId;
        if (graph.getLats() != null) {
            tp.lat = graph.getLats()[vertexId];
            tp.lon = graph.getLons()[vertexId];
            tp.latOrg = tp.lat;
            tp.lonOrg = tp.lon;
        }
        return tp;
    }

    /**
     * The packed coord is decoded through LatLon. The instance is marked as a node match but not
     * as a vertex.
     */
    protected TouchPoint(int id, int edgeIdx, long coord, int pointIdx) {
        this.vertexId = -1;
        this.id = id;
        this.edgeIdx = edgeIdx;
        this.latOrg = this.lat = LatLon.getLat(coord);
        this.lonOrg = this.lon = LatLon.getLon(coord);
        this.pointIdx = pointIdx;
        this.isPoint = true;
    }

    /**
     * Works in EPSG:900913 planar units so that hypot distances can be compared. Because the tests
     * use a strict <, a tie keeps the earlier candidate.
     */
    private boolean find(Graph graph, double lat, double lon, int[] edgeIdxs) {

        boolean found = false;
        int[] edgeIds = graph.getEdgeIds();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();

        double minDist = Double.MAX_VALUE;
        double dist = minDist;

        double p3y = GeoUtils.EPSG_4326_TO_900913_Lat(lat);
        double p3x = GeoUtils.EPSG_4326_TO_900913_Lon(lon);

        for (int i = 0; i < edgeIdxs.length; i++) {
            int edgeIdx = edgeIdxs[i];
            // Reverse edges are swapped for their forward edge, so geometry is always walked
            // forward. A result below 1 throws.
            if (Graph.isReverse(edgeIds[edgeIdx])) {
                edgeIdx = graph.findReverseEdge(edgeIdx);
                if (edgeIdx < 1) {
                    throw new RuntimeException("No Reverse-Edge found");
                }
            }

            LatLons currentGeometry = graph.lookupGeometry(edgeIdx);
            LatLon[] lls = currentGeometry.getLatLons();

            for (int j = 0; j < currentGeometry.getSize(); j++) {
                double p1y = GeoUtils.EPSG_4326_TO_900913_Lat(lls[j].getLat());
                double p1x = GeoUtils.EPSG_4326_TO_900913_Lon(lls[j].getLon());

                // Vertices
                dist = StrictMath.hypot(p3x - p1x, p3y - p1y);
                if (dist < minDist) {
                    minDist = dist;
                    found = true;

                    pointIdx = j;
                    this.lat = p1y;
                    this.lon = p1x;
                    this.isPoint = true;
                    this.edgeIdx = edgeIdx;
                    this.geometry = currentGeometry;

                    // The first node is the edge's source vertex and the last is its target; inner
                    // nodes have no vertex id.
                    if (j == 0) {
                        vertexId = edgeSourceIds[edgeIdx];
                    } else if (j == lls.length - 1) {
                        vertexId = edgeTargetIds[edgeIdx];
                    } else {
                        vertexId = -1;
                    }
                }

                // Edges ..
                if (j < lls.length - 1) {
                    double p2y = GeoUtils.EPSG_4326_TO_900913_Lat(lls[j + 1].getLat());
                    double p2x = GeoUtils.EPSG_4326_TO_900913_Lon(lls[j + 1].getLon());

                    // e = (a·b)/|a|² gives where the perpendicular foot lies along p1→p2. With
                    // p1=(0,0), p2=(10,0) and p3=(4,3): aa=100, b=40, e=0.4, foot=(4,0), dist=3. A
                    // zero-length segment gives e=NaN, which passes the range test but gives a NaN
                    // distance that never beats minDist.
                    double ay = p2y - p1y;
                    double ax = p2x - p1x;
                    double by = p3y - p1y;
                    double bx = p3x - p1x;

                    double aa = (ax * ax) + (ay * ay);
                    double b = ax * bx + ay * by;
                    double e = b / aa;
                    // A foot outside the segment is skipped, because the nearer end node is
                    // already tested as a vertex.
                    if ((e < 0.0) || (e > 1.0)) {
                        continue;
                    }

                    double p4y = p1y + ay * e;
                    double p4x = p1x + ax * e;

                    dist = StrictMath.hypot(p3x - p4x, p3y - p4y);
                    if (dist < minDist) {
                        minDist = dist;
                        found = true;
                        vertexId = -1;
                        isPoint = false;
                        this.edgeIdx = edgeIdx;
                        this.pointIdx = j;
                        this.lat = p4y;
                        this.lon = p4x;
                        this.geometry = currentGeometry;
                    }
                }
            }
        }
        // Converts the matched point back to degrees.
        this.lat = GeoUtils.EPSG_900913_TO_4326_Lat(this.lat);
        this.lon = GeoUtils.EPSG_900913_TO_4326_Lon(this.lon);
        return found;
    }

    /**
     * geometryIn gets nodes 0..pointIdx. For a node match, i-- makes that node also start
     * geometryOut. Otherwise the foot point ends geometryIn and starts geometryOut. For a 3-node
     * edge matched inside segment 1→2, In = n0,n1,P and Out = P,n2. A match on node 0 gives In =
     * n0 alone and ratio 0.
     */
    private void splitEdgeAndCalcRatio() {
        int i = 0;
        geometryIn = new LatLons();
        geometryOut = new LatLons();
        for (; i <= pointIdx; i++) {
            geometryIn.addCoord(geometry.getCoord(i));
        }
        if (isPoint) {
            i--;
        } else {
            LatLon latLon = new LatLon(lat, lon);
            geometryIn.addLatLon(latLon);
            geometryOut.addLatLon(latLon);
        }
        for (; i < geometry.getSize(); i++) {
            geometryOut.addCoord(geometry.getCoord(i));
        }
        double edgeLen = geometry.calcLengthKm();
        double edgeInLen = geometryIn.calcLengthKm();
        this.ratio = edgeInLen / edgeLen;
    }

    /**
     * At a vertex, each outgoing edge becomes a whole Section with ratio 1. Otherwise the Sections
     * are the rest of the matched edge (1 - ratio, geometryOut) and, if a reverse edge exists,
     * that edge's part leaving the point, which is geometryIn reversed with weight ratio. Entries
     * are keyed by edge index, so a repeated index overwrites the earlier one.
     */
    public Map<Integer, Section> findOutgoingEdges(Graph graph) {
        Map<Integer, Section> secMap = new HashMap<Integer, Section>();
        if (isVertex()) {
            int[] edgeIdxs = graph.findOutgoingEdges(getVertexId());
            for (int i = 0; i < edgeIdxs.length; i++) {
                LatLons currentGeometry = graph.lookupGeometry(edgeIdxs[i]);
                Section section = new Section(edgeIdxs[i], 1, currentGeometry);
                secMap.put(edgeIdxs[i], section);
            }
        } else {
            Section section = new Section(edgeIdx, (1 - ratio), geometryOut.copy());
            secMap.put(edgeIdx, section);
            int revEdgeIdx = graph.findReverseEdge(edgeIdx);
            if (revEdgeIdx > 0) {
                section = new Section(revEdgeIdx, (ratio), geometryIn.copy().reverse());
                secMap.put(revEdgeIdx, section);
            }
        }
        return secMap;
    }

    /**
     * Mirrors findOutgoingEdges with the parts leading into the point: geometryIn with ratio on
     * the edge itself, and reversed geometryOut with 1 - ratio on the reverse edge.
     */
    public Map<Integer, Section> findIncomingEdges(Graph graph) {
        Map<Integer, Section> secMap = new HashMap<Integer, Section>();
        if (isVertex()) {
            int[] edgeIdxs = graph.findIncomingEdges(getVertexId());
            for (int i = 0; i < edgeIdxs.length; i++) {
                LatLons currentGeometry = graph.lookupGeometry(edgeIdxs[i]);
                Section section = new Section(edgeIdxs[i], 1, currentGeometry);
                secMap.put(edgeIdxs[i], section);
            }
        } else {
            Section section = new Section(edgeIdx, (ratio), geometryIn.copy());
            secMap.put(edgeIdx, section);
            int revEdgeIdx = graph.findReverseEdge(edgeIdx);
            if (revEdgeIdx > 0) {
                section = new Section(revEdgeIdx, (1 - ratio), geometryOut.copy().reverse());
                secMap.put(revEdgeIdx, section);
            }
        }
        return secMap;
    }

    public String toString() {
        double dist = GeoUtils.calcDistanceSphere(latOrg, lonOrg, lat, lon);
        return edgeIdx + "[" + pointIdx + "]" + (isPoint ? "@P" : "@E") + " " + vertexId + "@V" + " " + Utils.DF(dist) + "km" + " " + new LatLon(latOrg, lonOrg) + "-" + new LatLon(lat, lon);
    }

}
