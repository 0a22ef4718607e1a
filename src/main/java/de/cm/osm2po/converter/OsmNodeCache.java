/*
 * Keeps OSM nodes in memory in two forms. Coordinate-only nodes go into latLonBag, mapping id to
 * the long from getCoord. Other nodes are written in full into an in-memory RandomAccess, and
 * nodeBag maps their id to the write offset. Lookups try latLonBag first and fall back to nodeBag,
 * building a Node either way.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.LongLongBag;
import de.cm.osm2po.primitives.LongUIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessMemory;

/**
 * Buffers OSM-Nodes. LatLon-Only or complete tagged.
 */
public class OsmNodeCache {

    private LongLongBag latLonBag;
    private LongUIntBag nodeBag;
    private RandomAccess cache;


    public OsmNodeCache() {
        latLonBag = new LongLongBag();
        nodeBag = new LongUIntBag();
        cache = new RandomAccessMemory();
    }


    public int getSize() {
        return latLonBag.getSize() + nodeBag.getSize();
    }


    public void clear() {
        latLonBag.clear();
        nodeBag.clear();
        cache.clear();
    }


    public void sort() {
        latLonBag.sort();
        nodeBag.sort();
    }


    /**
     * The offset is taken before writing, so it points at the node's first byte.
     */
    public void add(OsmNode osmNode) {
        if (osmNode.isLatLonOnly()) {
            latLonBag.add(osmNode.getId(), osmNode.getCoord());
        } else {
            long idx = cache.getWriteIndex();
            osmNode.writeToStream(cache);
            nodeBag.add(osmNode.getId(), idx);
        }
    }


    /**
     * Long.MIN_VALUE from latLonBag and -1 from nodeBag count as absent, so a key found in neither
     * returns null. A node from latLonBag comes back with only its id and coordinate set.
     */
    public Node getAsNode(long key) {

        Node node = null;
        long value = latLonBag.get(key);
        if (value != Long.MIN_VALUE) {
            node = new Node();
            node.setId(key);
            node.setCoord(value);
        } else {
            long index = nodeBag.get(key);
            if (index != -1) {
                cache.setReadIndex(index);
                node = new Node();
                node.readFromOsmNodeStream(cache);
            }
        }
        return node;
    }


    public boolean contains(long key) {

        long value = latLonBag.get(key);
        if (value == Long.MIN_VALUE) {
            long index = nodeBag.get(key);
            if (index == -1) {
                return false;
            }
        }
        return true;
    }
}
