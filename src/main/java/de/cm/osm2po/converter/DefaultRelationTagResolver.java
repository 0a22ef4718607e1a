/*
 * Collects the type, restriction, route and name tags of one relation and derives a class byte
 * from them; the class alone decides validity. The tiling step resets the fields with onTags,
 * feeds each tag through onTag and then reads the getters. The class is not stored: it is worked
 * out anew on each getClazz or isValid call.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * Default implementation of a relation tag resolver. A type=restriction relation gets the
 * CLAZZ_RESTRICTION_* class of its restriction tag, a type=route relation the CLAZZ_ROUTE_* class
 * of its route tag; any other relation is not valid.
 */
public class DefaultRelationTagResolver implements RelationTagResolver {

	private String type;
	private String restriction;
	private String route;
	private String name;

	public TagResolver open(Config config) {
		return this;
	}

	/**
	 * Resetting keeps one relation's tags from leaking into the next.
	 */
	public void onTags(long entityId) {
		type = null;
		restriction = null;
		route = null;
		name = null;
	}

	/**
	 * A repeated key keeps its last value; every other key is ignored.
	 */
	public void onTag(String key, String value) {
		if ("type".equals(key)) {
			type = value;
		} else if ("restriction".equals(key)) {
			restriction = value;
		} else if ("route".equals(key)) {
			route = value;
		} else if ("name".equals(key)) {
			name = value;
		}
	}

	public void onTagsComplete() {
		// ignore per callback
	}

	public void close() {
		// ignore in this module here
	}

	public String getName() {
		return name;
	}

	/**
	 * No flags are derived from relation tags.
	 */
	public int getFlags() {
		return 0;
	}

	public byte getClazz() {
		// A type=restriction relation is judged by its restriction tag only, even if it also has a
		// route tag. For example, restriction=no_u_turn yields CLAZZ_RESTRICTION_NO_U_TURN. A
		// missing or unlisted value such as no_parking leaves the switch and returns 0.
		if ("restriction".equals(type) && restriction != null) {
			switch (restriction) {
				case "no_left_turn": return CLAZZ_RESTRICTION_NO_LEFT_TURN;
				case "only_left_turn": return CLAZZ_RESTRICTION_ONLY_LEFT_TURN;
				case "no_right_turn": return CLAZZ_RESTRICTION_NO_RIGHT_TURN;
				case "only_right_turn": return CLAZZ_RESTRICTION_ONLY_RIGHT_TURN;
				case "no_straight_on": return CLAZZ_RESTRICTION_NO_STRAIGHT_ON;
				case "only_straight_on": return CLAZZ_RESTRICTION_ONLY_STRAIGHT_ON;
				case "no_u_turn": return CLAZZ_RESTRICTION_NO_U_TURN;
				case "no_entry": return CLAZZ_RESTRICTION_NO_ENTRY;
				case "no_exit": return CLAZZ_RESTRICTION_NO_EXIT;
			}
		} else if ("route".equals(type) && route != null) {
			switch (route) {
				case "road": return CLAZZ_ROUTE_ROAD;
				case "hiking": return CLAZZ_ROUTE_HIKING;
				case "bicycle": return CLAZZ_ROUTE_BICYCLE;
				case "mtb": return CLAZZ_ROUTE_MTB;
				case "ski": return CLAZZ_ROUTE_SKI;
				case "horse": return CLAZZ_ROUTE_HORSE;
				case "bus": return CLAZZ_ROUTE_BUS;
				case "train": return CLAZZ_ROUTE_TRAIN;
				case "subway": return CLAZZ_ROUTE_SUBWAY;
				case "tram": return CLAZZ_ROUTE_TRAM;
				case "ferry": return CLAZZ_ROUTE_FERRY;
			}
		}
		return 0;
	}

	/**
	 * Calls getClazz again, so a relation is invalid exactly when its class is 0.
	 */
	public boolean isValid() {
		return getClazz() != 0;
	}
}
