package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapter;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Knows the tiles of a work dir and their counters (tm_info.2po). Iterating it yields lists of
 * tiles whose node files are loaded, as many per list as maxTilesPerLoop and the memory above
 * reservedXmx allow.
 * <p>
 * A tile node file (TILED_NODES_FILENAME) holds the type byte of OsmNode, then the tile's
 * OsmNode records (its own nodes and those within tileBuffer degrees around it), the whole file
 * GZIP compressed when tileCompressed. A compressed file may consist of several GZIP members.
 */
public class TileManager implements Var, Iterable<List<Tile>> {

	private static final String INFO_FILENAME = "tm_info.2po";

	/**
	 * Estimated heap bytes of one cached node.
	 */
	private static final long BYTES_PER_NODE = 48;

	private File workDir;
	private String prefix;
	private int tileSizeX;
	private int tileSizeY;
	private boolean singleTileMode;
	private boolean tileCompressed;
	private long nWays;
	private long nRelations;
	private int nSharedWays;
	private int nSharedWaysNodes;
	private long nSharedSegments;
	private List<Tile> tiles = new ArrayList<Tile>();

	// Virtual fields ----

	private Log log;
	private int maxTilesPerLoop = Integer.MAX_VALUE;
	private long reservedXmx;

	public TileManager() {
	}

	public TileManager(Config config) {
		log = config.getLog();
		workDir = config.getWorkDir();
		prefix = config.getPrefix();
		tileSizeX = config.getTileSizeX();
		tileSizeY = config.getTileSizeY();
		singleTileMode = config.isSingleTileMode();
		tileCompressed = config.isTileCompressed();
		maxTilesPerLoop = config.getMaxTilesPerLoop();
		reservedXmx = config.getReservedXmx();
	}

	public static String TILED_WAYS_FILENAME(int tileId) {
		return "jw_" + Tile.getTileName(tileId) + ".2po";
	}

	static String TILED_NODES_FILENAME(int tileId) {
		return "tn_" + Tile.getTileName(tileId) + ".2po";
	}

	// File ----

	public static TileManager createFromFile(File file) {
		TileManager tm = new TileManager();
		tm.workDir = file.getParentFile();
		tm.readFromFile(file);
		return tm;
	}

	public TileManager readFromFile() {
		readFromFile(new File(workDir, INFO_FILENAME));
		return this;
	}

	private void readFromFile(File file) {
		InStream inStream = new InStreamDisk(file);
		byte varType = inStream.readByte();
		if (varType != VarTypeDesk.typeIdOf(TileManager.class)) {
			throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
		}
		readFromStream(inStream);
		inStream.close();
	}

	public void writeToFile() {
		workDir.mkdirs();
		OutStream outStream = new OutStreamDisk(new File(workDir, INFO_FILENAME));
		outStream.writeByte(VarTypeDesk.typeIdOf(TileManager.class));
		writeToStream(outStream);
		outStream.close();
	}

	// Properties ----

	public File getWorkDir() {
		return workDir;
	}

	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getTileSizeX() {
		return tileSizeX;
	}

	public void setTileSizeX(int tileSizeX) {
		this.tileSizeX = tileSizeX;
	}

	public int getTileSizeY() {
		return tileSizeY;
	}

	public void setTileSizeY(int tileSizeY) {
		this.tileSizeY = tileSizeY;
	}

	public boolean isSingleTileMode() {
		return singleTileMode;
	}

	public void setSingleTileMode(boolean singleTileMode) {
		this.singleTileMode = singleTileMode;
	}

	public int getNumberOfTiles() {
		return tiles.size();
	}

	public Tile getTile(int idx) {
		return tiles.get(idx);
	}

	/**
	 * Keeps the tiles ordered by id.
	 */
	public void setTiles(Collection<Tile> tiles) {
		this.tiles = new ArrayList<Tile>(tiles);
		this.tiles.sort(Comparator.comparingInt(Tile::getId));
	}

	public long getNumberOfWays() {
		return nWays;
	}

	void setNumberOfWays(long n) {
		nWays = n;
	}

	public long getNumberOfRelations() {
		return nRelations;
	}

	void setNumberOfRelations(long n) {
		nRelations = n;
	}

	public int getNumberOfSharedWays() {
		return nSharedWays;
	}

	public void setNumberOfSharedWays(int n) {
		nSharedWays = n;
	}

	public int getNumberOfSharedWaysNodes() {
		return nSharedWaysNodes;
	}

	public void setNumberOfSharedWaysNodes(int n) {
		nSharedWaysNodes = n;
	}

	public void setNumberOfSharedSegments(long n) {
		nSharedSegments = n;
	}

	// Nodes ----

	/**
	 * Opens a tile's node file and reads its type byte.
	 */
	private InStream openNodesFile(Tile tile) {
		File file = new File(workDir, TILED_NODES_FILENAME(tile.getId()));
		try {
			InputStream is = new FileInputStream(file);
			if (tileCompressed) {
				is = new GZIPInputStream(is, 1 << 16);
			}
			InStream inStream = new InStreamAdapter(is);
			byte varType = inStream.readByte();
			if (varType != VarTypeDesk.typeIdOf(OsmNode.class)) {
				throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
			}
			return inStream;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void loadNodes(Tile tile) {
		OsmNodeCache nodeCache = new OsmNodeCache();
		OsmNode osmNode = new OsmNode();
		InStream inStream = openNodesFile(tile);
		// The record count is known, so the (possibly compressed) stream is not asked for its end.
		for (long i = tile.getNumberOfNodes(); i > 0; i--) {
			osmNode.readFromStream(inStream);
			nodeCache.add(osmNode);
		}
		inStream.close();
		nodeCache.sort();
		tile.setNodeCache(nodeCache);
	}

	/**
	 * A rescue tile (id RESCUE_TILE_ID) holding those of the given nodes that the node files
	 * contain. Sorts nodeIds.
	 */
	public Tile createTileFromNodeIds(LongArray nodeIds) {
		nodeIds.sort();
		OsmNodeCache nodeCache = new OsmNodeCache();
		OsmNode osmNode = new OsmNode();
		for (Tile tile : tiles) {
			InStream inStream = openNodesFile(tile);
			for (long i = tile.getNumberOfNodes(); i > 0; i--) {
				osmNode.readFromStream(inStream);
				// Buffer nodes are skipped: each node is taken from its own tile only.
				if (nodeIds.searchAny(osmNode.getId()) != Integer.MIN_VALUE
						&& (singleTileMode || Tile.getTileId(osmNode.getLat(), osmNode.getLon(), tileSizeY, tileSizeX) == tile.getId())) {
					nodeCache.add(osmNode);
				}
			}
			inStream.close();
		}
		nodeCache.sort();
		Tile rescueTile = new Tile(Tile.RESCUE_TILE_ID);
		rescueTile.setNodeCache(nodeCache);
		log.info(nodeCache.getSize() + " nodes loaded into tile " + Tile.getTileName(rescueTile.getId()));
		return rescueTile;
	}

	/**
	 * Each next() drops the nodes of the previous list and loads the next list; the last list's
	 * nodes are dropped when hasNext() answers false.
	 */
	@Override
	public Iterator<List<Tile>> iterator() {
		return new Iterator<List<Tile>>() {
			private int nextIdx = 0;
			private List<Tile> current = new ArrayList<Tile>();

			@Override
			public boolean hasNext() {
				if (nextIdx >= tiles.size()) {
					release();
					return false;
				}
				return true;
			}

			@Override
			public List<Tile> next() {
				release();
				System.gc();
				Runtime rt = Runtime.getRuntime();
				long memFree = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) - reservedXmx;
				long memNeeded = 0;
				while (nextIdx < tiles.size() && current.size() < maxTilesPerLoop) {
					Tile tile = tiles.get(nextIdx);
					memNeeded += tile.getNumberOfNodes() * BYTES_PER_NODE;
					// at least one tile per list
					if (!current.isEmpty() && memNeeded > memFree) {
						break;
					}
					current.add(tile);
					nextIdx++;
				}
				log.info("Loading nodes of " + current.size() + " tiles (" + nextIdx + " of " + tiles.size() + ")");
				for (Tile tile : current) {
					loadNodes(tile);
				}
				return current;
			}

			private void release() {
				for (Tile tile : current) {
					tile.setNodeCache(null);
				}
				current = new ArrayList<Tile>();
			}
		};
	}

	// I/O ----

	@Override
	public Var readFromStream(InStream inStream) {
		VarString strPrefix = new VarString();
		strPrefix.readFromStream(inStream);
		prefix = strPrefix.toString();
		tileSizeY = inStream.readInt();
		tileSizeX = inStream.readInt();
		singleTileMode = inStream.readByte() != 0;
		tileCompressed = inStream.readByte() != 0;
		nWays = inStream.readLong();
		nRelations = inStream.readLong();
		nSharedWays = inStream.readInt();
		nSharedWaysNodes = inStream.readInt();
		nSharedSegments = inStream.readLong();
		int nTiles = inStream.readInt();
		tiles = new ArrayList<Tile>(nTiles);
		for (int i = 0; i < nTiles; i++) {
			Tile tile = new Tile();
			tile.readFromStream(inStream);
			tiles.add(tile);
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		new VarString(prefix).writeToStream(outStream);
		outStream.writeInt(tileSizeY);
		outStream.writeInt(tileSizeX);
		outStream.writeByte((byte) (singleTileMode ? 1 : 0));
		outStream.writeByte((byte) (tileCompressed ? 1 : 0));
		outStream.writeLong(nWays);
		outStream.writeLong(nRelations);
		outStream.writeInt(nSharedWays);
		outStream.writeInt(nSharedWaysNodes);
		outStream.writeLong(nSharedSegments);
		outStream.writeInt(tiles.size());
		for (Tile tile : tiles) {
			tile.writeToStream(outStream);
		}
	}
}
