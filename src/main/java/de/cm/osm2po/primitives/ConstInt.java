/*
 * Holds one int, read and written as a 4-byte record; readFromStream returns the same object.
 */
package de.cm.osm2po.primitives;

/**
 * An int written as 4 bytes.
 */
public class ConstInt implements Var {

    private int value;

    public Var readFromStream(InStream in) {
        value = in.readInt();
        return this;
    }

    public void writeToStream(OutStream out) {
        out.writeInt(value);
    }
}
