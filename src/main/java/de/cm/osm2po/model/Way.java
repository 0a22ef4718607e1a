package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * An OsmWay whose refs the Joiner resolved into nodes, with the route relations it belongs to.
 */
public class Way extends OsmWay {

    private final static Node[] NO_NODES = new Node[0];

    private Node[] nodes = NO_NODES;
    /**
     * null means none.
     */
    private Route[] routes;

    public Way() {
    }

    public Node[] getNodes() {
        return nodes;
    }

    public void setNodes(Node[] nodes) {
        this.nodes = nodes;
    }

    public void setRoutes(Route[] routes) {
        this.routes = routes;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * Reads an OsmWay record; nodes and routes start empty.
     */
    public void readFromOsmWayStream(InStream inStream) {
        super.readFromStream(inStream);
        nodes = NO_NODES;
        routes = null;
    }

    /**
     * Writes an OsmWay record, readable by OsmWay.readFromStream and readFromOsmWayStream.
     */
    public void writeToOsmWayStream(OutStream outStream) {
        super.writeToStream(outStream);
    }

    /**
     * The OsmWay record, then the number of nodes (4 bytes) and the Node records, then the number of
     * routes (4 bytes, 0 for none) and the Route records.
     */
    @Override
    public Var readFromStream(InStream inStream) {
        super.readFromStream(inStream);
        int nNodes = inStream.readInt();
        nodes = new Node[nNodes];
        for (int i = 0; i < nNodes; i++) {
            nodes[i] = new Node();
            nodes[i].readFromStream(inStream);
        }
        int nRoutes = inStream.readInt();
        routes = null;
        if (nRoutes > 0) {
            routes = new Route[nRoutes];
            for (int i = 0; i < nRoutes; i++) {
                routes[i] = new Route();
                routes[i].readFromStream(inStream);
            }
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        super.writeToStream(outStream);
        outStream.writeInt(nodes.length);
        for (Node node : nodes) {
            node.writeToStream(outStream);
        }
        int nRoutes = null == routes ? 0 : routes.length;
        outStream.writeInt(nRoutes);
        for (int i = 0; i < nRoutes; i++) {
            routes[i].writeToStream(outStream);
        }
    }
}
