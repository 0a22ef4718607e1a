package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** cmd=r on demo.osm, whose node 5 (the centre) gets a traffic signal here and North Lane an apostrophe. */
public class Osm2poServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        File dir = tmp.getRoot();
        File osm = new File(dir, "demo.osm");
        String xml = new String(Osm2poServiceTest.class.getResourceAsStream("/demo.osm").readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(osm.toPath(), xml.replace("<node id=\"5\" lat=\"50.001\" lon=\"8.001\"/>",
                "<node id=\"5\" lat=\"50.001\" lon=\"8.001\"><tag k=\"highway\" v=\"traffic_signals\"/></node>")
                .replace("North Lane", "Baker&apos;s Lane"));
        Main.main(new String[] {"cmd=tjsgp", "prefix=demo", "workDir=" + dir, osm.getPath()});
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new Osm2poService().startService(new Config(new String[] {"service.port=" + port, new File(dir, "demo_2po.gph").getPath()}));
        url = "http://localhost:" + port + "/Osm2poService";
    }

    private static String get(String query, String lang) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
        c.setRequestProperty("Accept-Language", lang);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String get(String query) throws Exception {
        return get(query, "en");
    }

    /** "lat,lon" of OSM node n: 1..9 the grid from south-west, 10 on West Way. */
    private static String n(int n) {
        return n == 10 ? "49.9985,7.99" : new String[] {"49.996", "50.001", "50.006"}[(n - 1) / 3] + ","
                + new String[] {"7.996", "8.001", "8.006"}[(n - 1) % 3];
    }

    private static String csv(int... nodes) {
        List<String> lls = new ArrayList<String>();
        for (int node : nodes)
            lls.add(n(node));
        return String.join(",", lls);
    }

    /** Vertex id of OSM node n, found by fv. */
    private static int v(int n) throws Exception {
        String[] ll = n(n).split(",");
        return Integer.parseInt(all("\"id\":(\\d+)", get("?cmd=fv&lat=" + ll[0] + "&lon=" + ll[1])).get(0));
    }

    private static String fr(String cmd, int from, int to, String more) throws Exception {
        return get("?cmd=" + cmd + "&source=" + v(from) + "&target=" + v(to) + more);
    }

    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find())
            found.add(m.group(1));
        return found;
    }

    private static List<String> names(String json) {
        return all("\"name\":\"([^\"]*)\"", json);
    }

    @Test
    public void routeKeepsToOneWaysAndTheTurnRestriction() throws Exception {
        // 1 -> 5: the left turn 1-2-5 is forbidden; 5 -> 2 is against Center Street, East Avenue runs 9-6-3
        assertEquals(csv(1, 10, 4, 4, 5), fr("fr", 1, 5, ""));
        assertEquals(csv(1, 2, 2, 5), fr("fr", 1, 5, "&ignoreRestrictions=true"));
        assertEquals(csv(5, 6, 6, 3, 3, 2), fr("fr", 5, 2, "&routerClassId=1"));
        assertEquals(csv(5, 2), fr("fr", 5, 2, "&ignoreOneWays=true"));
        // halfway along Center Street to halfway along Main Street
        String json = get("?cmd=fr&source=50.0035,8.001&target=49.996,8.0035&format=geojson");
        assertEquals(List.of("Center Street", "Baker\\u0027s Lane", "East Avenue", "East Avenue", "Main Street"), names(json));
        assertEquals(List.of("0.49962", "1.0", "1.0", "1.0", "0.5"), all("\"ratio\":([0-9.]+)", json));
    }

    @Test
    public void visitedVerticesAndTheirHull() throws Exception {
        // the centre is visited but inside the hull
        assertTrue(fr("fx", 1, 9, "").contains(n(5)));
        String hull = fr("fh", 1, 9, "");
        assertTrue(hull, hull.contains(n(9)) && !hull.contains(n(5)));
        assertTrue(fr("fh", 1, 9, "&format=geojson").startsWith("{\"type\":\"MultiPoint\",\"coordinates\":[[7.996,50.001],"));
    }

    @Test
    public void closestVertexAndTours() throws Exception {
        assertEquals(get("?cmd=fv&lat=50.001&lon=8.006"), get("?cmd=fv&lat=50.0004&lon=8.0052"));
        String tsp = "?cmd=ft&tsp=" + v(1) + "," + v(9) + "," + v(8) + "," + v(2);
        // open tour 1 .. 2, the solver visits 8 before 9; the ring 1 2 8 9 1
        assertEquals(csv(1, 10, 4, 4, 7, 7, 8, 8, 9, 9, 6, 6, 3, 3, 2), get(tsp));
        assertEquals(csv(1, 2, 2, 5, 5, 8, 8, 9, 9, 6, 6, 3, 3, 2, 2, 1), get(tsp + "," + v(1)));
    }

    @Test
    public void poisInfoAndPage() throws Exception {
        assertEquals(n(5), get("?cmd=gp&clazz=1"));
        assertEquals("", get("?cmd=gp&clazz=2"));
        String gi = get("?cmd=gi");
        assertTrue(gi, gi.contains("\"bounds\":[49.996,7.996,50.006,8.006]")
                && gi.contains("\"routers\":[{\"id\":0,\"name\":\"DefaultRouter\"},{\"id\":1,\"name\":\"MlgOvlEdgeRouter\"}]"));
        String page = get("");
        assertTrue(page.startsWith("<!DOCTYPE html>") && page.contains("cmd=gi") && page.contains("cmd=ft"));
    }

    @Test
    public void debugVertexEdgeAndLevel() throws Exception {
        // Main Street 1->2 carries the no-turn bit of Center Street among the edges leaving 2
        String dv = get("?cmd=dv&lat=49.996&lon=7.996");
        assertEquals(List.of("Main Street", "West Way"), names(dv));
        int bit = names(get("?cmd=dv&lat=49.996&lon=8.001")).indexOf("Center Street");
        assertEquals(List.of(Integer.toBinaryString(256 | 1 << bit).substring(1), "00000000"), all("\"noturns\":\"(\\d+)\"", dv));
        String de = get("?cmd=de&lat=50.0035&lon=8.0015");
        assertEquals(List.of("false", "true"), all("\"wrongway\":(\\w+)", de).stream().sorted().toList());
        // MlgBuilder lifts 18 of the 24 edges to level 3
        String bounds = "&bounds=7.9,49.9,8.1,50.1";
        assertEquals(6, get("?cmd=dl&debugLevel=0" + bounds).split("\n").length);
        assertEquals(18, get("?cmd=dl&debugLevel=3" + bounds).split("\n").length);
        assertTrue(get("?cmd=dl&debugLevel=1" + bounds).startsWith("#Error: 900"));
    }

    @Test
    public void errorsInEnglishAndGerman() throws Exception {
        String[][] cases = {
            {"?cmd=fr&source=1&target=2&maxCost=x", "100\nInvalid value for parameter maxCost: x", "100\nUngültiger Wert für Parameter maxCost: x"},
            {"?cmd=fr&source=1&target=2&routerClassId=7", "102\nRouter 7 not found", "102\nRouter 7 nicht gefunden"},
            {"?cmd=fr&source=1&target=1", "204\nSource and target are equal", "204\nStart und Ziel sind gleich"},
            {"?cmd=xx", "100\nInvalid value for parameter cmd: xx", "100\nUngültiger Wert für Parameter cmd: xx"}};
        for (String[] c : cases) {
            assertEquals("#Error: " + c[1], get(c[0]));
            assertEquals("#Error: " + c[2], get(c[0], "de-DE,de;q=0.9,en;q=0.8"));
        }
    }

    private static String findRoute(String source, String target, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/ws").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<ns:findRoute xmlns:ns=\"http://service.osm2po.cm.de/\"><source>" + source + "</source><target>"
                    + target + "</target><params>" + params + "</params></ns:findRoute></S:Body></S:Envelope>").getBytes());
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void soapFindRoute() throws Exception {
        assertTrue(get("/ws?wsdl").contains("<operation name=\"findRoute\""));
        // halfway along Main Street back to 1, West Way, Middle Road to halfway
        String xml = findRoute("49.996,7.9985", "50.001,8.0035", "routerClassId=1");
        assertEquals(List.of("Main Street", "West Way", "Middle Road", "Middle Road"), all("<name>([^<]*)</name>", xml));
        assertEquals(List.of("0.17869452", "1.0221533", "0.35736617", "0.17868309"), all("<km>([^<]*)</km>", xml));
        assertEquals("0.034071777", all("<h>([^<]*)</h>", xml).get(1));
        assertTrue(xml, xml.contains("<errorLevel>0</errorLevel>") && xml.contains("<coords>" + csv(4, 5) + "</coords>"));
        assertTrue(findRoute("1", "1", "").contains("<errorLevel>204</errorLevel>"));
    }
}
