/*
 * Merges the tiled and shared way files of several work directories into the current work
 * directory. run reads each other directory's tile manager info and needs at least two sources
 * with equal tile sizes and tile mode. It then opens one output file per distinct tile id and
 * copies, source by source, the shared ways first and then each tile's ways, skipping any way id
 * already written. The target tile manager then receives the collected tiles and counters and is
 * written out. close must be called afterwards to close the per-tile streams that setupTarget
 * opened.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Merger {

	private Config config;
	private File workDir;
	private Log log;

	private List<TileManager> tmSourceList = new ArrayList<TileManager>();
	/**
	 * Keyed by tile id, so each id found in any source gets exactly one target tile and output
	 * stream, which merge looks up by the source tile's id.
	 */
	private Map<Integer, Tile> tmTargetTileMap = new HashMap<Integer, Tile>();
	private TileManager tmTarget;
	private int nSourceWays;

	public Merger (Config config) {
		this.config = config;
		workDir = config.getWorkDir();
		log = config.getLog();
		
	}
	
	public void run() {
		// Returns early when setup fails; then no target files are created and tmTarget stays
		// unset.
		if (! setupSources(config.getDirs()))
			return;
		setupTarget();
		merge();
		tmTarget.setTiles(tmTargetTileMap.values());
		tmTarget.writeToFile();
	}
	
	public void close() {
		Iterator<Entry<Integer, Tile>> tiles = tmTargetTileMap .entrySet().iterator();
		while (tiles.hasNext()) {
			tiles.next().getValue().getOutStreamDisk().close();
		}
	}
	
	
	/**
	 * Canonical paths make different spellings of the same directory compare equal; any exception
	 * counts as different paths.
	 */
	private boolean pathsEqual(File path1, File path2) {
		try {
			String p1 = path1.getCanonicalPath();
			String p2 = path2.getCanonicalPath();
			return p1.equals(p2);
		} catch (Exception ex) {
			return false;
		}
	}


	private boolean setupSources(List<File> dirList) {
		// read tile manager infos from each other work dir
		for (File dir : dirList) {
			// The own work dir is the merge target, so it is never read as a source even if
			// listed.
			if (!pathsEqual(workDir, dir)) {
				File tmFile = new File(dir, "tm_info.2po");
				// Directories without tm_info.2po are skipped without a message.
				if (tmFile.exists()) {
					log.info("Reading infos from " + tmFile.getPath());
					TileManager tm = TileManager.createFromFile(tmFile);
					tm.setWorkDir(dir);
					tmSourceList.add(tm);
				}
			}
		}
		if (tmSourceList.size() < 2) {
			log.warn("Nothing to merge here");
			return false;
		}
		// validate tileSizes
		TileManager tm0 = tmSourceList.get(0);
		for (int i=1; i<tmSourceList.size(); i++) {
			TileManager tm = tmSourceList.get(i);
			// Tile ids are derived from the tile sizes, so ids from sources with different
			// settings would not describe the same area.
			if (tm0.getTileSizeX() != tm.getTileSizeX() 
					|| tm0.getTileSizeY() != tm.getTileSizeY()
					|| tm0.isSingleTileMode() != tm.isSingleTileMode()) {
				log.error("TileSizes must be equal");
				return false;
			}
			nSourceWays += tm.getNumberOfWays();
		}
		return true;
	}
	
	private void setupTarget() {
		// init target TileManager
		TileManager tmSource0 = tmSourceList.get(0);
		tmTarget = new TileManager(config);
		tmTarget.setSingleTileMode(tmSource0.isSingleTileMode());
		tmTarget.setTileSizeX(tmSource0.getTileSizeX());
		tmTarget.setTileSizeY(tmSource0.getTileSizeY());
		workDir.mkdirs();
		// collect all target tiles
		for (TileManager tmSource : tmSourceList) {
			for (int i=0; i<tmSource.getNumberOfTiles(); i++) {
				Tile tileSource = tmSource.getTile(i);
				int tileId = tileSource.getId();
				// The first source with a tile id creates the target tile; later sources with that
				// id write into the same stream.
				if (! tmTargetTileMap.containsKey(tileId)) {
					Tile tileTarget = new Tile(tileId);
					tmTargetTileMap.put(tileId, tileTarget);
					File fileTarget = new File(workDir, TileManager.TILED_WAYS_FILENAME(tileId));
					OutStreamDisk outStreamTarget = new OutStreamDisk(fileTarget);
					// Each target file starts with the Way type byte, the same header merge checks
					// when reading source files.
					outStreamTarget.writeByte(VarTypeDesk.typeIdOf(Way.class));
					tileTarget.setOutStreamDisk(outStreamTarget);
				}
			}
		}
		
	}
	
	
	private void merge() {
		Way way = new Way();
		// Holds the ids of all ways written so far; it is re-sorted after each batch is appended,
		// and searchAny returning Integer.MIN_VALUE is treated as not found.
		LongArray targetWayIdSet = new LongArray();
		// open shared ways target file
		File sharedFileTarget = new File(workDir, Joiner.WAY_FILENAME_SHARED);
		OutStreamDisk sharedOutStream = new OutStreamDisk(sharedFileTarget);
		sharedOutStream.writeByte(VarTypeDesk.typeIdOf(Way.class));
		for (TileManager tmSource : tmSourceList) {
			log.info("Merging " + tmSource.getPrefix() + " into " + tmTarget.getPrefix());
			int nSharedWays = 0;
			int nIgnoredSharedWays = 0;
			int nSharedWaysNodes = 0;

			// ---- SharedWays
			log.debug("Shared");
			File sharedFileSource = new File(tmSource.getWorkDir(), Joiner.WAY_FILENAME_SHARED);
			InStreamDisk sharedInStream = new InStreamDisk(sharedFileSource);
			if (sharedInStream.readByte() != VarTypeDesk.typeIdOf(Way.class)) {
				sharedInStream.close();
				sharedOutStream.close();
				throw new RuntimeException("No WayFile : " + sharedFileSource);
			}
			LongArray sharedSourceWayIdSet = new LongArray();
			while (!sharedInStream.isEof()) {
				way.readFromStream(sharedInStream);
				long wayId = way.getId();
				// Ids are checked only against earlier batches, so duplicates inside one source
				// file are all written; e.g. way 7 shared in sources A and B is written from A and
				// ignored from B.
				if (targetWayIdSet.searchAny(wayId) == Integer.MIN_VALUE) {
					nSharedWays++;
					nSharedWaysNodes += way.getNodes().length;
					// write current way into target file
					way.writeToStream(sharedOutStream);
					sharedSourceWayIdSet.push(wayId);
				} else {
					nIgnoredSharedWays++;
				}
			}
			// update target IdSet
			targetWayIdSet.push(sharedSourceWayIdSet);
			targetWayIdSet.sort();
			tmTarget.setNumberOfSharedWays(tmTarget.getNumberOfSharedWays() + nSharedWays);
			tmTarget.setNumberOfSharedWaysNodes(tmTarget.getNumberOfSharedWaysNodes() + nSharedWaysNodes);
			sharedInStream.close();
			log.debug(Utils.DF(nIgnoredSharedWays) + " of " + Utils.DF(nSharedWays) + " duplicate ways removed");
	
			// ----- TiledWays
			for (int i=0; i<tmSource.getNumberOfTiles(); i++) {
				int nWays = 0;
				int nIgnoredWays = 0;
				Tile tileSource = tmSource.getTile(i);
				int tileId = tileSource.getId();
				log.debug("Tile " + Tile.getTileName(tileId));
				// Never null, since setupTarget registered every tile id of every source.
				Tile tileTarget = tmTargetTileMap.get(tileId);
				File fileSource = new File(tmSource.getWorkDir(), TileManager.TILED_WAYS_FILENAME(tileId));
				InStreamDisk inStream = new InStreamDisk(fileSource);
				if (inStream.readByte() != VarTypeDesk.typeIdOf(Way.class)) {
					inStream.close();
					sharedOutStream.close();
					throw new RuntimeException("No WayFile : " + fileSource);
				}
				OutStreamDisk outStream = tileTarget.getOutStreamDisk();
				LongArray sourceWayIdSet = new LongArray();
				while (!inStream.isEof()) {
					way.readFromStream(inStream);
					long wayId = way.getId();
					if (targetWayIdSet.searchAny(wayId) == Integer.MIN_VALUE) {
						nWays++;
						// write current way into target file
						way.writeToStream(outStream);
						sourceWayIdSet.push(wayId);
						// update node and way counters of target tile
						int nWayNodes = way.getNodes().length;
						// Both the complex node counter and the tiled-way node counter grow by the
						// way's node count.
						tileTarget.incComplexNodeCounter(nWayNodes);
						tileTarget.incTiledWaysNodesCounter(nWayNodes);
						tileTarget.incTiledWaysCounter();
					} else {
						nIgnoredWays++;
					}
				}
				// update target IdSet
				targetWayIdSet.push(sourceWayIdSet);
				sourceWayIdSet.clear();
				targetWayIdSet.sort();
				inStream.close();
				log.debug(Utils.DF(nIgnoredWays) + " of " + Utils.DF(nWays) + " duplicate ways removed");
			}
		}
		// Only the shared stream is closed here; the per-tile target streams stay open until
		// close.
		sharedOutStream.close();
	}
	
	
}
