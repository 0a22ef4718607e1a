package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.util.Arrays;

/**
 * A growable list of packed coordinates (see {@link LatLon}), e.g. the geometry of an edge.
 */
public class LatLons implements Var {

    private long[] coords = new long[8];
    private int size;

    public LatLons() {
    }

    /**
     * Replaces the content by the coordinates of the given nodes.
     */
    public void setLatLons(Node[] nodes) {
        size = 0;
        for (Node node : nodes) {
            addCoord(node.getCoord());
        }
    }

    public void addLatLon(LatLon latLon) {
        addCoord(latLon.getCoord());
    }

    public void addCoord(long coord) {
        if (size == coords.length) {
            coords = Arrays.copyOf(coords, size * 2 + 1);
        }
        coords[size++] = coord;
    }

    public int getSize() {
        return size;
    }

    public long getCoord(int idx) {
        return coords[idx];
    }

    /**
     * A copy of exactly getSize() coordinates.
     */
    public long[] getCoords() {
        return Arrays.copyOf(coords, size);
    }

    public LatLon[] getLatLons() {
        LatLon[] latLons = new LatLon[size];
        for (int i = 0; i < size; i++) {
            latLons[i] = new LatLon();
            latLons[i].setCoord(coords[i]);
        }
        return latLons;
    }

    /**
     * Sum of the great circle distances between neighbouring coordinates in km.
     */
    public double calcLengthKm() {
        double km = 0;
        for (int i = 1; i < size; i++) {
            long c1 = coords[i - 1];
            long c2 = coords[i];
            km += GeoUtils.calcDistanceSphere(LatLon.getLat(c1), LatLon.getLon(c1), LatLon.getLat(c2), LatLon.getLon(c2));
        }
        return km;
    }

    public LatLons copy() {
        LatLons copy = new LatLons();
        copy.coords = Arrays.copyOf(coords, size);
        copy.size = size;
        return copy;
    }

    /**
     * Reverses the order in place and returns this.
     */
    public LatLons reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            long c = coords[i];
            coords[i] = coords[j];
            coords[j] = c;
        }
        return this;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * 4 bytes count n, then n packed coordinates of 8 bytes each: 4 + 8 * n bytes.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        size = inStream.readInt(); // 4
        if (coords.length < size) {
            coords = new long[size];
        }
        for (int i = 0; i < size; i++) {
            coords[i] = inStream.readLong(); // 4 + 8 * (i + 1)
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(size); // 4
        for (int i = 0; i < size; i++) {
            outStream.writeLong(coords[i]); // 4 + 8 * (i + 1)
        }
    }
}
