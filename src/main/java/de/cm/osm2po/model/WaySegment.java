package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;

/**
 * A piece of a way between two vertices. Its nodes include both end nodes; neighbouring segments
 * share their split node.
 */
public class WaySegment {

    private int id;
    private int sourceId;
    private int targetId;
    private Node[] nodes;

    public WaySegment(int id, int sourceId, int targetId, Node[] nodes) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.nodes = nodes;
    }

    public int getId() {
        return id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public Node[] getNodes() {
        return nodes;
    }

    /**
     * Sum of the great circle distances between neighbouring nodes in km.
     */
    public double calcLengthKm() {
        double km = 0;
        for (int i = 1; i < nodes.length; i++) {
            km += GeoUtils.calcDistanceSphere(nodes[i - 1].getLat(), nodes[i - 1].getLon(), nodes[i].getLat(), nodes[i].getLon());
        }
        return km;
    }
}
