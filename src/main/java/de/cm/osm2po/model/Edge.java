/*
 * Holds one directed graph edge and serializes it as a fixed-size record through the Var
 * interface, so every edge record takes exactly 25 bytes. readFromStream overwrites every field
 * and returns this, so one instance can be reused to read many records in turn. Reading and
 * writing must keep the same field order.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A directed edge of the graph. Segment s gives the forward edge 2s-1 and the reverse edge 2s; bit 31
 * of the id marks a one-way segment.
 */
public class Edge implements Var {

    private int id;
    private int sourceId;
    private int targetId;
    private float km;
    private float h;
    private int flags;
    /**
     * Bit k forbids turning into the k-th outgoing edge of the target.
     */
    private byte noTurnBits;

    public Edge() {
    }

    public int getId() {
        return id;
    }

    /**
     * Following the class rule, segment 3 gives forward id 5 and reverse id 6. A one-way segment
     * also sets bit 31, which makes the int negative.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public float getKm() {
        return km;
    }

    public void setKm(float km) {
        this.km = km;
    }

    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public byte getNoTurnBits() {
        return noTurnBits;
    }

    public void setNoTurnBits(byte noTurnBits) {
        this.noTurnBits = noTurnBits;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * Fixed 25 bytes: id, sourceId, targetId, km, h, flags (4 each), noTurnBits 1.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        id = inStream.readInt();                        // 4
        sourceId = inStream.readInt();                  // 8
        targetId = inStream.readInt();                  // 12
        // km and h are stored as their raw float bits through floatToIntBits and intBitsToFloat,
        // so finite values come back bit for bit.
        km = Float.intBitsToFloat(inStream.readInt());  // 16
        h = Float.intBitsToFloat(inStream.readInt());   // 20
        flags = inStream.readInt();                     // 24
        noTurnBits = inStream.readByte();               // 25
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(id);                        // 4
        outStream.writeInt(sourceId);                  // 8
        outStream.writeInt(targetId);                  // 12
        outStream.writeInt(Float.floatToIntBits(km));  // 16
        outStream.writeInt(Float.floatToIntBits(h));   // 20
        outStream.writeInt(flags);                     // 24
        // noTurnBits is a single byte, so only the first eight outgoing edges of the target can be
        // marked. This write order must stay in step with readFromStream.
        outStream.writeByte(noTurnBits);               // 25
    }
}
