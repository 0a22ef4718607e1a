/*
 * Step run after conversion with the configuration and a map id; it may throw any exception.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

public interface PostProcessor {

	public void run(Config config, int mapId) throws Exception;
}
