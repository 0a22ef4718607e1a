/*
 * Wraps one coordinate packed as a long so that it can be stored and serialized as a single 8-byte
 * value. The static helpers pack and unpack raw longs without creating objects, and the instance
 * getters delegate to them.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A coordinate packed into one long: latitude * 1e7 in the upper 32 bits, longitude * 1e7 in the
 * lower 32 bits.
 */
public class LatLon implements Var {

    private long coord;

    public LatLon() {
    }

    public LatLon(double lat, double lon) {
        coord = toCoord(lat, lon);
    }

    /**
     * Packs a coordinate, e.g. (52.5, 13.4) gives (525000000L << 32) | 134000000.
     */
    public static long toCoord(double lat, double lon) {
        // Scaling by 1e7 and rounding keeps steps of 1e-7 degrees. An int reaches about 214.7
        // degrees, so the full ranges -90..90 and -180..180 both fit.
        int latInt = (int) Math.round(lat * 1e7);
        int lonInt = (int) Math.round(lon * 1e7);
        // The mask stops a negative longitude from sign-extending into the latitude half.
        return ((long) latInt << 32) | (lonInt & 0xFFFFFFFFL);
    }

    public static double getLat(long coord) {
        return (int) (coord >> 32) / 1e7;
    }

    public static double getLon(long coord) {
        // Casting to int keeps only the lower half with its sign, so all ones in those bits give
        // longitude -1e-7.
        return (int) coord / 1e7;
    }

    public double getLat() {
        return getLat(coord);
    }

    public double getLon() {
        return getLon(coord);
    }

    public long getCoord() {
        return coord;
    }

    public void setCoord(long coord) {
        this.coord = coord;
    }

    @Override
    public String toString() {
        return getLat() + "," + getLon();
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * 8 bytes: the packed coordinate.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        coord = inStream.readLong(); // 8
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(coord); // 8
    }
}
