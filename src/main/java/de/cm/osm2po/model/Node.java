package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * A node of a way, resolved from an OsmNode and enriched with turn restrictions by the Joiner.
 */
public class Node implements Var {

    private final static byte BIT_BARRIER = 1;
    private final static byte BIT_LEVEL_CROSSING = 2;
    private final static byte BIT_NAME = 4;

    private long id;
    private long coord;
    /**
     * Bit 7 marks a barrier (set by the Joiner).
     */
    private byte clazz;
    /**
     * null means none.
     */
    private VarString name;
    private boolean barrier;
    private boolean levelCrossing;
    private int level;
    /**
     * null means none.
     */
    private Restriction[] restrictions;

    public Node() {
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

    public boolean isBarrier() {
        return barrier;
    }

    public boolean isLevelCrossing() {
        return levelCrossing;
    }

    /**
     * Adds n to the node's level (the Joiner raises level crossings of shuttle trains).
     */
    public void raiseLevel(int n) {
        level += n;
    }

    public Restriction[] getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(Restriction[] restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * True when the node carries nothing but its coordinate.
     */
    public boolean isLatLonOnly() {
        return 0 == clazz && (null == name || 0 == name.length()) && !barrier && !levelCrossing
                && 0 == level && null == restrictions;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * Reads the record OsmNode.writeToStream wrote. Level and restrictions start empty.
     */
    public void readFromOsmNodeStream(InStream inStream) {
        OsmNode osmNode = new OsmNode();
        osmNode.readFromStream(inStream);
        id = osmNode.getId();
        coord = osmNode.getCoord();
        clazz = osmNode.getClazz();
        name = osmNode.getName();
        barrier = osmNode.isBarrier();
        levelCrossing = osmNode.isLevelCrossing();
        level = 0;
        restrictions = null;
    }

    /**
     * 26 fixed bytes (id 8, coord 8, clazz 1, bits 1, level 4, number of restrictions 4), then the name if
     * bit 4 is set, then the restrictions (25 bytes each). Bits: 1 barrier, 2 level crossing, 4 name present.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        id = inStream.readLong();         // 8
        coord = inStream.readLong();      // 16
        clazz = inStream.readByte();      // 17
        byte bits = inStream.readByte();  // 18
        level = inStream.readInt();       // 22
        int nRestrictions = inStream.readInt(); // 26
        barrier = (bits & BIT_BARRIER) != 0;
        levelCrossing = (bits & BIT_LEVEL_CROSSING) != 0;
        name = null;
        if ((bits & BIT_NAME) != 0) {
            name = new VarString();
            name.readFromStream(inStream);
        }
        restrictions = null;
        if (nRestrictions > 0) {
            restrictions = new Restriction[nRestrictions];
            for (int i = 0; i < nRestrictions; i++) {
                restrictions[i] = new Restriction(0, 0, 0, (byte) 0);
                restrictions[i].readFromStream(inStream);
            }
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
        if (name != null) {
            bits |= BIT_NAME;
        }
        int nRestrictions = null == restrictions ? 0 : restrictions.length;
        outStream.writeLong(id);           // 8
        outStream.writeLong(coord);        // 16
        outStream.writeByte(clazz);        // 17
        outStream.writeByte(bits);         // 18
        outStream.writeInt(level);         // 22
        outStream.writeInt(nRestrictions); // 26
        if (name != null) {
            name.writeToStream(outStream);
        }
        for (int i = 0; i < nRestrictions; i++) {
            restrictions[i].writeToStream(outStream);
        }
    }
}
