/*
 * Finds a least-cost route between two vertices of a road graph whose edges may be split by touch
 * points into overlay sections, using a heuristic-ordered best-first search over edges with
 * pruning by per-edge level. findPath calls init, which reads the options, picks a cost array and
 * loads the edge levels. It then seeds the queue from the source, and traverseInternal pops and
 * expands edges until the target vertex is reached. makePath then follows predecessor links back.
 * The queue arrays, predEdgeIdxs and pqrCostsR are shared by these steps, so an instance runs one
 * search and reset() must come before the next.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.converter.MlgBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.IntSimpleSet;

import java.util.Arrays;
import java.util.Properties;

/**
 * EdgeRouter based on overlay technique and localized Dijkstra.
 */
public class MlgOvlEdgeRouter implements SingleTargetOverlayRouter {

   /**
    * Replaced by setLog; never null, because setLog swaps a null argument for a fresh Log.
    */
   private Log log = new Log();

   // -- PriorityQueue -----------------------------------------------------

   static private final int PQ_INITIAL_CAPACITY = 100000;

   // PQ Props
   private int pqSize;
   /**
    * Grows in steps of PQ_INITIAL_CAPACITY; pqInsert grows the arrays once pqSize reaches this
    * value, so slot pqSize always fits.
    */
   private int pqCapacity;

   /**
    * Parallel arrays holding a 1-based binary min-heap ordered by pqCostsH; slot 0 is never used.
    */
   private int[] pqIdxs;
   private double[] pqCostsR;
   private double[] pqCostsH; // including heuristics

   // Predecessor edge index for each reached edge
   private int[] predEdgeIdxs;

   /*
    * Stuff that comes along with pqRemove()
    */
   private int pqrEdgeIdx;
   /**
    * Real cost of the entry last taken by pqRemove; expansions add edge costs to it. It is set to
    * 0 in init, so the source's outgoing sections start from zero.
    */
   private double pqrCostsR;

   // PQ end 

   private Graph graph;
   private OverlayGraph overlayGraph;
   /**
    * Real edge indexes touched by the overlay, letting traverseInternal swap such an edge for its
    * first section.
    */
   private IntSimpleSet edgeIdxSet;

   /**
    * Vertex ids at or above this value are overlay touch points rather than graph nodes.
    */
   private int firstVirtualVertexId = 0;
   /**
    * Edge indexes at or above this value are overlay sections; the value minus one marks the
    * source as a predecessor.
    */
   private int firstVirtualEdgeIdx = 0;

   private float[] edgeCosts;

   private float[] lats;
   private float[] lons;
   private float targetLat;
   private float targetLon;

   /**
    * Weights the straight-line distance to the target in the queue order; 0 turns the search into
    * plain Dijkstra.
    */
   private double heuristicFactor = 0.0;

   /**
    * One level per real edge; traverseInternal only follows edges whose level is at least the
    * current fromLevel.
    */
   private byte[] edgeLevels;

   // -- MultiLevel stuff ----------------------------------------------
   private double sourceLat;
   private double sourceLon;

   /**
    * Cell size of the lowest level, derived in init from the extension's metadata.
    */
   private double level1CellSize;
   private double localityFactor;

   private boolean findShortestPath;
   private boolean ignoreRestrictions;
   private boolean ignoreOneWays;
   /**
    * Entries whose real cost reaches this bound are never queued.
    */
   private double maxCost;

   /**
    * Set by init and cleared by reset; init throws while it is set.
    */
   private boolean dirty;

   @Override
   public void reset() {

      // Dropping the arrays frees the last search's memory; graph is kept.
      this.dirty = false;

      this.pqIdxs = null;
      this.pqCostsR = null;
      this.pqCostsH = null;
      this.predEdgeIdxs = null;
      this.overlayGraph = null;
      this.edgeIdxSet = null;
   }

   @Override
   public void setLog(Log log) {
      if (null == log)
         log = new Log();
      this.log = log;
   }

   /**
    * Passing a null graph keeps the overlay and graph already set by the other findPath.
    */
   @Override
   public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {

      if (graph != null) {
         this.overlayGraph = new OverlayGraph(graph);
         this.graph = graph;
      }

      // init must run before anything below, since it sets the virtual index bounds, coordinates
      // and queue.
      init(maxCost, params, targetId);

      // Source position for locality levels
      if (this.graph.isSupported(1)) {
         if (sourceId < this.firstVirtualVertexId) {
            this.sourceLat = this.lats[sourceId];
            this.sourceLon = this.lons[sourceId];
         } else {
            TouchPoint tp = this.overlayGraph.getTouchPoint(sourceId);
            this.sourceLat = tp.getLat();
            this.sourceLon = tp.getLon();
         }
      }

      // The sentinel predecessor firstVirtualEdgeIdx - 1 marks edges leaving the source; makePath
      // stops when it meets it.
      if (sourceId < this.firstVirtualVertexId)
         expandVertex(sourceId, this.firstVirtualEdgeIdx - 1);
      else
         expandVirtualVertex(sourceId, this.firstVirtualEdgeIdx - 1);

      int edgeIdx = traverseInternal(targetId);

      if (edgeIdx == -1)
         return null;
      return makePath(edgeIdx);
   }

   @Override
   public Section[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {

      this.overlayGraph = overlayGraph;
      this.graph = overlayGraph.getGraph();

      // The cast picks the int[] overload; the null graph keeps the overlay just set.
      int[] edgeIdxs = findPath((Graph) null, sourceId, targetId, maxCost, params);
      if (null == edgeIdxs)
         return null;

      int n = edgeIdxs.length;
      Section[] sections = new Section[n];
      for (int i = 0; i < n; i++) {
         // Real edges become whole sections with ratio 1; overlay indexes are resolved through the
         // overlay.
         if (edgeIdxs[i] < this.firstVirtualEdgeIdx)
            sections[i] = new Section(edgeIdxs[i], 1, null);
         else
            sections[i] = this.overlayGraph.getSection(edgeIdxs[i]);
      }
      return sections;
   }

   private void init(float maxCost, Properties params, int targetId) {

      if (this.dirty)
         throw new IllegalStateException("Router already in use. Call reset() first.");
      this.dirty = true;

      this.maxCost = maxCost;

      // Built once per search from the overlay's edge indexes, for quick membership tests.
      this.edgeIdxSet = new IntSimpleSet(this.overlayGraph.getEdgeIdxs());

      this.firstVirtualEdgeIdx = this.graph.getEdgeIds().length;
      this.firstVirtualVertexId = this.graph.getEdgeEntries().length;

      if (null == params)
         params = new Properties();

      // --- Params ---

      this.findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false")).booleanValue();
      this.ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false")).booleanValue();
      this.ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false")).booleanValue();
      // The heuristic factor defaults to 0, which turns the heuristic off; the locality factor
      // defaults to 1.
      this.heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
      this.localityFactor = Double.parseDouble(params.getProperty("localityFactor", "1"));

      if (this.findShortestPath) {
         this.edgeCosts = this.graph.getEdgeCostsKm();
      } else {
         this.edgeCosts = this.graph.getEdgeCostsH();
         // When hour costs are used, the factor is divided by 110, so a given 1.0 becomes about
         // 0.0091.
         this.heuristicFactor /= 110.0;
      }

      this.pqSize = 0;
      this.pqrCostsR = 0;
      this.pqCapacity = PQ_INITIAL_CAPACITY;
      this.pqIdxs = new int[this.pqCapacity];
      this.pqCostsR = new double[this.pqCapacity];
      this.pqCostsH = new double[this.pqCapacity];

      // predEdgeIdxs holds one predecessor per real or overlay edge index, so it is sized to the
      // largest overlay index plus one.
      this.predEdgeIdxs = new int[this.overlayGraph.getMaxEdgeIdx() + 1];

      // Turn Heuristics on if supported
      if (!this.graph.isSupported(1))
         this.heuristicFactor = 0;
      else {
         this.lats = this.graph.getLats();
         this.lons = this.graph.getLons();

         if (targetId < this.firstVirtualVertexId) {
            // Target is original Node
            this.targetLat = this.lats[targetId];
            this.targetLon = this.lons[targetId];
         } else {
            // Target is a virtual vertex on an edge
            TouchPoint tp = this.overlayGraph.getTouchPoint(targetId);
            this.targetLat = (float) tp.getLat();
            this.targetLon = (float) tp.getLon();
         }

      }

      // ### Multi Level Stuff

      byte graphExtensionId = MlgBuilder.ID_MASK_BASE;
      // The chosen options are OR-ed into the id, so each option combination loads its own level
      // extension.
      if (this.findShortestPath)
         graphExtensionId |= MlgBuilder.ID_MASK_FIND_SHORTEST;
      if (this.ignoreOneWays)
         graphExtensionId |= MlgBuilder.ID_MASK_IGNORE_ONEWAYS;
      if (this.ignoreRestrictions)
         graphExtensionId |= MlgBuilder.ID_MASK_IGNORE_RESTRICTIONS;

      this.edgeLevels = this.graph.getExtension(graphExtensionId, MlgBuilder.CLAZZ);

      if (null == this.edgeLevels) {
         this.log.warn("Graph does not support Extension #" + graphExtensionId);
         // Without the extension every level is 0, so fromLevel never exceeds 0 and every edge
         // passes the level test.
         this.edgeLevels = new byte[this.graph.getEdgeIds().length];
      } else {
         GraphHeader.ExtensionEntry ee = //
               this.graph.getExtensionEntry(graphExtensionId, MlgBuilder.CLAZZ);
         int maxLevel = ee.getMeta()[0];
         double maxLevelCellSize = ee.getMeta()[1] / 10.0;
         // Each level doubles the cell size: metadata [5, 16] gives a top cell of 1.6 and a
         // level-1 cell of 1.6 / 2^4 = 0.1.
         this.level1CellSize = maxLevelCellSize / Math.pow(2d, maxLevel - 1d);
         this.log.info("MultiLevelExtension " + "#" + ee.getId() + " " + Arrays.toString(ee.getMeta()) + " loaded");
      }

   }

   private void expandVertex(int vertexId, int fromEdgeIdx) {

      int[] edgeIds = this.graph.getEdgeIds();
      int[] edgeTargetIds = this.graph.getEdgeTargetIds();

      int[] edgeIdxs = this.graph.findOutgoingEdges(vertexId);
      for (int i = 0; i < edgeIdxs.length; i++) {

         int edgeIdx = edgeIdxs[i];
         boolean isWrongWay = Graph.isWrongWay(edgeIds[edgeIdx]);

         if (!isWrongWay || this.ignoreOneWays) {

            double costR = calcEdgeCost(edgeIdx); // road costs (e.g. km)
            double costH = costR + calcVertexCost(edgeTargetIds[edgeIdx]); // together with heuristics

            // Seeds the queue with each outgoing edge of the source, since no cost has been built
            // up at this point.
            if (costR < this.maxCost) {
               pqInsert(edgeIdx, costR, costH);
               this.predEdgeIdxs[edgeIdx] = fromEdgeIdx;
            }
         }
      }
   }

   private void expandVirtualVertex(int virtualVertexId, int fromEdgeIdx) {

      Section fromSection = this.overlayGraph.getSection(fromEdgeIdx);
      // Without a from section the U-turn id is 0.
      int uturnId = fromSection != null ? fromSection.getSourceId() : 0;

      Section[] outgoingSections = this.overlayGraph.findOutgoingSections(virtualVertexId);
      for (int i = 0; i < outgoingSections.length; i++) {

         Section s = outgoingSections[i];

         // Skips sections already queued and any section leading back to where the from section
         // began.
         if ((this.predEdgeIdxs[s.getIdx()] == 0) && (s.getTargetId() != uturnId)) {

            boolean mayTurn = true;
            if (!this.ignoreOneWays) {
               // The sign bit set with the lowest bit clear is the same wrong-way test used in
               // traverseInternal.
               mayTurn = (this.graph.getEdgeIds()[s.getEdgeIdx()] & 0x80000001) != Integer.MIN_VALUE;
            }
            if (mayTurn) {
               double originalCost = this.edgeCosts[s.getEdgeIdx()];
               // A section covers only part of its edge, so the edge cost is scaled by the ratio:
               // 2.0 times 0.25 gives 0.5, added to the cost so far.
               double costR = originalCost * s.getRatio() + this.pqrCostsR; // route costs (e.g. km)
               double costH = costR + calcVertexCost(s.getTargetId()); // together with heuristics
               if (costR < this.maxCost) {
                  pqInsert(s.getIdx(), costR, costH);
                  this.predEdgeIdxs[s.getIdx()] = fromEdgeIdx;
               }
            }
         }
      }
   }

   private int traverseInternal(int toTargetId) {

      int[] edgeEntries = this.graph.getEdgeEntries();
      int[] edgeSourceIds = this.graph.getEdgeSourceIds();
      int[] edgeTargetIds = this.graph.getEdgeTargetIds();
      int[] edgeIds = this.graph.getEdgeIds();
      byte[] edgeNoTurnBits = this.graph.getEdgeNoTurnBits();

      // Each iteration settles the cheapest queued entry by heuristic cost; an empty queue means
      // the target is unreachable within maxCost.
      while (this.pqSize > 0) { // until walked through all reachable nodes
         
         pqRemove();

         int fromEdgeIdx = this.pqrEdgeIdx;

         int targetId = 0;
         int uturnId = 0;
         int fromLevel = 0;

         if (fromEdgeIdx < this.firstVirtualEdgeIdx) {
            // Start from an existing edge
            targetId = edgeTargetIds[fromEdgeIdx];
            uturnId = edgeSourceIds[fromEdgeIdx];
            // The edge's level is capped by the locality level of its end vertex, so near the
            // source or target lower-level edges become usable again.
            fromLevel = this.edgeLevels[this.pqrEdgeIdx];

            int maxLevel = this.graph.isSupported(1) ? localityLevel(targetId) : 0;
            if (maxLevel < fromLevel)
               fromLevel = maxLevel;
         } else {
            // Overlay sections keep fromLevel at 0.
            Section s = this.overlayGraph.getSection(fromEdgeIdx);
            targetId = s.getTargetId();
            uturnId = s.getSourceId();
         }

         // --- Target reached? ---
         if (toTargetId == targetId)
            return fromEdgeIdx;

         int sourceId = targetId;

         // Touch-point vertices have no entry range in edgeEntries, so they are expanded through
         // the overlay instead.
         if (sourceId >= this.firstVirtualVertexId) {
            expandVirtualVertex(sourceId, fromEdgeIdx);
         } else {

            int toEdgeIdx = edgeEntries[sourceId];

            // mandatory for Turn Restrictions
            int noTurnBits = 0; // from noTurnBits
            int noTurnBit = 1; // noTurnBit probe

            if (fromEdgeIdx < this.firstVirtualEdgeIdx) {
               // The turn bits always come from the underlying real edge, even when arriving by an
               // overlay section.
               noTurnBits = edgeNoTurnBits[this.pqrEdgeIdx];
            } else {
               Section s = this.overlayGraph.getSection(this.pqrEdgeIdx);
               noTurnBits = edgeNoTurnBits[s.getEdgeIdx()];
            }

            // Outgoing edges of a real vertex lie in a contiguous run from edgeEntries[sourceId];
            // noTurnBit shifts once per edge, so bits 0b0100 forbid the third edge of the run.
            do {
               int toLevel = this.edgeLevels[toEdgeIdx];

               // A predEdgeIdxs entry of 0 means the edge has not been queued yet.
               if ((toLevel >= fromLevel) && (this.predEdgeIdxs[toEdgeIdx] == 0)) { // not yet visited

                  double ratio = 1;
                  int pqIdx = toEdgeIdx;

                  // An edge split by touch points is replaced by its first overlay section. The
                  // queue and predEdgeIdxs then carry the overlay index, and the cost is scaled by
                  // the section's ratio.
                  Section s = null;
                  // For an edge split by touch points, the queue and predEdgeIdxs carry the
                  // section's overlay index, and the cost is scaled by the section's ratio.
                  if (this.edgeIdxSet.contains(pqIdx)) {
                     /*
                      * Edge is part of a Bypass. Use first section in bypass
                      */
                     s = this.overlayGraph.findBypassEdge(pqIdx);
                  }
                  if (s != null) {
                     targetId = s.getTargetId();
                     ratio = s.getRatio();
                     pqIdx = s.getIdx(); // edge is part of overlay graph

                  } else {
                     targetId = edgeTargetIds[toEdgeIdx];
                  }

                  // -- U-TURN ? ------ a little hack
                  if (uturnId != targetId && this.predEdgeIdxs[pqIdx] == 0) {

                     // -- turn restriction? ---
                     boolean mayTurn = true;
                     if (noTurnBits != 0 && !this.ignoreRestrictions) {
                        mayTurn &= (noTurnBits & noTurnBit) == 0;
                     }

                     // --- against wrong_way ---
                     boolean isWrongWay = (edgeIds[toEdgeIdx] & 0x80000001) == Integer.MIN_VALUE;
                     if (isWrongWay)
                        mayTurn &= this.ignoreOneWays;

                     if (mayTurn) {

                        // Example: an edge of cost 4.0 covered by a section of ratio 0.25 adds 1.0
                        // to the cost so far.
                        double costR = ratio * calcEdgeCost(toEdgeIdx) + this.pqrCostsR;
                        double costH = costR + calcVertexCost(targetId);

                        if (costR < this.maxCost) {

                           pqInsert(pqIdx, costR, costH);
                           this.predEdgeIdxs[pqIdx] = fromEdgeIdx;
                        }
                     }
                  }
               }
               toEdgeIdx++;
               noTurnBit <<= 1;

            } while (sourceId == edgeSourceIds[toEdgeIdx]);

         }
      }
      // No path found
      return -1;
   }

   private int[] makePath(int edgeIdx) {

      final int INITIAL_CAPACITY = 1000;

      int[] pathIdxs = new int[INITIAL_CAPACITY];
      int n = 0;

      // Walks predecessor links back to the sentinel: for target edge 7, pred[7]=3 and
      // pred[3]=sentinel collect [7, 3], which the swap loop reverses to [3, 7].
      while (edgeIdx != this.firstVirtualEdgeIdx - 1) {
         if (pathIdxs.length == n)
            pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
         pathIdxs[n++] = edgeIdx;
         edgeIdx = this.predEdgeIdxs[edgeIdx];
      }

      pathIdxs = Arrays.copyOf(pathIdxs, n);

      for (int i = 0, j = n - 1; i < j; i++, j--) {
         int z = pathIdxs[i];
         pathIdxs[i] = pathIdxs[j];
         pathIdxs[j] = z;
      }
      return pathIdxs;
   }

   @Override
   public final int[] getVisited() {

      int[] edgeTargetIds = this.graph.getEdgeTargetIds();

      // The last edge index is not scanned, and the buffer grows by half plus one when full.
      final int len = edgeTargetIds.length - 1;
      int[] buffer = new int[len / 2];

      int n = 0;
      for (int edgeIdx = 0; edgeIdx < len; edgeIdx++) {
         // Only predecessor values above zero count as visited.
         if (this.predEdgeIdxs[edgeIdx] > 0) {
            if (buffer.length == n)
               buffer = Arrays.copyOf(buffer, buffer.length + buffer.length / 2 + 1);
            buffer[n++] = edgeTargetIds[edgeIdx];
         }
      }
      return Arrays.copyOf(buffer, n);
   }

   protected double calcEdgeCost(int edgeIdx) {

      return this.edgeCosts[edgeIdx];
   }

   private double calcVertexCost(int targetId) {

      double h = 0.0;
      // Returns 0 when the heuristic is off; otherwise returns the distance to the target times
      // the factor, read from node or touch-point coordinates.
      if (this.heuristicFactor != 0) {
         float lat;
         float lon;

         if (targetId < this.firstVirtualVertexId) {
            // Target is original Node
            lat = this.lats[targetId];
            lon = this.lons[targetId];
         } else {
            // Target is a virtual vertex on an edge
            TouchPoint tp = this.overlayGraph.getTouchPoint(targetId);
            lat = (float) tp.getLat();
            lon = (float) tp.getLon();
         }
         if (this.heuristicFactor != 0.0) {
            h = GeoUtils.calcDistanceFast(lat, lon, this.targetLat, this.targetLon);
            h *= this.heuristicFactor;
         }
      }
      return h;
   }

   /*
    * Calculate highest level of usability for current vertex between source and
    * target.
    */
   private int localityLevel(int vertexId) {

      /*
       * Simplified, quick and dirty, using rectangular decimal degree box around
       * vertex and calculate shorter distance to source or target node by Manhattan
       * distance.
       */

      final double lat = this.lats[vertexId];
      final double lon = this.lons[vertexId];

      // Manhattan distance in degrees to the nearer of the source and target, so vertices close to
      // either end get low levels.
      final double deltaLatSource = this.sourceLat - lat;
      final double deltaLonSource = this.sourceLon - lon;

      final double deltaLatTarget = this.targetLat - lat;
      final double deltaLonTarget = this.targetLon - lon;

      final double deltaLatSourceAbs = deltaLatSource <= 0 ? -deltaLatSource : deltaLatSource;
      final double deltaLonSourceAbs = deltaLonSource <= 0 ? -deltaLonSource : deltaLonSource;

      final double deltaLatTargetAbs = deltaLatTarget <= 0 ? -deltaLatTarget : deltaLatTarget;
      final double deltaLonTargetAbs = deltaLonTarget <= 0 ? -deltaLonTarget : deltaLonTarget;

      final double distSource = (deltaLatSourceAbs + deltaLonSourceAbs);
      final double distTarget = (deltaLatTargetAbs + deltaLonTargetAbs);

      double dist = distSource < distTarget ? distSource : distTarget;
      // A factor of 0 leaves the distance unscaled.
      if (this.localityFactor != 0)
         dist *= this.localityFactor;

      // --- log2 by magic trick ---
      final long EXP_BIT_MASK = 0x7FF0000000000000L;
      final int EXP_BIAS = 1023;
      final int SIGNIFICAND_WIDTH_MINUS_ONE = 52;

      // Reads the binary exponent of dist / level1CellSize, which gives floor(log2) + 1: a ratio
      // of 5 has exponent 2 and gives level 3, and 0.5 gives level 0.
      final long RAWBITS = Double.doubleToRawLongBits(dist / this.level1CellSize);
      return 1 + (int) (((RAWBITS & EXP_BIT_MASK) >> SIGNIFICAND_WIDTH_MINUS_ONE) - EXP_BIAS);

   }

   private void pqGrow() {

      this.pqCapacity += PQ_INITIAL_CAPACITY;

      this.pqIdxs = Arrays.copyOf(this.pqIdxs, this.pqCapacity);
      this.pqCostsR = Arrays.copyOf(this.pqCostsR, this.pqCapacity);
      this.pqCostsH = Arrays.copyOf(this.pqCostsH, this.pqCapacity);

      this.log.debug("Priority queue capacity increased to " + this.pqCapacity);
   }

   /**
    * @param edgeIdx
    *           An Index to a position in some other Array
    * @param costsR
    *           real Costs tracked along this path
    * @param costsH
    *           Costs including Heuristics (used for queue order)
    */
   private void pqInsert(int edgeIdx, double costsR, double costsH) {

      // Increments pqSize first, because the heap is 1-based.
      final int pqPos = ++this.pqSize;

      if (this.pqSize >= this.pqCapacity)
         pqGrow();

      this.pqIdxs[pqPos] = edgeIdx;
      this.pqCostsR[pqPos] = costsR;
      this.pqCostsH[pqPos] = costsH;

      pqUpheap(pqPos);
   }

   private void pqRemove() {

      // Callers check pqSize > 0 first; the root is the lowest heuristic cost, and moving the last
      // entry to the root before sinking it keeps the heap in order.
      this.pqrEdgeIdx = this.pqIdxs[1];
      this.pqrCostsR = this.pqCostsR[1];

      pqSwap(1, this.pqSize);
      this.pqSize--;
      pqDownheap(1);
   }

   private void pqSwap(int pos1, int pos2) {

      int idx1 = this.pqIdxs[pos1];
      double costsR1 = this.pqCostsR[pos1];
      double costsH1 = this.pqCostsH[pos1];

      int idx2 = this.pqIdxs[pos2];
      double costsR2 = this.pqCostsR[pos2];
      double costsH2 = this.pqCostsH[pos2];

      this.pqIdxs[pos1] = idx2;
      this.pqCostsR[pos1] = costsR2;
      this.pqCostsH[pos1] = costsH2;

      this.pqIdxs[pos2] = idx1;
      this.pqCostsR[pos2] = costsR1;
      this.pqCostsH[pos2] = costsH1;
   }

   private void pqUpheap(int pos) {

      while (pos != 1) {
         int parentPos = pos >> 1; // /2
         // The loop stops only when the parent is strictly cheaper, so an equal-cost entry moves
         // above its parent.
         if (this.pqCostsH[parentPos] < this.pqCostsH[pos])
            break;
         pqSwap(pos, parentPos);
         pos = parentPos;
      }
   }

   private void pqDownheap(int pos) {

      int childPos = pos << 1; // *2

      while (childPos <= this.pqSize) {
         int childRightPos = childPos + 1;
         // Picks the cheaper of the two children, so the smallest value rises toward the root.
         if (childRightPos <= this.pqSize && this.pqCostsH[childRightPos] < this.pqCostsH[childPos]) {
            childPos = childRightPos;
         }
         if (this.pqCostsH[pos] < this.pqCostsH[childPos])
            break;
         pqSwap(pos, childPos);
         pos = childPos;
         childPos = pos << 1; // *2
      }
   }

}
