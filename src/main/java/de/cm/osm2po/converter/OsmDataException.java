/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package de.cm.osm2po.converter;

public class OsmDataException extends Exception {

    private static final long serialVersionUID = -7197469703994047333L;

    public OsmDataException(String errMsg) {
        super(errMsg);
    }
}
