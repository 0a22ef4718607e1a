package de.cm.osm2po.primitives;

import java.io.File;

/**
 * Collects ascending offsets in a temp file and writes them as an index: int count, then count
 * longs.
 */
public class AscPosMarker {

    private File tmpFile;
    private OutStreamDisk tmpOut;
    private int count;

    public void openCreate(File tmpFile) {
        this.tmpFile = tmpFile;
        tmpOut = new OutStreamDisk(tmpFile);
        count = 0;
    }

    public void add(long pos) {
        tmpOut.writeLong(pos);
        count++;
    }

    /**
     * Writes the index to out and deletes the temp file.
     */
    public void closeCreate(OutStream out) {
        tmpOut.close();
        out.writeInt(count);
        InStream in = new InStreamDisk(tmpFile);
        for (int i = 0; i < count; i++) {
            out.writeLong(in.readLong());
        }
        in.close();
        tmpFile.delete();
    }
}
