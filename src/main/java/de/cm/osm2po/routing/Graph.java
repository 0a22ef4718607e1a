package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStreamAdapter;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * The routing graph as GraphBuilder writes it. Vertex arrays are indexed by vertex id 1..n (length
 * n+1), edge arrays by edge index, including the two sentinel edges at index 0 (source 0) and at
 * the last index (source Integer.MAX_VALUE). The outgoing edges of vertex v run from
 * getEdgeEntries()[v] as long as getEdgeSourceIds()[idx] == v.
 * <p>
 * Names and geometries stay in the file and are read on demand, so the file is kept open until
 * close().
 * <p>
 * Supports (flags given to the constructor, answered by isSupported): 1 = coordinates are loaded
 * (getLats()/getLons() are null without it). Lookups needing coordinates (closest vertex, close
 * edges, bounds) load them on first use whatever the flags. The other flags are only answered.
 */
public class Graph {

    private int supports;
    private GraphHeader header;
    private RandomAccessDisk ra;

    private int[] edgeEntries;
    private int[] edgeIds;
    private int[] edgeSourceIds;
    private int[] edgeTargetIds;
    private float[] edgeCostsKm;
    private float[] edgeCostsH;
    private int[] edgeFlags;
    private byte[] edgeNoTurnBits;

    private byte[] vertexClazzes;
    private float[] lats;
    private float[] lons;
    private float minLat, minLon, maxLat, maxLon;

    /**
     * Incoming edges, built on the first findIncomingEdges: those of vertex v are
     * inEdgeIdxs[inEntries[v] .. inEntries[v+1]-1].
     */
    private int[] inEntries;
    private int[] inEdgeIdxs;

    private GraphHeader.ExtensionEntry[] extensionEntries;
    private byte[][] extensions;

    /**
     * @param b unused, callers pass false.
     */
    public Graph(File graphFile, Log log, int supports, boolean b) {
        this(graphFile, log, supports, b, null);
    }

    /**
     * @param b unused, callers pass false.
     * @param excludedExtensionClazzes extensions of these classes are not loaded (null = none).
     */
    public Graph(File graphFile, Log log, int supports, boolean b, byte[] excludedExtensionClazzes) {
        this.supports = supports;

        if (!graphFile.isFile()) {
            throw new RuntimeException("File not found: " + graphFile);
        }
        ra = new RandomAccessDisk(graphFile, false);
        header = new GraphHeader();
        header.readFromStream(ra);

        readEdgeEntries();
        readEdges();
        readVertexClazzes();
        if (isSupported(1)) {
            readCoords();
        }
        readExtensions(null == excludedExtensionClazzes ? new byte[0] : excludedExtensionClazzes);

        (null == log ? new Log() : log).info("Graph " + graphFile.getName() + " loaded: " + Utils.DF(header.getNumberOfVertices())
                + " Vertices, " + Utils.DF(edgeIds.length) + " Edges");
    }

    /**
     * True when the file starts with a graph header of the version GraphBuilder writes.
     */
    public static boolean isGraphFile(File file) {
        if (!file.isFile()) {
            return false;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            new GraphHeader().readFromStream(new InStreamAdapter(fis));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Even ids (2s) are the reverse edges of segment s.
     */
    public static boolean isReverse(int edgeId) {
        return (edgeId & 1) == 0;
    }

    /**
     * The reverse edge of a one-way segment.
     */
    public static boolean isWrongWay(int edgeId) {
        return (edgeId & 0x80000001) == Integer.MIN_VALUE;
    }

    /**
     * Edges 2s-1 and 2s (one-way bit masked) belong to segment s.
     */
    private static int segmentId(int edgeId) {
        return ((edgeId & Integer.MAX_VALUE) + 1) >>> 1;
    }

    public synchronized void close() {
        if (ra != null) {
            ra.close();
            ra = null;
        }
    }

    public boolean isSupported(int flag) {
        return (supports & flag) == flag;
    }

    // Loading -----------------------------------------------------------

    private void readEdgeEntries() {
        int nVertices = header.getNumberOfVertices();
        edgeEntries = new int[nVertices + 1];
        ra.setReadIndex(header.getFptrEdgeEntries());
        for (int v = 1; v <= nVertices; v++) {
            edgeEntries[v] = ra.readInt();
        }
    }

    private void readEdges() {
        int nEdges = header.getNumberOfEdges();
        edgeIds = new int[nEdges];
        edgeSourceIds = new int[nEdges];
        edgeTargetIds = new int[nEdges];
        edgeCostsKm = new float[nEdges];
        edgeCostsH = new float[nEdges];
        edgeFlags = new int[nEdges];
        edgeNoTurnBits = new byte[nEdges];

        Edge edge = new Edge();
        ra.setReadIndex(header.getFptrEdges());
        for (int idx = 0; idx < nEdges; idx++) {
            edge.readFromStream(ra);
            edgeIds[idx] = edge.getId();
            edgeSourceIds[idx] = edge.getSourceId();
            edgeTargetIds[idx] = edge.getTargetId();
            edgeCostsKm[idx] = edge.getKm();
            edgeCostsH[idx] = edge.getH();
            edgeFlags[idx] = edge.getFlags();
            edgeNoTurnBits[idx] = edge.getNoTurnBits();
        }
    }

    private void readVertexClazzes() {
        int nVertices = header.getNumberOfVertices();
        vertexClazzes = new byte[nVertices + 1];
        ra.setReadIndex(header.getFptrVertexClazzes());
        for (int v = 1; v <= nVertices; v++) {
            vertexClazzes[v] = ra.readByte();
        }
    }

    private void readCoords() {
        int nVertices = header.getNumberOfVertices();
        float[] lats = new float[nVertices + 1];
        float[] lons = new float[nVertices + 1];
        minLat = minLon = Float.MAX_VALUE;
        maxLat = maxLon = -Float.MAX_VALUE;

        LatLon latLon = new LatLon();
        ra.setReadIndex(header.getFptrVertexCoords());
        for (int v = 1; v <= nVertices; v++) {
            latLon.readFromStream(ra);
            float lat = (float) latLon.getLat();
            float lon = (float) latLon.getLon();
            lats[v] = lat;
            lons[v] = lon;
            minLat = Math.min(minLat, lat);
            minLon = Math.min(minLon, lon);
            maxLat = Math.max(maxLat, lat);
            maxLon = Math.max(maxLon, lon);
        }
        this.lats = lats;
        this.lons = lons;
    }

    /**
     * Loads the coordinates for the lookups that need them when support 1 did not.
     */
    private synchronized void ensureCoords() {
        if (null == lats) {
            readCoords();
        }
    }

    private void readExtensions(byte[] excludedClazzes) {
        GraphHeader.ExtensionEntry[] entries = header.getExtensionEntries();
        extensionEntries = new GraphHeader.ExtensionEntry[entries.length];
        extensions = new byte[entries.length][];
        int n = 0;
        for (GraphHeader.ExtensionEntry ee : entries) {
            boolean excluded = false;
            for (byte clazz : excludedClazzes) {
                excluded |= clazz == ee.getClazz();
            }
            if (!excluded) {
                byte[] data = new byte[(int) ee.getSize()];
                ra.setReadIndex(ee.getOffset());
                for (int i = 0; i < data.length; i++) {
                    data[i] = ra.readByte();
                }
                extensionEntries[n] = ee;
                extensions[n++] = data;
            }
        }
        extensionEntries = Arrays.copyOf(extensionEntries, n);
        extensions = Arrays.copyOf(extensions, n);
    }

    // Arrays ------------------------------------------------------------

    public int[] getEdgeEntries() {
        return edgeEntries;
    }

    public int[] getEdgeIds() {
        return edgeIds;
    }

    public int[] getEdgeSourceIds() {
        return edgeSourceIds;
    }

    public int[] getEdgeTargetIds() {
        return edgeTargetIds;
    }

    public float[] getEdgeCostsKm() {
        return edgeCostsKm;
    }

    public float[] getEdgeCostsH() {
        return edgeCostsH;
    }

    /**
     * Bit k of edge e forbids turning into the k-th outgoing edge of e's target.
     */
    public byte[] getEdgeNoTurnBits() {
        return edgeNoTurnBits;
    }

    /**
     * @return null unless opened with support 1.
     */
    public float[] getLats() {
        return isSupported(1) ? lats : null;
    }

    /**
     * @return null unless opened with support 1.
     */
    public float[] getLons() {
        return isSupported(1) ? lons : null;
    }

    public float getMinLat() {
        ensureCoords();
        return minLat;
    }

    public float getMinLon() {
        ensureCoords();
        return minLon;
    }

    public float getMaxLat() {
        ensureCoords();
        return maxLat;
    }

    public float getMaxLon() {
        ensureCoords();
        return maxLon;
    }

    // Extensions --------------------------------------------------------

    /**
     * @return the extension's bytes or null when absent (or its class excluded).
     */
    public byte[] getExtension(byte id, byte clazz) {
        int i = indexOfExtension(id, clazz);
        return i < 0 ? null : extensions[i];
    }

    /**
     * @return the extension's header entry or null when absent (or its class excluded).
     */
    public GraphHeader.ExtensionEntry getExtensionEntry(byte id, byte clazz) {
        int i = indexOfExtension(id, clazz);
        return i < 0 ? null : extensionEntries[i];
    }

    private int indexOfExtension(byte id, byte clazz) {
        for (int i = 0; i < extensionEntries.length; i++) {
            if (extensionEntries[i].getId() == id && extensionEntries[i].getClazz() == clazz) {
                return i;
            }
        }
        return -1;
    }

    // Lookups -----------------------------------------------------------

    /**
     * @return edge indexes of the edges leaving the vertex.
     */
    public int[] findOutgoingEdges(int vertexId) {
        if (vertexId < 1 || vertexId >= edgeEntries.length) {
            return new int[0];
        }
        int first = edgeEntries[vertexId];
        int idx = first;
        while (edgeSourceIds[idx] == vertexId) {
            idx++;
        }
        int[] edgeIdxs = new int[idx - first];
        for (int i = 0; i < edgeIdxs.length; i++) {
            edgeIdxs[i] = first + i;
        }
        return edgeIdxs;
    }

    /**
     * @return edge indexes of the edges arriving at the vertex.
     */
    public int[] findIncomingEdges(int vertexId) {
        if (vertexId < 1 || vertexId >= edgeEntries.length) {
            return new int[0];
        }
        buildIncomingEdges();
        return Arrays.copyOfRange(inEdgeIdxs, inEntries[vertexId], inEntries[vertexId + 1]);
    }

    private synchronized void buildIncomingEdges() {
        if (inEntries != null) {
            return;
        }
        int nVertices = edgeEntries.length - 1;
        int lastIdx = edgeIds.length - 1; // sentinels at 0 and lastIdx
        int[] entries = new int[nVertices + 2];
        for (int idx = 1; idx < lastIdx; idx++) {
            entries[edgeTargetIds[idx] + 1]++;
        }
        for (int v = 1; v < entries.length; v++) {
            entries[v] += entries[v - 1];
        }
        int[] next = Arrays.copyOf(entries, entries.length);
        int[] idxs = new int[Math.max(0, lastIdx - 1)];
        for (int idx = 1; idx < lastIdx; idx++) {
            idxs[next[edgeTargetIds[idx]]++] = idx;
        }
        inEdgeIdxs = idxs;
        inEntries = entries;
    }

    /**
     * @return the index of the edge of the same segment in the opposite direction, or -1 when
     *         there is none (e.g. a one-way without wrong way edge).
     */
    public int findReverseEdge(int edgeIdx) {
        int edgeId = edgeIds[edgeIdx];
        int reverseId = isReverse(edgeId) ? edgeId - 1 : edgeId + 1;
        int sourceId = edgeSourceIds[edgeIdx];
        int targetId = edgeTargetIds[edgeIdx];
        for (int idx = edgeEntries[targetId]; edgeSourceIds[idx] == targetId; idx++) {
            if (edgeIds[idx] == reverseId && edgeTargetIds[idx] == sourceId) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Linear scan over all vertices.
     *
     * @return the id of the vertex closest to lat/lon, -1 when the graph has none.
     */
    public int findClosestVertexId(float lat, float lon) {
        ensureCoords();
        double cosLat = Math.cos(Math.toRadians(lat));
        int closestId = -1;
        double minDist = Double.MAX_VALUE;
        for (int v = 1; v < lats.length; v++) {
            double dLat = lats[v] - lat;
            double dLon = (lons[v] - lon) * cosLat;
            double dist = dLat * dLat + dLon * dLon;
            if (dist < minDist) {
                minDist = dist;
                closestId = v;
            }
        }
        return closestId;
    }

    /**
     * Linear scan over the forward edges (one per segment), measured by the straight line between
     * source and target vertex.
     *
     * @return indexes of the (at most) minCount forward edges closest to lat/lon, closest first.
     */
    public int[] findCloseEdges(float lat, float lon, int minCount) {
        ensureCoords();
        double cosLat = Math.cos(Math.toRadians(lat));
        int[] bestIdxs = new int[minCount];
        double[] bestDists = new double[minCount];
        int n = 0;

        int lastIdx = edgeIds.length - 1;
        for (int idx = 1; idx < lastIdx; idx++) {
            if (isReverse(edgeIds[idx])) {
                continue;
            }
            int s = edgeSourceIds[idx];
            int t = edgeTargetIds[idx];
            // planar, lon scaled by cos(lat); p = point, a = source, b = target
            double ax = (lons[s] - lon) * cosLat;
            double ay = lats[s] - lat;
            double bx = (lons[t] - lon) * cosLat;
            double by = lats[t] - lat;
            double dx = bx - ax;
            double dy = by - ay;
            double dd = dx * dx + dy * dy;
            double e = dd > 0 ? -(ax * dx + ay * dy) / dd : 0;
            e = e < 0 ? 0 : e > 1 ? 1 : e;
            double px = ax + dx * e;
            double py = ay + dy * e;
            double dist = px * px + py * py;

            if (n < minCount || dist < bestDists[n - 1]) {
                int i = n < minCount ? n++ : n - 1;
                while (i > 0 && bestDists[i - 1] > dist) {
                    bestDists[i] = bestDists[i - 1];
                    bestIdxs[i] = bestIdxs[i - 1];
                    i--;
                }
                bestDists[i] = dist;
                bestIdxs[i] = idx;
            }
        }
        return Arrays.copyOf(bestIdxs, n);
    }

    /**
     * @return ids of all vertices of the class.
     */
    public int[] findVerticesByClazz(byte clazz) {
        int[] vertexIds = new int[16];
        int n = 0;
        for (int v = 1; v < vertexClazzes.length; v++) {
            if (vertexClazzes[v] == clazz) {
                if (vertexIds.length == n) {
                    vertexIds = Arrays.copyOf(vertexIds, n * 2);
                }
                vertexIds[n++] = v;
            }
        }
        return Arrays.copyOf(vertexIds, n);
    }

    /**
     * @return the edge's geometry from its source to its target vertex (reverse edges get the
     *         segment's geometry reversed).
     */
    public synchronized LatLons lookupGeometry(int edgeIdx) {
        seekSegmentRecord(header.getFptrGeomsIndex(), header.getFptrGeoms(), edgeIdx);
        LatLons geometry = new LatLons();
        geometry.readFromStream(ra);
        if (isReverse(edgeIds[edgeIdx])) {
            geometry.reverse();
        }
        return geometry;
    }

    private synchronized VarString lookupName(int edgeIdx) {
        seekSegmentRecord(header.getFptrNamesIndex(), header.getFptrNames(), edgeIdx);
        VarString name = new VarString();
        name.readFromStream(ra);
        return name;
    }

    /**
     * Moves the read index to the record of the edge's segment: the index section holds a count,
     * then one position per segment relative to fptrRecords.
     */
    private void seekSegmentRecord(long fptrIndex, long fptrRecords, int edgeIdx) {
        ra.setReadIndex(fptrIndex + 4 + 8L * (segmentId(edgeIds[edgeIdx]) - 1));
        ra.setReadIndex(fptrRecords + ra.readLong());
    }

    /**
     * @return a new segment with the edge's id, flags, noTurnBits, source, target, name, km, h and
     *         geometry (ratio 1).
     */
    public RoutingResultSegment lookupSegment(int edgeIdx) {
        return new RoutingResultSegment(edgeIds[edgeIdx], edgeFlags[edgeIdx], edgeNoTurnBits[edgeIdx],
                edgeSourceIds[edgeIdx], edgeTargetIds[edgeIdx], lookupName(edgeIdx), edgeCostsKm[edgeIdx],
                edgeCostsH[edgeIdx], lookupGeometry(edgeIdx));
    }

    /**
     * @return the sum of the edges' km.
     */
    public double calcPathLength(int[] edgeIdxs) {
        double km = 0;
        for (int edgeIdx : edgeIdxs) {
            km += edgeCostsKm[edgeIdx];
        }
        return km;
    }

    /**
     * @return the sum of the edges' hours.
     */
    public double calcPathTime(int[] edgeIdxs) {
        double h = 0;
        for (int edgeIdx : edgeIdxs) {
            h += edgeCostsH[edgeIdx];
        }
        return h;
    }
}
