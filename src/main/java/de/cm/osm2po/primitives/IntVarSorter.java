package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * To use it:
 * <ul>
 * <li>Create a IntVarSorter with a proper Var class, a capacity and a workdir</li>
 * <li>Use add(int, Var) to fill in the data pairs</li>
 * <li>Use iterator() to get all data in a sorted order</li>
 * </ul>
 *
 * Restriction: You can add data and start an iterator only once! Use clear() and start over.
 */
public class IntVarSorter implements Iterable<Var>
{

    private IntVarBag buffer;
    private int bufferSize;
    private File workDir;
    private List<File> tempFileList = new ArrayList<File>();
    private Log log = new Log();
    private Class<? extends Var> varClass;
    private int size;

    /**
     * @param bufferSize The maximum number of items hold by a memory bag before flushed to disk
     */
    public IntVarSorter(Class<? extends Var> varClass, int bufferSize, File workDir)
    {
        this.varClass = varClass;
        // A fixed var type means buffered records carry no type byte.
        this.buffer = new IntVarBag(VarTypeDesk.typeIdOf(varClass));
        this.bufferSize = bufferSize;
        this.workDir = workDir;
        this.size = 0;
    }

    public void clear()
    {
        buffer.clear();
        for (File file : tempFileList)
        {
            file.delete();
        }
        tempFileList.clear();
        size = 0;
    }

    public int getSize()
    {
        return size;
    }

    public IntVarSorter setLog(Log log)
    {
        this.log = log;
        return this;
    }

    public void add(int key, Var var)
    {
        // Flushes before adding, so the buffer never exceeds bufferSize, e.g. with 1000 the 1001st
        // add writes the first 1000 to a file.
        if (buffer.getSize() >= bufferSize) flush();
        buffer.add(key, var);
        size++;
    }

    /**
     * This should happen automatically but
     * we better give the user the possibility
     * to make sure that everything
     * was written to disk. Usually
     * a flush before starting an
     * iterator should be sufficient. 
     */
    public void flush()
    {
        if (buffer.getSize() > 0)
        {
            File file = Utils.createTmpFile(workDir);
            log.progress("Sorting and Flushing to " + file.getName());
            // Each temp file must be in ascending key order, or the merge in VarIterator would not
            // yield sorted output.
            buffer.sort();
            OutStream outStream = new OutStreamDisk(file);
            for (IntVarBag.KeyValue kv : buffer)
            {
                // Record layout: int key followed by the var's own bytes. IntVarCursor.fetchNext
                // reads them in the same order.
                outStream.writeInt(kv.getKey());
                kv.getValue().writeToStream(outStream);
            }
            outStream.close();
            buffer.clear();
            tempFileList.add(file);
        }
    }

    public Iterator<Var> iterator()
    {
        return new VarIterator(tempFileList);
    }


    /**
     * Merges the sorted temp files by always taking the cursor with the lowest key.
     */
    private class VarIterator implements Iterator<Var>
    {
        PriorityQueue<IntVarCursor> pq;

        public VarIterator(List<File> fileList)
        {
            // Writes out anything still buffered, so every added item sits in some temp file
            // before the merge starts.
            flush();
            pq = new PriorityQueue<IntVarCursor>();
            for (File file : fileList)
            {
                InStream inStream = new InStreamDisk(file);
                IntVarCursor ivc = new IntVarCursor(inStream);
                // Every file holds at least one record, because flush writes only a non-empty
                // buffer, so the first fetch always has data.
                ivc.fetchNext();
                pq.add(ivc);
            }
        }

        public boolean hasNext()
        {
            return !pq.isEmpty();
        }

        public Var next()
        {
            // The cursor with the lowest key is taken. With equal keys from different files, which
            // one comes first is not fixed.
            IntVarCursor ivc = pq.remove();
            Var var = ivc.var;
            if (!ivc.inStream.isEof())
            {
                // A fresh cursor with a new Var is needed because the current var goes to the
                // caller, and reading into it would overwrite the returned item.
                ivc = new IntVarCursor(ivc.inStream);
                ivc.fetchNext();
                pq.add(ivc);
            }
            else
            {
                // A stream is closed once its file is used up. The files themselves stay until
                // clear().
                ivc.inStream.close();
            }
            return var;
        }

        public void remove()
        {
        }
    }


    private class IntVarCursor implements Comparable<IntVarCursor>
    {
        private int key;
        private Var var;
        private InStream inStream;

        public IntVarCursor(InStream inStream)
        {
            try
            {
                this.inStream = inStream;
                // varClass needs an accessible no-arg constructor. Any failure surfaces as a
                // RuntimeException.
                var = varClass.newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        public int getKey()
        {
            return key;
        }

        public Var getVar()
        {
            return var;
        }

        public void fetchNext()
        {
            key = inStream.readInt();
            var.readFromStream(inStream);
        }

        /**
         * Explicit comparison rather than subtraction, which could overflow for keys far apart.
         */
        public int compareTo(IntVarCursor that)
        {
            if (this.key < that.key) return -1;
            if (this.key > that.key) return 1;
            return 0;
        }
    }

}
