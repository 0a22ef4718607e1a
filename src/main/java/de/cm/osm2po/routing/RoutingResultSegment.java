/*
 * Carries one route segment's data: the edge id with its direction bits, flags, turn bits, end
 * vertex ids, name, km, hours, ratio and coordinates. It moves this data in two forms. The binary
 * form goes through readFromStream and writeToStream, whose field orders must match exactly. The
 * XML form exposes only the annotated getters and turns the name and the coordinates into strings.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One edge (or part of it) of a route with what the graph knows about it. Id, one-way, reverse
 * and wrong-way follow the edge id bits GraphBuilder sets.
 * For SOAP (JAXB) only the annotated getters are bound (VarString, LatLons are not bindable); the
 * name is given as a String and the coordinates as "lat,lon,lat,lon,...".
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RoutingResultSegment implements Var {

    private int id;
    private int flags;
    private byte noTurnBits;
    private int sourceId;
    private int targetId;
    private VarString name = new VarString();
    private float km;
    private float h;
    /**
     * Starts at 1 in both constructors, since the filling constructor takes no ratio; only
     * setRatio or readFromStream change it.
     */
    private float ratio = 1f;
    private LatLons coords = new LatLons();

    public RoutingResultSegment() {
    }

    /**
     * Package-private, so only code in this package builds filled segments; name and coords are
     * stored by reference.
     */
    RoutingResultSegment(int id, int flags, byte noTurnBits, int sourceId, int targetId, VarString name,
            float km, float h, LatLons coords) {
        this.id = id;
        this.flags = flags;
        this.noTurnBits = noTurnBits;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.name = name;
        this.km = km;
        this.h = h;
        this.coords = coords;
    }

    @XmlElement
    public int getId() {
        return id;
    }

    @XmlElement
    public int getFlags() {
        return flags;
    }

    @XmlElement
    public byte getNoTurnBits() {
        return noTurnBits;
    }

    @XmlElement
    public int getSourceId() {
        return sourceId;
    }

    @XmlElement
    public int getTargetId() {
        return targetId;
    }

    /**
     * Never null.
     */
    public VarString getName() {
        return name;
    }

    @XmlElement(name = "name")
    public String getNameString() {
        return name.toString();
    }

    @XmlElement
    public float getKm() {
        return km;
    }

    public void setKm(float km) {
        this.km = km;
    }

    @XmlElement
    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    @XmlElement
    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public boolean isOneWay() {
        // The sign bit of the id marks a one-way edge, the same bit GraphCostsOverrider masks off
        // with Integer.MAX_VALUE.
        return id < 0;
    }

    public boolean isReverse() {
        return Graph.isReverse(id);
    }

    public boolean isWrongWay() {
        return Graph.isWrongWay(id);
    }

    public LatLon[] getLatLons() {
        return coords.getLatLons();
    }

    public void setCoords(LatLons coords) {
        this.coords = coords;
    }

    /**
     * Points are joined by plain commas with no other separator, so two points give
     * "lat1,lon1,lat2,lon2"; empty coordinates give an empty string.
     */
    @XmlElement(name = "coords")
    public String getCoordsString() {
        StringBuilder sb = new StringBuilder();
        LatLon[] latLons = coords.getLatLons();
        for (int i = 0; i < latLons.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(latLons[i].getLat()).append(',').append(latLons[i].getLon());
        }
        return sb.toString();
    }

    // I/O ---------------------------------------------------------------

    @Override
    public Var readFromStream(InStream in) {
        id = in.readInt();
        flags = in.readInt();
        noTurnBits = in.readByte();
        sourceId = in.readInt();
        targetId = in.readInt();
        // The stream is read into new name and coords objects rather than the current ones, so
        // objects passed to the constructor stay as they were.
        name = new VarString();
        name.readFromStream(in);
        // Floats travel as their raw int bits, so km, h and ratio round-trip exactly.
        km = Float.intBitsToFloat(in.readInt());
        h = Float.intBitsToFloat(in.readInt());
        ratio = Float.intBitsToFloat(in.readInt());
        coords = new LatLons();
        coords.readFromStream(in);
        return this;
    }

    @Override
    public void writeToStream(OutStream out) {
        // The write order here must mirror readFromStream field for field; adding a field to one
        // without the other shifts every later value.
        out.writeInt(id);
        out.writeInt(flags);
        out.writeByte(noTurnBits);
        out.writeInt(sourceId);
        out.writeInt(targetId);
        name.writeToStream(out);
        out.writeInt(Float.floatToIntBits(km));
        out.writeInt(Float.floatToIntBits(h));
        out.writeInt(Float.floatToIntBits(ratio));
        coords.writeToStream(out);
    }
}
