/*
 * Holds a turn restriction as three referenced ids (from, via, to) plus a class byte. Instances
 * come from relations through nodeRestrictionFromOsmRelation, or from a stream through
 * readFromStream. writeToStream stores them in a fixed 25-byte record: the class byte, then the
 * three longs. readFromStream must read the fields in the same order that writeToStream writes
 * them. readIndex lives only in memory and is never part of the record.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Const;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.util.List;

/**
 * Class represents a turn-restriction.
 */
public class Restriction implements Const {

    private long from;
    private long via;
    private long to;
    private byte clazz;

    // Virtual fields --------------------------------------------------------------------------------------------------

    /**
     * Index set via {@link #setReadIndex}. Not written to or read from streams.
     */
    private transient long readIndex;


    public Restriction(long from, long via, long to, byte clazz) {
        this.from = from;
        this.via = via;
        this.to = to;
        this.clazz = clazz;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getVia() {
        return via;
    }

    public void setVia(long via) {
        this.via = via;
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    @Override
    public String toString() {
        // The class is printed both as its raw number and as the label from
        // restrictionFlagsToString, which is empty for unlabeled codes.
        return "From:" + from + " Via:" + via + " To:" + to + " Clazz:" + clazz + "(" + restrictionFlagsToString(clazz) + ")";
    }

    /**
     * Factory method that creates a Restriction from an OsmRelation representing a turn-restriction.
     * @param osmRelation a given relation
     * @return a Restriction or {@code null} if the given relation is no node restriction
     *         or lacks a from, via or to member.
     */
    public static Restriction nodeRestrictionFromOsmRelation(OsmRelation osmRelation) {
        byte clazz = osmRelation.getClazz();

        // Only relations whose class lies in the inclusive range -111 to -101 are considered; any
        // other class returns null without looking at the members.
        if ((clazz >= -111) && (clazz <= -101)) {
            List<OsmRelation.Member> members = osmRelation.getMembers();
            int nMembers = members.size();
            // Fewer than three members cannot supply separate from, via and to refs, so the scan
            // is skipped.
            if (nMembers < 3) {
                return null;
            }

            long from = 0;
            long via = 0;
            long to = 0;

            // Every member is scanned; if several members match the same role/type pair, the last
            // one wins.
            for (int i = 0; i < nMembers; ++i) {
                OsmRelation.Member member = members.get(i);

                // A member with role 1 and type 2 gives from, role 3 and type 1 gives via, role 2
                // and type 2 gives to; members matching none of these are ignored.
                if ((1 == member.getRole()) && (2 == member.getType())) {
                    from = member.getRef();
                } else if ((3 == member.getRole()) && (1 == member.getType())) {
                    via = member.getRef();
                } else if ((2 == member.getRole()) && (2 == member.getType())) {
                    to = member.getRef();
                }
            }
            // Zero serves as "not found", so a member whose ref is 0 counts as missing and the
            // result is null.
            if ((from != 0) && (via != 0) && (to != 0)) {
                return new Restriction(from, via, to, clazz);
            }
        }
        return null;
    }


    /**
     * Only nine codes have a label; any other value returns an empty string, including -108 and
     * -110, which the factory still accepts.
     */
    public static String restrictionFlagsToString(byte clazz) {
        if (-101 == clazz) {
            return "NLT";
        } else if (-103 == clazz) {
            return "NRT";
        } else if (-105 == clazz) {
            return "NSO";
        } else if (-107 == clazz) {
            return "NUT";
        } else if (-109 == clazz) {
            return "NNY";
        } else if (-111 == clazz) {
            return "NXT";
        } else if (-102 == clazz) {
            return "OLT";
        } else if (-104 == clazz) {
            return "ORT";
        } else if (-106 == clazz) {
            return "OSO";
        }
        return "";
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
     * Overwrites this instance's fields in place and returns it, so one object can be reused for
     * consecutive records.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        // Trailing numbers are running byte offsets: one byte for the class, then three 8-byte
        // longs, 25 bytes in total.
        clazz = inStream.readByte();  // 1
        from = inStream.readLong();   // 9
        via = inStream.readLong();    // 17
        to = inStream.readLong();     // 25
        return this;
    }


    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeByte(clazz); // 1
        outStream.writeLong(from);  // 9
        outStream.writeLong(via);   // 17
        outStream.writeLong(to);    // 25
    }
}
