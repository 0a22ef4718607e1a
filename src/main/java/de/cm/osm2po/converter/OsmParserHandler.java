/*
 * Callbacks a parser reports elements through. A node, way or relation gets an opening call with
 * its id, calls for its tags, node refs or members, and a completion call. Each element kind also
 * has its own close call.
 */
package de.cm.osm2po.converter;

public interface OsmParserHandler {

    void onNode(long id, double lat, double lon);

    void onNodeTag(String key, String value);

    void onNodeComplete();

    void closeNodeProcessing();

    void onWay(long id);

    void onWayNdRef(long ndRefId);

    void onWayTag(String key, String value);

    void onWayComplete();

    void closeWayProcessing();


    void onRelation(long id);

    void onRelationMember(String type, long ref, String role);

    void onRelationTag(String key, String value);

    void onRelationComplete();

    void closeRelationProcessing();

}
