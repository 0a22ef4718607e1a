package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.util.Properties;

/**
 * Default implementation of a node tag resolver, driven by the "ntr.tag", "ntr.barrier" and
 * "ntr.levelCrossing" entries of the configuration, e.g.
 * <pre>
 * ntr.tag.highway.traffic_signals = 1      (node class, named by nodeClazz.1.name)
 * ntr.barrier.barrier = true               (any value of the key)
 * ntr.barrier.barrier.no = false           (key and value win over the key alone)
 * ntr.levelCrossing.railway.level_crossing = true
 * </pre>
 */
public class DefaultNodeTagResolver implements NodeTagResolver {

	private static final String PREFIX_CLAZZ = "ntr.tag";
	private static final String PREFIX_BARRIER = "ntr.barrier";
	private static final String PREFIX_LEVEL_CROSSING = "ntr.levelCrossing";

	private Properties props;

	private String name;
	private byte clazz;
	private boolean barrier;
	private boolean levelCrossing;

	public TagResolver open(Config config) {
		props = config.getProps();
		return this;
	}

	/**
	 * The rule for "kind.key.value", else the one for "kind.key", else null.
	 */
	private String lookup(String kind, String key, String value) {
		String rule = props.getProperty(kind + "." + key + "." + value);
		if (null == rule) {
			rule = props.getProperty(kind + "." + key);
		}
		return null == rule ? null : rule.trim();
	}

	public void onTags(long entityId) {
		name = null;
		clazz = 0;
		barrier = false;
		levelCrossing = false;
	}

	public void onTag(String key, String value) {
		if ("name".equals(key)) {
			name = value;
		}
		String rule = lookup(PREFIX_CLAZZ, key, value);
		if (rule != null) {
			clazz = Byte.parseByte(rule);
		}
		rule = lookup(PREFIX_BARRIER, key, value);
		if (rule != null) {
			barrier = "true".equals(rule);
		}
		rule = lookup(PREFIX_LEVEL_CROSSING, key, value);
		if (rule != null) {
			levelCrossing = "true".equals(rule);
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

	public int getFlags() {
		return 0;
	}

	public byte getClazz() {
		return clazz;
	}

	/**
	 * True when the node carries more than its coordinate: a class, a barrier or a level crossing.
	 */
	public boolean isValid() {
		return clazz != 0 || barrier || levelCrossing;
	}

	public boolean isBarrier() {
		return barrier;
	}

	public boolean isLevelCrossing() {
		return levelCrossing;
	}
}
