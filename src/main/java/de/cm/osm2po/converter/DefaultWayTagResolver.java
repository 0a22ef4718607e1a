/*
 * Turns the tags of one way into a name, class, speed, one-way type and a bit mask of travel
 * modes, following rules from the configuration properties. open reads the flag list, which gives
 * each mode name a bit by its position, then the masks, then every allow, deny and tag entry into
 * one lookup map. For each way, onTags resets the per-way fields, each onTag updates them, and the
 * getters read the result. All per-way state lives in fields, so one way must be fully read before
 * onTags starts the next.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of a way tag resolver, driven by the
 * "allow", "deny" and "tag" entries of the configuration.
 */
public class DefaultWayTagResolver implements WayTagResolver {

	/**
	 * Maps each mode name to its position in flagList: "car,foot" gives car→0 and foot→1, which
	 * are the bit values 1 and 2.
	 */
	private Map<String, Integer> flags = new HashMap<String, Integer>();
	/**
	 * Keys starting with "allow." or "deny." hold Integer masks, and keys starting with "tag."
	 * hold Object[] main-tag params; onTag casts the value according to the prefix it looked up.
	 */
	private Map<String, Object> tagDesk = new HashMap<String, Object>();
	private int accessAllowedFlags;
	private int accessDeniedFlags;
	/**
	 * Lowest main-tag type level seen on the current way; MAX_VALUE means none yet, so the first
	 * main tag always applies.
	 */
	private int lastMainTypeLevel = Integer.MAX_VALUE;
	private int finalFlags;
	private int shuttleTrainFlags;
	
	private boolean maxSpeedOverwrites; 

	private String name;
	private byte clazz;
	private int oneWay;
	private boolean isRoundabout;
	private int kmh;
	private boolean isMaxSpeed;
	
	private static final String PREFIX_DENY = "deny";
	private static final String PREFIX_ALLOW = "allow";
	private static final String PREFIX_MAINTAG = "tag";
	
	public TagResolver open(Config config) {
		String myPrefix = config.getProps().getProperty("wayTagResolver.prefix", "wtr");		
		maxSpeedOverwrites = "true".equals(config.getProps().getProperty(myPrefix + ".maxSpeedOverrides", "true"));

		String[] strFlags = config.getProps().getProperty(myPrefix + ".flagList", "car").split(",");
		for (int i = 0; i < strFlags.length; i++) {
			flags.put(strFlags[i].trim(), i);
		}
		
		// -1 has every bit set, so isValid then accepts any non-zero flags.
		finalFlags = -1; // usable for ALL by default
		String strFinalFlags = config.getProps().getProperty(myPrefix + ".finalMask");
		if (strFinalFlags != null) {			
			finalFlags = flags2int(strFinalFlags);
		}

		String strShuttleTrainFlags = config.getProps().getProperty(myPrefix + ".shuttleTrainMask");
		if(strShuttleTrainFlags != null) {
			shuttleTrainFlags = flags2int(strShuttleTrainFlags);
		}
		
		int myNameLen = myPrefix.length();
		String prefixDeny = myPrefix + "." + PREFIX_DENY;
		String prefixAllow = myPrefix + "." + PREFIX_ALLOW;
		String prefixMainTag = myPrefix + "." + PREFIX_MAINTAG;
		String key, value, strKey;
		
		for (Map.Entry<Object, Object> entry : config.getProps().entrySet()) {
			key = (String) entry.getKey();
			value = (String) entry.getValue();

			if (key.startsWith(prefixAllow) || key.startsWith(prefixDeny)) {
				for (String k : multiplyKey(key)) {
					// Cutting off "wtr." leaves keys such as "allow.highway.track", which is the
					// form onTag builds for its lookups.
					strKey = k.substring(myNameLen + 1);
					tagDesk.put(strKey, flags2int(value));
				}
			}

			if (key.startsWith(prefixMainTag)) {
				for (String k : multiplyKey(key)) {
					strKey = k.substring(myNameLen + 1);
					tagDesk.put(strKey, mainTagParams2objArr(value));
				}
			}
		}
		return this;
	}
		
	/**
	 * Expands keys like "a.[b|c].d" into "a.b.d" and "a.c.d".
	 */
	private List<String> multiplyKey(String key) {
		// Works as a queue: each pass expands the first bracket group, and later groups are
		// expanded when the results come round again. "tag.highway.[primary|secondary]" gives two
		// keys.
		List<String> keyList = new ArrayList<String>();
		List<String> retList = new ArrayList<String>();
		keyList.add(key);
		
		while (!keyList.isEmpty()) {

			String k = keyList.remove(0);

			int pos1 = k.indexOf("[");
			if(-1 == pos1)  {
				retList.add(k);
				continue;
			}

			int pos2 = k.indexOf("]", pos1);
			String before = k.substring(0, pos1);
			String subst = k.substring(pos1 + 1, pos2);
			String after = k.substring(pos2 + 1);

			String[] tokens = subst.split("\\|");
			for (String t : tokens) {
				k = before + t.trim() + after;
				keyList.add(k);
			}
		}
		return retList;
	}

	/**
	 * Only index 3 is read as mode names; the others are plain integers, so "1,3,50,car|foot"
	 * gives [1, 3, 50, 3].
	 */
	private Object[] mainTagParams2objArr(String paramsCsv) {
		String[] params = paramsCsv.split(",");
		int paramsCount = params.length;
		Object[] objs = new Object[paramsCount];
		int objIntValue;
		for (int i = 0; i < paramsCount; i++) {
			objIntValue = 0;

			if (i == 3) {
				objIntValue = flags2int(params[i]);
			} else {
				objIntValue = Integer.valueOf(params[i].trim());
			}

			objs[i] = objIntValue;
		}
		return objs;
	}

	/**
	 * Converts a config string like "car|foot" to
	 * the corresponding integer mask like 2r110 = sum(2^i)
	 */
	private int flags2int(String flags) {
		// "$" gives a raw number, so "$8|car" is 8|1 = 9. A name not in flagList has no entry, and
		// unboxing that null throws.
		String[] strFlags = flags.split("\\|");
		int bits = 0;
		String strFlag;
		int bitVal;
		for (int i = 0; i < strFlags.length; i++) {
			strFlag = strFlags[i].trim();
			bitVal = 0;
			if (strFlag.startsWith("$")) {
				bitVal = Integer.valueOf(strFlag.substring(1).trim());
			} else {
				int bitPos = this.flags.get(strFlag);
				bitVal = 1 << bitPos;
			}
			bits |= bitVal;
		}
		return bits;
	}

	/**
	 * Resets every per-way field; the fields filled by open are kept.
	 */
	public void onTags(long entityId) {
		name = null;
		clazz = 0;
		oneWay = 0;
		kmh = 0;
		isMaxSpeed = false;
		isRoundabout = false;
		accessDeniedFlags = 0;
		accessAllowedFlags = 0;
		lastMainTypeLevel = Integer.MAX_VALUE;
	}
		
	public void onTag(String key, String value) {
		if ("name".equals(key)) {
			name = value;
		} else if ("ref".equals(key) && null == name) {
			name = value; // name has preference
		} else if ("oneway".equals(key)) {
			if ("yes".equals(value) || "1".equals(value) || "true".equals(value)) {
				oneWay = 1;
			} else if ("-1".equals(value) || "reverse".equals(value)) {
				oneWay = -1;
			} else if(value.startsWith("yes") || value.startsWith("true")) {
				oneWay = -2;
			}
		} else if(maxSpeedOverwrites && "maxspeed".equals(key)) {
			try {					
				String v  = value.trim().toLowerCase();
				boolean isMph = false;
				if(v.endsWith("mph")) {
					v = v.substring(0, v.length()-3).trim();
					isMph = true;
				} else if(v.endsWith("kmh")) {
					v = v.substring(0, v.length()-3).trim();
				}
				// "50 mph" gives 50 × 1.609344 = 80.47, which the compound assignment cuts to 80.
				// A non-numeric value such as "none" throws, leaves kmh as it was and keeps
				// isMaxSpeed false.
				kmh = Integer.parseInt(v);
				if(isMph) {
					kmh *= 1.609344;
				}
				isMaxSpeed = true;
			} catch(Exception ignore) { /* use default */ }
		} else {

			if ("junction".equals(key) && "roundabout".equals(value)) {
				isRoundabout = true;
			}

			// First ask for main params.
			String mapKey = PREFIX_MAINTAG + "." + key + "." + value;
			// The exact key.value entry wins, and the key-only entry serves as a fallback.
			Object[] mainParams = (Object[]) tagDesk.get(mapKey); // exact key and value?
			if (mainParams == null) {
				mapKey = PREFIX_MAINTAG + "." + key;
				mainParams = (Object[]) tagDesk.get(mapKey); // key only?
			}
			if (mainParams != null) {
				onMainTag(mainParams);
			}

			// Second ask for access allowed
			mapKey = "allow." + key + "." + value;
			Integer adFlags = (Integer) tagDesk.get(mapKey);
			if (adFlags == null) {
				mapKey = "allow." + key;
				adFlags = (Integer) tagDesk.get(mapKey);
			}
			if (adFlags != null) {
				accessAllowedFlags |= adFlags;
			}
			
			// Third ask for access denied (means just unset allowed bit)
			mapKey = "deny." + key + "." + value;
			adFlags = (Integer) tagDesk.get(mapKey);
			if (adFlags == null) {
				mapKey = "deny." + key;
				adFlags = (Integer) tagDesk.get(mapKey);
			}
			if (adFlags != null) {
				// Denied bits are kept apart and removed in getFlags, so a deny wins whatever the
				// order of the tags.
				accessDeniedFlags |= adFlags;
			}
		}
	}
	
	private void onMainTag(Object[] params) {
		int intVal;
		
		// params are:
		// (int)typeLevel, (byte)class, (int)kmh, (int)flags
		
		for (int i=0; i<params.length; i++) {
			// Params are read in order, so returning at index 0 drops the class, speed and flags
			// of a tag whose level is not lower. With levels 3 then 5, the second tag is ignored,
			// and an equal level is ignored too.
			intVal = (Integer) params[i];
			switch (i) {
				case 0:
					// ignore all type levels that are not better...
					if(intVal >= lastMainTypeLevel) {
						return;
					}					
					lastMainTypeLevel = intVal;
				break;
			
				case 1:  // class
					if(intVal > 0 && intVal < 127) {
						clazz = (byte) intVal;
					} else {
						// The exception leaves onTag, so a bad class in the config stops the way's
						// processing.
						throw new RuntimeException("Class must be a positive byte value between 1 and 127");
					}
				break;
	
				case 2:  // kmh
					// A parsed maxspeed is kept, else the better main tag's speed wins.
					if(!isMaxSpeed || 0 == kmh) {
						kmh = intVal;
					}
				break;
	
				case 3:  // flags
					accessAllowedFlags |= intVal;
				break;
			}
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

	public String getMeta() {
		return null;
	}

	public int getFlags() {
		// Allowed 0b11 with denied 0b10 gives 0b01.
		return accessAllowedFlags & ~accessDeniedFlags;
	}

	public byte getClazz() {
		return clazz;
	}

	public int getOneWayType() {
		// A roundabout with no oneway tag is stored as type 2, so later calls return 2 as well.
		if (0 == oneWay && isRoundabout) {
			oneWay = 2;
		}
		return oneWay;
	}
	
	public boolean isValid() {
		// A main tag must have set a class, and at least one usable mode must fall inside
		// finalFlags.
		return (clazz != 0) // has class
		 && (finalFlags & getFlags()) != 0; // has tags for usable modes
	}

	public int getSpeedInKmh() {
		return kmh;
	}

	public boolean isShuttleTrain() {
		// Every bit of the shuttle mask must be present; an unset mask (0) always gives false.
		return (shuttleTrainFlags != 0) && ((getFlags() & shuttleTrainFlags) == shuttleTrainFlags);
	}

	public boolean isRoundabout() {
		return isRoundabout;
	}
	
}
