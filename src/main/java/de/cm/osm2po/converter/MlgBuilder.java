/*
 * Computes a level byte for every edge of a graph file and appends the bytes to that file as a
 * graph extension. run resolves the file and settings, then calls runLevel once per level, from
 * the finest raster to the coarsest. Each runLevel call rasters the vertices through createRaster
 * and calcCellId, gathers each cell's exits with findExits, and lets MlgBuilderRouter search from
 * every exit inside the cell. Fields carry the shared state: vertexCells is rewritten for each
 * level and tells the router which cell a vertex lies in, while edgeLevels both limits the edges
 * the router may use and records the results.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapter;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.routing.Graph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

/**
 * Multi Level Graph Builder. Rasters the vertices into cells for each level.
 * Then routes between all pairs of exits of each cell. Each edge on a path
 * found is raised to the next level.
 * The cell size of a level is half the size of the next higher level.
 */
public class MlgBuilder implements PostProcessor {

    /**
     * Class byte of the extension. Together with the configured id it identifies the extension,
     * and run refuses to add a second one with the same pair.
     */
    public final static byte CLAZZ = -128;
    /**
     * Bit flags read from the configured id, which is also the extension id. 1 selects
     * getEdgeCostsKm instead of getEdgeCostsH, 2 lets wrong-way edges be used, and 4 ignores turn
     * restrictions. For example, id 5 means km costs without restrictions, with oneways still
     * respected.
     */
    public final static byte ID_MASK_BASE = 0;
    public final static byte ID_MASK_FIND_SHORTEST = 1;
    public final static byte ID_MASK_IGNORE_ONEWAYS = 2;
    public final static byte ID_MASK_IGNORE_RESTRICTIONS = 4;

    private Log log;
    private Graph graph;
    private IntIntBag cellVertexBag;
    private int[] vertexCells;
    /**
     * One byte per edge, starting at 0. An edge ends with level+1 of the last level in which it
     * lay on an exit-to-exit path, so values range from 0 to maxLevel.
     */
    private byte[] edgeLevels;
    private byte maxDeciCellSize;
    private byte maxLevel;

    @Override
    public void run(Config config, int argn) throws Exception {

        log = config.getLog();

        // The first configured file is used only if Graph.isGraphFile accepts it. Otherwise
        // GraphBuilder.GRAPH_FILE is tried, and if that also fails, run warns and stops without
        // writing.
        File graphFile = null;
        if (config.getFiles().size() > 0) {
            graphFile = config.getFiles().get(0);
            if (!Graph.isGraphFile(graphFile)) {
                graphFile = null;
            }
        }
        if (null == graphFile) {
            graphFile = GraphBuilder.GRAPH_FILE(config);
        }
        if (!Graph.isGraphFile(graphFile)) {
            log.warn("File not found: " + graphFile.toString());
            return;
        }

        // Expects "levels,cellSize" as two byte-sized integers; the default "3,10" builds three
        // levels with a top cell of 1.0 degree. A value with only one entry, or a number outside
        // the byte range, makes run throw.
        String key = "postp." + argn + ".maxLevel";
        String[] rasts = config.getProps().getProperty(key, "3,10").split(",");
        maxLevel = Byte.valueOf(rasts[0].trim());
        maxDeciCellSize = Byte.valueOf(rasts[1].trim());

        key = "postp." + argn + ".id";
        String strId = config.getProps().getProperty(key, "0");
        byte id = Byte.parseByte(strId);

        log.info("Building MultiLevels " + Arrays.toString(rasts) +
                " clazz=" + CLAZZ + " id=" + id + " for " + graphFile.getName());

        boolean findShortest = (id & ID_MASK_FIND_SHORTEST) != 0;
        boolean ignoreOneWays = (id & ID_MASK_IGNORE_ONEWAYS) != 0;
        boolean ignoreRestrictions = (id & ID_MASK_IGNORE_RESTRICTIONS) != 0;

        graph = new Graph(graphFile, log, 1, false);

        // If the file already holds an extension with this id and CLAZZ, run stops before any
        // work, closing the graph first.
        if (graph.getExtensionEntry(id, CLAZZ) != null) {
            log.error("Extension #" + id + "(" + CLAZZ + ") already exists");
            graph.close();
            return;
        }

        cellVertexBag = new IntIntBag();
        // getEdgeEntries is indexed by vertex id, so its length sizes a per-vertex array. Index 0
        // is never rastered.
        vertexCells = new int[graph.getEdgeEntries().length];
        edgeLevels = new byte[graph.getEdgeIds().length];

        // Each pass routes only over edges that the previous pass raised, because the router skips
        // edges whose level is below the current one.
        for (byte level = 0; level < maxLevel; level++) {
            runLevel(level, findShortest, ignoreOneWays, ignoreRestrictions);
        }

        graph.close();

        log.info("Adding MultiLevel-Extension #" + id + " " + Arrays.toString(rasts) +
                " to " + graphFile.getName());


        // maxLevel and maxDeciCellSize are stored as the extension's metadata. They are the two
        // inputs createRaster needs to derive every level's cell size.
        byte[] meta = new byte[2];
        meta[0] = maxLevel;
        meta[1] = maxDeciCellSize;

        ByteArrayInputStream bais = new ByteArrayInputStream(edgeLevels);
        InStream inStreamEdgeLevels = new InStreamAdapter(bais);

        GraphBuilder.addExtension(graphFile, id, CLAZZ, meta, inStreamEdgeLevels);
        inStreamEdgeLevels.close();
    }


    private void runLevel(byte level, boolean findShortest, boolean ignoreOneWays,
                          boolean ignoreRestrictions) {

        // One router serves the whole level. reset must come before each traverse, because init
        // throws while the router is still marked as in use.
        MlgBuilderRouter router = new MlgBuilderRouter();

        createRaster(level);

        int nAllExits = 0;
        int[] cellIds = Utils.arrayDistinct(cellVertexBag.getKeys().toPrimitive());
        int nCells = cellIds.length;

        log.info(Utils.DF(cellVertexBag.getSize()) +
                " Vertices rastered into " + nCells + " cells");

        for (int c = 0; c < nCells; c++) {

            int cellId = cellIds[c];
            int[] exitVertexIds = findExits(cellId);
            int nExits = exitVertexIds.length;

            nAllExits += nExits;

            log.progress(
                    "Level " + (level + 1) + ": " +
                            "Cell " +
                            Utils.DF(c + 1) +
                            " of " +
                            Utils.DF(nCells) +
                            " #" + cellId +
                            " :" +
                            Utils.DF(nExits) + " Exits");

            // Each exit is the source of one traversal, and paths are taken only to other exits
            // that the traversal reached. An exit with no route through the cell therefore raises
            // no edges.
            for (int s = 0; s < nExits; s++) {
                int sourceId = exitVertexIds[s];
                router.reset();
                router.traverse(graph, cellId, vertexCells, level, edgeLevels, sourceId,
                        findShortest, ignoreOneWays, ignoreRestrictions);
                for (int t = 0; t < nExits; t++) {
                    if (t != s) {
                        int targetId = exitVertexIds[t];
                        if (router.isVisited(targetId)) {
                            int[] path = router.makePath(targetId);
                            for (int p = 0; p < path.length; p++) {
                                int edgeIdx = path[p];
                                edgeLevels[edgeIdx] = (byte) (level + 1);
                            }
                        }
                    }
                }
            }
        }

        log.info("Level " + (level + 1) + ": " + Utils.DF(nAllExits) + " exits found " +
                "for " + Utils.DF(graph.getEdgeIds().length) + " Edges");
    }


    /**
     * Exits are the neighbour vertices outside cellId that are joined to a cell vertex by an
     * outgoing or incoming edge, not the cell's own border vertices. A neighbour reached by
     * several edges is added several times before Utils.arrayDistinct. For a cell with no
     * vertices, n stays 0. The buffer starts at 1000 and doubles when full.
     */
    private int[] findExits(int cellId) {

        int n = 0;
        int[] vertexIds = cellVertexBag.getAll(cellId);
        int[] exitVertexIds = new int[1000];

        if (vertexIds != null) {
            int[] edgeTargetIds = graph.getEdgeTargetIds();
            int[] edgeSourceIds = graph.getEdgeSourceIds();
            for (int vx = 0; vx < vertexIds.length; vx++) {
                int vertexId = vertexIds[vx];
                int[] outEdgeIdxs = graph.findOutgoingEdges(vertexId);
                for (int ex = 0; ex < outEdgeIdxs.length; ex++) {
                    int edgeIdx = outEdgeIdxs[ex];
                    int targetId = edgeTargetIds[edgeIdx];
                    if (vertexCells[targetId] != cellId) {
                        if (exitVertexIds.length == n) {
                            exitVertexIds = Arrays.copyOf(exitVertexIds, exitVertexIds.length * 2);
                        }
                        exitVertexIds[n++] = targetId;
                    }
                }
                int[] inEdgeIdxs = graph.findIncomingEdges(vertexId);
                for (int ex = 0; ex < inEdgeIdxs.length; ex++) {
                    int edgeIdx = inEdgeIdxs[ex];
                    int sourceId = edgeSourceIds[edgeIdx];
                    if (vertexCells[sourceId] != cellId) {
                        if (exitVertexIds.length == n) {
                            exitVertexIds = Arrays.copyOf(exitVertexIds, exitVertexIds.length * 2);
                        }
                        exitVertexIds[n++] = sourceId;
                    }
                }
            }
        }
        return Utils.arrayDistinct(Arrays.copyOf(exitVertexIds, n));
    }


    /**
     * Shifts lat and lon to non-negative ranges, floors them by cellSize and packs the row above
     * the column. For example, lat 52.5, lon 13.4 and cellSize 0.25 give y 570, x 773 and the id
     * 570 << 16 | 773 = 37356293. The column must stay below 65536 and the row must fit the
     * remaining bits, which bounds how small cellSize may be.
     */
    private int calcCellId(double lat, double lon, double cellSize) {

        double y = StrictMath.floor((lat + 90) / cellSize);
        double x = StrictMath.floor((lon + 180) / cellSize);

        int ilat = (int) y;
        int ilon = (int) x;
        return (ilat << 16) | ilon;
    }


    /**
     * The cell size halves for each level below the top. With maxDeciCellSize 10 and maxLevel 3,
     * levels 0, 1 and 2 get cells of 0.25, 0.5 and 1.0 degrees.
     */
    private void createRaster(byte level) {

        cellVertexBag.clear();
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        float cellSize = maxDeciCellSize / 10f;
        cellSize = (float) (cellSize / Math.pow(2, maxLevel - level - 1));

        log.info("Rastering Level " + (level + 1) + " (" + cellSize + ")");

        int nVertices = vertexCells.length;
        for (int vertexId = 1; vertexId < nVertices; vertexId++) {
            int cellId = calcCellId(lats[vertexId], lons[vertexId], cellSize);
            cellVertexBag.add(cellId, vertexId);
            vertexCells[vertexId] = cellId;
            if (vertexId % 1000000 == 0) {
                log.progress(Utils.DF(vertexId) + " of " + Utils.DF(nVertices - 1) + " vertices rastered.");
            }
        }
        log.progress("Sorting");
        cellVertexBag.sort();
    }


    public byte[] getEdgeLevels() {
        return edgeLevels;
    }
}
