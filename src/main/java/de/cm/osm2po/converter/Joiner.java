package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongSet;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Reads the raw ways once per cached tile list and resolves their node refs against those tiles.
 * Ways whose nodes all lie in one tile go to that tile's file; ways that cross a tile border go
 * once into the shared file.
 */
public class Joiner {

	public final static String WAY_FILENAME_SHARED = "jw_shared.2po";
	/**
	 * Resolve states are bit flags OR-ed together by resolveWay; 0 means a node ref was not found.
	 */
	private final static int WAY_UNRESOLVED = 0;
	private final static int WAY_RESOLVED = 1;
	private final static int WAY_IN_TILE = 2;
	private final static int WAY_IN_BUFFER = 4;
	
	private TileManager tileManager;
	private OsmRelationCache osmRelationCache;
	private JoinInterceptor joinInterceptor;
	private Config config;
	private Log log;
	private File workDir;
	private int tileSizeY;
	private int tileSizeX;
	private boolean singleTileMode;
	private int nWaysSharedTotal;
	private int nWaysSharedNodesTotal;
	/**
	 * Set only by the exact property value "true"; any other value leaves rescue mode off.
	 */
	private boolean rescueTileSize;

	
	public Joiner (Config config) {
		try {
			this.config = config;
			log = config.getLog();
			workDir = config.getWorkDir();
			tileManager = new TileManager(config).readFromFile();
			tileSizeY = tileManager.getTileSizeY();
			tileSizeX = tileManager.getTileSizeX();
			singleTileMode = tileManager.isSingleTileMode();
			// Any failure here, including the interceptor class lookup, is rethrown unchecked.
			joinInterceptor = config.getJoinInterceptorClass().newInstance();
			rescueTileSize = "true".equals(config.getProps().getProperty("fixTileSize", "false"));
		} catch (Exception ex) {
			throw new RuntimeException (ex);
		}
	}
	
	public TileManager getTileManager() {
		return tileManager;
	}
	
	
	/**
	 * Load all relations from tr_raw.2po to cache for fast access
	 */
	private void cacheOsmRelations() {
		File relationsFile = new File(workDir, "tr_raw.2po");
		
		// Collected before loading so the logged memory figure reflects the cache.
		System.gc();
		log.info ("Caching relations from " + relationsFile.getName() + " - " + Utils.MB());
		InStream inStream = new InStreamDisk(relationsFile);
		byte varType = inStream.readByte();
		// The first byte names the record type; any other type aborts before parsing.
		if (VarTypeDesk.typeIdOf(OsmRelation.class) != varType)
			throw new RuntimeException("Unexpected VarType "+varType+" in " + relationsFile.getAbsolutePath());
		long n = 0;
		long nRels = tileManager.getNumberOfRelations();
		while (!inStream.isEof()) {
			OsmRelation osmRelation = new OsmRelation();
			osmRelation.readFromStream(inStream);
			if (osmRelationCache.add(osmRelation)) {
				// if relation is accepted
				n++;
				if (n % 100000 == 0)
					log.progress(Utils.DF(n) + " of " + Utils.DF(nRels) + " relations cached - " + Utils.MB());
			}
		}
		log.info (Utils.DF(n) + " of " + Utils.DF(nRels) + " relations cached - " + Utils.MB());
		inStream.close();
		// Sorted once, after every relation is added; the lookups in resolveWay run only later.
		osmRelationCache.sort();
	}
	
	/**
	 * start joining 
	 */
	public void run() {
		joinInterceptor.open(config);
		// Init
		Way way = new Way();
		File osmWayFile = new File(workDir, "tw_raw.2po");
		long nWaysTotal = tileManager.getNumberOfWays();
		long nWaysTiledTotal = 0;
		nWaysSharedNodesTotal = 0;
		nWaysSharedTotal = 0;
		// Holds at most 100 candidate tiles for one way within a single cached tile list.
		Tile[] relevantTiles = new Tile[100];
		int nRelevantTiles = 0;
		File sharedWayFile = new File(workDir, WAY_FILENAME_SHARED);
		OutStream sharedWaysOutStream = new OutStreamDisk(sharedWayFile);
		sharedWaysOutStream.writeByte(VarTypeDesk.typeIdOf(Way.class));
		// Initial capacity is 1 in 50 ways, e.g. 5,000,000 ways give 100,000 slots.
		LongSet sharedWaysIdSet = new LongSet((int) (nWaysTotal / 50));
		log.debug("Capacity for Shared Ids is " + Utils.DF(sharedWaysIdSet.getCapacity()));
		osmRelationCache = new OsmRelationCache();
		// Relations must be cached before the loop, because resolveWay looks up restrictions and
		// routes in it.
		cacheOsmRelations();
		// Ways in TileSize+0.0x° must be rescued in a second run
		// with a popped up TileSize
		int nOrphanedWays = 0;
		// list of ways which could not be resolved
		LongSet orphanedWaysIdSet = rescueTileSize ? new LongSet(1024) : null;
		// temp. file containing the OSM raw data of orphaned ways
		File orphanedWaysTempFile = Utils.createTmpFile(config.getWorkDir());
		OutStream orphanedWaysOutStream = new OutStreamDisk(orphanedWaysTempFile);
		
		//-----------
		// Main Loop
		//-----------
		// iterate through all cached tile lists
		for (List<Tile> cachedTileList: tileManager) {
			// open the tiled ways files of the current tile list
			openTiledWaysFiles(cachedTileList);
			InStream osmWaysInStream = new InStreamDisk(osmWayFile);
			// Skips the type byte without checking it.
			osmWaysInStream.readByte();
			long nWaysRead = 0;
			long nWaysTiled = 0;
			long nWaysShared = 0;
			// iterate through all OsmWays of source file
			while (!osmWaysInStream.isEof()) {
				// read OsmWay into Way
				way.readFromOsmWayStream(osmWaysInStream);
				// skip duplicates 
				if (sharedWaysIdSet.contains(way.getId())) continue;
				// look for possible tiles containing firstNode of current way
				nRelevantTiles = 0;
				// Candidate tiles are chosen by the first node only; the other nodes may fall into
				// a tile's buffer.
				long firstRef = way.getRef(0);
				for (Tile tile : cachedTileList)
					if (tile.containsNode(firstRef))
						relevantTiles[nRelevantTiles++] = tile;
				// resolve nodes 
				if (nRelevantTiles > 0) {
					for (int tileIdx = 0; tileIdx < nRelevantTiles; tileIdx++) {
						Tile tile = relevantTiles[tileIdx];
						// The way's node and route arrays are replaced on each successful resolve.
						int WAY_RESOLVE_STATE = resolveWay(way, tile);
						boolean isWayInBuffer = (WAY_RESOLVE_STATE & WAY_IN_BUFFER) != 0;
						boolean isWayInTile = (WAY_RESOLVE_STATE & WAY_IN_TILE) != 0;
						boolean isWayResolved = (WAY_RESOLVE_STATE & WAY_RESOLVED) != 0;
						// check if all nodes are found
						if (isWayResolved) {
							// If the way is resolved but not in the tile, every node lies in the
							// buffer, so the next candidate tile is tried.
							if (isWayInTile) {
								// it's an orphaned way rescued by another tile
								if (rescueTileSize && isWayInBuffer) {
									// A way orphaned in one tile but resolved as shared by another
									// no longer needs rescue.
									orphanedWaysIdSet.remove(way.getId());
								}
								boolean mayWrite = joinInterceptor.write(way);
								// yepp, append way into current tile and mark as processed.
								if (mayWrite) {
									int nNodes = way.getRefsSize();
									// The way crosses a border. It is written once to the shared
									// file, and its id makes later tile lists skip it.
									if (isWayInBuffer) {
										// it's a shared way!
										sharedWaysIdSet.add(way.getId());
										way.writeToStream(sharedWaysOutStream);
										nWaysShared++;
										nWaysSharedTotal++;
										nWaysSharedNodesTotal += nNodes;
										// it's definitively not tiled so we can break here 
										break;
									} else {
										// it's a clean tiled way
										nWaysTiled++;
										nWaysTiledTotal++;
										way.writeToStream(tile.getOutStreamDisk());
										tile.incTiledWaysCounter();
										tile.incTiledWaysNodesCounter(nNodes);
									}									
								}
								// no more checks 
								break;
							}
						} else {
							// Some nodes are in this tile but others are missing. The same way can
							// be counted and written here once per tile that orphans it.
							if (isWayInTile) {
								// unresolvable way in the actual tile
								nOrphanedWays++;
								if (rescueTileSize) {
									orphanedWaysIdSet.add(way.getId());
									way.writeToOsmWayStream(orphanedWaysOutStream);
								}
							}
						}
					}
				}
				nWaysRead++;
				if (nWaysRead%100000 == 0)
					log.progress(Utils.DF(nWaysRead) 
							+ " of " + Utils.DF(nWaysTotal) 
							+ " ways read, "+Utils.DF(nWaysTiled+nWaysShared) + " written");
			}
			log.info(Utils.DF(nWaysRead) 
					+ " of " + Utils.DF(nWaysTotal) 
					+ " ways read, "+Utils.DF(nWaysTiled+nWaysShared) + " written"
					+ "\nTotal " + Utils.DF(nWaysTiledTotal) + " tiled, " + Utils.DF(nWaysSharedTotal) + " shared");
			osmWaysInStream.close();
			// close the tiled ways files of the current tile list
			closeTiledWaysFiles(cachedTileList);
		}
		
		// calc total number of resolved ways
		orphanedWaysOutStream.close();
		// Ways rejected by the interceptor are not counted, so they also show up as unresolved
		// here.
		long nWaysResolved = nWaysTiledTotal + nWaysSharedTotal;
		if (nWaysResolved < nWaysTotal) {
			log.warn("" + Utils.DF(nWaysResolved) + " of " + Utils.DF(nWaysTotal) + " ways resolved.\n"
					+ Utils.DF(nWaysTotal - nWaysResolved) + " of " + Utils.DF(nOrphanedWays) + " could not be rescued by other tiles\n"
					+ "increase [tileSize] and/or set [fixTileSize=true]");
			// process orphaned ways from temp. file
			if (rescueTileSize) {
				log.info("Starting RescueMode at " + new Date().toString());
				log.debug("for WayIds: " + Arrays.toString(orphanedWaysIdSet.getKeys()));
				// The orphan file must be closed first. The shared stream stays open so rescued
				// ways append to it.
				int nRescued = rescueOrphanedWays(orphanedWaysTempFile, orphanedWaysIdSet, sharedWaysOutStream);
				log.info(Utils.DF(nRescued) + " Ways could be rescued");
			}
		}
		// delete list of orphaned ways
		orphanedWaysTempFile.delete();
		sharedWaysOutStream.close();
		// close interceptor
		joinInterceptor.close();
		// Set after the rescue so the totals include rescued ways.
		tileManager.setNumberOfSharedWays(nWaysSharedTotal);
		tileManager.setNumberOfSharedWaysNodes(nWaysSharedNodesTotal);
		tileManager.writeToFile();
	}
	
	
	
	/**
	 * Returns WAY_UNRESOLVED at the first missing node, discarding earlier flags. Node changes
	 * made before that return stay on the tile's nodes.
	 */
	private int resolveWay (Way way, Tile tile) {
		int WAY_RESOLVE_STATE = WAY_UNRESOLVED;
		int refsSize = way.getRefsSize();
		Node[] nodes = new Node[refsSize];
		// put fetched nodes in a new array
		for (int refIdx = 0; refIdx < refsSize; refIdx++) {
			long ref = way.getRef(refIdx);
			// search node in current tiles
			Node nd = tile.lookupNode(ref);
			if (null == nd)
				return WAY_RESOLVE_STATE;
			if (nd.isLevelCrossing() && way.isShuttleTrain())
				nd.raiseLevel(1);
			if (nd.isBarrier()) {
				// mark barrier in the highest clazz bit
				nd.setClazz((byte) (nd.getClazz()|0x80));
			}
			nodes[refIdx] = nd;
			if (singleTileMode) {
				// In single tile mode every node counts as in the tile, so the buffer flag is
				// never set.
				WAY_RESOLVE_STATE = WAY_IN_TILE;
			} else {
				int tileId = Tile.getTileId(nd.getLat(), nd.getLon(), tileSizeY, tileSizeX);
				if (tileId == tile.getId()) {
					// nd is in tile
					WAY_RESOLVE_STATE |= WAY_IN_TILE;
				} else {
					// nd is in buffer
					WAY_RESOLVE_STATE |= WAY_IN_BUFFER;
				}
			}
		}
		// all nodes found, way is resolved
		WAY_RESOLVE_STATE |= WAY_RESOLVED;
		// Restrictions and routes are attached only once all nodes were found.
		for (int i=0; i<nodes.length; i++) {
			Node nd = nodes[i];
			// add _possible_ restrictions 
			nd.setRestrictions(osmRelationCache.lookupRestrictions(nd.getId()));
		}
		// add nodes to way
		way.setNodes(nodes);
		
		// attach the routes of this way
		way.setRoutes(osmRelationCache.lookupWayRoutes(way.getId()));
		return WAY_RESOLVE_STATE;
	}
	
	
	
	
	/**
	 * Works in two passes over the orphan file. The first builds one tile from the refs of still
	 * orphaned ways; the second resolves those ways against it.
	 */
	private int rescueOrphanedWays(
			File orphanedWaysFile,
			LongSet orphanedWaysIdSet, 
			OutStream waysOutStream) {
		// list collecting all NodeRefs of an orphaned way 
		LongArray ndRefIds = new LongArray();
		// read through raw data from osm ways and collect all 
		// node refs of orphaned ways
		InStream inStream = new InStreamDisk(orphanedWaysFile);
		OsmWay osmWay = new OsmWay();
		while (!inStream.isEof()) {
			osmWay.readFromStream(inStream);
			// check if it's an orphaned OsmWay
			if (orphanedWaysIdSet.contains(osmWay.getId())) {
				// collect all NodeRefs of that way
				int nRefs = osmWay.getRefsSize();
				for (int i=0; i<nRefs; i++) {
					ndRefIds.push(osmWay.getRef(i));
				}
			}
		}
		inStream.close();
		// create one tile big enough to hold all relevant nodes from OSM raw data dump
		Tile tile = tileManager.createTileFromNodeIds(ndRefIds);
		// now try to resolve orphaned ways with that tile
		int nRescued = 0;
		Way way = new Way();
		InStream waysInStream = new InStreamDisk(orphanedWaysFile);
		while (!waysInStream.isEof()) {
			way.readFromOsmWayStream(waysInStream);
			// The file may hold the same way several times. Removing the id after the first rescue
			// skips the copies.
			if (orphanedWaysIdSet.contains(way.getId())) {
				int WAY_RESOLVE_STATE = resolveWay(way, tile);
				boolean isWayInBuffer = (WAY_RESOLVE_STATE & WAY_IN_BUFFER) != 0;
				boolean isWayResolved = (WAY_RESOLVE_STATE & WAY_RESOLVED) != 0;
				if (isWayResolved) {
					// Only ways flagged as in the buffer are written, and they all go to the
					// shared file.
					if (isWayInBuffer) {
						way.writeToStream(waysOutStream);
						nRescued++;
						orphanedWaysIdSet.remove(way.getId());
						nWaysSharedTotal++;						
						nWaysSharedNodesTotal += way.getRefsSize();
					} else {
						log.error("Rescued Way " + way.getId() + " is not shared.");
					}
				} else {
					log.error("Could not rescue Way " + way.getId());
				}
			}
		}
		waysInStream.close();
		return nRescued;
	}
	
	
	public void close() {
		osmRelationCache.clear();
	}

	private void openTiledWaysFiles(List<Tile> tileList) {
		for (Tile tile: tileList) {
			File tiledWayFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
			tile.setOutStreamDisk(new OutStreamDisk(tiledWayFile));
			tile.getOutStreamDisk().writeByte(VarTypeDesk.typeIdOf(Way.class));
			tile.resetTiledWaysCounter();			
		}
	}

	private void closeTiledWaysFiles(List<Tile> tileList) {
		for (Tile tile: tileList) {
			if (tile.getOutStreamDisk() != null)
				tile.getOutStreamDisk().close();
		}
	}
	
	
}
