package de.cm.osm2po.logging;

/**
 * Receives the lines of a Log. Levels as Config.translateLogLevel numbers them
 * (2 data ... 9 fatal); a writer drops lines below its own level.
 */
public interface LogWriter {

    public void setLogLevel(int level);

    /**
     * @param line the formatted line
     * @param level the level the line was recorded with
     */
    public void write(String line, int level);

    public void close();
}
