/*
 * Builds Config objects from argument arrays and checks the resulting prefix, command, tile
 * settings and class lists to show which source wins when the same key comes from several places.
 */
package de.cm.osm2po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.converter.MlgBuilder;
import de.cm.osm2po.routing.MlgOvlEdgeRouter;

/**
 * SCOPE job 6: osm2po.config in the working dir, else config=..., else the shipped default;
 * key=value arguments and then -Dosm2po.key=value override it.
 */
public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shippedDefaultWithoutConfigFile() {
        // Skips rather than fails when an osm2po.config sits in the working directory, because
        // that file would be loaded instead of the shipped default.
        assumeFalse(new File("osm2po.config").exists());
        Config config = new Config(new String[] {"log.console.level=error"});
        assertEquals("car,bike,foot", config.getProps().getProperty("wtr.flagList"));
        assertEquals(MlgOvlEdgeRouter.class, config.getRouterClasses().get(1));
        assertEquals(MlgBuilder.class, config.getPostProcessorClassMap().get(0));
        assertEquals("osm", config.getPrefix());
        config.close();
    }

    @Test
    public void fileThenArgumentsThenSystemProperties() throws Exception {
        File file = tmp.newFile("my.config");
        FileWriter fw = new FileWriter(file);
        // tileSize=2x3,0.5 yields tileSizeY 2, tileSizeX 3 and buffer 0.5, as the assertions below
        // check.
        fw.write("prefix=fromfile\ntileSize=2x3,0.5\ncmd=tj\nlog.console.level=error\n");
        fw.close();

        Config config = new Config(new String[] {"config=" + file});
        assertEquals("fromfile", config.getPrefix());
        assertEquals(2, config.getTileSizeY());
        assertEquals(3, config.getTileSizeX());
        assertEquals(0.5, config.getTileBuffer(), 0);
        assertNull(config.getProps().getProperty("wtr.flagList")); // the default is not mixed in
        // The file names no post-processors and the default is not consulted, so the map is empty.
        assertTrue(config.getPostProcessorClassMap().isEmpty());

        config = new Config(new String[] {"config=" + file, "prefix=fromargs", "cmd=sg"});
        assertEquals("fromargs", config.getPrefix());
        // The work directory follows the prefix, here the one taken from the arguments.
        assertEquals(new File("fromargs"), config.getWorkDir());
        assertEquals("sg", config.getCommand());
        // Keys that the arguments leave alone, such as tileSize, still come from the file.
        assertEquals(3, config.getTileSizeX());

        System.setProperty("osm2po.prefix", "fromsys");
        try {
            config = new Config(new String[] {"config=" + file, "prefix=fromargs", "cmd=sg"});
        } finally {
            // Cleared in finally so the property cannot leak into other tests even if the
            // constructor throws; the assertion below still sees fromsys because Config read the
            // value during construction.
            System.clearProperty("osm2po.prefix");
        }
        assertEquals("fromsys", config.getPrefix());
        assertEquals("sg", config.getCommand());
    }
}
