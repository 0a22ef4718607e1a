/*
 * Drives the way, node and relation tag resolvers through the same callback sequence the tiling
 * step uses: onTags, one onTag per key/value pair, then onTagsComplete, after which the getters
 * report the result. A single resolver instance is reused for many elements in a row, so each
 * round must clear everything the previous element set, such as flags, names or the barrier bit.
 * One Config, built once before all tests, supplies the rules. The last test checks the degree
 * grid that maps coordinates to tile ids and names.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import de.cm.osm2po.Config;

/**
 * The tag rules of the tiling step, through the shipped default config (flags car=1, bike=2, foot=4)
 * and one rule of a worse level for railway=rail.
 */
public class TagResolverTest {

    private static Config config;

    @BeforeClass
    public static void setUp() {
        // Adds a rule for railway=rail on top of the defaults; wayOneWayAndMaxSpeed relies on
        // highway=primary outranking it.
        config = new Config(new String[] {"log.console.level=error", "wtr.tag.railway.rail=2, 5, 50, car"});
    }

    /** Feeds one element's tags as the tiling step does. */
    private static <T extends TagResolver> T tags(T resolver, String... kv) {
        resolver.onTags(1);
        // Pairs are read two at a time, so an odd number of arguments throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            resolver.onTag(kv[i], kv[i + 1]);
        }
        resolver.onTagsComplete();
        return resolver;
    }

    @Test
    public void wayClassFlagsAndValidity() {
        DefaultWayTagResolver wtr = (DefaultWayTagResolver) new DefaultWayTagResolver().open(config);
        tags(wtr, "highway", "residential", "name", "Main Street");
        assertEquals(41, wtr.getClazz());
        // 7 is car 1 + bike 2 + foot 4.
        assertEquals(7, wtr.getFlags());
        assertEquals(30, wtr.getSpeedInKmh());
        assertEquals("Main Street", wtr.getName());
        assertTrue(wtr.isValid());
        tags(wtr, "highway", "footway"); // foot only: not in finalMask=car
        assertEquals(4, wtr.getFlags());
        assertFalse(wtr.isValid());
        tags(wtr, "building", "yes");
        assertEquals(0, wtr.getClazz());
        assertFalse(wtr.isValid());
        tags(wtr, "highway", "tertiary", "motor_vehicle", "no");
        // 6 is bike 2 + foot 4; motor_vehicle=no removed the car bit, so the way fails the
        // car-only final mask.
        assertEquals(6, wtr.getFlags());
        assertFalse(wtr.isValid());
        tags(wtr, "access", "no", "highway", "residential"); // deny wins whatever the order
        assertEquals(0, wtr.getFlags());
        tags(wtr, "highway", "cycleway", "foot", "yes", "ref", "B 3");
        // Again bike 2 + foot 4, with foot added by foot=yes.
        assertEquals(6, wtr.getFlags());
        // Without a name tag the ref value becomes the name.
        assertEquals("B 3", wtr.getName());
    }

    @Test
    public void wayOneWayAndMaxSpeed() {
        DefaultWayTagResolver wtr = (DefaultWayTagResolver) new DefaultWayTagResolver().open(config);
        assertEquals(1, tags(wtr, "highway", "residential", "oneway", "yes").getOneWayType());
        assertEquals(-1, tags(wtr, "highway", "residential", "oneway", "-1").getOneWayType());
        assertEquals(0, tags(wtr, "highway", "residential").getOneWayType()); // nothing left over
        tags(wtr, "highway", "residential", "junction", "roundabout");
        assertTrue(wtr.isRoundabout());
        // A roundabout turns one-way on by itself, in the forward direction, neither 0 nor -1.
        assertNotEquals(0, wtr.getOneWayType());
        assertNotEquals(-1, wtr.getOneWayType());
        assertEquals(0, tags(wtr, "highway", "residential", "oneway", "no").getOneWayType());

        assertEquals(50, tags(wtr, "highway", "residential", "maxspeed", "50").getSpeedInKmh());
        assertEquals(50, tags(wtr, "maxspeed", "50", "highway", "residential").getSpeedInKmh());
        // 30 mph times 1.609 is about 48.3, reported as 48 km/h.
        assertEquals(48, tags(wtr, "highway", "residential", "maxspeed", "30 mph").getSpeedInKmh());
        // walk gives no number, so the residential default of 30 stays.
        assertEquals(30, tags(wtr, "highway", "residential", "maxspeed", "walk").getSpeedInKmh());
        // the better main tag read second gives class and speed; a maxspeed beats both
        tags(wtr, "railway", "rail", "highway", "primary");
        assertEquals(15, wtr.getClazz());
        assertEquals(70, wtr.getSpeedInKmh());
        // The maxspeed read between the two main tags still wins over the speed primary would
        // give.
        assertEquals(40, tags(wtr, "railway", "rail", "maxspeed", "40", "highway", "primary").getSpeedInKmh());
    }

    @Test
    public void nodeAndRelationClasses() {
        DefaultNodeTagResolver ntr = (DefaultNodeTagResolver) new DefaultNodeTagResolver().open(config);
        // Traffic signals give node class 1 and a valid node.
        assertEquals(1, tags(ntr, "highway", "traffic_signals", "name", "X").getClazz());
        assertTrue(ntr.isValid());
        assertEquals("X", ntr.getName());
        assertTrue(tags(ntr, "barrier", "gate").isBarrier());
        assertTrue(ntr.isValid());
        assertTrue(tags(ntr, "railway", "level_crossing").isLevelCrossing());
        // The barrier bit from the gate node before must not carry over.
        assertFalse(ntr.isBarrier());
        // A name alone does not make a node valid; its class stays 0.
        assertFalse(tags(ntr, "name", "Only a name").isValid());
        assertEquals(0, ntr.getClazz());

        DefaultRelationTagResolver rtr = (DefaultRelationTagResolver) new DefaultRelationTagResolver().open(config);
        // Restriction relations resolve whether type or restriction comes first.
        assertEquals(RelationTagResolver.CLAZZ_RESTRICTION_NO_LEFT_TURN,
                tags(rtr, "restriction", "no_left_turn", "type", "restriction").getClazz());
        assertEquals(RelationTagResolver.CLAZZ_RESTRICTION_ONLY_STRAIGHT_ON,
                tags(rtr, "type", "restriction", "restriction", "only_straight_on").getClazz());
        assertEquals(RelationTagResolver.CLAZZ_ROUTE_BICYCLE, tags(rtr, "type", "route", "route", "bicycle").getClazz());
        assertTrue(rtr.isValid());
        // A type the resolver has no class for leaves the relation invalid.
        assertFalse(tags(rtr, "type", "multipolygon").isValid());
        assertFalse(tags(rtr, "restriction", "no_left_turn").isValid()); // type missing
    }

    /** Tiler and Joiner agree on a node's tile by this id; the demo file crosses both borders. */
    @Test
    public void tileIdsAtBordersAndNegativeCoordinates() {
        // Tiles of 1 by 1 degree include their lower edge: n50e008 covers lat 50 up to below 51,
        // lon 8 up to below 9.
        int ne = Tile.getTileId(50.0, 8.0, 1, 1);
        assertEquals(ne, Tile.getTileId(50.9999999, 8.9999999, 1, 1));
        assertNotEquals(ne, Tile.getTileId(49.9999999, 8.0, 1, 1));
        assertNotEquals(ne, Tile.getTileId(50.0, 7.9999999, 1, 1));
        assertEquals("n50e008", Tile.getTileName(ne));
        // 49.996 and 7.996 fall to the tile below and to the left, named by its lower corner.
        assertEquals("n49e007", Tile.getTileName(Tile.getTileId(49.996, 7.996, 1, 1)));

        // Negative coordinates round down, not toward zero: -0.5 lies in the tile from -1 to 0,
        // named s01w001, which -1.0 shares and 0.0 does not.
        int sw = Tile.getTileId(-0.5, -0.5, 1, 1);
        assertEquals(sw, Tile.getTileId(-1.0, -1.0, 1, 1));
        assertNotEquals(sw, Tile.getTileId(0.0, -0.5, 1, 1));
        assertNotEquals(sw, Tile.getTileId(-0.5, 0.0, 1, 1));
        assertEquals("s01w001", Tile.getTileName(sw));

        // larger tiles are aligned on multiples of their size
        assertEquals(Tile.getTileId(50.0, 9.0, 2, 3), Tile.getTileId(51.9, 11.9, 2, 3));
        assertNotEquals(Tile.getTileId(50.0, 9.0, 2, 3), Tile.getTileId(49.9, 9.0, 2, 3));
        assertNotEquals(Tile.getTileId(50.0, 9.0, 2, 3), Tile.getTileId(50.0, 12.0, 2, 3));
    }
}
