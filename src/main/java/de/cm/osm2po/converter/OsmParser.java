package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Parses an OSM input stream and reports its elements to an OsmParserHandler.
 */
public interface OsmParser {

    /**
     * Call open, then parse, then close.
     */
    void open(InputStream osmInputStream, OsmParserHandler parserHandler, Config config);

    void parse();

    void close();
}
