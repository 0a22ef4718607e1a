/*
 * Contract for a pluggable hook that receives the Config, Way objects and a close call.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

public interface JoinInterceptor {
	
	public void open(Config config);
	
	public void close();
	
	public boolean write(Way way);

}
