package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.OutputStream;

/**
 * Static helpers that write routing results to an OutputStream as CSV text or GeoJSON-style JSON.
 * None of them flushes or closes the stream.
 */
public class RoutingResultWriter {

    private static final char OBJ_CLOSE = '}';
    private static final char ARR_OPEN = '[';
    private static final char ARR_CLOSE = ']';
    private static final char KOMMA = ',';
    private static final char QUOTE = '\"';
    private static final char APOS = '\'';

    private RoutingResultWriter() {
    }

    /**
     * Each edge index becomes a whole Section with ratio 1.0 and no geometry, so each edge's
     * geometry is looked up from the graph. A null path makes makePath return null, and the
     * overload then fails on path.length.
     */
    public static void writePathAsCsv(OutputStream os, Graph graph, int[] path) throws Exception {
        writePathAsCsv(os, graph, Section.makePath(graph, path));
    }

    /**
     * Writes one flat line "lat,lon,lat,lon,..." with no separator at either end. An empty path
     * writes nothing.
     */
    public static void writePathAsCsv(OutputStream os, Graph graph, Section[] path) throws Exception {

        boolean isNext = false;
        for (int e = 0; e < path.length; e++) {
            Section section = path[e];
            LatLons geometry = section.getGeometry();
            // Sections built by makePath carry no geometry, so the full edge geometry is taken
            // from the graph.
            if (null == geometry) {
                geometry = graph.lookupGeometry(section.getEdgeIdx());
            }
            LatLon[] latLons = geometry.getLatLons();

            for (int j = 0; j < latLons.length; j++) {
                if (isNext) {
                    os.write(KOMMA);
                } else {
                    isNext = true; // Don't write a comma before the first node
                }
                double lat = latLons[j].getLat();
                double lon = latLons[j].getLon();

                // Double.toString switches to exponent form for very small or large values, e.g.
                // 1.0E-4.
                os.write(Double.toString(lat).getBytes());
                os.write(KOMMA);
                os.write(Double.toString(lon).getBytes());
            }
        }

    }

    /**
     * Vertex ids index the graph's lats/lons arrays directly, so an id out of range throws
     * ArrayIndexOutOfBoundsException. Pairs are in lat,lon order.
     */
    public static void writeVerticesAsCsv(OutputStream os, Graph graph, int[] vids) throws Exception {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        for (int i = 0; i < vids.length; i++) {
            if (i > 0) {
                os.write(KOMMA);
            }
            int vertexId = vids[i];
            float lat = lats[vertexId];
            float lon = lons[vertexId];
            os.write(Float.toString(lat).getBytes());
            os.write(KOMMA);
            os.write(Float.toString(lon).getBytes());
        }
    }

    /**
     * Coordinates are written lon,lat, the reverse of the CSV writers. An empty vids array gives
     * "coordinates":[].
     */
    public static void writeVerticesAsMultiPoint(OutputStream os, Graph graph, int[] vids) throws Exception {
        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        os.write("{\"type\":\"MultiPoint\",\"coordinates\":[".getBytes());
        for (int i = 0; i < vids.length; i++) {
            if (i > 0) {
                os.write(KOMMA);
            }
            int vertexId = vids[i];
            float lat = lats[vertexId];
            float lon = lons[vertexId];
            os.write(ARR_OPEN);
            os.write(Float.toString(lon).getBytes());
            os.write(KOMMA);
            os.write(Float.toString(lat).getBytes());
            os.write(ARR_CLOSE);
        }
        os.write("]}".getBytes());
    }


    public static void writePathAsFeatureCollection(
            OutputStream os, Graph graph, int[] path) throws Exception {
        writePathAsFeatureCollection(os, graph, Section.makePath(graph, path));
    }

    /**
     * Writes one Feature per Section, with its properties taken from the segment that createRRS
     * builds.
     */
    public static void writePathAsFeatureCollection(
            OutputStream os, Graph graph, Section[] path) throws Exception {

        final byte[] ID = "\"id\":".getBytes();
        final byte[] NAME = "\"name\":".getBytes();
        final byte[] FLAGS = "\"flags\":".getBytes();
        final byte[] NOTURNS = "\"noturns\":".getBytes();
        final byte[] LENGTH = "\"length\":".getBytes();
        final byte[] TIME = "\"time\":".getBytes();
        final byte[] SOURCE = "\"source\":".getBytes();
        final byte[] TARGET = "\"target\":".getBytes();
        final byte[] ONEWAY = "\"oneway\":".getBytes();
        final byte[] REVERSE = "\"reverse\":".getBytes();
        final byte[] WRONGWAY = "\"wrongway\":".getBytes();
        final byte[] RATIO = "\"ratio\":".getBytes();

        final byte[] FEATURECOLLECTION_BEGIN = "{\"type\":\"FeatureCollection\",\"features\":[".getBytes();
        // Each feature starts on a new line, and CLOSE puts the closing bracket on its own line.
        final byte[] FEATURE_BEGIN = "\n{\"type\":\"Feature\"".getBytes();
        final byte[] GEOMETRY_BEGIN = ",\"geometry\":{\"type\":\"LineString\"".getBytes();
        final byte[] COORDINATES_BEGIN = ",\"coordinates\":[".getBytes();
        final byte[] PROPERTIES_BEGIN = ",\"properties\":{".getBytes();
        final byte[] CLOSE = "\n]}".getBytes();

        final byte[] ESC_BACKSLASH = "\\\\".getBytes();
        final byte[] ESC_QUOTE = "\\\"".getBytes();
        final byte[] ESC_APOS = "\\u0027".getBytes();

        os.write(FEATURECOLLECTION_BEGIN);

        for (int e = 0; e < path.length; e++) {
            // Comma between features, none before the first.
            if (e > 0) {
                os.write(KOMMA);
            }
            RoutingResultSegment rrs = Osm2poServiceHelpers.createRRS(graph, path[e]);
            LatLon[] latLons = rrs.getLatLons();
            // Bit 8 is forced on, then its '1' is cut off, so the string is always 8 digits for
            // bits 7..0 with leading zeros. For example 5 gives 256|5 = "100000101", which becomes
            // "00000101". Bit 8 of the input never shows.
            String noTurnBits = Integer.toBinaryString(256 | (rrs.getNoTurnBits() & 511)).substring(1);
            // Backslashes are escaped first so the later escapes stay intact
            VarString name = rrs.getName().copy().replaceAsciiByte('\\', ESC_BACKSLASH)
                    .replaceAsciiByte(QUOTE, ESC_QUOTE).replaceAsciiByte(APOS, ESC_APOS);

            os.write(FEATURE_BEGIN);

            os.write(GEOMETRY_BEGIN);

            os.write(COORDINATES_BEGIN);
            for (int i = 0; i < latLons.length; i++) {
                if (i > 0) {
                    os.write(KOMMA);
                }
                os.write(ARR_OPEN);
                os.write(String.valueOf(latLons[i].getLon()).getBytes());
                os.write(KOMMA);
                os.write(String.valueOf(latLons[i].getLat()).getBytes());
                os.write(ARR_CLOSE);
            }
            os.write(ARR_CLOSE);

            // Closes the geometry object opened by GEOMETRY_BEGIN.
            os.write(OBJ_CLOSE);

            os.write(PROPERTIES_BEGIN);

            os.write(ID);
            os.write(Integer.toString(rrs.getId()).getBytes());
            os.write(KOMMA);

            os.write(NAME);
            os.write(QUOTE);
            // The escaped name is written between double quotes as UTF-8 bytes.
            os.write(name.getUTF8Bytes());
            os.write(QUOTE);
            os.write(KOMMA);

            os.write(FLAGS);
            os.write(Integer.toString(rrs.getFlags()).getBytes());
            os.write(KOMMA);

            os.write(NOTURNS);
            os.write(QUOTE);
            os.write(noTurnBits.getBytes());
            os.write(QUOTE);
            os.write(KOMMA);

            os.write(LENGTH);
            os.write(Float.toString(rrs.getKm()).getBytes());
            os.write(KOMMA);

            os.write(TIME);
            os.write(Float.toString(rrs.getH()).getBytes());
            os.write(KOMMA);

            os.write(SOURCE);
            os.write(Integer.toString(rrs.getSourceId()).getBytes());
            os.write(KOMMA);

            os.write(TARGET);
            os.write(Integer.toString(rrs.getTargetId()).getBytes());
            os.write(KOMMA);

            os.write(ONEWAY);
            os.write(Boolean.toString(rrs.isOneWay()).getBytes());
            os.write(KOMMA);

            os.write(REVERSE);
            os.write(Boolean.toString(rrs.isReverse()).getBytes());
            os.write(KOMMA);

            os.write(WRONGWAY);
            os.write(Boolean.toString(rrs.isWrongWay()).getBytes());
            os.write(KOMMA);

            os.write(RATIO);
            os.write(Float.toString(rrs.getRatio()).getBytes());

            // The first brace closes properties, the second closes the feature.
            os.write(OBJ_CLOSE);
            os.write(OBJ_CLOSE);
        }

        os.write(CLOSE);
    }
}
