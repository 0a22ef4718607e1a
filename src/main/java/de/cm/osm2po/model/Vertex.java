package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Const;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * A junction of the graph: a node that ends a way, is shared by several ways or carries more than a
 * coordinate. Id 0 means "not yet a vertex".
 */
public class Vertex implements Const {

    /**
     * A turn restriction at this vertex: from and to are segment ids (0 while unresolved).
     */
    public static class ViaNodeRestriction {

        private int from;
        private int to;
        private byte clazz;

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getTo() {
            return to;
        }

        public void setTo(int to) {
            this.to = to;
        }

        /**
         * Low bit set = prohibiting restriction, clear = only-turn.
         */
        public byte getClazz() {
            return clazz;
        }

        public void setClazz(byte clazz) {
            this.clazz = clazz;
        }
    }

    private int id;
    private long coord;
    private byte clazz;
    private int refCounter;
    private boolean shared;
    /**
     * null means none.
     */
    private ViaNodeRestriction[] viaNodeRestrictions;

    // Virtual fields --------------------------------------------------------------------------------------------------

    /**
     * Not written to or read from streams.
     */
    private transient long osmId;
    private transient VarString osmName;

    /**
     * Index set via {@link #setReadIndex}. Not written to or read from streams.
     */
    private transient long readIndex;


    public Vertex() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOsmId(long osmId) {
        this.osmId = osmId;
    }

    public long getCoord() {
        return coord;
    }

    public void setCoord(long coord) {
        this.coord = coord;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public void setOsmName(VarString osmName) {
        this.osmName = osmName;
    }

    /**
     * One ViaNodeRestriction per Restriction, same order, with the restriction's clazz and from/to 0.
     * Must be called before the vertex is first written: the number of restrictions fixes the record size.
     */
    public void setRestrictions(Restriction[] restrictions) {
        viaNodeRestrictions = null;
        if (restrictions != null) {
            viaNodeRestrictions = new ViaNodeRestriction[restrictions.length];
            for (int i = 0; i < restrictions.length; i++) {
                viaNodeRestrictions[i] = new ViaNodeRestriction();
                viaNodeRestrictions[i].setClazz(restrictions[i].getClazz());
            }
        }
    }

    /**
     * The vertex's own objects, null when none.
     */
    public ViaNodeRestriction[] getViaNodeRestrictions() {
        return viaNodeRestrictions;
    }

    public void incRefCounter() {
        refCounter++;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    @Override
    public long getReadIndex() {
        return readIndex;
    }

    @Override
    public void setReadIndex(long index) {
        readIndex = index;
    }

    /**
     * 22 fixed bytes (id 4, coord 8, clazz 1, reference count 4, shared 1, number of restrictions 4), then
     * 9 bytes per ViaNodeRestriction (from 4, to 4, clazz 1). Everything after the count has a fixed size,
     * so a rewrite in place (override) never grows the record. osmId, osmName and readIndex are not part
     * of it.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        id = inStream.readInt();               // 4
        coord = inStream.readLong();           // 12
        clazz = inStream.readByte();           // 13
        refCounter = inStream.readInt();       // 17
        shared = inStream.readByte() != 0;     // 18
        int nRestrictions = inStream.readInt(); // 22
        viaNodeRestrictions = null;
        if (nRestrictions > 0) {
            viaNodeRestrictions = new ViaNodeRestriction[nRestrictions];
            for (int i = 0; i < nRestrictions; i++) {
                ViaNodeRestriction vnr = new ViaNodeRestriction();
                vnr.from = inStream.readInt();   // 22 + 9 * i + 4
                vnr.to = inStream.readInt();     // 22 + 9 * i + 8
                vnr.clazz = inStream.readByte(); // 22 + 9 * i + 9
                viaNodeRestrictions[i] = vnr;
            }
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        int nRestrictions = null == viaNodeRestrictions ? 0 : viaNodeRestrictions.length;
        outStream.writeInt(id);                         // 4
        outStream.writeLong(coord);                     // 12
        outStream.writeByte(clazz);                     // 13
        outStream.writeInt(refCounter);                 // 17
        outStream.writeByte((byte) (shared ? 1 : 0));   // 18
        outStream.writeInt(nRestrictions);              // 22
        for (int i = 0; i < nRestrictions; i++) {
            ViaNodeRestriction vnr = viaNodeRestrictions[i];
            outStream.writeInt(vnr.from);   // 22 + 9 * i + 4
            outStream.writeInt(vnr.to);     // 22 + 9 * i + 8
            outStream.writeByte(vnr.clazz); // 22 + 9 * i + 9
        }
    }
}
