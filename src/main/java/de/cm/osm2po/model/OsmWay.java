package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * A way as the tiling step resolved it from the OSM file: its tags and its node refs. A way tagged
 * oneway=-1 is stored with reversed refs and oneWay set.
 */
public class OsmWay implements Var {

    private final static byte BIT_ONE_WAY = 1;
    private final static byte BIT_SHUTTLE_TRAIN = 2;
    private final static byte BIT_ROUNDABOUT = 4;

    private final static long[] NO_REFS = new long[0];

    private long id;
    private long[] refs = NO_REFS;
    private byte clazz;
    private int flags;
    private int kmh;
    private boolean oneWay;
    private boolean shuttleTrain;
    private boolean roundabout;
    /**
     * Never null, empty when the way has no name.
     */
    private VarString name = new VarString();

    public OsmWay() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRefs(long[] refs) {
        this.refs = refs;
    }

    public int getRefsSize() {
        return refs.length;
    }

    public long getRef(int idx) {
        return refs[idx];
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getKmh() {
        return kmh;
    }

    public void setKmh(int kmh) {
        this.kmh = kmh;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public boolean isShuttleTrain() {
        return shuttleTrain;
    }

    public void setShuttleTrain(boolean shuttleTrain) {
        this.shuttleTrain = shuttleTrain;
    }

    public boolean isRoundabout() {
        return roundabout;
    }

    public void setRoundabout(boolean roundabout) {
        this.roundabout = roundabout;
    }

    /**
     * Never null.
     */
    public VarString getName() {
        return name;
    }

    /**
     * null means none and is kept as an empty name.
     */
    public void setName(VarString name) {
        this.name = null == name ? new VarString() : name;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * Reads the tag part of the record: 18 fixed bytes (id 8, clazz 1, flags 4, kmh 4, bits 1), then the
     * name. Bits: 1 one-way, 2 shuttle train, 4 roundabout. The name is a new object on every read.
     */
    void readTagsFromStream(InStream inStream) {
        id = inStream.readLong();        // 8
        clazz = inStream.readByte();     // 9
        flags = inStream.readInt();      // 13
        kmh = inStream.readInt();        // 17
        byte bits = inStream.readByte(); // 18
        oneWay = (bits & BIT_ONE_WAY) != 0;
        shuttleTrain = (bits & BIT_SHUTTLE_TRAIN) != 0;
        roundabout = (bits & BIT_ROUNDABOUT) != 0;
        name = new VarString();
        name.readFromStream(inStream);
    }

    void writeTagsToStream(OutStream outStream) {
        byte bits = 0;
        if (oneWay) {
            bits |= BIT_ONE_WAY;
        }
        if (shuttleTrain) {
            bits |= BIT_SHUTTLE_TRAIN;
        }
        if (roundabout) {
            bits |= BIT_ROUNDABOUT;
        }
        outStream.writeLong(id);    // 8
        outStream.writeByte(clazz); // 9
        outStream.writeInt(flags);  // 13
        outStream.writeInt(kmh);    // 17
        outStream.writeByte(bits);  // 18
        name.writeToStream(outStream);
    }

    /**
     * The tag part (see readTagsFromStream), then the number of refs (4 bytes) and the refs (8 bytes each).
     */
    @Override
    public Var readFromStream(InStream inStream) {
        readTagsFromStream(inStream);
        int nRefs = inStream.readInt(); // 4
        refs = new long[nRefs];
        for (int i = 0; i < nRefs; i++) {
            refs[i] = inStream.readLong(); // 4 + 8 * (i + 1)
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        writeTagsToStream(outStream);
        outStream.writeInt(refs.length); // 4
        for (int i = 0; i < refs.length; i++) {
            outStream.writeLong(refs[i]); // 4 + 8 * (i + 1)
        }
    }
}
