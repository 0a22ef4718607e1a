/*
 * Extends TagResolver with class codes for relations: route kinds take -1 to -11 and turn
 * restrictions -101 to -111, each group bounded by a HI and LO pair.
 */
package de.cm.osm2po.converter;

public interface RelationTagResolver extends TagResolver {

    byte CLAZZ_ROUTE_ROAD = -1;
    byte CLAZZ_ROUTE_HIKING = -2;
    byte CLAZZ_ROUTE_BICYCLE = -3;
    byte CLAZZ_ROUTE_MTB = -4;
    byte CLAZZ_ROUTE_SKI = -5;
    byte CLAZZ_ROUTE_HORSE = -6;
    byte CLAZZ_ROUTE_BUS = -7;
    byte CLAZZ_ROUTE_TRAIN = -8;
    byte CLAZZ_ROUTE_SUBWAY = -9;
    byte CLAZZ_ROUTE_TRAM = -10;
    byte CLAZZ_ROUTE_FERRY = -11;

    /**
     * HI is the value nearest zero, so a code c is a route class when LO <= c <= HI; for example
     * -5 (ski) qualifies and -101 does not.
     */
    byte CLAZZ_ROUTE_RANGE_HI = CLAZZ_ROUTE_ROAD;
    byte CLAZZ_ROUTE_RANGE_LO = CLAZZ_ROUTE_FERRY;

    byte CLAZZ_RESTRICTION_NO_LEFT_TURN = -101;
    byte CLAZZ_RESTRICTION_ONLY_LEFT_TURN = -102;
    byte CLAZZ_RESTRICTION_NO_RIGHT_TURN = -103;
    byte CLAZZ_RESTRICTION_ONLY_RIGHT_TURN = -104;
    byte CLAZZ_RESTRICTION_NO_STRAIGHT_ON = -105;
    byte CLAZZ_RESTRICTION_ONLY_STRAIGHT_ON = -106;
    byte CLAZZ_RESTRICTION_NO_U_TURN = -107;
    byte CLAZZ_RESTRICTION_NO_ENTRY = -109;
    byte CLAZZ_RESTRICTION_NO_EXIT = -111;

    /**
     * A range test on these bounds also accepts -108 and -110, which have no named constant.
     */
    byte CLAZZ_RESTRICTION_RANGE_HI = CLAZZ_RESTRICTION_NO_LEFT_TURN;
    byte CLAZZ_RESTRICTION_RANGE_LO = CLAZZ_RESTRICTION_NO_EXIT;
}
