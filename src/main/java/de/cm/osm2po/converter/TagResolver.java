package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * Turns the tags of one OSM element into class, name and flags. The tiling step calls
 * onTags(id), then onTag(key, value) per tag, then onTagsComplete() before it reads the getters.
 */
public interface TagResolver {

	TagResolver open(Config config);

	void onTags(long entityId);

	void onTag(String key, String value);

	void onTagsComplete();

	void close();

	String getName();

	int getFlags();

	byte getClazz();

	boolean isValid();
}
