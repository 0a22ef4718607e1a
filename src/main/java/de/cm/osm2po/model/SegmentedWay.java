package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A way split into segments between vertices by the Segmenter.
 */
public class SegmentedWay extends Way {

    private WaySegment[] segments;

    public SegmentedWay() {
    }

    public WaySegment[] getSegments() {
        return segments;
    }

    public void setSegments(WaySegment[] segments) {
        this.segments = segments;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * Reads a Way record (see Way.readFromStream); the segments start empty.
     */
    public void readFromWayStream(InStream inStream) {
        super.readFromStream(inStream);
        segments = null;
    }

    /**
     * Own record: the tag part of the OsmWay record (id, clazz, flags, kmh, one-way, shuttle train and
     * roundabout bits, name), then the number of segments (4 bytes) and per segment: id 4, sourceId 4,
     * targetId 4, number of nodes 4, then the Node records. Refs, way nodes and routes are not part of it.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        readTagsFromStream(inStream);
        int nSegments = inStream.readInt();
        segments = new WaySegment[nSegments];
        for (int i = 0; i < nSegments; i++) {
            int id = inStream.readInt();       // 4
            int sourceId = inStream.readInt(); // 8
            int targetId = inStream.readInt(); // 12
            int nNodes = inStream.readInt();   // 16
            Node[] nodes = new Node[nNodes];
            for (int j = 0; j < nNodes; j++) {
                nodes[j] = new Node();
                nodes[j].readFromStream(inStream);
            }
            segments[i] = new WaySegment(id, sourceId, targetId, nodes);
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        writeTagsToStream(outStream);
        outStream.writeInt(segments.length);
        for (WaySegment segment : segments) {
            Node[] nodes = segment.getNodes();
            outStream.writeInt(segment.getId());       // 4
            outStream.writeInt(segment.getSourceId()); // 8
            outStream.writeInt(segment.getTargetId()); // 12
            outStream.writeInt(nodes.length);          // 16
            for (Node node : nodes) {
                node.writeToStream(outStream);
            }
        }
    }
}
