/*
 * Splits edges of an existing Graph at touch points without changing the graph, numbering the new
 * pieces after the graph's own ids. insertTouchPoints filters the points, groups them by edge and
 * hands each group to split. split gives each point a virtual vertex id from vertexIdOffset upward
 * and cuts the edge geometry into sections. insertEdge appends each section with a virtual edge
 * index from edgeIdxOffset upward. Lookups subtract these offsets to index the growable sections
 * and tpoints arrays, filled up to nSections and nTouchPoints. findOutgoingSections,
 * findBypassEdge and getEdgeIdxs let a router step from real edges onto sections and between them.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import java.util.Arrays;

/**
 * An overlay graph is an indirection layer, which holds changes (sections and
 * touch points) related to an existing graph.
 */
public class OverlayGraph
{
  private static final int INITIAL_CAPACITY =      10;

  private Graph        graph;
  private int          vertexIdOffset;
  private int          edgeIdxOffset;

  private int          nSections;
  private int          nTouchPoints;

  private Section[]    sections;
  private TouchPoint[] tpoints;


  public OverlayGraph( Graph graph )
  {
    if ( null == graph )
    {
      throw new IllegalArgumentException( "Graph must not be null" );
    }

    this.graph        = graph;

    // Virtual vertex ids start at the length of the edge entries array, and virtual edge indexes
    // at the number of graph edges, so neither virtual range overlaps the real indexes.
    vertexIdOffset    = graph.getEdgeEntries().length;
    edgeIdxOffset     = graph.getEdgeIds().length;

    nSections         = 0;
    sections          = new Section[ INITIAL_CAPACITY ];

    nTouchPoints      = 0;
    tpoints           = new TouchPoint[ INITIAL_CAPACITY ];
  }

  public Graph getGraph()
  {
    return graph;
  }

  /**
   * Gets the largest existing vertexId of this OverlayGraph.
   * @return the largest existing vertexId of this OverlayGraph.
   */
  public int getMaxVertexId() {
    // With 100 edge entries and 3 touch points this gives 102; with no touch points it gives 99,
    // one below the first virtual id.
    return vertexIdOffset + nTouchPoints - 1;
  }

  /**
   * Gets the largest existing edgeIdx of this OverlayGraph.
   * @return the largest existing edgeIdx of this OverlayGraph.
   */
  public int getMaxEdgeIdx() {
    return edgeIdxOffset + nSections - 1;
  }

  private void insertEdge(
      int edgeIdx,
      int sourceId,
      int targetId,
      double ratio,
      LatLons geometry )
  {
    // The section's own index is the next free virtual edge index, while edgeIdx keeps the
    // original edge it was cut from.
    Section section = new Section(
        edgeIdxOffset + nSections, edgeIdx , sourceId, targetId, ratio, geometry );

    if ( sections.length == nSections )
    {
      // Doubling keeps appends cheap on average; INITIAL_CAPACITY is not zero, so the doubled
      // length always grows.
      sections = Arrays.copyOf( sections, nSections * 2 );
    }

    sections[ nSections++ ] = section;
  }


  public void insertTouchPoints( TouchPoint...touchPoints )
  {
    if ( null == touchPoints )
    {
      return;
    }

    // This check runs before anything is changed, so a point on an edge that already has sections
    // rejects the whole call with no state touched.
    for ( TouchPoint tp : touchPoints )
    {
      for ( int i = 0; i < nSections; i++ )
      {
        Section section = sections[ i ];
        if ( tp != null && tp.getEdgeIdx() == section.getEdgeIdx() )
        {
          throw new UnsupportedOperationException( "EdgeIdx " + tp.getEdgeIdx() + " already inserted" );
        }
      }
    }

    int n = 0;
    TouchPoint[] tps = new TouchPoint[ touchPoints.length ];

    for ( int i = 0; i < touchPoints.length; i++ )
    {
      TouchPoint tp = touchPoints[ i ];
      if ( tp != null )
      {
        // A touch point that is a vertex takes the vertex's own id and creates no section.
        if ( tp.isVertex() )
        {
          tp.setId( tp.getVertexId() );
        }
        else
        {
          tps[ n++ ] = tp;
        }
      }
    }

    // Nulls and vertex points were skipped, so only the first n slots hold split candidates.
    tps = Arrays.copyOf( tps, n );

    if ( tps.length == 0 )
    {
      return;
    }

    // The grouping below cuts only where neighbouring edgeIdx values differ, and split rejects any
    // group whose ratios are not in ascending order.
    Arrays.sort( tps );

    n = 0;
    TouchPoint[] tpGroup = new TouchPoint[ tps.length ];

    for ( int i = 0; i < tps.length; i++ )
    {
      tpGroup[ n++ ] = tps[ i ];
      // A group ends at the last element or where the next point lies on another edge; sorted
      // edges 7,7,9 give one split call with two points, then one with one.
      if ( i == tps.length - 1 || tps[ i + 1 ].getEdgeIdx() != tps[ i ].getEdgeIdx() )
      {
        split( Arrays.copyOf( tpGroup, n ) );
        n = 0;
      }
    }
  }

  public Section getSection( int virtualEdgeIdx )
  {
    int idx = virtualEdgeIdx - edgeIdxOffset;

    if ( idx >= 0 && idx < nSections )
    {
      return sections[ idx ];
    }

    return null;
  }

  public TouchPoint getTouchPoint( int virtualTouchPointId )
  {
    int id = virtualTouchPointId - vertexIdOffset;

    if ( id >= 0 && id < nTouchPoints )
    {
      return tpoints[ id ];
    }

    return null;
  }

  public Section[] findOutgoingSections( int sourceId )
  {
    Section[] outgoingSections = new Section[ 16 ];
    int       n                = 0;

    for ( int i = 0; i < nSections; i++ )
    {
      if ( sections[ i ].getSourceId() == sourceId )
      {
        if ( outgoingSections.length == n )
        {
          outgoingSections = Arrays.copyOf( outgoingSections, n * 2 );
        }

        outgoingSections[ n++ ] = sections[ i ];
      }
    }

    return Arrays.copyOf( outgoingSections, n );
  }

  public Section findBypassEdge( int edgeIdx )
  {
    for ( int i = 0; i < nSections; i++ )
    {
      Section s = sections[ i ];

      // Matches only the section that starts at the original edge's source vertex, i.e. the first
      // piece of the split edge, so a route entering the edge at its real start continues on that
      // piece.
      if ( graph.getEdgeSourceIds()[ edgeIdx ] == s.getSourceId() && edgeIdx == s.getEdgeIdx() )
      {
        return s;
      }
    }

    return null;
  }

  /**
   * Gets all the edges which are affected by changes in Sections or TouchPoints.
   * @return array of edgeIdxs
   */
  public int[] getEdgeIdxs()
  {
    int[] idxs = new int[ nSections ];

    for ( int i = 0; i < nSections; i++ )
    {
      idxs[ i ] = sections[ i ].getEdgeIdx();
    }

    // A split edge and its reverse twin each appear once after de-duplication.
    return Utils.arrayDistinct( idxs );
  }


  private void split( TouchPoint[] touchPoints )
  {
    if ( null == touchPoints || touchPoints.length == 0 )
    {
      return;
    }

    int edgeIdx = touchPoints[ 0 ].getEdgeIdx();

    // Only forward edges are split; the reverse twin is filled in below from the same pieces.
    if ( Graph.isReverse( graph.getEdgeIds()[ edgeIdx ] ) )
    {
      throw new IllegalArgumentException( "Cannot handle reverse edge" );
    }

    double ratioCheck = 0; // used to check if sorted

    for ( int i = 0; i < touchPoints.length; i++ )
    {
      if ( edgeIdx != touchPoints[ i ].getEdgeIdx() )
      {
        throw new IllegalArgumentException( "Cannot handle different edges" );
      }

      if ( touchPoints[ i ].isVertex() )
      {
        throw new IllegalArgumentException( "Cannot handle pure Vertices" );
      }

      if ( touchPoints[ i ].getRatio() < ratioCheck )
      {
        throw new IllegalArgumentException( "Cannot handle unsorted TouchPoints" );
      }

      ratioCheck = touchPoints[ i ].getRatio();
    }

    for ( int i = 0; i < touchPoints.length; i++ )
    {
      if ( nTouchPoints == tpoints.length )
      {
        tpoints = Arrays.copyOf( tpoints, tpoints.length * 2 );
      }
      // Ids follow the order the points were given, which the checks above guarantee is
      // non-decreasing ratio along the edge.
      touchPoints[ i ].setId( vertexIdOffset + nTouchPoints );
      tpoints[ nTouchPoints++ ] = touchPoints[ i ];
    }

    LatLons geometryOrg   = graph.lookupGeometry( edgeIdx );
    int     sourceId      = graph.getEdgeSourceIds()[ edgeIdx ];
    int     targetId      = graph.getEdgeTargetIds()[ edgeIdx ];
    int     reverseEdgeIdx= graph.findReverseEdge( edgeIdx );
    double  lenOrg        = geometryOrg.calcLengthKm();

    long[] coords       = geometryOrg.getCoords();

    // Now it's getting weird: Copy original edge TouchPointes and
    // fake a pointID for start- and endId.
    int n = touchPoints.length;
    TouchPoint[] tps = new TouchPoint[n+2];
    System.arraycopy( touchPoints, 0, tps, 1, n );
    n += 2;
    int x = coords.length - 1;
    // The two endpoints sit on the first and last geometry coordinate, so the loop below makes one
    // forward section more than there are touch points.
    tps[0]   = new TouchPoint( sourceId, edgeIdx, coords[0], 0 );
    tps[n-1] = new TouchPoint( targetId, edgeIdx, coords[x], x );

    for ( int i = 0; i < n - 1; i++ )
    {
      TouchPoint tp1 = tps[ i ];
      TouchPoint tp2 = tps[ i + 1 ];

      LatLons geometry    = new LatLons();
      int     j           = tp1.getEdgePointIdx();
      // A point lying between coordinates contributes its own position first, and copying starts
      // at the coordinate after its edgePointIdx; coordinates c0..c4 and one such point p at index
      // 1 give the sections c0,c1,p and p,c2,c3,c4.
      if ( ! tp1.isPoint() )
      {
        geometry.addLatLon( new LatLon( tp1.getLat(), tp1.getLon() ) );
        j++;
      }
      for ( ; j <= tp2.getEdgePointIdx(); j++ )
      {
        geometry.addCoord( coords[ j ] );
      }
      if ( ! tp2.isPoint() )
      {
        geometry.addLatLon( new LatLon( tp2.getLat(), tp2.getLon() ) );
      }

      double len = geometry.calcLengthKm();
      // The ratio is the piece's share of the original length; 0.3 km of a 1.2 km edge gives 0.25,
      // which routers use to scale the edge cost.
      double ratio = len / lenOrg;

      insertEdge(
          edgeIdx,
          tp1.getId(),
          tp2.getId(),
          ratio,
          geometry );

      // When findReverseEdge returns a positive index, the reverse edge gets a mirrored section
      // with swapped ends, reversed geometry and the same ratio.
      if ( reverseEdgeIdx > 0 ) {
        insertEdge(
            reverseEdgeIdx,
            tp2.getId(),
            tp1.getId(),
            ratio,
            geometry.copy().reverse() );
      }
    }
  }

}
