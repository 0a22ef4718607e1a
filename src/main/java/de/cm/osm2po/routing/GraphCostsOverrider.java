package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Overrides the costs of a graph's segments with values from a PostgreSQL binary COPY file, as
 * written by
 * <pre>
 * COPY (SELECT id, cost FROM ...) TO '/path/prefix_0001.gpd' (FORMAT binary)
 * </pre>
 * Columns: 1. {@code id int4 (or int8)} = segment id (the edges 2*id-1 and 2*id of GraphBuilder, i.e. both
 * directions), 2. {@code cost float4 or float8} = the new cost of both directions, in hours
 * (overrideHours true: replaces getEdgeCostsH) or in km (false: replaces getEdgeCostsKm). Further
 * columns are ignored, rows with a NULL id or cost are skipped, unknown ids are counted and
 * skipped.
 * <p>
 * The graph's cost array is changed in place, so routers started afterwards read the new costs.
 * resetToOriginalCosts() restores the costs the graph had when this overrider was created.
 */
public class GraphCostsOverrider {

    private static final byte[] PGCOPY_SIGNATURE = "PGCOPY\n\377\r\n\0".getBytes(StandardCharsets.ISO_8859_1);

    private Log log;
    private float[] costs;
    private float[] originalCosts;
    /**
     * Edge index by edge id without the one-way bit, 0 when there is no such edge (index 0 is the
     * first sentinel).
     */
    private int[] edgeIdxsById;

    public GraphCostsOverrider(Graph graph, boolean overrideHours, Log log) {
        this.log = null == log ? new Log() : log;
        costs = overrideHours ? graph.getEdgeCostsH() : graph.getEdgeCostsKm();
        originalCosts = Arrays.copyOf(costs, costs.length);

        int[] edgeIds = graph.getEdgeIds();
        int maxId = 0;
        for (int idx = 1; idx < edgeIds.length - 1; idx++) {
            maxId = Math.max(maxId, edgeIds[idx] & Integer.MAX_VALUE);
        }
        edgeIdxsById = new int[maxId + 2];
        for (int idx = 1; idx < edgeIds.length - 1; idx++) {
            edgeIdxsById[edgeIds[idx] & Integer.MAX_VALUE] = idx;
        }
    }

    public void overrideCostsFromPgBinary(File file) {
        int nRows = 0;
        int nUnknown = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] signature = new byte[PGCOPY_SIGNATURE.length];
            in.readFully(signature);
            if (!Arrays.equals(signature, PGCOPY_SIGNATURE)) {
                throw new RuntimeException("Not a PostgreSQL binary COPY file: " + file);
            }
            in.readInt(); // flags
            in.skipBytes(in.readInt()); // header extension

            while (true) {
                short nFields = in.readShort();
                if (nFields == -1) {
                    break; // trailer
                }
                int segmentId = 0;
                double cost = 0;
                boolean isNull = false;
                for (int f = 0; f < nFields; f++) {
                    int len = in.readInt();
                    if (-1 == len) {
                        isNull |= f < 2;
                    } else if (0 == f) {
                        segmentId = 4 == len ? in.readInt() : (int) in.readLong();
                    } else if (1 == f) {
                        cost = 4 == len ? in.readFloat() : in.readDouble();
                    } else {
                        in.skipBytes(len);
                    }
                }
                if (isNull || nFields < 2) {
                    continue;
                }
                nRows++;
                int forwardId = 2 * segmentId - 1;
                if (segmentId < 1 || forwardId + 1 >= edgeIdxsById.length) {
                    nUnknown++;
                    continue;
                }
                int forwardIdx = edgeIdxsById[forwardId];
                int reverseIdx = edgeIdxsById[forwardId + 1];
                if (0 == forwardIdx && 0 == reverseIdx) {
                    nUnknown++;
                }
                if (forwardIdx > 0) {
                    costs[forwardIdx] = (float) cost;
                }
                if (reverseIdx > 0) {
                    costs[reverseIdx] = (float) cost;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        log.info(Utils.DF(nRows) + " Costs overridden from " + file.getName()
                + (nUnknown > 0 ? ", " + Utils.DF(nUnknown) + " unknown segment ids" : ""));
    }

    /**
     * Restores the costs the graph had when this overrider was created.
     */
    public void resetToOriginalCosts() {
        System.arraycopy(originalCosts, 0, costs, 0, costs.length);
    }

    public void close() {
        originalCosts = null;
        edgeIdxsById = null;
        costs = null;
    }
}
