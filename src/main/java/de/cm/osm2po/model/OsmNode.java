/*
 * Carries one node's id, packed coordinate, class byte, optional name and two boolean marks, and
 * serializes them as a variable-length record. The two marks and the presence of a name share one
 * bits byte, so writeToStream and readFromStream must use the same constants and field order.
 * readFromStream resets name to null before it reads, so a reused instance keeps no earlier name.
 * Node adds its own fields after this record.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * A node as the tiling step resolved it from the OSM file.
 */
public class OsmNode implements Var {

    /**
     * These are distinct powers of two so they can be OR-ed into the single bits byte, and a new
     * mark needs the next free value, 8.
     */
    private final static byte BIT_BARRIER = 1;
    private final static byte BIT_LEVEL_CROSSING = 2;
    private final static byte BIT_NAME = 4;

    private long id;
    private long coord;
    private byte clazz;
    /**
     * null means none.
     */
    private VarString name;
    private boolean barrier;
    private boolean levelCrossing;

    public OsmNode() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCoord() {
        return coord;
    }

    public void setCoord(long coord) {
        this.coord = coord;
    }

    public double getLat() {
        return LatLon.getLat(coord);
    }

    public double getLon() {
        return LatLon.getLon(coord);
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public VarString getName() {
        return name;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    public boolean isBarrier() {
        return barrier;
    }

    public void setBarrier(boolean barrier) {
        this.barrier = barrier;
    }

    public boolean isLevelCrossing() {
        return levelCrossing;
    }

    public void setLevelCrossing(boolean levelCrossing) {
        this.levelCrossing = levelCrossing;
    }

    /**
     * True when the node carries nothing but its coordinate.
     */
    public boolean isLatLonOnly() {
        // An empty name counts as no name, so a node with clazz 0, name "" and both marks false is
        // still coordinate-only.
        return 0 == clazz && (null == name || 0 == name.length()) && !barrier && !levelCrossing;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * 18 fixed bytes (id 8, coord 8, clazz 1, bits 1), then the name only if bit 4 is set. Bits: 1 barrier,
     * 2 level crossing, 4 name present.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        id = inStream.readLong();       // 8
        coord = inStream.readLong();    // 16
        clazz = inStream.readByte();    // 17
        byte bits = inStream.readByte(); // 18
        barrier = (bits & BIT_BARRIER) != 0;
        levelCrossing = (bits & BIT_LEVEL_CROSSING) != 0;
        name = null;
        if ((bits & BIT_NAME) != 0) {
            name = new VarString();
            name.readFromStream(inStream);
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        byte bits = 0;
        if (barrier) {
            bits |= BIT_BARRIER;
        }
        if (levelCrossing) {
            bits |= BIT_LEVEL_CROSSING;
        }
        // A non-null but empty name still sets the bit and is written, so after a round trip it is
        // an empty VarString rather than null.
        if (name != null) {
            bits |= BIT_NAME;
        }
        outStream.writeLong(id);    // 8
        outStream.writeLong(coord); // 16
        outStream.writeByte(clazz); // 17
        outStream.writeByte(bits);  // 18
        if (name != null) {
            name.writeToStream(outStream);
        }
    }
}
