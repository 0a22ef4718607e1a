/*
 * Converts one OSM input into the tile work files in a single parser pass. The parser calls back
 * for each node, way and relation, and each callback feeds a tag resolver and a reused current
 * element; the complete callbacks decide what gets written. Every node goes to each tile its
 * buffered position touches, written into per-tile node files kept in a bounded
 * least-recently-used set of open streams. Ways with at least two refs and relations that the
 * resolvers accept go to two raw files. run drives the whole pass, and close releases the
 * resolvers afterwards.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The tiling step. Parses the OSM input, resolves the tags of nodes, ways and relations and writes
 * the tile node files, tw_raw.2po (OsmWay records), tr_raw.2po (OsmRelation records) and
 * tm_info.2po for the Joiner.
 */
public class Tiler implements OsmParserHandler {

	/**
	 * Node files kept open at the same time; the least recently used one is closed beyond it and
	 * appended to when needed again.
	 */
	private static final int MAX_OPEN_NODE_FILES = 100;

	private Config config;
	private Log log;
	private File workDir;
	private int tileSizeY;
	private int tileSizeX;
	/**
	 * Degrees added around each node in all four directions when choosing its tiles.
	 */
	private double tileBuffer;
	private boolean tileCompressed;
	private boolean singleTileMode;
	private List<Byte> excludedWayClazzes;

	private NodeTagResolver nodeTagResolver;
	private WayTagResolver wayTagResolver;
	private RelationTagResolver relationTagResolver;

	/**
	 * Tiles of this run, by id. A tile appears here once its first node is written, and writeNode
	 * uses that to decide whether to create its file or append to it.
	 */
	private Map<Integer, Tile> tiles = new HashMap<Integer, Tile>();
	private Map<Integer, OutStreamDisk> nodeOutStreams;
	private OutStream waysOutStream;
	private OutStream relationsOutStream;

	// current elements
	private OsmNode osmNode = new OsmNode();
	private OsmWay osmWay = new OsmWay();
	/**
	 * Ref buffer reused for every way; only its first nRefs entries belong to the current way.
	 */
	private long[] refs = new long[1024];
	private int nRefs;
	private OsmRelation osmRelation;

	/**
	 * Elements read versus elements written; only the written counts go into tm_info.2po.
	 */
	private long nNodes;
	private long nWays;
	private long nWaysWritten;
	private long nRelations;
	private long nRelationsWritten;

	public Tiler(Config config) {
		this.config = config;
		log = config.getLog();
		workDir = config.getWorkDir();
		tileSizeY = config.getTileSizeY();
		tileSizeX = config.getTileSizeX();
		tileBuffer = config.getTileBuffer();
		tileCompressed = config.isTileCompressed();
		singleTileMode = config.isSingleTileMode();
		excludedWayClazzes = config.getExcludedWayClazzes();
		// The map is access-ordered (third argument true), so each get moves a tile to the
		// youngest end and the eldest entry is the least recently used stream. Once a 101st stream
		// is put, the eldest is closed and dropped.
		nodeOutStreams = new LinkedHashMap<Integer, OutStreamDisk>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, OutStreamDisk> eldest) {
				if (size() > MAX_OPEN_NODE_FILES) {
					eldest.getValue().close();
					return true;
				}
				return false;
			}
		};
	}

	public void run() {
		try {
			// Each resolver class needs a no-argument constructor and is opened with the config
			// before any callback uses it.
			nodeTagResolver = config.getNodeTagResolverClass().getDeclaredConstructor().newInstance();
			nodeTagResolver.open(config);
			wayTagResolver = config.getWayTagResolverClass().getDeclaredConstructor().newInstance();
			wayTagResolver.open(config);
			relationTagResolver = config.getRelationTagResolverClass().getDeclaredConstructor().newInstance();
			relationTagResolver.open(config);

			String name;
			InputStream inputStream;
			// A remote file takes precedence over local files, and of the local files only the
			// first is read.
			if (config.getRemoteFile() != null) {
				name = config.getRemoteFile();
				inputStream = new URL(name).openStream();
			} else if (!config.getFiles().isEmpty()) {
				File file = config.getFiles().get(0);
				name = file.getName();
				inputStream = new FileInputStream(file);
			} else {
				throw new RuntimeException("No OSM file given");
			}

			workDir.mkdirs();
			// Each raw file starts with the type byte of its record class, like the node files do.
			waysOutStream = new OutStreamDisk(new File(workDir, "tw_raw.2po"));
			waysOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));
			relationsOutStream = new OutStreamDisk(new File(workDir, "tr_raw.2po"));
			relationsOutStream.writeByte(VarTypeDesk.typeIdOf(OsmRelation.class));

			log.info("Tiling " + name);
			OsmParser parser = config.getOsmParserClass(name).getDeclaredConstructor().newInstance();
			parser.open(inputStream, this, config);
			parser.parse();
			parser.close();
			inputStream.close();

			// closeNodeProcessing may already have closed the streams; the map is then empty and
			// this does nothing. Closing writes out buffered data and, when compressed, each GZIP
			// trailer.
			closeNodeOutStreams();
			waysOutStream.close();
			relationsOutStream.close();

			TileManager tileManager = new TileManager(config);
			// setTiles sorts by id, so the info file lists tiles in id order whatever the HashMap
			// order is.
			tileManager.setTiles(tiles.values());
			tileManager.setNumberOfWays(nWaysWritten);
			tileManager.setNumberOfRelations(nRelationsWritten);
			tileManager.writeToFile();
			log.info(Utils.DF(nNodes) + " nodes in " + tiles.size() + " tiles, "
					+ Utils.DF(nWaysWritten) + " of " + Utils.DF(nWays) + " ways, "
					+ Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelations) + " relations written");
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged; checked ones, such as input IOExceptions
			// or reflection failures, are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
		// The null checks allow close after a run that failed before the resolvers were created.
		if (nodeTagResolver != null) {
			nodeTagResolver.close();
		}
		if (wayTagResolver != null) {
			wayTagResolver.close();
		}
		if (relationTagResolver != null) {
			relationTagResolver.close();
		}
	}

	// Nodes ----

	@Override
	public void onNode(long id, double lat, double lon) {
		osmNode.setId(id);
		osmNode.setCoord(LatLon.toCoord(lat, lon));
		nodeTagResolver.onTags(id);
	}

	@Override
	public void onNodeTag(String key, String value) {
		nodeTagResolver.onTag(key, value);
	}

	@Override
	public void onNodeComplete() {
		nodeTagResolver.onTagsComplete();
		// Invalid nodes are still written to their tiles, reduced to the coordinate: class 0, no
		// name, no barrier and no level crossing.
		boolean valid = nodeTagResolver.isValid();
		String name = valid ? nodeTagResolver.getName() : null;
		osmNode.setClazz(valid ? nodeTagResolver.getClazz() : 0);
		osmNode.setName(null == name ? null : new VarString(name));
		osmNode.setBarrier(valid && nodeTagResolver.isBarrier());
		osmNode.setLevelCrossing(valid && nodeTagResolver.isLevelCrossing());

		if (singleTileMode) {
			writeNode(Tile.SINGLE_TILE_ID);
		} else {
			// Tiles are found from the stored (rounded) coordinate, as the Joiner does.
			double lat = osmNode.getLat();
			double lon = osmNode.getLon();
			// Tile ids minus 1 are row * 360 + column (whole degrees north of -90 and east of -180),
			// so rows step by tileSizeY and columns by tileSizeX from the south-west to the
			// north-east tile of the buffered node.
			int sw = Tile.getTileId(lat - tileBuffer, lon - tileBuffer, tileSizeY, tileSizeX) - 1;
			int ne = Tile.getTileId(lat + tileBuffer, lon + tileBuffer, tileSizeY, tileSizeX) - 1;
			for (int row = sw / 360; row <= ne / 360; row += tileSizeY) {
				for (int column = sw % 360; column <= ne % 360; column += tileSizeX) {
					writeNode(1 + row * 360 + column);
				}
			}
		}
		// Progress is logged every million nodes, each node counted once however many tiles
		// received it.
		if (++nNodes % 1000000 == 0) {
			log.progress(Utils.DF(nNodes) + " nodes tiled - " + Utils.MB());
		}
	}

	private void writeNode(int tileId) {
		Tile tile = tiles.get(tileId);
		// This get also marks the stream as most recently used.
		OutStreamDisk outStream = nodeOutStreams.get(tileId);
		if (null == outStream) {
			File file = new File(workDir, TileManager.TILED_NODES_FILENAME(tileId));
			// a file of this run is appended to, an older one replaced
			outStream = openNodeOutStream(file, tile != null);
			// The type byte is written only at the start of a new file, never after an append.
			if (null == tile) {
				outStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
			}
			// Putting a 101st stream makes the map close and drop its least recently used one.
			nodeOutStreams.put(tileId, outStream);
		}
		if (null == tile) {
			tile = new Tile(tileId);
			tiles.put(tileId, tile);
		}
		osmNode.writeToStream(outStream);
		// Counts records in the file, buffer copies included, so TileManager knows how many to
		// read back.
		tile.incNodeCounter();
	}

	private OutStreamDisk openNodeOutStream(File file, boolean append) {
		try {
			OutputStream os = new FileOutputStream(file, append);
			// 1 << 15 gives a 32 KiB GZIP buffer.
			return new OutStreamDisk(tileCompressed ? new GZIPOutputStream(os, 1 << 15) : os);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void closeNodeOutStreams() {
		for (OutStreamDisk outStream : nodeOutStreams.values()) {
			outStream.close();
		}
		nodeOutStreams.clear();
	}

	@Override
	public void closeNodeProcessing() {
		closeNodeOutStreams();
	}

	// Ways ----

	@Override
	public void onWay(long id) {
		osmWay.setId(id);
		// Resetting nRefs reuses the buffer; stale refs beyond it from the previous way are
		// ignored.
		nRefs = 0;
		wayTagResolver.onTags(id);
	}

	@Override
	public void onWayNdRef(long ndRefId) {
		if (nRefs == refs.length) {
			// Doubles the buffer, e.g. the 1025th ref grows it from 1024 to 2048 entries.
			refs = Arrays.copyOf(refs, nRefs * 2);
		}
		refs[nRefs++] = ndRefId;
	}

	@Override
	public void onWayTag(String key, String value) {
		wayTagResolver.onTag(key, value);
	}

	@Override
	public void onWayComplete() {
		nWays++;
		wayTagResolver.onTagsComplete();
		// Ways with fewer than two refs, rejected by the resolver or of an excluded class are only
		// counted. contains compares the boxed Byte by value.
		if (nRefs > 1 && wayTagResolver.isValid() && !excludedWayClazzes.contains(wayTagResolver.getClazz())) {
			// A copy of exactly nRefs refs, since refs is overwritten by the next way.
			long[] wayRefs = Arrays.copyOf(refs, nRefs);
			int oneWayType = wayTagResolver.getOneWayType();
			// Type -1 reverses the refs, e.g. 1, 2, 3 become 3, 2, 1, so a one way running against
			// its drawing direction is stored like a forward one. Any nonzero type marks the way
			// as one way below.
			if (-1 == oneWayType) {
				for (int i = 0, j = nRefs - 1; i < j; i++, j--) {
					long ref = wayRefs[i];
					wayRefs[i] = wayRefs[j];
					wayRefs[j] = ref;
				}
			}
			String name = wayTagResolver.getName();
			osmWay.setRefs(wayRefs);
			osmWay.setClazz(wayTagResolver.getClazz());
			osmWay.setFlags(wayTagResolver.getFlags());
			osmWay.setKmh(wayTagResolver.getSpeedInKmh());
			osmWay.setOneWay(oneWayType != 0);
			osmWay.setShuttleTrain(wayTagResolver.isShuttleTrain());
			osmWay.setRoundabout(wayTagResolver.isRoundabout());
			osmWay.setName(null == name ? null : new VarString(name));
			osmWay.writeToStream(waysOutStream);
			nWaysWritten++;
		}
		// Progress counts every way read, written or not.
		if (nWays % 100000 == 0) {
			log.progress(Utils.DF(nWays) + " ways read, " + Utils.DF(nWaysWritten) + " written - " + Utils.MB());
		}
	}

	@Override
	public void closeWayProcessing() {
	}

	// Relations ----

	@Override
	public void onRelation(long id) {
		// A new object for each relation, so its member list starts empty.
		osmRelation = new OsmRelation();
		osmRelation.setId(id);
		relationTagResolver.onTags(id);
	}

	@Override
	public void onRelationMember(String type, long ref, String role) {
		// Unknown member types and roles stay 0.
		byte memberType = 0;
		if ("node".equals(type)) {
			memberType = 1;
		} else if ("way".equals(type)) {
			memberType = 2;
		} else if ("relation".equals(type)) {
			memberType = 3;
		}
		byte memberRole = 0;
		if ("from".equals(role)) {
			memberRole = 1;
		} else if ("to".equals(role)) {
			memberRole = 2;
		} else if ("via".equals(role)) {
			memberRole = 3;
		}
		osmRelation.getMembers().add(new OsmRelation.Member(memberType, ref, memberRole));
	}

	@Override
	public void onRelationTag(String key, String value) {
		relationTagResolver.onTag(key, value);
	}

	@Override
	public void onRelationComplete() {
		nRelations++;
		relationTagResolver.onTagsComplete();
		// An invalid relation is counted, but it and its members are not written.
		if (relationTagResolver.isValid()) {
			String name = relationTagResolver.getName();
			osmRelation.setClazz(relationTagResolver.getClazz());
			osmRelation.setFlags(relationTagResolver.getFlags());
			osmRelation.setName(null == name ? null : new VarString(name));
			osmRelation.writeToStream(relationsOutStream);
			nRelationsWritten++;
		}
	}

	@Override
	public void closeRelationProcessing() {
	}
}
