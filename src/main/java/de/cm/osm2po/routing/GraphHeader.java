/*
 * Holds a graph file's header: the counts and file offsets of the base sections plus up to 16
 * extension slots. It is filled through the setters and addExtension and then written with
 * writeToStream, or read back with readFromStream and handed out through the getters. Reading and
 * writing walk the fields in the same order, and both always cover all 16 slots, so the bytes
 * after the header start at the same position whatever the number of used extensions. Each slot
 * takes 35 bytes (1 id, 1 clazz, 1 length, 16 meta, 8 offset, 8 size), so the 16 slots take 560.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;

import java.util.Arrays;

/**
 * Header at offset 0 of a graph file. It always takes the same number of bytes (662), because
 * GraphBuilder writes it once as a placeholder and rewrites it when the file is complete.
 * <pre>
 * int  fileType (GraphBuilder.COMPAT_FILE_TYPE)
 * int  version (GraphBuilder.COMPAT_VERSION)
 * byte containsWrongWays (0/1)
 * int  nWays, nSegments, nEdges, nNames, nVertices
 * long fptrEdgeEntries, fptrEdges, fptrVertexClazzes, fptrVertexCoords,
 *      fptrNamesIndex, fptrNames, fptrGeomsIndex, fptrGeoms, fptrBaseEof
 * byte nExtensions
 * 16 x extension slot: byte id, byte clazz, byte metaLength, 16 bytes meta (zero padded),
 *      long offset, long size (unused slots are all zero)
 * </pre>
 */
public class GraphHeader {

    /**
     * Capacity of the extension table; readFromStream and writeToStream loop over exactly this
     * many slots, so changing it changes the header size and the file layout.
     */
    private static final int MAX_EXTENSIONS = 16;
    /**
     * Fixed width of the meta field in each slot; shorter meta is padded with zeros on write and
     * cut back to its stored length on read.
     */
    private static final int MAX_META_LENGTH = 16;

    /**
     * Stored as one byte, 1 for true and 0 for false; any nonzero byte reads back as true.
     */
    private boolean containsWrongWays;

    private int nWays;
    private int nSegments;
    private int nEdges;
    private int nNames;
    private int nVertices;

    private long fptrEdgeEntries;
    private long fptrEdges;
    private long fptrVertexClazzes;
    private long fptrVertexCoords;
    private long fptrNamesIndex;
    private long fptrNames;
    private long fptrGeomsIndex;
    private long fptrGeoms;
    private long fptrBaseEof;

    /**
     * Number of used slots; they are always the first nExtensions entries of extensions, and the
     * rest stay null.
     */
    private int nExtensions;
    /**
     * Replaced with a new array on each readFromStream, so entries added before a read are
     * dropped.
     */
    private ExtensionEntry[] extensions = new ExtensionEntry[MAX_EXTENSIONS];

    public GraphHeader() {
    }

    // Setters -----------------------------------------------------------

    public void setContainsWrongWays(boolean containsWrongWays) {
        this.containsWrongWays = containsWrongWays;
    }

    public void setNumberOfWays(int nWays) {
        this.nWays = nWays;
    }

    public void setNumberOfSegments(int nSegments) {
        this.nSegments = nSegments;
    }

    public void setNumberOfEdges(int nEdges) {
        this.nEdges = nEdges;
    }

    public void setNumberOfNames(int nNames) {
        this.nNames = nNames;
    }

    public void setNumberOfVertices(int nVertices) {
        this.nVertices = nVertices;
    }

    public void setFptrEdgeEntries(long fptr) {
        this.fptrEdgeEntries = fptr;
    }

    public void setFptrEdges(long fptr) {
        this.fptrEdges = fptr;
    }

    public void setFptrVertexClazzes(long fptr) {
        this.fptrVertexClazzes = fptr;
    }

    public void setFptrVertexCoords(long fptr) {
        this.fptrVertexCoords = fptr;
    }

    public void setFptrNamesIndex(long fptr) {
        this.fptrNamesIndex = fptr;
    }

    public void setFptrNames(long fptr) {
        this.fptrNames = fptr;
    }

    public void setFptrGeomsIndex(long fptr) {
        this.fptrGeomsIndex = fptr;
    }

    public void setFptrGeoms(long fptr) {
        this.fptrGeoms = fptr;
    }

    public void setFptrBaseEof(long fptr) {
        this.fptrBaseEof = fptr;
    }

    /**
     * Takes the next free slot; the slots already used are kept.
     */
    public void addExtension(byte id, byte clazz, byte[] metaInfo, long offset, long size) {
        // Checked before anything else, so a full table leaves the header unchanged.
        if (nExtensions == MAX_EXTENSIONS) {
            throw new RuntimeException("No free extension slot (max " + MAX_EXTENSIONS + ")");
        }
        // A null meta is stored as an empty array, giving a stored length of 0.
        byte[] meta = null == metaInfo ? new byte[0] : metaInfo;
        if (meta.length > MAX_META_LENGTH) {
            throw new RuntimeException("Extension meta info longer than " + MAX_META_LENGTH + " bytes");
        }
        // The meta array is kept as given, not copied, so later changes to it by the caller show
        // up in writeToStream.
        extensions[nExtensions++] = new ExtensionEntry(id, clazz, meta, offset, size);
    }

    // Getters (Graph) ---------------------------------------------------

    public int getNumberOfEdges() {
        return nEdges;
    }

    public int getNumberOfVertices() {
        return nVertices;
    }

    public long getFptrEdgeEntries() {
        return fptrEdgeEntries;
    }

    public long getFptrEdges() {
        return fptrEdges;
    }

    public long getFptrVertexClazzes() {
        return fptrVertexClazzes;
    }

    public long getFptrVertexCoords() {
        return fptrVertexCoords;
    }

    public long getFptrNamesIndex() {
        return fptrNamesIndex;
    }

    public long getFptrNames() {
        return fptrNames;
    }

    public long getFptrGeomsIndex() {
        return fptrGeomsIndex;
    }

    public long getFptrGeoms() {
        return fptrGeoms;
    }

    public ExtensionEntry[] getExtensionEntries() {
        // Returns a new array of just the used slots, e.g. 2 entries after two addExtension calls;
        // the entries themselves are shared with the header.
        return Arrays.copyOf(extensions, nExtensions);
    }

    // I/O ---------------------------------------------------------------

    /**
     * Fails with a RuntimeException when the stream does not start with the file type and version
     * of GraphBuilder.
     */
    public void readFromStream(InStream in) {
        // Type and version are checked before any other field is read, so a foreign or older file
        // fails at once and the remaining fields keep their previous values.
        int fileType = in.readInt();
        if (fileType != GraphBuilder.COMPAT_FILE_TYPE) {
            throw new RuntimeException("Not a graph file (file type " + fileType + ")");
        }
        int version = in.readInt();
        if (version != GraphBuilder.COMPAT_VERSION) {
            throw new RuntimeException("Graph file version " + version + " not supported, expected "
                    + GraphBuilder.COMPAT_VERSION);
        }
        containsWrongWays = in.readByte() != 0;

        nWays = in.readInt();
        nSegments = in.readInt();
        nEdges = in.readInt();
        nNames = in.readInt();
        nVertices = in.readInt();

        fptrEdgeEntries = in.readLong();
        fptrEdges = in.readLong();
        fptrVertexClazzes = in.readLong();
        fptrVertexCoords = in.readLong();
        fptrNamesIndex = in.readLong();
        fptrNames = in.readLong();
        fptrGeomsIndex = in.readLong();
        fptrGeoms = in.readLong();
        fptrBaseEof = in.readLong();

        // Read as a signed byte; counts up to 16 stay positive.
        nExtensions = in.readByte();
        extensions = new ExtensionEntry[MAX_EXTENSIONS];
        // Unused slots are still read so that the stream ends right after the header; their bytes
        // are simply discarded.
        for (int i = 0; i < MAX_EXTENSIONS; i++) {
            byte id = in.readByte();
            byte clazz = in.readByte();
            // The stored length says how many of the 16 meta bytes are real; for a length of 5,
            // copyOf keeps meta[0..4] and drops the padding.
            int metaLength = in.readByte();
            byte[] meta = new byte[MAX_META_LENGTH];
            for (int m = 0; m < MAX_META_LENGTH; m++) {
                meta[m] = in.readByte();
            }
            long offset = in.readLong();
            long size = in.readLong();
            // Only the first nExtensions slots become entries, matching the order in which
            // addExtension filled them.
            if (i < nExtensions) {
                extensions[i] = new ExtensionEntry(id, clazz, Arrays.copyOf(meta, metaLength), offset, size);
            }
        }
    }

    public void writeToStream(OutStream out) {
        out.writeInt(GraphBuilder.COMPAT_FILE_TYPE);
        out.writeInt(GraphBuilder.COMPAT_VERSION);
        out.writeByte((byte) (containsWrongWays ? 1 : 0));

        out.writeInt(nWays);
        out.writeInt(nSegments);
        out.writeInt(nEdges);
        out.writeInt(nNames);
        out.writeInt(nVertices);

        out.writeLong(fptrEdgeEntries);
        out.writeLong(fptrEdges);
        out.writeLong(fptrVertexClazzes);
        out.writeLong(fptrVertexCoords);
        out.writeLong(fptrNamesIndex);
        out.writeLong(fptrNames);
        out.writeLong(fptrGeomsIndex);
        out.writeLong(fptrGeoms);
        out.writeLong(fptrBaseEof);

        // Written as one byte; it fits because addExtension caps the count at 16.
        out.writeByte((byte) nExtensions);
        for (int i = 0; i < MAX_EXTENSIONS; i++) {
            ExtensionEntry ee = extensions[i];
            // A null slot is written as all zeros: id, clazz, length 0, 16 zero meta bytes, offset
            // and size 0.
            byte[] meta = null == ee ? new byte[0] : ee.meta;
            out.writeByte(null == ee ? 0 : ee.id);
            out.writeByte(null == ee ? 0 : ee.clazz);
            out.writeByte((byte) meta.length);
            for (int m = 0; m < MAX_META_LENGTH; m++) {
                // Meta bytes past the stored length are padded with zeros, so every slot keeps its
                // 35-byte width.
                out.writeByte(m < meta.length ? meta[m] : 0);
            }
            out.writeLong(null == ee ? 0 : ee.offset);
            out.writeLong(null == ee ? 0 : ee.size);
        }
    }

    /**
     * One extension block appended to the graph file: id and clazz identify it, meta is free
     * information of its writer, offset and size locate its bytes in the file.
     */
    public static class ExtensionEntry {

        private byte id;
        private byte clazz;
        private byte[] meta;
        private long offset;
        private long size;

        /**
         * Private, so entries are created only by GraphHeader, through addExtension or
         * readFromStream.
         */
        private ExtensionEntry(byte id, byte clazz, byte[] meta, long offset, long size) {
            this.id = id;
            this.clazz = clazz;
            this.meta = meta;
            this.offset = offset;
            this.size = size;
        }

        public byte getId() {
            return id;
        }

        public byte getClazz() {
            return clazz;
        }

        /**
         * Returns the stored array itself; its length is the stored meta length, 0 to 16.
         */
        public byte[] getMeta() {
            return meta;
        }

        public long getOffset() {
            return offset;
        }

        public long getSize() {
            return size;
        }
    }
}
