/*
 * Holds one relation with its class, flags, optional name and an ordered list of members, and
 * serializes it as a variable-length record. getMembers hands out the live list for editing.
 * readFromStream replaces that list and resets name before it reads, so a reused instance carries
 * nothing over from the previous record. The fixed header carries both the name flag and the
 * member count, so a reader knows what follows before any variable data.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.util.ArrayList;
import java.util.List;

/**
 * A relation as the tiling step resolved it: route classes -1..-11, restriction classes -101..-111.
 */
public class OsmRelation implements Var {

    /**
     * Type 1 node, 2 way, 3 relation. Role 1 from, 2 to, 3 via, 0 anything else.
     */
    public static class Member {

        private byte type;
        private long ref;
        private byte role;

        public Member(byte type, long ref, byte role) {
            this.type = type;
            this.ref = ref;
            this.role = role;
        }

        public byte getType() {
            return type;
        }

        public long getRef() {
            return ref;
        }

        public byte getRole() {
            return role;
        }
    }

    private long id;
    private byte clazz;
    private int flags;
    /**
     * null means none.
     */
    private VarString name;
    /**
     * This list is never null, since no setter exists and readFromStream always assigns a new
     * list. writeToStream relies on this when it calls members.size().
     */
    private List<Member> members = new ArrayList<Member>();

    public OsmRelation() {
    }

    public void setId(long id) {
        this.id = id;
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

    /**
     * May be null.
     */
    public VarString getName() {
        return name;
    }

    public void setName(VarString name) {
        this.name = name;
    }

    /**
     * The modifiable list of members.
     */
    public List<Member> getMembers() {
        return members;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * 18 fixed bytes (id 8, clazz 1, flags 4, name present 1, number of members 4), then the name if
     * present, then 10 bytes per member (type 1, ref 8, role 1).
     */
    @Override
    public Var readFromStream(InStream inStream) {
        id = inStream.readLong();              // 8
        clazz = inStream.readByte();           // 9
        flags = inStream.readInt();            // 13
        // The name-present byte comes before the member count even though the name itself follows
        // the count, and any non-zero value means a name is present.
        boolean hasName = inStream.readByte() != 0; // 14
        int nMembers = inStream.readInt();     // 18
        name = null;
        if (hasName) {
            name = new VarString();
            name.readFromStream(inStream);
        }
        // The list is sized from the count read above. A negative count makes the ArrayList
        // constructor throw IllegalArgumentException.
        members = new ArrayList<Member>(nMembers);
        for (int i = 0; i < nMembers; i++) {
            byte type = inStream.readByte(); // 1
            long ref = inStream.readLong();  // 9
            byte role = inStream.readByte(); // 10
            members.add(new Member(type, ref, role));
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(id);                              // 8
        outStream.writeByte(clazz);                           // 9
        outStream.writeInt(flags);                            // 13
        outStream.writeByte((byte) (null == name ? 0 : 1));   // 14
        outStream.writeInt(members.size());                   // 18
        if (name != null) {
            name.writeToStream(outStream);
        }
        // Each member takes 10 bytes, so 3 members after a nameless header give 18 + 30 = 48
        // bytes. The order type, ref, role must match readFromStream.
        for (Member member : members) {
            outStream.writeByte(member.type); // 1
            outStream.writeLong(member.ref);  // 9
            outStream.writeByte(member.role); // 10
        }
    }
}
