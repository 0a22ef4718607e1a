package de.cm.osm2po.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands messages to its writers. Levels as Config.translateLogLevel numbers them:
 * 2 data, 3 bugfix, 4 debug, 5 progress, 6 warn, 7 info, 8 error, 9 fatal.
 * A message below the log's level is dropped, so is every message of a Log without writers.
 */
public class Log {

    private static final String[] LEVEL_NAMES = {
        null, null, "DATA    ", "BUGFIX  ", "DEBUG   ", "PROGRESS", "WARN    ", "INFO    ", "ERROR   ", "FATAL   "
    };

    private List<LogWriter> writers = new ArrayList<LogWriter>();
    private int logLevel = 6;
    private boolean logThreadId = false;

    public Log() {
    }

    public synchronized void addLogWriter(LogWriter logWriter) {
        writers.add(logWriter);
    }

    public synchronized void removeAllLogWriters() {
        writers.clear();
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    /**
     * Puts the id of the calling thread in front of each line.
     */
    public void setLogThreadId(boolean logThreadId) {
        this.logThreadId = logThreadId;
    }

    public boolean isEnabled(int level) {
        return level >= logLevel && !writers.isEmpty();
    }

    /**
     * The general entry all other methods go through.
     */
    public synchronized void record(String msg, int level) {
        if (!isEnabled(level)) {
            return;
        }
        String line = LEVEL_NAMES[level] + " " + msg;
        if (logThreadId) {
            line = "[" + Thread.currentThread().getId() + "] " + line;
        }
        for (LogWriter writer : writers) {
            writer.write(line, level);
        }
    }

    public synchronized void close() {
        for (LogWriter writer : writers) {
            writer.close();
        }
    }

    // Levels ----

    public void data(String msg) {
        record(msg, 2);
    }

    public void bugfix(String msg) {
        record(msg, 3);
    }

    public void debug(String msg) {
        record(msg, 4);
    }

    public void progress(String msg) {
        record(msg, 5);
    }

    public void warn(String msg) {
        record(msg, 6);
    }

    public void info(String msg) {
        record(msg, 7);
    }

    public void error(String msg) {
        record(msg, 8);
    }

    public void error(Throwable t) {
        record(stackTrace(t), 8);
    }

    public void fatal(String msg) {
        record(msg, 9);
    }

    public void fatal(Throwable t) {
        record(stackTrace(t), 9);
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString().trim();
    }
}
