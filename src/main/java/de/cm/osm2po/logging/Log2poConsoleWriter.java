package de.cm.osm2po.logging;

import java.io.PrintStream;

/**
 * Prints log lines to the console.
 * printTo 0: error and fatal to stderr, the rest to stdout; 1: all to stdout; 2: all to stderr.
 */
public class Log2poConsoleWriter implements LogWriter {

    private int logLevel = 6;
    private int printTo = 0;

    public Log2poConsoleWriter() {
    }

    @Override
    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public void setPrintTo(int printTo) {
        this.printTo = printTo;
    }

    @Override
    public void write(String line, int level) {
        if (level < logLevel) {
            return;
        }
        PrintStream ps;
        if (printTo == 1) {
            ps = System.out;
        } else if (printTo == 2) {
            ps = System.err;
        } else {
            ps = level >= 8 ? System.err : System.out;
        }
        ps.println(line);
    }

    @Override
    public void close() {
        System.out.flush();
        System.err.flush();
    }
}
