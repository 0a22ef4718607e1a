package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.SegmentedWay;

/**
 * Interface for a class that plugs itself into the graph building process
 * and intercepts the generation at a very low level.
 */
public interface GraphBuildInterceptor {	
	
	void open(Config config);
	
	void close();
	
	void setWay(SegmentedWay way);
	
	/**
	 * Flags and speed are queried per segment and direction, not once per way.
	 */
	int getFlags(int segmentIdx, boolean reverse);

	int getKmh(int segmentIdx, boolean reverse);	
}
