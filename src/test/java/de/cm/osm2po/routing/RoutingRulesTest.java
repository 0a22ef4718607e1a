/*
 * Converts the demo grid once per class and maps each OSM node number to the vertex closest to its
 * coordinates, and back. The tests check the no-turn bits and wrong-way flags stored on edges.
 * They also require DefaultRouter, MlgOvlEdgeRouter and PoiRouter to return the same node sequence
 * for the same request. Further tests cover the overlay routers on touch points placed along
 * edges, and the TSP solver ordering four stations.
 */
package de.cm.osm2po.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Main;
import de.cm.osm2po.tsp.TspDefaultMatrix;
import de.cm.osm2po.tsp.TspDefaultSolver;
import de.cm.osm2po.tsp.TspSolver;

/**
 * Turn restrictions, one-ways and wrong ways of the demo graph (3x3 grid, OSM nodes 1..9 from
 * south-west to north-east; 105 = 2-5-8 one-way north, 106 = 3-6-9 oneway=-1, i.e. south; no left
 * turn from 1-2 into 2-5), seen by every router.
 */
public class RoutingRulesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Row i-1 holds lat and lon of OSM node i; rows run west to east, then move one step north per
     * three rows.
     */
    private static final double[][] OSM_NODES = {{49.996, 7.996}, {49.996, 8.001}, {49.996, 8.006},
            {50.001, 7.996}, {50.001, 8.001}, {50.001, 8.006}, {50.006, 7.996}, {50.006, 8.001}, {50.006, 8.006}};

    private static Graph graph;
    private static File graphFile;
    /** vertex id of OSM node i (1..9) and back */
    private static int[] vid = new int[10];
    /**
     * Reverse map indexed by vertex id; vertices not in the grid stay 0.
     */
    private static int[] osm;

    @BeforeClass
    public static void convert() throws Exception {
        File dir = tmp.newFolder("demo");
        Main.main(new String[] {"workDir=" + dir, "prefix=demo", "cmd=tjsgp", "log.console.level=error",
                new File(RoutingRulesTest.class.getResource("/demo.osm").toURI()).getPath()});
        graphFile = new File(dir, "demo_2po.gph");
        graph = new Graph(graphFile, null, 1, false);
        osm = new int[graph.getEdgeEntries().length];
        for (int i = 1; i <= 9; i++) {
            vid[i] = graph.findClosestVertexId((float) OSM_NODES[i - 1][0], (float) OSM_NODES[i - 1][1]);
            osm[vid[i]] = i;
        }
    }

    @AfterClass
    public static void close() {
        graph.close();
    }

    /**
     * Returns the first outgoing edge of the source vertex whose target is the wanted vertex. A
     * missing edge throws AssertionError so the calling test fails.
     */
    private static int edge(int fromOsm, int toOsm) {
        for (int idx : graph.findOutgoingEdges(vid[fromOsm])) {
            if (graph.getEdgeTargetIds()[idx] == vid[toOsm]) {
                return idx;
            }
        }
        throw new AssertionError("no edge " + fromOsm + "->" + toOsm);
    }

    /** The OSM nodes a path passes, e.g. "1-4-5", by each router; all must agree. */
    private static String route(int fromOsm, int toOsm, String... kv) {
        // kv holds alternating key and value strings, so "ignoreOneWays", "true" sets one
        // property.
        Properties params = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            params.setProperty(kv[i], kv[i + 1]);
        }
        String result = null;
        SingleTargetRouter[] routers = {new DefaultRouter(), new MlgOvlEdgeRouter()};
        for (SingleTargetRouter router : routers) {
            // Each router is reset before every search.
            router.reset();
            String path = nodes(router.findPath(graph, vid[fromOsm], vid[toOsm], Float.MAX_VALUE, params));
            // The first router only sets result; each later router must produce the same string.
            assertTrue(router.getClass().getSimpleName() + ": " + path + " vs " + result, null == result || result.equals(path));
            result = path;
        }
        PoiRouter poi = new PoiRouter();
        poi.reset();
        // PoiRouter searches from the source toward a one-element target set, then rebuilds the
        // path to that target with makePath.
        poi.traverse(graph, vid[fromOsm], new int[] {vid[toOsm]}, Float.MAX_VALUE, params);
        assertEquals("PoiRouter", result, nodes(poi.makePath(vid[toOsm])));
        return result;
    }

    private static String nodes(int[] edgeIdxs) {
        // Starts with the source of the first edge and appends each edge's target. Edges 1->4 and
        // 4->5 give "1-4-5"; an empty array throws.
        StringBuilder sb = new StringBuilder().append(osm[graph.getEdgeSourceIds()[edgeIdxs[0]]]);
        for (int idx : edgeIdxs) {
            sb.append('-').append(osm[graph.getEdgeTargetIds()[idx]]);
        }
        return sb.toString();
    }

    @Test
    public void turnRestrictionBecomesNoTurnBits() {
        byte[] noTurnBits = graph.getEdgeNoTurnBits();
        int[] out = graph.findOutgoingEdges(vid[2]);
        int k = 0;
        // k is the position of 2->5 among the edges leaving 2. If it is third, k = 2 and edge 1->2
        // must carry the bit value 4.
        while (out[k] != edge(2, 5)) {
            k++;
        }
        assertEquals(1 << k, noTurnBits[edge(1, 2)]);
        assertEquals(0, noTurnBits[edge(3, 2)]);
        assertEquals(0, noTurnBits[edge(2, 5)]);

        assertEquals("1-4-5", route(1, 5));
        assertEquals("1-2-5", route(1, 5, "ignoreRestrictions", "true"));
        assertEquals("3-2-5", route(3, 5)); // only the turn from 1-2 is forbidden
    }

    @Test
    public void oneWaysAndWrongWays() {
        int[] ids = graph.getEdgeIds();
        assertFalse(Graph.isWrongWay(ids[edge(2, 5)]));
        assertTrue(Graph.isWrongWay(ids[edge(5, 2)]));
        assertTrue(Graph.isReverse(ids[edge(5, 2)]));
        assertFalse(Graph.isWrongWay(ids[edge(9, 6)])); // oneway=-1: stored reversed
        assertTrue(Graph.isWrongWay(ids[edge(6, 9)]));
        assertFalse(Graph.isWrongWay(ids[edge(2, 1)]));
        assertTrue(Graph.isReverse(ids[edge(2, 1)]) != Graph.isReverse(ids[edge(1, 2)]));

        // 2-5-8 runs north only, so 8 reaches 2 by going east and then south along 9-6-3.
        assertEquals("8-9-6-3-2", route(8, 2));
        assertEquals("8-5-2", route(8, 2, "ignoreOneWays", "true"));
        // 3-6-9 is south only, so 3 reaches 9 through the centre and up 2-5-8.
        assertEquals("3-2-5-8-9", route(3, 9));
        assertEquals("9-6-3", route(9, 3));
    }

    /**
     * Three touch points: the route from the first passes the second, whose sections add to the cost so far.
     * A split edge reached twice keeps the predecessor of the cheaper route.
     */
    @Test
    public void overlayRoutersCarryTheCostThroughTouchPoints() {
        TouchPoint a = TouchPoint.create(graph, 49.996f, 7.9985f); // halfway 1-2
        TouchPoint b = TouchPoint.create(graph, 49.996f, 8.0035f); // halfway 2-3
        // a second point on the edge with the higher index, so the first group is the smaller one
        TouchPoint c = a.getEdgeIdx() < b.getEdgeIdx() ? TouchPoint.create(graph, 49.996f, 8.005f)
                : TouchPoint.create(graph, 49.996f, 7.997f);
        OverlayGraph og = new OverlayGraph(graph);
        og.insertTouchPoints(a, b, c);
        og.insertTouchPoints(null, TouchPoint.create(graph, 50.001f, 7.9985f)); // halfway 4-5
        float[] costs = graph.getEdgeCostsH();
        // a sits halfway along 1-2 and the target is vertex 3. The expected cost is therefore half
        // of edge 1-2 plus all of 2-3; with costs 0.4 and 0.6 that is 0.8.
        double total = costs[edge(1, 2)] / 2 + costs[edge(2, 3)];
        // near 3 on Main Street to halfway along Center Street: 5 is reached via 2, then dearer via 6
        TouchPoint s3 = TouchPoint.create(graph, 49.996f, 8.0055f);
        TouchPoint t5 = TouchPoint.create(graph, 50.0035f, 8.001f);
        OverlayGraph og2 = new OverlayGraph(graph);
        og2.insertTouchPoints(s3, t5);
        Properties ignoreOneWays = new Properties();
        ignoreOneWays.setProperty("ignoreOneWays", "true");
        SingleTargetOverlayRouter[] routers = {new OvlEdgeRouter(), new MlgOvlEdgeRouter()};
        for (SingleTargetOverlayRouter router : routers) {
            router.reset();
            double sum = 0;
            for (Section s : router.findPath(og, a.getId(), vid[3], Float.MAX_VALUE, new Properties())) {
                // A section covers the fraction getRatio of its edge, so it adds that share of the
                // full edge cost.
                sum += costs[s.getEdgeIdx()] * s.getRatio();
            }
            assertEquals(total, sum, 1e-6);
            router.reset();
            // A cost limit of 90% of the true cost must leave no path, so findPath returns null.
            assertNull(router.getClass().getSimpleName(), router.findPath(og, a.getId(), vid[3], (float) (total * 0.9), new Properties()));
            router.reset();
            // Index 1 is the second section of the path. It must be edge 2->5, showing that vertex
            // 5 kept the cheaper predecessor 2 rather than 6.
            assertEquals(edge(2, 5), router.findPath(og2, s3.getId(), t5.getId(), Float.MAX_VALUE, ignoreOneWays)[1].getEdgeIdx());
        }

        // without coordinates the multi-level router has no locality and takes every level
        Graph bare = new Graph(graphFile, null, 0, false);
        MlgOvlEdgeRouter router = new MlgOvlEdgeRouter();
        router.reset();
        assertEquals(route(1, 9), nodes(router.findPath(bare, vid[1], vid[9], Float.MAX_VALUE, new Properties())));
        bare.close();
    }

    /** SCOPE job 7: the library call behind the service's ft command. */
    @Test
    public void tspOrdersFourVertices() {
        // Station indexes 0 to 3 stand for OSM nodes 1, 9, 3 and 7.
        int[] stations = {vid[1], vid[9], vid[3], vid[7]};
        TspDefaultMatrix matrix = new TspDefaultMatrix(graph, stations, Float.MAX_VALUE, null, new Properties());
        float[][] costs = matrix.getCosts();
        assertTrue(costs[2][1] > costs[1][2]); // 3->9 detours, 9->3 is direct
        TspSolver solver = new TspDefaultSolver().init(matrix, null);
        int[] tour = solver.createInitialTour(false);
        assertTrue(solver.solveTour(tour, new Properties()));
        // Tour 0, 2, 1, 3 visits nodes 1, 3, 9, 7; makePaths returns one path per consecutive
        // pair.
        assertArrayEquals(new int[] {0, 2, 1, 3}, tour);
        int[][] paths = solver.makePaths(tour);
        assertEquals("1-2-3", nodes(paths[0]));
        assertEquals("3-2-5-8-9", nodes(paths[1]));
        assertEquals("9-8-7", nodes(paths[2]));
    }
}
