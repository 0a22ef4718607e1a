/*
 * Checks that a diff file changes only the batch route row that names it. The test converts
 * demo.osm into a graph in a temporary folder and finds the vertices at the south-west and
 * south-east grid corners. It writes three identical routes to a CSV, gives only the middle row a
 * diff value, and places one diff file in the prefix's diff directory. It then runs the batch
 * command with stdout captured and compares the GeoJSON block printed for each row.
 */
package de.cm.osm2po.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchRouterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void diffFileChangesThePath() throws Exception {
		File dir = tmp.getRoot();
		// The console logging settings aim to keep log lines out of the captured stdout, so the
		// split below sees only path output.
		String[] common = { "prefix=demo-x", "workDir=" + dir, "log.console.to=err", "log.console.level=error" };
		File osm = new File(getClass().getResource("/demo.osm").toURI());
		Main.main(new String[] { "cmd=tjsg", common[0], common[1], common[2], common[3], osm.getPath() });
		File gph = new File(dir, "demo-x_2po.gph");
		Graph graph = new Graph(gph, null, 7, false);
		int source = graph.findClosestVertexId(49.996f, 7.996f);
		int target = graph.findClosestVertexId(49.996f, 8.006f);
		// The graph is closed before the batch command opens the same file.
		graph.close();

		File csv = new File(dir, "routes.csv");
		Files.writeString(csv.toPath(), "# name,source,target,diff\n"
				+ "a," + source + "," + target + "\nb," + source + "," + target + ",1\nc," + source + "," + target + "\n");
		// Segment 1 is Main Street 2-3 (the only tiled way), made by PostgreSQL 15:
		// COPY (SELECT id, cost FROM (VALUES (1, 10.0::float4)) AS t(id, cost)) TO '/tmp/demo_0001.gpd' (FORMAT binary)
		File diffDir = new File(dir, "demo-x_2po_diff");
		diffDir.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/demo_0001.gpd")) {
			// Row b names diff 1, and this file, numbered 0001, is the only one in the diff
			// directory.
			Files.copy(in, new File(diffDir, "demo-x_0001.gpd").toPath());
		}

		// System.out is restored in finally, so a failing batch run does not leave later tests
		// writing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(baos, true, "UTF-8"));
		try {
			Main.main(new String[] { "cmd=b", common[0], common[1], common[2], common[3], gph.getPath(), csv.getPath() });
		} finally {
			System.setOut(out);
		}
		// Each path follows a "# [n]" header, and split yields one leading element before the
		// first header. Three rows therefore give 4 elements, with rows a, b and c at indexes 1 to
		// 3.
		String[] paths = baos.toString("UTF-8").split("# \\[\\d+\\]\n");
		assertEquals(4, paths.length);
		assertTrue(paths[1].startsWith("{\"type\":\"FeatureCollection\"") && paths[1].endsWith("]}\n"));
		assertTrue(paths[1].contains("Main Street"));
		assertFalse(paths[1].contains("East Avenue"));
		assertTrue(paths[2].contains("East Avenue"));
		// Row c has no diff and matches row a, so the diff of row b does not carry over to later
		// rows.
		assertEquals(paths[1], paths[3]);
	}
}
