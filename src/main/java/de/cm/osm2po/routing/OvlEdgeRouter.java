/*
 * Finds a shortest or fastest route over a Graph plus its OverlayGraph, working on edges rather
 * than vertices. Each queue entry is an edge index, real or virtual, ranked by the cost so far
 * plus a distance estimate to the target. findPath calls init and seeds the queue from the source
 * vertex. traverseInternal then runs until an edge reaching the target is taken from the queue,
 * and makePath rebuilds the route from predEdgeIdxs. The queue is a 1-based binary heap kept in
 * the parallel arrays pqIdxs, pqCostsR and pqCostsH. All search state lives in fields, so an
 * instance serves one search until reset() is called.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.IntSimpleSet;

import java.util.Arrays;
import java.util.Properties;

/**
 * Basic single target routing on an OverlayGraph.
 */
public class OvlEdgeRouter
implements SingleTargetOverlayRouter
{
  private              Log log                = new Log();

  private static final int      PQ_INITIAL_CAPACITY    =  100000;
  private              int      pqSize;
  private              int      pqCapacity;
  private              int[]    pqIdxs;
  private              double[] pqCostsR;
  private              double[] pqCostsH;

  /**
   * Predecessor edge for each reached edge index; 0 marks an edge not yet reached, and
   * firstVirtualEdgeIdx - 1 marks an edge leaving the start vertex, where makePath stops.
   */
  private              int[]    predEdgeIdxs;
  /**
   * Edge and cost so far of the entry last taken by pqRemove; each expansion adds its edge costs
   * to pqrCostsR.
   */
  private              int      pqrEdgeIdx;
  private              double   pqrCostsR;
  private              Graph    graph;
  private              OverlayGraph overlayGraph;
  private              IntSimpleSet       edgeIdxSet;
  private              int      firstVirtualVertexId;
  private              int      firstVirtualEdgeIdx;

  private              float[]  edgeCosts;
  private              float[]  lats;
  private              float[]  lons;
  private              float    targetLat;
  private              float    targetLon;
  private              double   heuristicFactor        = 0d;

  private              boolean findShortestPath;
  private              boolean ignoreRestrictions;
  private              boolean ignoreOneWays;
  private              double maxCost;
  private              boolean dirty;


  @Override
  public void reset() {
    dirty = false;
    pqIdxs          = null;
    pqCostsR        = null;
    pqCostsH        = null;
    predEdgeIdxs    = null;
    overlayGraph    = null;
    edgeIdxSet      = null;
  }

  @Override
  public void setLog( Log log ) {
    if ( null == log ) {
      log = new Log();
    }
    this.log = log;
  }

  @Override
  public int[] findPath(
      Graph graph,
      int sourceId,
      int targetId,
      float maxCost,
      Properties params ) {

    // With a null graph, the caller has already set graph and overlayGraph, as the overlay variant
    // of findPath does; a non-null graph starts from a new, empty overlay.
    if ( graph != null )
    {
      this.overlayGraph = new OverlayGraph( graph );
      this.graph = graph;
    }

    init( maxCost, params, targetId );
    // Ids below firstVirtualVertexId are real vertices; otherwise the source is a touch point,
    // whose sections are used instead of graph edges.
    if ( sourceId < firstVirtualVertexId )
    {
      expandVertex( sourceId, firstVirtualEdgeIdx - 1 );
    }
    else
    {
      expandVirtualVertex( sourceId, firstVirtualEdgeIdx - 1 );
    }
    int edgeIdx = traverseInternal( targetId );
    // -1 means the queue ran empty before the target was reached, including when every candidate
    // exceeded maxCost.
    if ( edgeIdx == -1 ) {
      return null;
    }
    return makePath( edgeIdx );
  }

  @Override
  public Section[] findPath(
      OverlayGraph overlayGraph,
      int sourceId,
      int targetId,
      float maxCost,
      Properties params )
  {
    this.overlayGraph = overlayGraph;
    this.graph = overlayGraph.getGraph();

    // Casting null selects the Graph overload and keeps the overlay just stored.
    int[] edgeIdxs = findPath( (Graph) null, sourceId, targetId, maxCost, params );
    if ( null == edgeIdxs )
    {
      return null;
    }
    int n = edgeIdxs.length;
    Section[] sections = new Section[ n ];
    for ( int i = 0; i < n; i++ )
    {
      // A real edge is wrapped as a section with ratio 1, i.e. the whole edge, while a virtual
      // index maps to the stored piece.
      if ( edgeIdxs[ i ] < firstVirtualEdgeIdx )
      {
        sections[ i ] = new Section( edgeIdxs[ i ], 1d, null );
      }
      else
      {
        sections[ i ] = this.overlayGraph.getSection( edgeIdxs[ i ] );
      }
    }
    return sections;
  }

  private void init( float maxCost, Properties params, int targetId ) {

    // dirty blocks a second search on leftover state; reset() clears it.
    if ( dirty ) {
      throw new IllegalStateException( "Router already in use. Call reset() first." );
    }
    dirty  = true;

    this.maxCost          = maxCost;
    this.edgeIdxSet       = new IntSimpleSet( overlayGraph.getEdgeIdxs() );
    this.firstVirtualEdgeIdx = graph.getEdgeIds().length;
    this.firstVirtualVertexId = graph.getEdgeEntries().length;

    if ( null == params ) {
      params = new Properties();
    }

    findShortestPath  = Boolean.valueOf( params.getProperty( "findShortestPath", "false" ) );
    ignoreRestrictions= Boolean.valueOf( params.getProperty( "ignoreRestrictions", "false" ) );
    ignoreOneWays     = Boolean.valueOf( params.getProperty( "ignoreOneWays", "false" ) );
    heuristicFactor   = Double.parseDouble( params.getProperty( "heuristicFactor", "0" ) );

    if ( findShortestPath )
    {
      edgeCosts       = graph.getEdgeCostsKm();
    }
    else
    {
      edgeCosts       = graph.getEdgeCostsH();
      // With time costs the estimate is scaled down further; a factor of 1 and a distance of 55
      // give an estimate of 0.5.
      heuristicFactor /= 110d;
    }

    pqSize          = 0;
    pqrCostsR       = 0;
    pqCapacity      = PQ_INITIAL_CAPACITY;
    pqIdxs          = new int   [ pqCapacity ];
    pqCostsR        = new double[ pqCapacity ];
    pqCostsH        = new double[ pqCapacity ];
    // Sized to cover every real and virtual edge index.
    predEdgeIdxs    = new int   [ overlayGraph.getMaxEdgeIdx() + 1 ];

    // Without this support no coordinates are loaded and the search runs with a zero estimate.
    if ( ! graph.isSupported( 1 ) ) {
      heuristicFactor = 0d;
    }
    else
    {
      lats = graph.getLats();
      lons = graph.getLons();

      if ( targetId < firstVirtualVertexId )
      {
        targetLat = lats[targetId];
        targetLon = lons[targetId];
      }
      else
      {
        // A target touch point supplies its own coordinates, since it has no entry in lats and
        // lons.
        TouchPoint tp = overlayGraph.getTouchPoint( targetId );
        targetLat = (float) tp.getLat();
        targetLon = (float) tp.getLon();
      }
    }

  }

  private void expandVertex(
      final int vertexId,
      final int fromEdgeIdx )
  {
    final int[] edgeIds       = graph.getEdgeIds();
    final int[] edgeTargetIds = graph.getEdgeTargetIds();

    // This runs right after init, so pqrCostsR is still 0 and the costs here start from zero.
    final int[] edgeIdxs = graph.findOutgoingEdges( vertexId );

    for ( int i = 0; i < edgeIdxs.length; i++ )
    {
      int edgeIdx = edgeIdxs[ i ];
      boolean isWrongWay = Graph.isWrongWay( edgeIds[ edgeIdx ] );

      if ( ! isWrongWay || ignoreOneWays )
      {
        double costR = calcEdgeCost( edgeIdx );
        double costH = costR + calcVertexCost ( edgeTargetIds[ edgeIdx ] );

        // Edges whose cost already reaches maxCost are never queued.
        if ( costR < maxCost )
        {
          pqInsert( edgeIdx, costR, costH );
          predEdgeIdxs[edgeIdx] = fromEdgeIdx;
        }
      }
    }
  }


  private void expandVirtualVertex(
      final int virtualVertexId,
      final int fromEdgeIdx )
  {
    Section fromSection = overlayGraph.getSection( fromEdgeIdx );
    // uturnId is the start of the arriving section, so the search does not turn straight back
    // along the same piece; with no arriving section it is 0.
    int uturnId = fromSection != null ? fromSection.getSourceId() : 0;

    Section[] outgoingSections = overlayGraph.findOutgoingSections( virtualVertexId );

    for ( int i = 0; i < outgoingSections.length; i++ )
    {
      Section s = outgoingSections[ i ];

      if ( 0 == predEdgeIdxs[ s.getIdx() ] && s.getTargetId() != uturnId )
      {
        boolean mayTurn = true;

        if ( ! ignoreOneWays ) {
          // The same bit test as in traverseInternal: a section of an edge whose id has the top
          // bit set and the lowest bit clear is blocked unless one-ways are ignored.
          mayTurn = ( graph.getEdgeIds() [ s.getEdgeIdx() ] & 0x80000001 ) != Integer.MIN_VALUE;
        }

        if ( mayTurn )
        {
          double originalCost = edgeCosts[ s.getEdgeIdx() ];
          // A section costs its share of the original edge's cost, added to the cost so far.
          double costR = originalCost * s.getRatio() + pqrCostsR;
          double costH = costR + calcVertexCost ( s.getTargetId() );

          if ( costR < maxCost )
          {
            pqInsert( s.getIdx(), costR, costH );
            predEdgeIdxs[ s.getIdx() ] = fromEdgeIdx;
          }
        }
      }
    }
  }


  private int traverseInternal( final int toTargetId ) {
    final int[]   edgeEntries         = graph.getEdgeEntries    ();
    final int[]   edgeSourceIds       = graph.getEdgeSourceIds  ();
    final int[]   edgeTargetIds       = graph.getEdgeTargetIds  ();
    final int[]   edgeIds             = graph.getEdgeIds        ();
    final byte[]  edgeNoTurnBits      = graph.getEdgeNoTurnBits ();

    while ( pqSize > 0 )
    {
      pqRemove();

      int fromEdgeIdx = pqrEdgeIdx;
      int targetId = 0;
      int uturnId = 0;

      if ( fromEdgeIdx < firstVirtualEdgeIdx )
      {
        targetId = edgeTargetIds[fromEdgeIdx];
        uturnId = edgeSourceIds[fromEdgeIdx];
      }
      else
      {
        Section s = overlayGraph.getSection( fromEdgeIdx );
        targetId = s.getTargetId();
        uturnId = s.getSourceId();
      }

      // The goal test happens when an edge leaves the queue, not when it enters, so the returned
      // edge has the lowest ranked total among those reached.
      if ( toTargetId == targetId ) // found
      {
        return fromEdgeIdx;
      }

      int sourceId = targetId; // shift

      // Check if targetId is a VirtualVertex
      if ( sourceId >= firstVirtualVertexId )
      {
        // Touch points have no graph edges, so the graph scan below is skipped.
        expandVirtualVertex( sourceId, fromEdgeIdx );
        continue;
      }

      // Outgoing edges of a vertex are stored next to each other from edgeEntries[sourceId]; the
      // do-while walks them until the source id changes.
      int toEdgeIdx     = edgeEntries[ sourceId ];
      int noTurnBits    = 0;
      int noTurnBit     = 1;

      if ( fromEdgeIdx < firstVirtualEdgeIdx )
      {
        // Turn restrictions come from the arriving edge, or for a section from its original edge;
        // bit i, tracked by noTurnBit, forbids turning into the i-th outgoing edge.
        noTurnBits   = edgeNoTurnBits[ pqrEdgeIdx ];
      }
      else
      {
        Section s = overlayGraph.getSection( pqrEdgeIdx );
        noTurnBits = edgeNoTurnBits[ s.getEdgeIdx() ];
      }

      do
      {
        if ( 0 == predEdgeIdxs[ toEdgeIdx ] )
        {
          double ratio = 1d;
          int    pqIdx = toEdgeIdx;
          Section s    = null;

          if ( edgeIdxSet.contains( pqIdx ) )
          {
            // A split edge is entered through its first section, so the target becomes that
            // section's touch point and the cost is scaled by its ratio.
            s = overlayGraph.findBypassEdge( pqIdx );
          }
          if ( s != null )
          {
            targetId = s.getTargetId();
            ratio   = s.getRatio();
            pqIdx   = s.getIdx();
          }
          else
          {
            targetId = edgeTargetIds[ toEdgeIdx ];
          }

          // Skips turning back to where the arriving edge started, and skips a section that was
          // already reached.
          if ( uturnId != targetId && 0 == predEdgeIdxs[ pqIdx ] )
          {
            boolean mayTurn = true;

            if ( noTurnBits != 0 && ! ignoreRestrictions ) {
              mayTurn &= ( noTurnBits & noTurnBit ) == 0;
            }
            if ( ( edgeIds[ toEdgeIdx ] & 0x80000001 ) == Integer.MIN_VALUE ) {
              mayTurn &= ignoreOneWays;
            }
            if ( mayTurn )
            {
              double costR = (ratio * calcEdgeCost( toEdgeIdx )) + pqrCostsR;
              double costH = costR + calcVertexCost ( targetId );

              if ( costR < maxCost )
              {
                pqInsert( pqIdx, costR, costH );
                predEdgeIdxs[ pqIdx ] = fromEdgeIdx;
              }
            }
          }
        }

        toEdgeIdx++;
        noTurnBit <<= 1;

      } while ( sourceId == edgeSourceIds[ toEdgeIdx ] );
    }

    return -1;
  }


  private int[] makePath( int edgeIdx ) {
    final int INITIAL_CAPACITY = 1000;

    int[] pathIdxs = new int[ INITIAL_CAPACITY ];
    int n = 0;

    // Walking the predecessors ends at the start sentinel set when the source was expanded.
    while ( edgeIdx != firstVirtualEdgeIdx - 1 ) {
      if ( pathIdxs.length == n ) {
        pathIdxs = Arrays.copyOf( pathIdxs, pathIdxs.length + INITIAL_CAPACITY );
      }
      pathIdxs [ n++ ] = edgeIdx;
      edgeIdx = predEdgeIdxs[ edgeIdx ];
    }

    pathIdxs = Arrays.copyOf( pathIdxs, n );

    // Reverse Order
    int j = n - 1;
    for ( int i = 0; i < j; i++, j-- )
    {
      int z = pathIdxs[ i ];
      pathIdxs[ i ] = pathIdxs[ j ];
      pathIdxs[ j ] = z;
    }

    return pathIdxs;
  }


  /**
   * @return an array of visited vertices in undefined order. Touchpoints are not included.
   */
  @Override
  public final int[] getVisited()
  {
    final int[] edgeTargetIds = graph.getEdgeTargetIds();
    final int len = edgeTargetIds.length - 1;
    int[] buffer = new int[len / 2];
    int n = 0;

    // Only real graph edges are scanned, so a target vertex appears once for each reached incoming
    // edge and may repeat.
    for ( int edgeIdx = 0; edgeIdx < len; edgeIdx++ )
    {
      if ( predEdgeIdxs[ edgeIdx ] > 0 )
      {
        if ( buffer.length == n )
        {
          buffer = Arrays.copyOf( buffer, (int) ( buffer.length * 1.5 ) + 1 );
        }
        buffer[ n++ ] = edgeTargetIds[ edgeIdx ];
      }
    }

    return Arrays.copyOf( buffer, n );
  }


  protected double calcEdgeCost( int edgeIdx ) {
    return edgeCosts[ edgeIdx ];
  }


  private double calcVertexCost( int vertexId ) {

    double h = 0d;

    // With a zero factor the estimate is 0, and entries are ranked by cost so far alone.
    if ( heuristicFactor != 0d ) {

      float lat;
      float lon;

      if ( vertexId < firstVirtualVertexId )
      {
        lat = lats[ vertexId ];
        lon = lons[ vertexId ];
      }
      else
      {
        TouchPoint tp = overlayGraph.getTouchPoint( vertexId );
        lat = (float) tp.getLat();
        lon = (float) tp.getLon();
      }

      h = GeoUtils.calcDistanceFast(
          lat,
          lon,
          targetLat,
          targetLon );

       h *= heuristicFactor;
    }

    return h;
  }

  private void pqGrow() {
    // Capacity grows by a fixed PQ_INITIAL_CAPACITY each time, and all three arrays are kept the
    // same length.
    pqCapacity += PQ_INITIAL_CAPACITY;
    pqIdxs        = Arrays.copyOf( pqIdxs,   pqCapacity );
    pqCostsR      = Arrays.copyOf( pqCostsR, pqCapacity );
    pqCostsH      = Arrays.copyOf( pqCostsH, pqCapacity );
    log.debug( "Priority queue capacity increased to " + pqCapacity );
  }


  private void pqInsert( int edgeIdx, double costsR, double costsH )
  {
    final int pqPos = ++pqSize;
    // Position 0 is unused, so entries occupy 1..pqCapacity-1 and the arrays grow once pqSize
    // reaches pqCapacity.
    if ( pqSize >= pqCapacity ) {
      pqGrow();
    }
    pqIdxs[   pqPos ] = edgeIdx;
    pqCostsR[ pqPos ] = costsR;
    pqCostsH[ pqPos ] = costsH;
    pqUpheap( pqPos );
  }

  private void pqRemove() {
    pqrEdgeIdx = pqIdxs  [ 1 ];
    pqrCostsR  = pqCostsR[ 1 ];
    // Moving the last entry to the root and sifting it down keeps the heap ordered; callers only
    // remove while pqSize is above 0.
    pqSwap( 1, pqSize );
    pqSize--;
    pqDownheap   ( 1 );
  }

  private void pqSwap( int pos1, int pos2 )
  {
    final int    idx1     = pqIdxs  [ pos1 ];
    final double costsR1  = pqCostsR[ pos1 ];
    final double costsH1  = pqCostsH[ pos1 ];

    final int    idx2     = pqIdxs  [ pos2 ];
    final double costsR2  = pqCostsR[ pos2 ];
    final double costsH2  = pqCostsH[ pos2 ];

    pqIdxs  [ pos1 ] = idx2;
    pqCostsR[ pos1 ] = costsR2;
    pqCostsH[ pos1 ] = costsH2;

    pqIdxs  [ pos2 ] = idx1;
    pqCostsR[ pos2 ] = costsR1;
    pqCostsH[ pos2 ] = costsH1;
  }

  private void pqUpheap( int pos )
  {
    int parentPos;

    while ( pos != 1 )
    {
      parentPos = pos >> 1;
      // Stops only when the parent is strictly cheaper, so equal estimates still move up.
      if ( pqCostsH[ parentPos ] < pqCostsH[ pos ] ) {
        break;
      }
      pqSwap( pos, parentPos );
      pos = parentPos;
    }
  }

  private void pqDownheap( int pos )
  {
    int childPos = pos << 1; // left child

    while ( childPos <= pqSize )
    {
      int childRightPos = childPos + 1; // right child

      // Picks the cheaper child so that the smaller estimate moves up.
      if ( childRightPos <= pqSize &&
          pqCostsH[ childRightPos ] < pqCostsH[ childPos ] ) {
        childPos    = childRightPos;
      }

      if ( pqCostsH[ pos ] < pqCostsH[ childPos ] ) {
        break;
      }

      pqSwap( pos, childPos );
      pos = childPos;
      childPos = pos << 1;
    }
  }

}
