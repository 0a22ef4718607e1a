/*
 * Builds two tiny OSM inputs that share node 2, tiles and joins each into its own work dir, merges
 * both dirs into a third one and runs the remaining steps there before routing across the seam.
 * NODE and WAY are format strings: NODE takes a node id and a longitude at fixed latitude 50.0,
 * WAY takes a way id, two node refs and a name. The merge call must come before the cmd=sg call,
 * which names no input files and so works on what the merge left in c.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;

import de.cm.osm2po.Main;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String NODE = "<node id=\"%d\" lat=\"50.0\" lon=\"%s\"/>";
	private static final String WAY = "<way id=\"%d\"><nd ref=\"%d\"/><nd ref=\"%d\"/>"
			+ "<tag k=\"highway\" v=\"residential\"/><tag k=\"name\" v=\"%s\"/></way>";

	/** Tiles and joins one half into its own work dir. */
	private File half(String prefix, String osm) throws Exception {
		File file = tmp.newFile(prefix + ".osm");
		// The fragment is wrapped in a minimal osm root element so it parses as a complete
		// document.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?><osm version=\"0.6\">" + osm + "</osm>");
		File dir = new File(tmp.getRoot(), prefix);
		Main.main(new String[] { "cmd=tj", "prefix=" + prefix, "workDir=" + dir, "log.console.level=error",
				file.getPath() });
		return dir;
	}

	@Test
	public void mergedHalvesRouteAcross() throws Exception {
		// node 2 is the boundary of both halves; Alpha Road crosses lon 8 (shared), Beta Road is tiled
		File a = half("a", String.format(NODE + NODE + WAY, 1, "7.99", 2, "8.01", 11, 1, 2, "Alpha Road"));
		File b = half("b", String.format(NODE + NODE + WAY, 2, "8.01", 3, "8.03", 12, 2, 3, "Beta Road"));
		File c = new File(tmp.getRoot(), "c");
		String[] common = { "prefix=c", "workDir=" + c, "log.console.level=error" };
		Main.main(new String[] { "cmd=m", common[0], common[1], common[2], a.getPath(), b.getPath() });
		Main.main(new String[] { "cmd=sg", common[0], common[1], common[2] });

		Graph graph = new Graph(new File(c, "c_2po.gph"), null, 7, false);
		assertEquals(3, graph.getEdgeEntries().length - 1);
		// The route from 7.99 to 8.03 has to pass both ways, in this order, which only works if
		// node 2 became one vertex.
		assertEquals(List.of("Alpha Road", "Beta Road"), ConvertTest.route(graph, 50f, 7.99f, 50f, 8.03f));
		graph.close();
	}
}
