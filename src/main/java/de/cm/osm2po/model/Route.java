/*
 * Holds a route relation's class, role, flags and name. wayRouteFromOsmRelation builds a route
 * from a relation; readFromStream and writeToStream handle the stream form. The stream layout is
 * the class byte, the role byte and an int of flags, followed by the name in its own encoding.
 * Both I/O methods call the name directly, so it must be non-null, which the no-argument
 * constructor ensures.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Const;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * Class representing a route relation.
 */
public class Route implements Const {

    /**
     * route class
     */
    private byte clazz;

    /**
     * role of the route, 0 for way routes created from relations
     */
    private byte role;

    /**
     * flags taken from the relation
     */
    private int flags;

    /**
     * name of the route
     */
    private VarString name;

    // Virtual fields --------------------------------------------------------------------------------------------------

    /**
     * Index set via {@link #setReadIndex}. Not written to or read from streams.
     */
    private transient long readIndex;

    /**
     * The name is stored as given, so passing null here leaves an instance whose stream I/O cannot
     * work.
     */
    public Route(byte clazz, byte role, int flags, VarString name) {
        this.clazz = clazz;
        this.role = role;
        this.flags = flags;
        this.name = name;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    public byte getRole() {
        return role;
    }

    public VarString getName() {
        return name;
    }

    /**
     * Creates an empty name so that readFromStream has an object to fill in place.
     */
    public Route() {
        name = new VarString();
    }

    @Override
    public String toString() {
        return "Name:'" + name + "' Clazz:" + clazz + " Role:" + role + " Flags:" + flags;
    }


    public static Route wayRouteFromOsmRelation(OsmRelation osmRelation) {
        byte clazz = osmRelation.getClazz();

        // Only classes from -11 to -1 inclusive produce a route; every other class returns null.
        if ((clazz >= -11) && (clazz <= -1)) {
            Route route = new Route();
            route.clazz = clazz;

            route.flags = osmRelation.getFlags();

            VarString name = osmRelation.getName();
            // A null name keeps the empty VarString from the constructor; otherwise the relation's
            // own VarString object is assigned by reference.
            if (name != null) {
                route.name = name;
            }
            route.role = 0;

            return route;
        }
        return null;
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

    @Override
    public Var readFromStream(InStream inStream) {
        // Offsets count 1 + 1 + 4 = 6 fixed bytes; the length of the name that follows depends on
        // the VarString encoding.
        clazz = inStream.readByte();  // 1
        role = inStream.readByte();   // 2
        flags = inStream.readInt();   // 6
        name.readFromStream(inStream);
        return this;
    }


    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeByte(clazz); // 1
        outStream.writeByte(role); // 2
        outStream.writeInt(flags); // 6
        name.writeToStream(outStream);
    }
}
