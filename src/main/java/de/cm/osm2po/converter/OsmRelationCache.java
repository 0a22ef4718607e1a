/*
 * Caches OSM relations so they can be looked up later by node id or by way id. Turn restrictions
 * are written as records of from, to and clazz into one in-memory store, and their via node id is
 * mapped to each record's offset in a bag. Route relations are written as records of clazz, flags
 * and name into a second store, and each way member adds one entry to three parallel arrays of way
 * id, record offset and role. sort orders the two keyed indexes, and the lookups read back records
 * in the same field order they were written.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Route;
import de.cm.osm2po.primitives.ByteArray;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarString;

public class OsmRelationCache {
	
	/**
	 * Maps a via node id to the offsets of its restriction records; getAll returns several offsets
	 * when one node carries several restrictions.
	 */
	private LongIntBag nodeRestrictionBag = new LongIntBag();
	private RandomAccess nodeResctrictionCache = new RandomAccessMemory();
	
	/**
	 * Parallel per-member arrays: position i holds the role, the route record offset and the way
	 * id of one way member, and add pushes to all three together so they stay equal in length.
	 */
	private ByteArray wayRelRoles = new ByteArray();
	private IntArray wayRelIdxs = new IntArray(wayRelRoles);
	private LongArray wayIds = new LongArray(wayRelIdxs); 
	private RandomAccess wayRelationsCache = new RandomAccessMemory();
	
	public void clear() {
		nodeResctrictionCache.clear();
		wayRelationsCache.clear();
		nodeRestrictionBag.clear();
		wayIds.clear();
		wayRelIdxs.clear();
		wayRelRoles.clear();
	}
	
	/**
	 * To sort.
	 */
	public void sort() {
		nodeRestrictionBag.sort();
		wayIds.sort();
	}
	
	public boolean add(OsmRelation osmRelation) {
		// Restrictions are tried first, so a relation that also yields a route is stored only as a
		// restriction.
		Restriction restriction = Restriction.nodeRestrictionFromOsmRelation(osmRelation);
		if (restriction != null) {
			// The via id is not written into the record because it is the bag key;
			// lookupRestrictions passes it back in as the via.
			int idx = (int)nodeResctrictionCache.getWriteIndex();
			nodeResctrictionCache.writeLong(restriction.getFrom());
			nodeResctrictionCache.writeLong(restriction.getTo());
			nodeResctrictionCache.writeByte(restriction.getClazz());
			nodeRestrictionBag.add(restriction.getVia(), idx);
			return true;
		}
		Route route = Route.wayRouteFromOsmRelation(osmRelation); 
		if (route != null) {
			// The role is kept per member rather than in the record, because one route record is
			// shared by every way it contains.
			int idx = (int)wayRelationsCache.getWriteIndex();
			wayRelationsCache.writeByte(route.getClazz());
			wayRelationsCache.writeInt(route.getFlags());
			route.getName().writeToStream(wayRelationsCache);
			for (OsmRelation.Member member : osmRelation.getMembers()) {
				// member type 2 = way
				if (2 == member.getType()) {
					wayIds.push(member.getRef());					wayRelIdxs.push(idx);
					wayRelRoles.push(member.getRole());
				}
			}
			return true;
		}
		// Neither a restriction nor a route, so nothing was stored.
		return false;
	}
	
	/**
	 * To query the restrictions for a given ID of a node.
	 * @param key
	 * @return null, if no restriction was found.
	 */
	public Restriction[] lookupRestrictions(long key) {

		// For example, a node with two restrictions yields two offsets and so two Restriction
		// objects, each rebuilt with key as its via.
		int[] idxs = nodeRestrictionBag.getAll(key);
		if (null == idxs) {
			return null;
		}
		
		Restriction[] nodeRestrictions = new Restriction[idxs.length];

		for (int i=0; i<idxs.length; i++) {
			nodeResctrictionCache.setReadIndex(idxs[i]);
			long from = nodeResctrictionCache.readLong();
			long to = nodeResctrictionCache.readLong();
			byte clazz = nodeResctrictionCache.readByte();
			nodeRestrictions[i] = new Restriction(from, key, to, clazz);
		}
				
		return nodeRestrictions;
	}
	
	
	public Route[] lookupWayRoutes(long key) {
		
		// The returned positions index wayIds and are used unchanged as positions in wayRelIdxs
		// and wayRelRoles.
		int[] idxs = wayIds.searchAll(key);
		if (null == idxs) {
			return null;
		}
		
		Route[] routes = new Route[idxs.length];
		
		for (int i=0; i<idxs.length; i++) {
			int idx = wayRelIdxs.get(idxs[i]);
			wayRelationsCache.setReadIndex(idx);
			byte clazz = wayRelationsCache.readByte();
			// Reading the role from its array between record reads does not move the record's read
			// index, so flags and name still follow clazz.
			byte role = wayRelRoles.get(idxs[i]);
			int flags = wayRelationsCache.readInt();
			VarString name = (VarString)(new VarString().readFromStream(wayRelationsCache));
			routes[i] = new Route(clazz, role, flags, name);
		}
		
		return routes;
	}
}
