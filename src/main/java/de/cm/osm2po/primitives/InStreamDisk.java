/*
 * Opens the file as a FileInputStream and hands it to InStreamAdapter; a missing or unreadable
 * file throws RuntimeException from the constructor.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered InStream reading a file.
 */
public class InStreamDisk extends InStreamAdapter {

    public InStreamDisk(File file) {
        super(open(file));
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
