/*
 * Builds the binary routing graph file from the segmented ways and vertices the Segmenter left in
 * the work directory. run calls the steps in a fixed order. processWays writes names and
 * geometries to temp files and sorts one or two directed edges per segment by source vertex.
 * processVerticesAndCacheRestrictions writes vertex coords and classes and gathers turn
 * restrictions. cacheVertexEntryPointsAndEdges finds where each vertex's outgoing edges start, and
 * resolveNoTurnBits turns the restrictions into a byte per edge. writeGraph then appends every
 * section, and the header, first written as a placeholder, is rewritten at offset 0 once counts
 * and section offsets are known.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.AscPosMarker;
import de.cm.osm2po.primitives.ByteArray;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.IntLongBag;
import de.cm.osm2po.primitives.IntVarSorter;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;

public class GraphBuilder {

	public static final int COMPAT_FILE_TYPE = 439041101;
	public static final int COMPAT_VERSION = 5;

	/**
	 * The graph file sits in the work directory, named from the configured prefix plus "_2po.gph".
	 */
	public static File GRAPH_FILE(Config config) {
		return new File(config.getWorkDir(), config.getPrefix() + "_2po.gph");
	}

	private Config config;
	private Log log;
	private File workDir;
	/**
	 * When true, one-way segments also get a reverse edge; it is the inverse of the
	 * exclude-wrong-ways option.
	 */
	private boolean containsWrongWays;
	/**
	 * Supplies speed and flags for each segment direction of the way currently being processed.
	 */
	private GraphBuildInterceptor graphBuildInterceptor;
	private GraphHeader graphHeader;

	/**
	 * Counters filled by the processing steps and copied into the header; nEdges also counts the
	 * two sentinel edges.
	 */
	private int nWays;
	private int nNames;
	private int nSegments;
	private int nEdges;
	private int nVertices;

	public GraphBuilder(Config config) {
		try {
			this.config = config;
			log = config.getLog();
			workDir = config.getWorkDir();
			containsWrongWays = !config.isExcludeWrongWays();
			// The interceptor class is created reflectively through its no-arg constructor, and
			// any failure here is rethrown as a RuntimeException.
			graphBuildInterceptor = config.getGraphBuildInterceptorClass().newInstance();
			graphHeader = new GraphHeader();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void run() {

		graphHeader.setContainsWrongWays(containsWrongWays);
		File graphFile = GRAPH_FILE(config);
		OutStreamDisk graphOutStream = new OutStreamDisk(graphFile);
		// Written now only to reserve space at the start of the file; counts and offsets are still
		// unset and are overwritten near the end of run.
		graphHeader.writeToStream(graphOutStream);
		graphBuildInterceptor.open(config);

		log.info("Transforming Ways - " + Utils.MB());
		File geomsFile = Utils.createTmpFile(workDir);
		AscPosMarker geomsIndex = new AscPosMarker();
		File namesFile = Utils.createTmpFile(workDir);
		AscPosMarker namesIndex = new AscPosMarker();

		IntVarSorter edges = processWays(geomsFile, geomsIndex, namesFile, namesIndex);

		graphHeader.setNumberOfWays(nWays);
		graphHeader.setNumberOfSegments(nSegments);
		graphHeader.setNumberOfEdges(nEdges);
		graphHeader.setNumberOfNames(nNames);

		log.info("Transforming Vertices - " + Utils.MB());
		File vertexCoordsFile = Utils.createTmpFile(workDir);
		File vertexClazzesFile = Utils.createTmpFile(workDir);

		IntLongBag viaToBag = processVerticesAndCacheRestrictions(vertexCoordsFile, vertexClazzesFile);

		graphHeader.setNumberOfVertices(nVertices);

		log.info("Finding SourceVertex EntryPoints - " + Utils.MB());
		// Parallel arrays indexed by position in the sorted edge order, so turn resolution can
		// look up edges by index without iterating the sorter again.
		int edgeIds[] = new int[nEdges];
		int edgeSourceIds[] = new int[nEdges];
		int edgeTargetIds[] = new int[nEdges];

		// edgeEntries[v - 1] holds the sorted index of the first edge leaving vertex v, since
		// vertex ids run from 1 to nVertices.
		int edgeEntries[] = new int[nVertices];
		cacheVertexEntryPointsAndEdges(edges, edgeEntries, edgeIds, edgeSourceIds, edgeTargetIds);

		log.info("Creating NoTurnBits - " + Utils.MB());
		byte noTurnBits[] = resolveNoTurnBits(viaToBag, edges, edgeEntries, edgeIds, edgeSourceIds, edgeTargetIds);

		log.info("Writing GraphFile\n" + graphFile.getName() + " - " + Utils.MB());
		writeGraph(graphOutStream, edges, edgeEntries, noTurnBits, vertexCoordsFile, vertexClazzesFile, namesFile,
				namesIndex, geomsFile, geomsIndex);

		graphBuildInterceptor.close();
		graphOutStream.close();

		// Reopens the finished file to write the final header over the placeholder at position 0.
		RandomAccess ra = new RandomAccessDisk(graphFile, false);
		graphHeader.writeToStream(ra);
		ra.close();

		edges.clear();
		edges = null;
		viaToBag.clear();
		viaToBag = null;
		edgeEntries = null;
	}

	public void close() {
	};

	private IntVarSorter processWays(File geomsFile, AscPosMarker geomsIndex, File namesFile,
			AscPosMarker namesIndex) {

		// The input starts with a type byte that must match SegmentedWay before any way is read.
		File waysInFile = new File(workDir, Segmenter.SEGMENTS_FILENAME);
		InStream waysInStream = new InStreamDisk(waysInFile);

		byte varType = waysInStream.readByte();
		if (varType != VarTypeDesk.typeIdOf(SegmentedWay.class)) {
			throw new RuntimeException("Unexpected VarType " + varType);
		}

		OutStream namesOutStream = new OutStreamDisk(namesFile);
		namesIndex.openCreate(Utils.createTmpFile(workDir));

		OutStream geomsOutStream = new OutStreamDisk(geomsFile);
		geomsIndex.openCreate(Utils.createTmpFile(workDir));

		// Edges are keyed by source vertex id, so iterating the sorter yields them grouped by
		// source.
		IntVarSorter edges = new IntVarSorter(Edge.class, 1024 * 1024 * 8, config.getWorkDir()).setLog(log);

		Edge edge = new Edge();
		SegmentedWay way = new SegmentedWay();
		LatLons coords = new LatLons();
		graphBuildInterceptor.setWay(way);
		// A name is written only when it differs from the previous way's name, so consecutive ways
		// with equal names share one entry; on the first way lastName is null and the name is
		// always written.
		VarString lastName = null;
		long namesWriteIndex = namesOutStream.getWriteIndex();
		int idGuard = 0;

		while (!waysInStream.isEof()) {

			nWays++;
			way.readFromStream(waysInStream);

			boolean isOneWay = way.isOneWay();
			VarString name = way.getName();

			if (!name.equals(lastName)) {
				namesWriteIndex = namesOutStream.getWriteIndex();
				lastName = name;
				name.writeToStream(namesOutStream);
				nNames++;
			}

			WaySegment segments[] = way.getSegments();
			// This local shadows the field, hence this.nSegments below.
			int nSegments = segments.length;

			for (int i = 0; i < nSegments; i++) {

				this.nSegments++;
				WaySegment segment = segments[i];
				int segmentId = segment.getId();
				int sourceId = segment.getSourceId();
				int targetId = segment.getTargetId();
				float km = (float) segment.calcLengthKm();
				long geomsWriteIndex = geomsOutStream.getWriteIndex();

				coords.setLatLons(segment.getNodes());
				coords.writeToStream(geomsOutStream);

				// remember name and geometry offsets of this segment
				namesIndex.add(namesWriteIndex);
				// Index entry k belongs to segment id k, because the guard below requires ids to
				// run 1, 2, 3 without gaps.
				geomsIndex.add(geomsWriteIndex);

				// IdGuard
				if (++idGuard != segmentId) {
					throw new RuntimeException("WaySegment Id " + idGuard + " not in sequence");
				}

				// Forward edge id is 2s - 1 and the reverse id 2s; segment 5 gives 9 and 10.
				// One-way forward edges also carry the sign bit.
				int edgeId = ((segmentId - 1) << 1) + 1;
				if (isOneWay) {
					edgeId |= 0x80000000;
				}

				// Speeds below 1 are clamped to 1 so hours = km / kmh stays finite.
				int kmh = graphBuildInterceptor.getKmh(i, false);
				if (kmh < 1)
					kmh = 1;

				edge.setId(edgeId);
				edge.setSourceId(sourceId);
				edge.setTargetId(targetId);
				edge.setKm(km);
				edge.setH(km / kmh);
				edge.setFlags(graphBuildInterceptor.getFlags(i, false));

				edges.add(sourceId, edge);

				// The reverse edge is added for two-way segments, or for one-way ones when wrong
				// ways are kept; its id edgeId + 1 keeps the one-way bit.
				if (!isOneWay || containsWrongWays) {

					kmh = graphBuildInterceptor.getKmh(i, true);
					if (kmh < 1)
						kmh = 1;

					edge.setId(edgeId + 1);
					edge.setSourceId(targetId);
					edge.setTargetId(sourceId);
					edge.setKm(km);
					edge.setH(km / kmh);
					edge.setFlags(graphBuildInterceptor.getFlags(i, true));
					edges.add(targetId, edge);
				}
			}

			if (nWays % 100000 == 0) {
				log.progress(Utils.DF(nWays) + " Ways read - " + Utils.MB());
			}
		}

		// Add dead Edges at 0 and Integer.MAX_VALUE as sentinels to avoid index overflow
		Edge deadEdge = new Edge();
		// Key 0 sorts before every real vertex and Integer.MAX_VALUE after all of them, with
		// source id MAX_VALUE so a walk past the last real edge meets a source no vertex has.
		edges.add(0, deadEdge);
		deadEdge.setSourceId(Integer.MAX_VALUE);
		edges.add(Integer.MAX_VALUE, deadEdge);
		edges.flush();
		// The count includes both sentinels, so sorted index 0 is the leading sentinel.
		nEdges = edges.getSize();

		log.info(Utils.DF(nWays) + " Ways read, " + Utils.DF(nEdges) + " Edges cached - " + Utils.MB());

		waysInStream.close();
		namesOutStream.close();
		geomsOutStream.close();

		return edges;
	}

	/**
	 * Reads all vertices, requires their ids to be dense 1..n, writes coords and class bytes to
	 * temp files, and returns restrictions keyed by from-segment id with via and to packed into
	 * one long.
	 */
	private IntLongBag processVerticesAndCacheRestrictions(File vertexCoordsFile, File vertexClazzesFile) {

		ByteArray vertexClazzes = new ByteArray();
		LongArray vertexCoords = new LongArray(vertexClazzes);
		IntArray vertexIds = new IntArray(vertexCoords);

		IntLongBag viaToBag = new IntLongBag();

		File vInFile = new File(workDir, Segmenter.VERTICES_FILENAME);
		InStream vInStream = new InStreamDisk(vInFile);

		byte varType = vInStream.readByte();
		if (varType != VarTypeDesk.typeIdOf(Vertex.class)) {
			throw new RuntimeException("Unexpected VarType " + varType);
		}

		nVertices = 0;
		int vertexIdMax = 0;
		Vertex vertex = new Vertex();

		while (!vInStream.isEof()) {

			vertex.readFromStream(vInStream);
			int vertexId = vertex.getId();
			Vertex.ViaNodeRestriction[] vnrs = vertex.getViaNodeRestrictions();

			vertexIds.push(vertexId);
			vertexCoords.push(vertex.getCoord());
			vertexClazzes.push(vertex.getClazz());

			if (vnrs != null) {
				int nVnrs = vertex.getViaNodeRestrictions().length;
				for (int i = 0; i < nVnrs; i++) {
					int from = vnrs[i].getFrom();
					// Via goes into the high 32 bits and the to-segment into the low ones: via 7,
					// to 12 gives 7 << 32 | 12. Bit 0 of clazz negates via, which
					// resolveNoTurnBits reads as a no-turn rule; a positive via means only-turn.
					long via = vertexId;
					long to = vnrs[i].getTo();
					byte clazz = vnrs[i].getClazz();
					// Restrictions with a zero from or to segment are dropped.
					if (0 != from && 0 != to) {
						if ((clazz & 0x1) != 0) {
							via *= -1;
						}
						long viaTo = (via << 32 | to);
						viaToBag.add(from, viaTo);
					}
				}
			}

			if (vertexId > vertexIdMax)
				vertexIdMax = vertexId;

			nVertices++;
			if (nVertices % 1000000 == 0) {
				log.progress(Utils.DF(nVertices) + " Vertices read - " + Utils.MB());
			}
		}

		// Later steps index vertex v at v - 1, so the highest id must equal the number of vertices
		// read.
		if (vertexIdMax != nVertices) {
			throw new RuntimeException("Number of Vertices does not match highest VertexId");
		}

		vInStream.close();
		log.info(Utils.DF(nVertices) + " Vertices read, " + Utils.DF(viaToBag.getSize()) + " Restrictions cached - "
				+ Utils.MB());

		vertexIds.sort();

		// write sorted coords to file
		OutStream coordsOutStream = new OutStreamDisk(vertexCoordsFile);
		LatLon latLon = new LatLon();
		int i = 0;
		for (i = 0; i < nVertices; i++) {
			latLon.setCoord(vertexCoords.get(i));
			latLon.writeToStream(coordsOutStream);
			// Progress is logged at index 0 and every millionth coordinate.
			if (i % 1000000 == 0) {
				log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " Coords written");
			}
		}
		log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " Coords written");
		coordsOutStream.close();

		// copy clazzes to file
		OutStream clazzesOutStream = new OutStreamDisk(vertexClazzesFile);
		int j = 0;
		for (j = 0; j < nVertices; j++) {
			clazzesOutStream.writeByte(vertexClazzes.get(j));
			if (j % 1000000 == 0) {
				log.progress(Utils.DF(j) + " of " + Utils.DF(nVertices) + " Classes written");
			}
		}
		log.progress(Utils.DF(j) + " of " + Utils.DF(nVertices) + " Classes written");
		clazzesOutStream.close();

		vertexIds.clear();
		vertexCoords.clear();
		vertexClazzes.clear();

		log.progress("Sorting Restrictions");
		viaToBag.sort();

		return viaToBag;
	}

	/**
	 * Copies id, source and target of each sorted edge into the arrays and records the first index
	 * per source vertex. Vertices with no outgoing edge keep entry 0 and are counted: sources 3,
	 * 3, 5 log vertex 4 and leave edgeEntries[3] unset.
	 */
	private void cacheVertexEntryPointsAndEdges(IntVarSorter edges, int[] edgeEntries, int[] edgeIds,
			int[] edgeSourceIds, int[] edgeTargetIds) {
		int nTargeOnlyVertex = 0;
		int edgeIdx = 0;
		int lastVertexId = 0;

		for (Var var : edges) {
			Edge edge = (Edge) var;
			edgeIds[edgeIdx] = edge.getId();
			edgeSourceIds[edgeIdx] = edge.getSourceId();
			edgeTargetIds[edgeIdx] = edge.getTargetId();

			int vertexId = edge.getSourceId();

			// The trailing sentinel with source MAX_VALUE is excluded here.
			if (vertexId < Integer.MAX_VALUE && vertexId != lastVertexId) {
				int deltaId = vertexId - lastVertexId;
				if (deltaId > 1) {
					log.bugfix("TargetOnly-Vertex detected in Range " + (lastVertexId + 1) + "-" + (vertexId - 1));
					nTargeOnlyVertex += deltaId - 1;
				}
				edgeEntries[vertexId - 1] = edgeIdx;
				lastVertexId = vertexId;
			}

			edgeIdx++;

			// 2097151 is 2^21 - 1, so progress is logged once every 2^21 edges.
			if ((edgeIdx & 2097151) == 2097151) {
				log.progress(Utils.DF(edgeIdx) + " Edges analyzed");
			}
		}

		log.info(Utils.DF(edgeIdx) + " Edges analyzed");
		if (nTargeOnlyVertex > 0) {
			log.warn(Utils.DF(nTargeOnlyVertex) + " TargetOnly-Vertices detected!");
		}
	}

	/**
	 * Treats each edge's target as a via vertex, looks up restrictions whose from-segment is this
	 * edge's segment, and walks the via vertex's outgoing edges from edgeEntries; bit k stands for
	 * the k-th outgoing edge. Matching no-turn rules set forbidden bits; only-turn rules set the
	 * allowed bits, which are inverted at the end.
	 */
	private byte[] resolveNoTurnBits(IntLongBag viaToBag, IntVarSorter edges, int[] edgeEntries, int[] edgeIds,
			int[] edgeSourceIds, int[] edgeTargetIds) {
		int nCheckedCrossings = 0;
		int nCheckedEdges = 0;

		byte[] noTurnBits = new byte[nEdges];

		for (int fromEdgeIdx = 0; fromEdgeIdx < nEdges; fromEdgeIdx++) {
			int fromEdgeId = edgeIds[fromEdgeIdx];
			// Clears the one-way bit and maps the edge id back to its segment: edge 9 or 10 gives
			// (9 + 1) >>> 1 = 5 and (10 + 1) >>> 1 = 5.
			int fromSegmentId = ((fromEdgeId & Integer.MAX_VALUE) + 1) >>> 1;
			int viaVertexId = edgeTargetIds[fromEdgeIdx];

			if (viaVertexId > 0) {

				int toEdgeIdx = edgeEntries[viaVertexId - 1];
				long viaTos[] = viaToBag.getAll(fromSegmentId);

				if (viaTos != null) {

					nCheckedCrossings++;

					// Switching between only-turn and no-turn rules discards the bits gathered so
					// far, so the last mode seen wins.
					boolean onlyTurnMode = false;
					int turnBits = 0;
					int turnBitIdx = -1;

					// walk all outgoing edges of the via vertex, one bit per edge
					while (true) {

						// A byte holds eight outgoing edges; on a ninth the bits are dropped and
						// the edge gets no restriction, logged if any bit had been set.
						if (++turnBitIdx > 7) {

							if (turnBits != 0) {
								log.bugfix("Too many TurnRestriction via Vertex  " + viaVertexId);
							}
							turnBits = 0;
						} else {

							int toEdgeId = edgeIds[toEdgeIdx];
							int toSegmentId = ((toEdgeId & Integer.MAX_VALUE) + 1) >>> 1;
							int turnBit = 1 << turnBitIdx;
							int nNoOnlySwap = 0;

							for (int i = 0; i < viaTos.length; i++) {

								long viaTo = viaTos[i];
								int restrToId = (int) viaTo;
								int restrViaId = (int) (viaTo >> 32);
								// Only-turn entries keep a positive via; no-turn ones were stored
								// negated and are made positive here.
								boolean isOnlyTurnEdge = restrViaId > 0;
								if (!isOnlyTurnEdge) {
									restrViaId *= -1;
								}

								if (restrToId == toSegmentId) {

									if (restrViaId != viaVertexId) {
										if (log.isEnabled(2)) {
											log.data("Vertices not equal viaId:" + restrViaId + " vertexId:"
													+ viaVertexId);
										}
									} else {

										if (isOnlyTurnEdge) {
											if (!onlyTurnMode) {
												nNoOnlySwap++;
												onlyTurnMode = true;
												turnBits = 0;
											}
										} else {
											if (onlyTurnMode) {
												nNoOnlySwap++;
												onlyTurnMode = false;
												turnBits = 0;
											}
										}
										turnBits |= turnBit;
									}
								}
							}

							if (nNoOnlySwap > 1) {
								log.warn("Mixed NoTurn-OnlyTurn via Vertex " + viaVertexId);
							}

							// Continues while the next sorted edge still leaves the via vertex;
							// the trailing sentinel ends the walk at the last real vertex.
							toEdgeIdx++;

							if (edgeSourceIds[toEdgeIdx] == viaVertexId) {
								continue;
							}
						}

						if (turnBits != 0) {
							if (onlyTurnMode) {
								// Inverting turns an only-turn into forbid-all-others: allowed bit
								// 0b10 becomes low byte 0b11111101.
								turnBits ^= 0xffffffff;
							}
							noTurnBits[fromEdgeIdx] = (byte) turnBits;
						}
						break;
					}
				}
			}

			nCheckedEdges++;
			if (nCheckedEdges % 1000000 == 0) {
				log.progress(Utils.DF(nCheckedEdges) + " Edges analyzed");
			}
		}

		log.info(Utils.DF(nCheckedEdges) + " Edges analyzed, " + Utils.DF(nCheckedCrossings) + " Crossings checked");
		return noTurnBits;
	}

	/**
	 * Appends the sections in a fixed order and stores each start offset in the header before
	 * writing it, since readers find sections only through these pointers.
	 */
	private void writeGraph(OutStreamDisk outStreamDisk, IntVarSorter sortedEdges, int[] edgeEntries, byte[] noTurnBits,
			File vertexCoordsFile, File vertexClazzesFile, File namesFile, AscPosMarker namesIndex, File geomsFile,
			AscPosMarker geomsIndex) {

		// Entries
		graphHeader.setFptrEdgeEntries(outStreamDisk.getWriteIndex());
		for (int i = 0; i < nVertices; i++) {
			outStreamDisk.writeInt(edgeEntries[i]);
			if (i % 1000000 == 0) {
				log.progress(Utils.DF(i) + " of " + Utils.DF(nVertices) + " entries written");
			}
		}
		log.info(Utils.DF(nVertices) + " entries written");

		// Edges
		graphHeader.setFptrEdges(outStreamDisk.getWriteIndex());
		int edgeIdx = 0;
		for (Var var : sortedEdges) {
			Edge edge = (Edge) var;
			// noTurnBits follows the sorter's iteration order, the same order the earlier edge
			// pass used.
			edge.setNoTurnBits(noTurnBits[edgeIdx]);
			edge.writeToStream(outStreamDisk);
			edgeIdx++;
			if (edgeIdx % 1000000 == 0) {
				log.progress(Utils.DF(edgeIdx) + " of " + Utils.DF(nEdges) + " edges written");
			}
		}
		log.info(Utils.DF(nEdges) + " edges written");

		// VertexClazzes
		graphHeader.setFptrVertexClazzes(outStreamDisk.getWriteIndex());
		log.progress("Concatenating Vertex Classes");
		outStreamDisk.concatFile(vertexClazzesFile, 0);
		vertexClazzesFile.delete();

		// VertexCoords
		graphHeader.setFptrVertexCoords(outStreamDisk.getWriteIndex());
		log.progress("Concatenating Vertex Coords");
		outStreamDisk.concatFile(vertexCoordsFile, 0);
		vertexCoordsFile.delete();

		// NameIndex
		graphHeader.setFptrNamesIndex(outStreamDisk.getWriteIndex());
		log.progress("Concatenating Names Index");
		// The names index is handed the graph stream directly instead of being concatenated from a
		// file.
		namesIndex.closeCreate(outStreamDisk);

		// Names
		graphHeader.setFptrNames(outStreamDisk.getWriteIndex());
		log.progress("Concatenating Names");
		outStreamDisk.concatFile(namesFile, 0);
		namesFile.delete();

		// geomsIndex
		graphHeader.setFptrGeomsIndex(outStreamDisk.getWriteIndex());
		log.progress("Concatenating Geometries Index");
		geomsIndex.closeCreate(outStreamDisk);

		// geoms
		graphHeader.setFptrGeoms(outStreamDisk.getWriteIndex());
		log.progress("Concatenating Geometries");
		outStreamDisk.concatFile(geomsFile, 0);
		geomsFile.delete();

		// Extension blocks from addExtension are appended after this point.
		graphHeader.setFptrBaseEof(outStreamDisk.getWriteIndex());
	}

	/**
	 * Add an extension block to the graph
	 */
	public static void addExtension(File graphFile, byte id, byte clazz, byte[] metaInfo, InStream inStream)
			throws Exception {

		RandomAccess ra = new RandomAccessDisk(graphFile, false);
		try {
			// The file is closed even if appending fails.
			addExtension(ra, id, clazz, metaInfo, inStream);
		} finally {
			ra.close();
		}
	}

	/**
	 * Add an extension block to the graph
	 */
	public static void addExtension(RandomAccess ra, byte id, byte clazz, byte[] metaInfo, InStream inStream)
			throws Exception {

		// Reads the existing header, appends the stream at end of file, records the block's offset
		// and size in the header, then rewrites the header at position 0.
		ra.setReadIndex(0);
		GraphHeader gh = new GraphHeader();
		gh.readFromStream(ra);
		ra.setWriteIndexEof();
		long offset = ra.getWriteIndex();

		// Copies in 64 KB chunks, writing only the nRead bytes each read returned.
		byte[] buf = new byte[64 * 1024];
		while (!inStream.isEof()) {
			int nRead = inStream.readBytes(buf);
			ra.writeBytes(buf, nRead);
		}

		long size = ra.getWriteIndex() - offset;

		gh.addExtension(id, clazz, metaInfo, offset, size);
		ra.setWriteIndex(0);
		gh.writeToStream(ra);
	}

}
