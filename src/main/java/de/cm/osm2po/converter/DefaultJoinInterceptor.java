/*
 * Accepts every way handed to it: write returns true each time, and open and close do nothing.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Lets every way through.
 */
public class DefaultJoinInterceptor implements JoinInterceptor {

	public void open(Config config) {
	}

	public void close() {
	}

	public boolean write(Way way) {
		return true;
	}
}
