/*
 * Runs the whole conversion on the bundled demo.osm resource through Main with different command
 * strings and tile settings, then opens the written graph file and checks its edge counts and one
 * routed street sequence. convert adds the fixed prefix, log level, work dir and input path to the
 * given options and reads demo_2po.gph back from that work dir. route snaps two coordinates to
 * graph vertices, searches a path and turns each returned edge index into its street name. Each
 * conversion gets its own subfolder of the temporary folder, so successive runs in one test never
 * read each other's output.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Main;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs Main in a new work dir and opens the graph it wrote. */
	private Graph convert(String dir, String... args) throws Exception {
		File workDir = new File(tmp.getRoot(), dir);
		// List.of gives an immutable list, so it is copied into an ArrayList before the fixed
		// options are appended.
		List<String> all = new ArrayList<String>(List.of(args));
		all.add("prefix=demo");
		all.add("log.console.level=error");
		all.add("workDir=" + workDir);
		// The input path goes last, after all key=value options; going through toURI decodes
		// escaped characters in the resource URL.
		all.add(new File(getClass().getResource("/demo.osm").toURI()).getPath());
		Main.main(all.toArray(new String[0]));
		// The file name follows the prefix=demo option set above.
		return new Graph(new File(workDir, "demo_2po.gph"), null, 7, false);
	}

	/** Street names along the path from the vertex at (lat1, lon1) to the one at (lat2, lon2). */
	static List<String> route(Graph graph, float lat1, float lon1, float lat2, float lon2) {
		DefaultRouter router = new DefaultRouter();
		router.reset();
		// Both ends are snapped to the nearest vertex, so the coordinates need not hit a node
		// exactly.
		int[] path = router.findPath(graph, graph.findClosestVertexId(lat1, lon1),
				graph.findClosestVertexId(lat2, lon2), Float.MAX_VALUE, new Properties());
		List<String> names = new ArrayList<String>();
		// One name per edge in path order, so a street split into two edges shows up twice, as the
		// tests below expect.
		for (int edgeIdx : path) {
			names.add(graph.lookupSegment(edgeIdx).getName().toString());
		}
		return names;
	}

	@Test
	public void tiledConvertSharesBorderWaysAndPostProcesses() throws Exception {
		Graph graph = convert("t", "cmd=tjsgp", "tileSize=1x1");
		assertEquals(9, graph.getEdgeEntries().length - 1);
		assertEquals(26, graph.getEdgeIds().length);
		// Main Street 101 crosses lon 8 (shared), 107 lies in one tile
		assertTrue(new File(tmp.getRoot(), "t/jw_shared.2po").length() > 1);
		assertEquals(List.of("Main Street", "Main Street"), route(graph, 49.996f, 7.996f, 49.996f, 8.006f));
		assertNotNull(graph.getExtensionEntry((byte) 0, (byte) -128));
		graph.close();

		// A tileSize of x must yield the same 9 and 26 as the 1x1 tiling, so the result does not
		// depend on how the input was cut.
		graph = convert("x", "cmd=tjsg", "tileSize=x");
		assertEquals(9, graph.getEdgeEntries().length - 1);
		assertEquals(26, graph.getEdgeIds().length);
		graph.close();
	}

	@Test
	public void fixTileSizeRescuesWaysLongerThanTheBuffer() throws Exception {
		// With the extra 0.001 value and no fixTileSize, some ways are lost and fewer than 26 edge
		// ids remain.
		Graph graph = convert("o", "cmd=tjsg", "tileSize=1x1,0.001");
		assertTrue(graph.getEdgeIds().length < 26);
		graph.close();

		// The same settings plus fixTileSize=true must restore the full counts and the route
		// across lon 8.
		graph = convert("r", "cmd=tjsg", "tileSize=1x1,0.001", "fixTileSize=true");
		assertEquals(9, graph.getEdgeEntries().length - 1);
		assertEquals(26, graph.getEdgeIds().length);
		assertEquals(List.of("Main Street", "Main Street"), route(graph, 49.996f, 7.996f, 49.996f, 8.006f));
		graph.close();
	}

	@Test
	public void wayIdsAboveTheIntRange() throws Exception {
		File osm = tmp.newFile("big.osm");
		String xml = new String(getClass().getResourceAsStream("/demo.osm").readAllBytes(), StandardCharsets.UTF_8);
		// 3000000107 is above Integer.MAX_VALUE (2147483647), so the way id only survives if every
		// step keeps it as a long.
		Files.writeString(osm.toPath(), xml.replace("<way id=\"107\">", "<way id=\"3000000107\">"));
		File workDir = new File(tmp.getRoot(), "big");
		// Options are built by hand here because the input is the rewritten temp file, not the
		// resource convert uses.
		Main.main(new String[] {"cmd=tjsg", "prefix=demo", "log.console.level=error", "workDir=" + workDir, osm.getPath()});
		Graph graph = new Graph(new File(workDir, "demo_2po.gph"), null, 7, false);
		assertEquals(26, graph.getEdgeIds().length);
		assertEquals(List.of("Main Street", "Main Street"), route(graph, 49.996f, 7.996f, 49.996f, 8.006f));
		graph.close();
	}
}
