/*
 * Holds one edge index with the share of that edge it covers (ratio) and an optional geometry for
 * that part. makePath turns plain edge indexes into whole-edge Sections, taking source and target
 * ids from the graph. calcPathLength and calcPathTime sum each Section's edge cost times its
 * ratio.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLons;

public class Section {

    private int idx;
    private int edgeIdx;
    private int sourceId;
    private int targetId;
    private double ratio;
    private LatLons geometry;

    public Section(int edgeIdx, double ratio, LatLons geometry) {
        this.edgeIdx = edgeIdx;
        this.ratio = ratio;
        this.geometry = geometry;
    }

    /**
     * vIdx is stored as idx; the shorter constructor leaves idx, sourceId and targetId at 0.
     */
    public Section(int vIdx, int edgeIdx, int sourceId, int targetId, double ratio, LatLons geometry) {
        this(edgeIdx, ratio, geometry);
        this.idx = vIdx;
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public int getIdx() {
        return idx;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public double getRatio() {
        return ratio;
    }

    public LatLons getGeometry() {
        return geometry;
    }

    @Override
    public String toString() {
        return "Idx:" + idx + " EdgeIdx:" + edgeIdx + " SourceId:" + sourceId + " TargetId:" + targetId + " Ratio:" + ratio;
    }

    /**
     * A null array returns null. Each Section gets the edge index as both idx and edgeIdx, ratio
     * 1.0 and no geometry, so callers must fetch the geometry from the graph.
     */
    public static Section[] makePath(Graph graph, int[] edgeIdxs) {
        if (null == edgeIdxs) return null;
        int[] sourceIds = graph.getEdgeSourceIds();
        int[] targetIds = graph.getEdgeTargetIds();
        Section[] sections = new Section[edgeIdxs.length];
        for (int i = 0; i < sections.length; i++) {
            int idx = edgeIdxs[i];
            sections[i] = new Section(idx, idx, sourceIds[idx], targetIds[idx], 1.0, null);
        }
        return sections;
    }

    /**
     * A Section on a 2.0 km edge with ratio 0.25 adds 0.5 km. An empty array gives 0.
     */
    public static double calcPathLength(Graph graph, Section[] sections) {
        double sum = 0;
        float[] edgeCostsKm = graph.getEdgeCostsKm();
        for (int i = 0; i < sections.length; i++) {
            int edgeIdx = sections[i].edgeIdx;
            double ratio = sections[i].ratio;
            sum += edgeCostsKm[edgeIdx] * ratio;
        }
        return sum;
    }

    /**
     * Same weighting as calcPathLength, applied to the per-edge hour costs.
     */
    public static double calcPathTime(Graph graph, Section[] sections) {
        double sum = 0;
        float[] edgeCostsH = graph.getEdgeCostsH();
        for (int i = 0; i < sections.length; i++) {
            int edgeIdx = sections[i].edgeIdx;
            double ratio = sections[i].ratio;
            sum += edgeCostsH[edgeIdx] * ratio;
        }
        return sum;
    }

}
