/*
 * Writes each kind of record into an in-memory RandomAccessMemory and reads it back with the class
 * that reads it in the pipeline, so writer and reader must stay in step field for field. Most
 * tests end with isEof, which proves the reader consumed exactly the bytes written. node builds a
 * bare Node with only an id and a coordinate. Further tests cover rewriting a Vertex inside a
 * LongVarHashMap, the Edge record and the packing of lat/lon into one long.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.LongVarHashMap;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * Round trips of the records that pass between the steps, each read by the class of the next step.
 */
public class RecordsTest {

    private static Node node(long id, double lat, double lon) {
        Node node = new Node();
        node.setId(id);
        node.setCoord(LatLon.toCoord(lat, lon));
        return node;
    }

    /** Tiler writes OsmNode/OsmWay, OsmNodeCache and Joiner read them as Node/Way. */
    @Test
    public void tilerRecordsReadByJoiner() {
        RandomAccessMemory ra = new RandomAccessMemory();
        OsmNode signals = new OsmNode();
        // 1L << 40 is beyond the int range, so node ids have to be stored as longs.
        signals.setId(1L << 40);
        signals.setCoord(LatLon.toCoord(-33.5, -70.25));
        signals.setClazz((byte) 1);
        signals.setName(new VarString("Plaza"));
        signals.setBarrier(true);
        signals.writeToStream(ra);
        OsmNode plain = new OsmNode();
        plain.setId(2);
        plain.writeToStream(ra);

        OsmWay osmWay = new OsmWay();
        osmWay.setId(101);
        // Refs keep their written order: getRef(2) below is the last one, 1.
        osmWay.setRefs(new long[] {3, 2, 1});
        osmWay.setClazz((byte) 41);
        osmWay.setFlags(7);
        osmWay.setKmh(50);
        osmWay.setOneWay(true);
        osmWay.setRoundabout(true);
        osmWay.setName(new VarString("Main Street"));
        osmWay.writeToStream(ra);

        Node node = new Node();
        // The records are read back in the order written: two nodes, then the way, so each read
        // must stop exactly at its record's end.
        node.readFromOsmNodeStream(ra);
        assertEquals(1L << 40, node.getId());
        assertEquals(-33.5, node.getLat(), 1e-9);
        assertEquals(-70.25, node.getLon(), 1e-9);
        assertEquals("Plaza", node.getName().toString());
        assertTrue(node.isBarrier());
        // Class, name and barrier make the first node more than a bare coordinate.
        assertFalse(node.isLatLonOnly());
        node.readFromOsmNodeStream(ra);
        assertEquals(2, node.getId());
        assertNull(node.getName());
        assertTrue(node.isLatLonOnly());

        Way way = new Way();
        way.readFromOsmWayStream(ra);
        assertEquals(101, way.getId());
        assertEquals(3, way.getRefsSize());
        assertEquals(1, way.getRef(2));
        assertEquals(41, way.getClazz());
        assertEquals(7, way.getFlags());
        assertEquals(50, way.getKmh());
        assertTrue(way.isOneWay() && way.isRoundabout() && !way.isShuttleTrain());
        assertEquals("Main Street", way.getName().toString());

        // Joiner's orphan file: written by Way, read back by OsmWay and Way
        way.writeToOsmWayStream(ra);
        way.writeToOsmWayStream(ra);
        OsmWay back = new OsmWay();
        back.readFromStream(ra);
        assertEquals(3, back.getRefsSize());
        assertEquals(3, back.getRef(0));
        Way back2 = new Way();
        back2.readFromOsmWayStream(ra);
        assertEquals("Main Street", back2.getName().toString());
        assertTrue(ra.isEof());
    }

    /** Joiner writes Way records with resolved nodes and routes; Segmenter reads them as SegmentedWay. */
    @Test
    public void joinedWayReadBySegmenter() {
        Node via = node(2, 49.996, 8.001);
        via.setClazz((byte) (3 | 0x80)); // barrier bit set by the Joiner
        via.setRestrictions(new Restriction[] {new Restriction(101, 2, 105, (byte) -101)});
        Way way = new Way();
        way.setId(101);
        way.setNodes(new Node[] {node(1, 49.996, 7.996), via});
        // The second route is empty, so a default Route has to be written and skipped as well.
        way.setRoutes(new Route[] {new Route((byte) -3, (byte) 0, 1, new VarString("R1")), new Route()});
        Way second = new Way();
        second.setId(107);
        second.setNodes(new Node[] {node(3, 49.996, 8.006)});

        RandomAccessMemory ra = new RandomAccessMemory();
        way.writeToStream(ra);
        second.writeToStream(ra);

        SegmentedWay sw = new SegmentedWay();
        sw.readFromWayStream(ra);
        Node[] nodes = sw.getNodes();
        assertEquals(2, nodes.length);
        // The first node has no class and no restrictions, so it comes back as lat/lon only.
        assertTrue(nodes[0].isLatLonOnly());
        assertFalse(nodes[1].isLatLonOnly());
        assertEquals((byte) 0x83, nodes[1].getClazz());
        Restriction r = nodes[1].getRestrictions()[0];
        assertEquals(101, r.getFrom());
        assertEquals(105, r.getTo());
        assertEquals(-101, r.getClazz());
        // Segments stay null until the segmenter fills them.
        assertNull(sw.getSegments());
        // the routes were consumed: the next record starts right after them
        sw.readFromWayStream(ra);
        assertEquals(107, sw.getId());
        assertEquals(3, sw.getNodes()[0].getId());
        assertTrue(ra.isEof());
    }

    /** Segmenter writes SegmentedWay records (and rewrites ids), GraphBuilder reads them. */
    @Test
    public void segmentedWayRecord() {
        SegmentedWay sw = new SegmentedWay();
        sw.setId(105);
        sw.setOneWay(true);
        sw.setKmh(30);
        sw.setName(null);
        Node a = node(2, 49.996, 8.001);
        Node b = node(5, 50.001, 8.001);
        Node c = node(8, 50.006, 8.001);
        WaySegment first = new WaySegment(1, 0, 0, new Node[] {a, b});
        sw.setSegments(new WaySegment[] {first, new WaySegment(2, 7, 8, new Node[] {b, c})});
        // Source and target are set after the segment is placed in the array but before
        // writeToStream, so the written record holds 6 and 7.
        first.setSourceId(6);
        first.setTargetId(7);
        RandomAccessMemory ra = new RandomAccessMemory();
        sw.writeToStream(ra);

        SegmentedWay back = new SegmentedWay();
        back.readFromStream(ra);
        assertTrue(ra.isEof());
        assertTrue(back.isOneWay());
        assertEquals(30, back.getKmh());
        assertEquals("", back.getName().toString());
        WaySegment[] segs = back.getSegments();
        assertEquals(2, segs.length);
        assertEquals(1, segs[0].getId());
        assertEquals(6, segs[0].getSourceId());
        assertEquals(7, segs[0].getTargetId());
        assertEquals(8, segs[1].getNodes()[1].getId());
        // The length is computed from the node coordinates, so equal lengths show the coordinates
        // survived.
        assertEquals(first.calcLengthKm(), segs[0].calcLengthKm(), 1e-9);
    }

    /** Segmenter keeps vertices in a LongVarHashMap and rewrites them in place. */
    @Test
    public void vertexOverrideInPlace() {
        // Types must be registered before typeIdOf can look up the Vertex id.
        Config.registerTypes();
        LongVarHashMap map = new LongVarHashMap(VarTypeDesk.typeIdOf(Vertex.class), 16);
        Vertex v = new Vertex();
        v.setId(1);
        v.setCoord(LatLon.toCoord(49.996, 8.001));
        v.setRestrictions(new Restriction[] {new Restriction(101, 2, 105, (byte) -101)});
        map.put(2, v);
        Vertex w = new Vertex();
        w.setId(2);
        map.put(3, w);
        map.put(4, null); // a node that is not (yet) a vertex

        Vertex read = (Vertex) map.get(2);
        read.incRefCounter();
        read.getViaNodeRestrictions()[0].setFrom(11);
        read.getViaNodeRestrictions()[0].setTo(12);
        // Changes made to the vertex read from the map only persist once override writes it back.
        map.override(read);
        Vertex later = new Vertex();
        later.setId(3);
        map.put(5, later); // appends after the last record, not at the overridden one

        Vertex again = (Vertex) map.get(2);
        assertEquals(1, again.getId());
        // Override must leave the coordinate and the restriction class untouched while rewriting
        // from and to.
        assertEquals(LatLon.toCoord(49.996, 8.001), again.getCoord());
        Vertex.ViaNodeRestriction vnr = again.getViaNodeRestrictions()[0];
        assertEquals(11, vnr.getFrom());
        assertEquals(12, vnr.getTo());
        assertEquals(-101, vnr.getClazz());
        assertEquals(2, ((Vertex) map.get(3)).getId());
        assertEquals(3, ((Vertex) map.get(5)).getId());
        assertEquals(0, ((Vertex) map.get(4)).getId());
    }

    @Test
    public void edgeRecord() {
        Edge e = new Edge();
        // The value is Integer.MIN_VALUE + 19, so the top bit is set on top of 19.
        e.setId(-2147483629); // one-way bit set
        e.setSourceId(7);
        e.setTargetId(8);
        e.setKm(0.556f);
        e.setH(0.0185f);
        e.setFlags(5);
        // 0x82 is negative as a byte, so a sign mix-up would show here.
        e.setNoTurnBits((byte) 0x82);
        RandomAccessMemory ra = new RandomAccessMemory();
        e.writeToStream(ra);

        Edge back = new Edge();
        back.readFromStream(ra);
        assertEquals(-2147483629, back.getId());
        assertEquals(7, back.getSourceId());
        assertEquals(8, back.getTargetId());
        // A delta of 0 requires the floats to round-trip bit for bit.
        assertEquals(0.556f, back.getKm(), 0f);
        assertEquals(0.0185f, back.getH(), 0f);
        assertEquals(5, back.getFlags());
        assertEquals((byte) 0x82, back.getNoTurnBits());
        assertTrue(ra.isEof());
    }

    @Test
    public void coordinates() {
        // a negative longitude must not spill into the latitude half
        long coord = LatLon.toCoord(50.1234567, -0.0000001);
        assertEquals(50.1234567, LatLon.getLat(coord), 1e-9);
        assertEquals(-0.0000001, LatLon.getLon(coord), 1e-9);
        // Both values near the bottom of their ranges.
        coord = LatLon.toCoord(-89.9999999, -179.9999999);
        assertEquals(-89.9999999, LatLon.getLat(coord), 1e-9);
        assertEquals(-179.9999999, LatLon.getLon(coord), 1e-9);

        // OverlayGraph/TouchPoint: copy().reverse() for the opposite direction, original kept
        LatLons line = new LatLons();
        for (int i = 0; i < 10; i++) {
            line.addCoord(LatLon.toCoord(50, 8 + i * 0.001));
        }
        LatLons back = line.copy().reverse();
        assertEquals(line.getCoord(9), back.getCoord(0));
        assertEquals(line.getCoord(0), back.getCoord(9));
        assertEquals(8.0, LatLon.getLon(line.getCoord(0)), 1e-9);
        RandomAccessMemory ra = new RandomAccessMemory();
        back.writeToStream(ra);
        LatLons read = new LatLons();
        read.readFromStream(ra);
        assertEquals(10, read.getSize());
        // The first point written is the old last one, 8 + 9 × 0.001 = 8.009.
        assertEquals(8.009, read.getLatLons()[0].getLon(), 1e-9);
    }
}
