package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A node of a way, resolved from an OsmNode and enriched with turn restrictions by the Joiner.
 * The clazz's bit 7 marks a barrier (set by the Joiner).
 */
public class Node extends OsmNode {

    private int level;
    /**
     * null means none.
     */
    private Restriction[] restrictions;

    public Node() {
    }

    /**
     * Adds n to the node's level (the Joiner raises level crossings of shuttle trains).
     */
    public void raiseLevel(int n) {
        level += n;
    }

    public Restriction[] getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(Restriction[] restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * True when the node carries nothing but its coordinate.
     */
    @Override
    public boolean isLatLonOnly() {
        return super.isLatLonOnly() && 0 == level && null == restrictions;
    }


    // I/O -------------------------------------------------------------------------------------------------------------

    /**
     * Reads the record OsmNode.writeToStream wrote. Level and restrictions start empty.
     */
    public void readFromOsmNodeStream(InStream inStream) {
        super.readFromStream(inStream);
        level = 0;
        restrictions = null;
    }

    /**
     * The OsmNode record, then level 4 and number of restrictions 4, then the restrictions (25 bytes each).
     */
    @Override
    public Var readFromStream(InStream inStream) {
        super.readFromStream(inStream);
        level = inStream.readInt();
        int nRestrictions = inStream.readInt();
        restrictions = null;
        if (nRestrictions > 0) {
            restrictions = new Restriction[nRestrictions];
            for (int i = 0; i < nRestrictions; i++) {
                restrictions[i] = new Restriction(0, 0, 0, (byte) 0);
                restrictions[i].readFromStream(inStream);
            }
        }
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        super.writeToStream(outStream);
        int nRestrictions = null == restrictions ? 0 : restrictions.length;
        outStream.writeInt(level);
        outStream.writeInt(nRestrictions);
        for (int i = 0; i < nRestrictions; i++) {
            restrictions[i].writeToStream(outStream);
        }
    }
}
