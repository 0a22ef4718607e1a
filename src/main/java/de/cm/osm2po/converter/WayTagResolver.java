package de.cm.osm2po.converter;

/**
 * Way specific results on top of TagResolver.
 */
public interface WayTagResolver extends TagResolver {

	/**
	 * 0 = two-way, -1 = one-way against the node order, any other value = one-way.
	 */
	int getOneWayType();

	int getSpeedInKmh();

	boolean isShuttleTrain();

	boolean isRoundabout();
}
