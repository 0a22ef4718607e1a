package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

import java.util.Arrays;
import java.util.Comparator;

public class GeoUtils {

    /**
     * Mean earth radius in km for distances.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Sphere radius in m of the spherical mercator projection (EPSG:900913 / 3857).
     */
    private static final double MERCATOR_RADIUS_M = 6378137.0;

    private GeoUtils() {
    }

    // Distances ----

    /**
     * Great circle distance in km (haversine).
     */
    public static double calcDistanceSphere(double lat1, double lon1, double lat2, double lon2) {
        double hav = haversine(lat1, lon1, lat2, lon2);
        return 2.0 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(hav)));
    }

    /**
     * Chord (straight line through the sphere) in km. Cheaper than calcDistanceSphere and never
     * longer than it, so it does not overestimate as an A* heuristic.
     */
    public static double calcDistanceFast(float lat1, float lon1, float lat2, float lon2) {
        return 2.0 * EARTH_RADIUS_KM * Math.sqrt(haversine(lat1, lon1, lat2, lon2));
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double sinDLat = Math.sin(Math.toRadians(lat2 - lat1) / 2.0);
        double sinDLon = Math.sin(Math.toRadians(lon2 - lon1) / 2.0);
        return sinDLat * sinDLat
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinDLon * sinDLon;
    }

    // Spherical mercator ----

    public static double EPSG_4326_TO_900913_Lat(double lat) {
        return MERCATOR_RADIUS_M * Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0));
    }

    public static double EPSG_4326_TO_900913_Lon(double lon) {
        return MERCATOR_RADIUS_M * Math.toRadians(lon);
    }

    public static double EPSG_900913_TO_4326_Lat(double y) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp(y / MERCATOR_RADIUS_M)) - Math.PI / 2.0);
    }

    public static double EPSG_900913_TO_4326_Lon(double x) {
        return Math.toDegrees(x / MERCATOR_RADIUS_M);
    }

    // Quad tiles ----

    /**
     * Quad tile key of a coordinate (model.LatLon encoding): lon and lat are scaled to 31 bits
     * each and interleaved (lon on even, lat on odd bits), so sorting by the key keeps
     * neighbours close.
     */
    public static long calcQuadTile(long coord) {
        long x = scale(LatLon.getLon(coord) + 180.0, 360.0);
        long y = scale(LatLon.getLat(coord) + 90.0, 180.0);
        long key = 0;
        for (int i = 0; i < 31; i++) {
            key |= ((x >> i) & 1L) << (2 * i);
            key |= ((y >> i) & 1L) << (2 * i + 1);
        }
        return key;
    }

    private static long scale(double v, double range) {
        long max = (1L << 31) - 1;
        long s = (long) (v / range * (1L << 31));
        return Math.max(0, Math.min(max, s));
    }

    // Hull ----

    /**
     * Convex hull (monotone chain) of the given vertices, counter-clockwise, not closed.
     * lats/lons are indexed by vertex id.
     */
    public static int[] convexHull(int[] vertexIds, final float[] lats, final float[] lons) {
        int[] ids = Utils.arrayDistinct(vertexIds);
        int n = ids.length;
        if (n < 3) {
            return ids;
        }
        Integer[] sorted = new Integer[n];
        for (int i = 0; i < n; i++) {
            sorted[i] = ids[i];
        }
        Arrays.sort(sorted, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int c = Float.compare(lons[a], lons[b]);
                return c != 0 ? c : Float.compare(lats[a], lats[b]);
            }
        });

        int[] hull = new int[2 * n];
        int k = 0;
        // lower hull
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted[i], lats, lons) <= 0) {
                k--;
            }
            hull[k++] = sorted[i];
        }
        // upper hull
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && cross(hull[k - 2], hull[k - 1], sorted[i], lats, lons) <= 0) {
                k--;
            }
            hull[k++] = sorted[i];
        }
        // the last one repeats the first
        return Arrays.copyOf(hull, k - 1);
    }

    private static double cross(int o, int a, int b, float[] lats, float[] lons) {
        return ((double) lons[a] - lons[o]) * ((double) lats[b] - lats[o])
                - ((double) lats[a] - lats[o]) * ((double) lons[b] - lons[o]);
    }
}
