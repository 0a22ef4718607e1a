package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.SegmentedWay;

/**
 * Gives every edge the speed and flags of its way, the same in both directions.
 */
public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {

	private SegmentedWay way;

	public void open(Config config) {
	}

	public void close() {
	}

	public void setWay(SegmentedWay way) {
		this.way = way;
	}

	public int getFlags(int segmentIdx, boolean reverse) {
		return way.getFlags();
	}

	public int getKmh(int segmentIdx, boolean reverse) {
		return way.getKmh();
	}
}
