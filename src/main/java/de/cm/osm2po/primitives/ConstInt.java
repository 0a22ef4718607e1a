package de.cm.osm2po.primitives;

/**
 * An int written as 4 bytes, so it can be rewritten in place.
 */
public class ConstInt implements Const {

    private int value;
    private long readIndex;

    public ConstInt() {
    }

    public long getReadIndex() {
        return readIndex;
    }

    public void setReadIndex(long index) {
        readIndex = index;
    }

    public Var readFromStream(InStream in) {
        value = in.readInt();
        return this;
    }

    public void writeToStream(OutStream out) {
        out.writeInt(value);
    }
}
