package de.cm.osm2po.converter;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;

/**
 * A rectangle of tileSizeY x tileSizeX degrees. The id of a normal tile is
 * 1 + (south + 90) * 360 + (west + 180), with south and west the whole degrees of its
 * south-west corner, so an id means the same area for every tile size. Id 0 is the one tile of
 * single tile mode, negative ids are rescue tiles.
 */
public class Tile implements Var {

	static final int SINGLE_TILE_ID = 0;
	static final int RESCUE_TILE_ID = -1;

	private int id;
	private long nNodes;
	private long nWays;
	private long nWaysNodes;
	private long nComplexNodes;
	private long nSegments;

	// Virtual fields ----

	private OutStreamDisk outStreamDisk;
	private OsmNodeCache nodeCache;

	public Tile() {
	}

	public Tile(int id) {
		this.id = id;
	}

	/**
	 * Latitudes and longitudes outside the map are clamped onto the outermost tiles.
	 */
	public static int getTileId(double lat, double lon, int tileSizeY, int tileSizeX) {
		lat = Math.max(-90d, Math.min(89.9999999d, lat));
		lon = Math.max(-180d, Math.min(179.9999999d, lon));
		int south = (int) Math.floor((lat + 90d) / tileSizeY) * tileSizeY;
		int west = (int) Math.floor((lon + 180d) / tileSizeX) * tileSizeX;
		return 1 + south * 360 + west;
	}

	/**
	 * Corner name like "n52e013" for normal tiles.
	 */
	public static String getTileName(int tileId) {
		if (SINGLE_TILE_ID == tileId) {
			return "single";
		}
		if (tileId < 0) {
			return "rescue";
		}
		int lat = (tileId - 1) / 360 - 90;
		int lon = (tileId - 1) % 360 - 180;
		return String.format("%s%02d%s%03d", lat < 0 ? "s" : "n", Math.abs(lat), lon < 0 ? "w" : "e", Math.abs(lon));
	}

	public int getId() {
		return id;
	}

	// Nodes ----

	/**
	 * Set by TileManager while the tile's nodes are loaded, null otherwise.
	 */
	void setNodeCache(OsmNodeCache nodeCache) {
		this.nodeCache = nodeCache;
	}

	public boolean containsNode(long nodeId) {
		return nodeCache != null && nodeCache.contains(nodeId);
	}

	/**
	 * A new Node on each call; null when the node is not in the tile.
	 */
	public Node lookupNode(long nodeId) {
		return null == nodeCache ? null : nodeCache.getAsNode(nodeId);
	}

	// Counters ----

	/**
	 * Number of OsmNode records in the tile's node file (buffer included).
	 */
	long getNumberOfNodes() {
		return nNodes;
	}

	void incNodeCounter() {
		nNodes++;
	}

	public void resetTiledWaysCounter() {
		nWays = 0;
		nWaysNodes = 0;
	}

	public void incTiledWaysCounter() {
		nWays++;
	}

	public void incTiledWaysNodesCounter(int n) {
		nWaysNodes += n;
	}

	public void incComplexNodeCounter(int n) {
		nComplexNodes += n;
	}

	public long getNumberOfWays() {
		return nWays;
	}

	public long getNumberOfWaysNodes() {
		return nWaysNodes;
	}

	public void setNumberOfSegments(long n) {
		nSegments = n;
	}

	public OutStreamDisk getOutStreamDisk() {
		return outStreamDisk;
	}

	public void setOutStreamDisk(OutStreamDisk outStreamDisk) {
		this.outStreamDisk = outStreamDisk;
	}

	// I/O ----

	@Override
	public Var readFromStream(InStream inStream) {
		id = inStream.readInt();
		nNodes = inStream.readLong();
		nWays = inStream.readLong();
		nWaysNodes = inStream.readLong();
		nComplexNodes = inStream.readLong();
		nSegments = inStream.readLong();
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(id);
		outStream.writeLong(nNodes);
		outStream.writeLong(nWays);
		outStream.writeLong(nWaysNodes);
		outStream.writeLong(nComplexNodes);
		outStream.writeLong(nSegments);
	}
}
