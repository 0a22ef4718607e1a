/*
 * Exercises the primitive containers and streams the converter builds on: arrays that drag a chain
 * of partner arrays through a sort, MIN_VALUE as the value of unset slots, chained hash maps
 * compared against java.util.HashMap under random puts and removes, key/value bags, memory and
 * disk random access, variable-length encodings and the temp-file sorter IntVarSorter. Random
 * seeds are fixed, so every run sees the same data.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrimitivesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** GraphBuilder chains IntArray→LongArray→ByteArray, OsmRelationCache LongArray→IntArray→ByteArray. */
    @Test
    public void sortCarriesPartnerChainsAlong() {
        Random rnd = new Random(7);
        ByteArray bytes1 = new ByteArray();
        // The constructor argument is the partner: sorting ints1 also reorders longs1, which
        // reorders bytes1.
        LongArray longs1 = new LongArray(bytes1);
        IntArray ints1 = new IntArray(longs1);
        ByteArray bytes2 = new ByteArray();
        IntArray ints2 = new IntArray(bytes2);
        LongArray longs2 = new LongArray(ints2);
        int n = 300;
        for (int i = 0; i < n; i++) {
            // Keys from -25 to 24, so 300 pushes repeat keys many times.
            int key = rnd.nextInt(50) - 25; // duplicates and negatives
            ints1.push(key);
            longs1.push(key * 1000L);
            bytes1.push((byte) key);
            longs2.push(key);
            ints2.push(key * 1000);
            bytes2.push((byte) key);
        }
        // Only the head of each chain is sorted; the loop then checks every row stayed together.
        // Partner values derive from the key, so the order among equal keys does not matter.
        ints1.sort();
        longs2.sort();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                assertTrue(ints1.get(i - 1) <= ints1.get(i));
                assertTrue(longs2.get(i - 1) <= longs2.get(i));
            }
            assertEquals(ints1.get(i) * 1000L, longs1.get(i));
            assertEquals((byte) ints1.get(i), bytes1.get(i));
            assertEquals(longs2.get(i) * 1000, ints2.get(i));
            assertEquals((byte) longs2.get(i), bytes2.get(i));
        }
    }

    /** The hash maps and sets rely on MIN_VALUE for never-set slots; lookups on sorted arrays. */
    @Test
    public void nullValuesAndSearch() {
        IntArray ints = new IntArray();
        // Setting index 40 grows the array to 41 and fills the gap with MIN_VALUE.
        ints.set(40, 7);
        assertEquals(41, ints.getSize());
        assertEquals(Integer.MIN_VALUE, ints.get(39));
        // Reading past the size gives MIN_VALUE instead of throwing.
        assertEquals(Integer.MIN_VALUE, ints.get(1000));
        ints.clear();
        assertEquals(Integer.MIN_VALUE, ints.get(40));

        LongArray longs = new LongArray();
        longs.set(20, 5L);
        assertEquals(Long.MIN_VALUE, longs.get(19));
        longs.clear();
        assertEquals(Long.MIN_VALUE, longs.get(20));
        for (long v : new long[] {9, 7, 3, 7, 7}) {
            longs.push(v);
        }
        longs.sort(); // 3 7 7 7 9
        // In the sorted 3 7 7 7 9, searchAll returns every index holding 7.
        assertArrayEquals(new int[] {1, 2, 3}, longs.searchAll(7));
        assertArrayEquals(new int[] {4}, longs.searchAll(9));
        // An absent key gives null from searchAll and MIN_VALUE from searchAny.
        assertNull(longs.searchAll(8));
        assertEquals(Integer.MIN_VALUE, longs.searchAny(10));
        // Merger appends further ids and re-sorts
        LongArray more = new LongArray();
        more.push(1);
        more.push(8);
        // Appends both values, giving 1 3 7 7 7 8 9 after sorting, so 1 sits at 0 and 8 at 5.
        longs.push(more);
        longs.sort();
        assertEquals(0, longs.searchAny(1));
        assertEquals(5, longs.searchAny(8));
    }

    /** Removed slots of the chained maps are reused; random puts and removes must agree with HashMap. */
    @Test(timeout = 20000)
    public void hashMapsReuseRemovedSlotsAndSetsTakeAnyInt() {
        Random rnd = new Random(3);
        LongIntHashMap li = new LongIntHashMap(7);
        LongLongHashMap ll = new LongLongHashMap(7);
        HashMap<Long, Integer> ref = new HashMap<Long, Integer>();
        for (int i = 0; i < 5000; i++) {
            // Only 60 distinct keys across 5000 steps, so removes hit present and absent keys
            // alike and freed slots get reused.
            long key = rnd.nextInt(60);
            if (rnd.nextBoolean()) {
                li.put(key, i);
                ll.put(key, i);
                ref.put(key, i);
            } else {
                li.remove(key);
                ll.remove(key);
                ref.remove(key);
            }
            long probe = rnd.nextInt(60);
            // Absent keys must give each map's NULLVALUE, the same default the reference lookup
            // falls back to.
            assertEquals(ref.getOrDefault(probe, LongIntHashMap.NULLVALUE).intValue(), li.get(probe));
            assertEquals(ref.containsKey(probe) ? ref.get(probe) : LongLongHashMap.NULLVALUE, ll.get(probe));
        }

        LongTHashMap<String> lt = new LongTHashMap<String>(7);
        lt.put(1, "a");
        lt.put(2, "b");
        lt.put(3, "c");
        lt.remove(3);
        lt.clear();
        lt.put(4, "d");
        // After clear only key 4 remains.
        assertEquals(1, lt.getKeys().length);

        ObjectArray<String> objects = new ObjectArray<String>();
        objects.set(2, "b");
        assertEquals(2, objects.searchAny("b"));

        // Duplicates and negative values are accepted; once 5, -3 and 12 are removed the set is
        // empty, so the duplicate 5 was stored once.
        IntSimpleSet set = new IntSimpleSet(new int[] {5, -3, 5, 12});
        assertTrue(set.contains(5));
        assertTrue(set.contains(-3));
        assertFalse(set.contains(-5));
        assertTrue(set.remove(5));
        assertTrue(set.remove(-3));
        assertTrue(set.remove(12));
        assertTrue(set.isEmpty());
    }

    @Test
    public void bagsKeepDuplicatesAndAnswerAbsentKeys() {
        IntLongBag il = new IntLongBag();
        il.add(2, 21);
        il.add(1, 10);
        il.add(2, 22);
        // Lookups are made only after sort.
        il.sort();
        long[] all = il.getAll(2);
        assertEquals(2, all.length);
        // 21 + 22 = 43, since the order among values of the same key is not fixed.
        assertEquals(43, all[0] + all[1]);
        assertNull(il.getAll(3));
        // An absent key gives null from getAll and MIN_VALUE from get.
        assertEquals(Long.MIN_VALUE, il.get(3));
        assertEquals(10, il.get(1));
        // keys and values stay parallel in key order (IntVarSorter writes from them)
        assertArrayEquals(new int[] {1, 2, 2}, il.getKeys().toPrimitive());
        assertEquals(10, il.getValues().get(0));

        IntIntBag ii = new IntIntBag();
        ii.add(5, 1);
        ii.add(5, 2);
        ii.sort();
        assertEquals(2, ii.getAll(5).length);
        assertEquals(2, ii.getKeys().getSize());
        assertNull(ii.getAll(4));

        LongIntBag li = new LongIntBag();
        li.add(30L, 3);
        li.add(10L, 1);
        li.add(20L, 2);
        li.sort();
        // Sorting by key 10, 20, 30 carries the values along to 1, 2, 3.
        assertArrayEquals(new int[] {1, 2, 3}, li.getValues().toPrimitive());
        assertNull(li.getAll(15L));

        LongUIntBag lu = new LongUIntBag();
        lu.add(7L, 3000000000L); // above Integer.MAX_VALUE
        lu.add(9L, 0);
        lu.sort();
        assertEquals(3000000000L, lu.get(7L));
        // An absent key gives -1 in this bag, not MIN_VALUE.
        assertEquals(-1, lu.get(8L));

        LongLongBag ll = new LongLongBag();
        ll.add(4L, 40L);
        ll.add(4L, 41L);
        ll.sort();
        assertEquals(2, ll.getSize());
        long any = ll.get(4L);
        // get returns either of the duplicate values.
        assertTrue(any == 40L || any == 41L);
        assertEquals(Long.MIN_VALUE, ll.get(5L));
    }

    @Test
    public void randomAccessPositionsAndOverwrite() throws Exception {
        checkRandomAccess(new RandomAccessMemory());
        File file = tmp.newFile();
        // Opened with true, the file starts empty; the reopen below with false keeps the contents.
        RandomAccessDisk disk = new RandomAccessDisk(file, true);
        checkRandomAccess(disk);
        disk.close();
        // reopened without truncation (GraphBuilder rewrites the header, MlgBuilder appends)
        RandomAccessDisk again = new RandomAccessDisk(file, false);
        // Offset 4 holds the 99 that checkRandomAccess wrote over the second int.
        again.setReadIndex(4);
        assertEquals(99, again.readInt());
        again.setWriteIndexEof();
        // 20001 ints plus one long: 4 × 20001 + 8 = 80012 bytes.
        assertEquals(4L * 20001 + 8, again.getWriteIndex());
        again.close();
    }

    private void checkRandomAccess(RandomAccess ra) {
        int n = 20000; // more than one disk buffer
        for (int i = 0; i < n; i++) {
            ra.writeInt(i);
        }
        assertEquals(0, ra.getReadIndex());
        assertEquals(0, ra.readInt());
        assertEquals(1, ra.readInt()); // read buffer now holds offset 4
        // Moves the write index back to overwrite the second int.
        ra.setWriteIndex(4);
        ra.writeInt(99);
        assertEquals(8, ra.getWriteIndex());
        assertEquals(8, ra.getReadIndex());
        ra.setReadIndex(4);
        // Reading after the overwrite must return 99, not the stale 1 still held in the read
        // buffer.
        assertEquals(99, ra.readInt());
        assertEquals(2, ra.readInt());
        // The last int starts at 4 × 19999 = 79996.
        ra.setReadIndex(4L * (n - 1));
        assertEquals(n - 1, ra.readInt());
        assertTrue(ra.isEof());
        ra.setWriteIndexEof();
        assertEquals(4L * n, ra.getWriteIndex());
        ra.writeInt(n);
        ra.writeLong(-2L);
        assertFalse(ra.isEof());
        assertEquals(n, ra.readInt());
        byte[] buf = new byte[16];
        // Only 8 of the 16 requested bytes remain, and readBytes returns that count.
        assertEquals(8, ra.readBytes(buf));
        assertEquals(-1, buf[0]);
        // -2L is written high byte first: ff ff ff ff ff ff ff fe.
        assertEquals(-2, buf[7]);
        assertTrue(ra.isEof());
    }

    @Test
    public void longVarStringAndVarLongRoundTrip() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            sb.append("Straße ").append(i).append(' ');
        }
        // Sixty repetitions of Straße plus a number make a string longer than 127.
        VarString name = new VarString(sb.toString()); // several hundred bytes
        assertTrue(name.length() > 127);
        RandomAccessMemory ra = new RandomAccessMemory();
        name.writeToStream(ra);
        VarLong.writeUnsigned(127, ra);
        long afterSmall = ra.getWriteIndex();
        // 127 takes one byte and 128 takes two, so each byte carries 7 bits of the value.
        VarLong.writeUnsigned(128, ra);
        assertEquals(afterSmall + 2, ra.getWriteIndex());
        VarLong.writeUnsigned(Long.MAX_VALUE, ra);
        // The trailing int only reads back right if every earlier reader consumed exactly its own
        // bytes.
        ra.writeInt(4711);

        VarString back = new VarString();
        back.readFromStream(ra);
        assertEquals(sb.toString(), back.toString());
        assertEquals(127, VarLong.readUnsigned(ra));
        assertEquals(128, VarLong.readUnsigned(ra));
        assertEquals(Long.MAX_VALUE, VarLong.readUnsigned(ra));
        assertEquals(4711, ra.readInt());
    }

    /** GraphBuilder sorts edges through it: several sorted temp files merged by key. */
    @Test
    public void intVarSorterMergesTempFilesInKeyOrder() throws Exception {
        IntVarSorter sorter = new IntVarSorter(VarString.class, 3, tmp.newFolder());
        int[] keys = {9, 2, 7, 2, 5, 0, 8, 1, 6, 3};
        for (int key : keys) {
            sorter.add(key, new VarString("k" + key));
        }
        assertEquals(keys.length, sorter.getSize());
        StringBuilder order = new StringBuilder();
        // Iteration yields values in ascending key order across the temp files, keeping both
        // values of the duplicate key 2.
        for (Var var : sorter) {
            order.append(var).append(' ');
        }
        assertEquals("k0 k1 k2 k2 k3 k5 k6 k7 k8 k9 ", order.toString());
        sorter.clear();
    }
}
