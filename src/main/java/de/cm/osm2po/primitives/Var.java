package de.cm.osm2po.primitives;

/**
 * A value that serializes itself to an OutStream and reads itself back from an InStream.
 */
public interface Var {

    Var readFromStream(InStream in);

    void writeToStream(OutStream out);
}
