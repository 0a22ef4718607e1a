/*
 * Splits ways into segments that run between vertices, and writes the segments and vertices to two
 * files in the work directory. run first caches every node of the shared ways file; then, tile by
 * tile, it caches that tile's nodes, segments its ways and flushes its vertices; last, it segments
 * the shared ways and flushes the shared vertices. Vertex and segment ids come from two counters
 * that run across all tiles, so each id is used once and numbering starts at 1. When segments are
 * cut, their ids replace way ids in vertex restrictions. An optional pass then renumbers vertices
 * in quad-tile order.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.LongVarHashMap;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Based on ways it collects unique Vertices ( junctions ) from
 * highway nodes and builds a list of WaySegments out of the remaining
 * nodes. Each WaySegments has a start and end Vertex.
 */
public class Segmenter {

	public static final String SEGMENTS_FILENAME = "sw_all.2po";
	public static final String VERTICES_FILENAME = "sv_all.2po";

	private Log log;
	private File workDir;

	private TileManager tileManager;

	/**
	 * Indexed by class byte; the constructor fills only positive keys, since a negative byte
	 * cannot index the array.
	 */
	private String[] nodeClazzes = new String[128];
	private boolean[] excludedWayClazzes = new boolean[128];

	private boolean useQuadTileOrder;

	/**
	 * Vertices of nodes in shared ways; it lives for the whole run because every tile pass looks
	 * it up first.
	 */
	private LongVarHashMap sharedVertexMap;
	/**
	 * Vertices of the current tile only; it is rebuilt by each assignVertexIds(tile) and cleared
	 * once that tile's vertices are written.
	 */
	private LongVarHashMap tiledVertexMap;

	/**
	 * Scratch array reused across ways by segmentize; only a trimmed copy leaves the method.
	 */
	private WaySegment[] segmentsBuffer = new WaySegment[1000];

	/**
	 * Pre-incremented before use, so the first id is 1 and 0 can mean "node cached but not yet a
	 * vertex".
	 */
	private int nextVertexId;
	private int nextSegmentId;

	public Segmenter(Config config) {

		log = config.getLog();
		workDir = config.getWorkDir();

		tileManager = new TileManager(config).readFromFile();
		
		for ( Map.Entry<Byte, String> entry : config.getNodeClazzes().entrySet() ) {
			if ( entry.getKey() > 0 ) {
				nodeClazzes[entry.getKey()] = entry.getValue();
			}
		}
		
		for(Byte b : config.getExcludedWayClazzes()) {
			excludedWayClazzes[b] = true;
		}
		
		useQuadTileOrder = "true".equals(config.getProps().getProperty("useQuadTileOrder", "false"));
	}

	public void close() {
		sharedVertexMap.clear();
	}

	public void run() {
	
		File segmentsOutFile = new File(workDir, SEGMENTS_FILENAME);
		OutStream segmentsOutStream = new OutStreamDisk(segmentsOutFile);
		// A leading type byte lets readers check the file kind; orderByQuadTile copies it
		// unchanged when it rewrites the files.
		segmentsOutStream.writeByte(VarTypeDesk.typeIdOf(SegmentedWay.class));
		
		File verticesOutFile = new File(workDir, VERTICES_FILENAME);
		OutStream verticesOutStream = new OutStreamDisk(verticesOutFile);
		verticesOutStream.writeByte(VarTypeDesk.typeIdOf(Vertex.class));
		
		// The shared cache must be complete before any tile, because tile nodes that are also in
		// shared ways must resolve to the shared vertex.
		assignVertexIds(null);

		for (int i = 0; i < tileManager.getNumberOfTiles(); i++) {

			Tile tile = tileManager.getTile(i);
			assignVertexIds(tile);

			long nSegments = segmentizeAndWrite(tile, segmentsOutStream);
			
			tile.setNumberOfSegments(nSegments);
			
			// Tile vertices are written right after the tile's segments, since segmentize can
			// still change their restrictions.
			writeVerticesToStream(tiledVertexMap, verticesOutStream);
			tiledVertexMap.clear();
		}

		// Runs after the last tile, when tiledVertexMap has been cleared, so lookups fall through
		// to the shared map.
		long nSegments = segmentizeAndWrite(null, segmentsOutStream);
		tileManager.setNumberOfSharedSegments(nSegments);
		
		writeVerticesToStream(sharedVertexMap, verticesOutStream);
		sharedVertexMap.clear();
		
		segmentsOutStream.close();
		verticesOutStream.close();

		tileManager.writeToFile();
		
		// Renumbering needs both files closed and complete, because it reads them back from disk.
		if ( useQuadTileOrder ) {
			orderByQuadTile(verticesOutFile, segmentsOutFile);
		}
		
	}
	
	/**
	 * Scans one ways file and caches each node of a kept way, under its node id, in the shared or
	 * the tile map. Only some nodes get a Vertex with an id; the rest are stored as null so that a
	 * later visit can promote them.
	 */
	private void assignVertexIds(Tile tile) {

		System.gc();
		boolean isTileMode = tile != null;
		long nNodes;
		File waysInFile;
		
		if ( isTileMode ) {
			nNodes = tile.getNumberOfWaysNodes();
			waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
			tiledVertexMap = new LongVarHashMap(VarTypeDesk.typeIdOf(Vertex.class), (int)nNodes);
		}
		else {
			nNodes = tileManager.getNumberOfSharedWaysNodes();
			waysInFile = new File(workDir, Joiner.WAY_FILENAME_SHARED);
			sharedVertexMap = new LongVarHashMap(VarTypeDesk.typeIdOf(Vertex.class), (int)nNodes);
		}

		InStream waysInStream = new InStreamDisk(waysInFile);
		byte varType = waysInStream.readByte();
		if (varType != VarTypeDesk.typeIdOf(Way.class)) {
			throw new RuntimeException("Unexpected VarType " + varType);
		}

		long n = 0;

		Way wayHolder = new Way();

		while (!waysInStream.isEof()) {
			wayHolder.readFromStream(waysInStream);
			int wayClazz = wayHolder.getClazz();
			if ( excludedWayClazzes[wayClazz] ) {
				continue;
			}
			
			Node[] nodes = wayHolder.getNodes();
			int nl = nodes.length;
			for (int i = 0; i < nl; i++) {

				Node node = nodes[i];
				long osmNodeId = node.getId();
				
				// The shared map wins, so a node of a shared way seen again in a tile keeps its
				// shared vertex; only in tile mode is the tile map tried next.
				LongVarHashMap targetMap = sharedVertexMap;
				Vertex vertex = (Vertex) targetMap.get(osmNodeId);
				if ( isTileMode && null == vertex ) {
					targetMap = tiledVertexMap;
					vertex = (Vertex) targetMap.get(osmNodeId);
				}
				
				if (null == vertex) {

					Restriction[] restrictions = node.getRestrictions();
					boolean isVertex = false;
					// Way ends, tagged nodes and restricted nodes are vertices at once; plain
					// interior points stay unnumbered unless another way reaches them.
					isVertex |= (i == 0 || i == (nl - 1)); // start-end-node
					isVertex |= !node.isLatLonOnly(); // node with more than a coordinate
					isVertex |= (restrictions != null); // any restrictions

					try {
						if (isVertex) {
							vertex = new Vertex();
							vertex.setClazz(node.getClazz());
							vertex.setRestrictions(restrictions);
							vertex.setCoord(node.getCoord());
							vertex.setOsmName(node.getName());
							vertex.setId(++nextVertexId);
						}
						else {
							vertex = null;
						}
						// Storing null still records the node, which lets the else branch below
						// see it as already visited.
						targetMap.put(osmNodeId, vertex);

						if ((++n) % 1000000 == 0) {
							log.progress(Utils.DF(n) + " of " + Utils.DF(nNodes) + 
									" nodes cached (" + (isTileMode ? Tile.getTileName(tile.getId()) : "shared") + ") - " + Utils.MB());
						}
					}
					catch (OutOfMemoryError ome) {
						// Logs how far caching got, then rethrows, so the run still fails.
						log.fatal("Failed to cache Node " + Utils.DF(n) + " of " + Utils.DF(nNodes) + " - " + Utils.MB());
						throw ome;
					}
				}
				else {
					// A second visit means another way uses this node.
					vertex.incRefCounter();
					// An entry with id 0 was cached as a plain point, and meeting it again makes
					// it a junction. For example, a mid-way node of one way that is also a node of
					// a crossing way gets the next id here.
					if ( 0 == vertex.getId() ) {
						vertex.setId(++nextVertexId);
						vertex.setClazz(node.getClazz());
						vertex.setCoord(node.getCoord());
						vertex.setOsmName(node.getName());
						targetMap.put(osmNodeId, vertex);
					}
					else {
						// Writes the increased counter back into the map.
						targetMap.override(vertex);
					}
				}
			}
		}
		waysInStream.close();
		
		log.info(Utils.DF(n) + " of " + Utils.DF(nNodes) + " nodes cached (" + 
				(isTileMode ? Tile.getTileName(tile.getId()) : "shared") + ") - " + Utils.MB());
		
		LongVarHashMap map = isTileMode ? tiledVertexMap : sharedVertexMap; 

		log.debug("Hash Collisions Max : " + Utils.DF(map.getCollisionsMax()) + 
			" Avg : " + Utils.DF(map.getCollisionsAvg()));

	}

	/**
	 * Reads the same ways file again and cuts each kept way at its vertices. It writes the way
	 * with its segments and returns the segment count, which the caller stores per tile or as the
	 * shared total.
	 */
	private long segmentizeAndWrite(Tile tile, OutStream outStream) {
		
		long nWays = 0;
		long nSegments = 0;
		
		File waysInFile;
		String tileName;
		if ( null == tile ) {
			waysInFile = new File(workDir, Joiner.WAY_FILENAME_SHARED);
			nWays = tileManager.getNumberOfSharedWays();
			tileName = "shared";
		}
		else {
			waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
			nWays = tile.getNumberOfWays();
			tileName = Tile.getTileName(tile.getId());
		}
		
		SegmentedWay wayHolder = new SegmentedWay();

		InStream inStream = new InStreamDisk(waysInFile);
		byte varType = inStream.readByte();
		if (varType != VarTypeDesk.typeIdOf(Way.class)) {
			throw new RuntimeException("Unexpected VarType " + varType);
		}

		long n = 0;
		while (!inStream.isEof()) {
			wayHolder.readFromWayStream(inStream);
			int wayClazz = wayHolder.getClazz();
			if ( excludedWayClazzes[wayClazz] ) {
				continue;
			}
			WaySegment[] segments = segmentize(wayHolder);
			wayHolder.setSegments(segments);
			wayHolder.writeToStream(outStream);
			nSegments += segments.length;
			if ((++n) % 100000 == 0) {
				log.progress(Utils.DF(n) + " of " + Utils.DF(nWays) + 
						" ways segmented (" + tileName + ") - " + Utils.MB());
			}
		}
		inStream.close();
		// Reports the expected way count from the tile manager, not the counter n.
		log.info(Utils.DF(nWays) + " ways analyzed, " + 
				Utils.DF(nSegments) + " segments created (" + tileName + ") - " + Utils.MB());
		return nSegments;
	}
	
	/**
	 * Checks the tile map first, then the shared map. It marks a vertex found in the shared map as
	 * shared, so overrideVertex writes it back to that map.
	 */
	private Vertex lookupVertex(long key) {
		
		Vertex vertex = (Vertex) tiledVertexMap.get(key);

		if (null == vertex) {
			vertex = (Vertex) sharedVertexMap.get(key);
			if ( null == vertex ) {
				return null;
			}
			vertex.setShared(true);
		}
		return vertex;
	}
	
	private void overrideVertex(Vertex vertex) {
		if ( vertex.isShared() ) {
			sharedVertexMap.override(vertex);
		}
		else {
			tiledVertexMap.override(vertex);
		}
	}
	
	/**
	 * Cuts a way wherever an interior node has a vertex id; the cutting node ends one segment and
	 * starts the next. For example, nodes A,b,C,d,E with C a vertex give [A,b,C] and [C,d,E]. The
	 * first and last nodes are always vertices, because assignVertexIds made way ends vertices.
	 */
	private WaySegment[] segmentize(Way way) {

		int nSegments = 0;
		int idxFrom = 0;
		Node[] nodes = way.getNodes();
		int idxMax = nodes.length - 1;

		Vertex sourceVertex = lookupVertex(nodes[0].getId());
		Vertex targetVertex = null;
		Node[] segNodes = null;

		WaySegment waySegment = null;

		// (1) this loop depends on an assigned ID only
		
		for (int idx = 1; idx < idxMax; idx++) {
			Node node = nodes[idx];
			targetVertex = lookupVertex(node.getId());
			if (targetVertex.getId() != 0 ) {
				segNodes = Arrays.copyOfRange(nodes, idxFrom, idx + 1);
				waySegment = new WaySegment(++nextSegmentId, sourceVertex.getId(), targetVertex.getId(), segNodes);
				updateVertexRestrictions(way.getId(), waySegment, sourceVertex, targetVertex);
				segmentsBuffer[nSegments++] = waySegment;

				idxFrom = idx;
				sourceVertex = targetVertex;
				
				// Grows before the buffer is full; the margin of 10 leaves room for the final
				// segment added after the loop. At length 1000 it grows to 1100 once nSegments
				// passes 990.
				if ( nSegments > segmentsBuffer.length - 10 ) {
					segmentsBuffer = Arrays.copyOf(segmentsBuffer, segmentsBuffer.length + 100);
					log.warn("Increasing SegmentsBuffer to " + Utils.DF(segmentsBuffer.length));
				}
			}
		}

		// final segment
		segNodes = Arrays.copyOfRange(nodes, idxFrom, idxMax + 1);
		// The last node's vertex closes the way; for a one-node way, source and target are the
		// same vertex.
		targetVertex = lookupVertex(nodes[idxMax].getId());
		waySegment = new WaySegment(++nextSegmentId, sourceVertex.getId(), targetVertex.getId(), segNodes);
		updateVertexRestrictions(way.getId(), waySegment, sourceVertex, targetVertex);
		segmentsBuffer[nSegments++] = waySegment;

		// returns a new tiny array of segments ( only for this way )
		return Arrays.copyOf(segmentsBuffer, nSegments);
	}

	// (1)
	// We now need to handle Restrictions which are located at a
	// Node which later becomes a Vertex.
	// We already have assigned a valid segmentId but Restrictions must refer to Vertices
	// transform Restrictions to ViaNodeRestrictions

	private void updateVertexRestrictions(long wayId, WaySegment waySegment, Vertex sourceVertex, Vertex targetVertex) {

		// Starts false, so the loop handles the target end (last node) first, flips to the source
		// end (first node), then stops.
		boolean isSource = false;

		do {

			Node node;
			Vertex vertex;
			if (isSource) {
				node = waySegment.getNodes()[0];
				vertex = sourceVertex;
			}
			else {
				node = waySegment.getNodes()[waySegment.getNodes().length - 1];
				vertex = targetVertex;
			}

			Vertex.ViaNodeRestriction[] vnrs = vertex.getViaNodeRestrictions();
			if (vnrs != null) {

				Restriction[] nrs = node.getRestrictions();
				if (nrs == null) {
					log.warn("Node " + node.getId() + " should have restrictions");
				}
				else {

					// Vertex and node restrictions are matched by index, since the vertex took its
					// restrictions from this node when it was created.
					for (int i = 0; i < vnrs.length; i++) {
						// Replaces a way id by this segment's id. For example, a restriction from
						// way 42 at the segment's end node, where segment 901 belongs to way 42,
						// gets from = 901.
						if (nrs[i].getFrom() == wayId) {
							vnrs[i].setFrom(waySegment.getId());
							overrideVertex(vertex);
						}
						vnrs[i].setClazz(nrs[i].getClazz());
						if (nrs[i].getTo() == wayId) {
							vnrs[i].setTo(waySegment.getId());
							overrideVertex(vertex);
						}
					}
				}
			}

			isSource = !isSource;
		}
		while (isSource);
	}
	
	/**
	 * Writes every cached node that has a vertex; nodes stored as null are skipped. The top four
	 * bits of the key are cleared before it is stored as the osm id.
	 */
	private void writeVerticesToStream(LongVarHashMap map, OutStream outStream) {
		LongArray keys = map.getKeys();
		int nKeys = keys.getSize();
		long n = 0;
		for ( int i = 0; i < nKeys; i++ ) {
			long osmId = keys.get(i);
			// Nodes stored in the HashMap without a Vertex attached are skipped
			if ( !map.isNull(osmId) ) {
				Vertex vertex = (Vertex) map.get(osmId);
				if (vertex.getId() != 0) {
					vertex.setOsmId(osmId & 0xfffffffffffffffL);
					vertex.writeToStream(outStream);
					n++;
					if ((n) % 500000 == 0) {
						log.progress(Utils.DF(n) + " vertices of " + Utils.DF(nKeys) + " nodes written - " + Utils.MB());
					}
				}
				else {
					// A non-null entry that still has id 0 is logged, not written.
					log.error("Sth. went terribly wrong here");
				}
			}
		}
		log.info(Utils.DF(n) + " vertices of " + Utils.DF(nKeys) + " written - " + Utils.MB());
	}

	/**
	 * Renumbers vertices so that ids follow quad-tile order, then rewrites both files. newIds is
	 * indexed by old id minus 1, so this needs vertex ids to be dense from 1 to the vertex count.
	 */
	private void orderByQuadTile(File vFile, File wFile) {
		Vertex vertex = new Vertex();
		SegmentedWay way = new SegmentedWay();
		
		// Step 1, Calculate QuadTiles for each Vertex
		
		LongIntBag vertexBag = new LongIntBag();
		log.info("Calculating QuadTiles for Vertex-Coordinates");
		InStream inStream = new InStreamDisk(vFile);
		inStream.readByte();
		while(!inStream.isEof()) {
			vertex.readFromStream(inStream);
			long q = GeoUtils.calcQuadTile(vertex.getCoord());
			vertexBag.add(q, vertex.getId());
		}
		inStream.close();
		
		// Step 2, Sort Vertices by QuadTiles
		
		// Let oldIds be the old order of vertex.getId()s ( Values in vertexBag)
		// oldIds[0] => 5 means that the Vertex with the old ID == 5
		// gets the new ID == 1 etc.

		log.info("Renumbering Vertices by QuadTileOrder");
		// After sorting, position i holds the old id that becomes i+1. If the sorted values start
		// 5, 2, then vertex 5 becomes 1 and vertex 2 becomes 2.
		vertexBag.sort();
		IntArray oldIds = vertexBag.getValues();
		int n = vertexBag.getSize();
		int[] newIds = new int[n];
		for(int i=0; i < n; i++) {
			newIds[oldIds.get(i)-1] = i + 1;
		}
		vertexBag.clear();
		
		// Step 3, Rewrite Vertex file by writing the newIds
		
		File tmpFile = Utils.createTmpFile(vFile.getParentFile());
		OutStream outStream = new OutStreamDisk(tmpFile);
		inStream = new InStreamDisk(vFile);
		outStream.writeByte(inStream.readByte());
		while(!inStream.isEof()) {
			vertex.readFromStream(inStream);
			int idx = vertex.getId()-1;
			int newId = newIds[idx];
			vertex.setId(newId);
			vertex.writeToStream(outStream);
		}
		inStream.close();
		outStream.close();
		vFile.delete();
		// The rewritten file replaces the original by delete and rename.
		tmpFile.renameTo(vFile);
		
		// Step 4, Rewrite the Way file by assigning new Ids for each Vertex

		log.info("Modifying Vertices in WaySegments");
		tmpFile = Utils.createTmpFile(vFile.getParentFile());
		outStream = new OutStreamDisk(tmpFile);
		inStream = new InStreamDisk(wFile);
		outStream.writeByte(inStream.readByte());
		while(!inStream.isEof()) {
			way.readFromStream(inStream);
			WaySegment[] segs = way.getSegments();
			for(int i=0; i < segs.length; i++) {
				// Segment endpoints still hold old vertex ids, so both ends go through the same
				// newIds table.
				int idx = segs[i].getSourceId()-1;
				int newId = newIds[idx];
				segs[i].setSourceId(newId);
				
				idx = segs[i].getTargetId()-1;
				newId = newIds[idx];
				segs[i].setTargetId(newId);
			}
			way.writeToStream(outStream);
		}
		inStream.close();
		outStream.close();
		wFile.delete();
		tmpFile.renameTo(wFile);

		log.info("QuadTiling finished");
	}
}
