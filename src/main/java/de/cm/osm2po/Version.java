package de.cm.osm2po;

public class Version {

    // keep equal to the version in pom.xml
    private static final String VERSION = "5.0.0";

    private Version() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
