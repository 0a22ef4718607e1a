package de.cm.osm2po.primitives;

/**
 * A long written as an unsigned variable-length number: 7 bits per byte, lowest bits first, the
 * high bit set on every byte but the last. Values below 128 take one byte.
 */
public class VarLong implements Var {

    private long value;

    public VarLong() {
    }

    public static long readUnsigned(InStream in) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = in.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while (b < 0);
        return value;
    }

    public static void writeUnsigned(long value, OutStream out) {
        while ((value & ~0x7FL) != 0) {
            out.writeByte((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.writeByte((byte) value);
    }

    public Var readFromStream(InStream in) {
        value = readUnsigned(in);
        return this;
    }

    public void writeToStream(OutStream out) {
        writeUnsigned(value, out);
    }
}
