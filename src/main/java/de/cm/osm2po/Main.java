/*
 * Reads the configuration from the arguments and runs the pipeline steps it names, one letter at a
 * time from left to right, against one shared Config. Each converter step is built, run and closed
 * before the next letter is read, so a step finds the files the step before it wrote. At the end
 * the Config is closed unless the service was started. On any error the program logs it, closes
 * the Config and exits with status -1.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Merger;
import de.cm.osm2po.converter.PostProcessor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.BatchRouter;
import de.cm.osm2po.service.Osm2poService;

import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Start class. Runs one step per letter of the cmd property, in the order given:
 * t tile, j join, s segment, g graph, p post processors, m merge, b batch routing, r service.
 * No cmd means "tjsgp".
 */
public class Main {

    public static void main(String[] args) {
        Config config = new Config(args);
        Log log = config.getLog();

        String cmd = config.getCommand();
        // An empty cmd is treated like a missing one, so both run the default steps.
        if (cmd == null || cmd.isEmpty()) {
            cmd = "tjsgp";
        }

        // Set once the service step has run. The config then stays open for the service, even if
        // more letters follow.
        boolean serviceStarted = false;
        try {
            // Letters are not deduplicated, so "tt" tiles twice. The switch is case sensitive, so
            // 'T' falls to the default branch.
            for (char c : cmd.toCharArray()) {
                switch (c) {
                    case 't': {
                        Tiler tiler = new Tiler(config);
                        tiler.run();
                        tiler.close();
                        break;
                    }
                    case 'j': {
                        Joiner joiner = new Joiner(config);
                        joiner.run();
                        joiner.close();
                        break;
                    }
                    case 's': {
                        Segmenter segmenter = new Segmenter(config);
                        segmenter.run();
                        segmenter.close();
                        break;
                    }
                    case 'g': {
                        GraphBuilder graphBuilder = new GraphBuilder(config);
                        graphBuilder.run();
                        graphBuilder.close();
                        break;
                    }
                    case 'p': {
                        // ascending N of postp.N.class
                        for (Entry<Integer, Class<? extends PostProcessor>> entry
                                : new TreeMap<Integer, Class<? extends PostProcessor>>(config.getPostProcessorClassMap()).entrySet()) {
                            // newInstance needs a public no-argument constructor. Each post
                            // processor gets the config and its own N. Keys compare as integers,
                            // so postp.2 runs before postp.10.
                            entry.getValue().newInstance().run(config, entry.getKey());
                        }
                        break;
                    }
                    case 'm': {
                        Merger merger = new Merger(config);
                        merger.run();
                        merger.close();
                        break;
                    }
                    case 'b': {
                        BatchRouter batchRouter = new BatchRouter(config);
                        batchRouter.run();
                        batchRouter.close();
                        break;
                    }
                    case 'r': {
                        // keeps running in its own threads
                        new Osm2poService().startService(config);
                        serviceStarted = true;
                        break;
                    }
                    default:
                        // An unknown letter only logs an error; the letters after it still run.
                        log.error("Unknown command '" + c + "' in cmd=" + cmd);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also covers errors such as OutOfMemoryError, so no later letter
            // runs after any failure. System.exit ends the process even when the service threads
            // were already started.
            log.fatal(t);
            config.close();
            System.exit(-1);
        }

        // With the service running, the config is left open for its threads.
        if (!serviceStarted) {
            config.close();
        }
    }
}
