/*
 * Runs a batch of shortest-path queries read from a CSV file against one graph, optionally with
 * edge costs overridden per group of queries. The constructor locates the graph file, batch file
 * and override directory, builds the name template for override files, creates the router, and
 * then opens the graph. Iterating yields one path per non-comment CSV line; the iterator loads or
 * resets cost overrides whenever a line's diff id changes, then calls the router. run prints each
 * non-null path as a numbered feature collection to standard output, and close releases the
 * overrider and then the graph.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BatchRouter implements Iterable<int[]> {

    public final static String FILE_SUFFIX = "_2po_bat.csv";

    private Log log;
    private File graphFile;
    private File batchFile;
    private Graph graph;
    private GraphCostsOverrider graphCostsOverrider;
    private File overrideDir;
    private SingleTargetRouter router;
    private Properties routerParams;
    private String overrideFileName;
    /**
     * Zero-padded number format taken from the template; used both for override file names and for
     * the path numbers printed by run.
     */
    private NumberFormat overrideFormat;


    /**
     * initFilesAndDirs must run before the Graph is created, because it sets graphFile.
     */
    public BatchRouter(Config conf) {
        this.log = conf.getLog();
        this.routerParams = conf.getProps();
        initFilesAndDirs(conf);
        initOverrideFileNameTemplate(conf);
        initRouter(conf);
        graph = new Graph(graphFile,log, 7, false);
        graphCostsOverrider = new GraphCostsOverrider(graph, true, log);
    }

    public Iterator<int[]> iterator() {
        return new BatchRouterIterator();
    }

	/**
	 * Null paths are skipped without taking a number; a failure while writing one path is printed
	 * and the loop goes on.
	 */
	public void run() {
		int pathNumber = 0;
		for (int[] path : this) {
			if (path != null) {
				System.out.print("# [" + overrideFormat.format(++pathNumber) + "]");
				try {
					System.out.println();
					RoutingResultWriter.writePathAsFeatureCollection(System.out, graph, path);
					System.out.println();
				} catch (Exception e) {
					System.out.println(" ERROR : " + e.getMessage());
				}
			}
		}
	}

    private void initRouter(Config conf) {

        int routerClazzId = 0;
        try {
            // Any failure here, including a non-numeric id or one without a router class, is
            // reported as an unknown router id; if parsing failed, the message shows 0.
            routerClazzId = Integer.valueOf(conf.getProps().getProperty("batch.router.id", "0"));
            router = conf.getRouterClasses().get(routerClazzId).newInstance();
            router.setLog(conf.getLog());
            log.debug("Using " + router.getClass().getName());

        } catch (Exception e){
            throw new RuntimeException("Unknown Router Id " + routerClazzId, e);
        }

    }

    private void initOverrideFileNameTemplate(Config conf) {

        overrideFileName = conf.getProps().getProperty("batch.override.pattern",
        		conf.getPrefix() + "_#0000.gpd");
        log.debug("OverrideFileNamePattern is " + overrideFileName);

        // Splits the template at its run of '#' characters. E.g. "x_#0000.gpd" gives left "x_",
        // zeros "0000" and right ".gpd", leaving the name "x_#.gpd" and the format "#0000", so
        // diff id 12 becomes "x_0012.gpd".
        Pattern pattern = Pattern.compile("([^#]*)\\#*(0*)(.*)");
        Matcher matcher = pattern.matcher(overrideFileName);
        if (!matcher.matches()) {
            throw new RuntimeException("Wrong template format : " + overrideFileName);
        }
        String left = matcher.group(1);
        String zeros = matcher.group(2);
        String right = matcher.group(3);

        overrideFileName = left + "#" + right;
        overrideFormat = new DecimalFormat("#" + zeros);
    }

    private void initFilesAndDirs(Config conf) {
        for (File file : conf.getFiles()) {
            // The first .gph file that Graph.isGraphFile accepts and the first .csv file win;
            // later matches are ignored.
            if (null == graphFile && file.getName().toLowerCase().endsWith(".gph")) {
                if (Graph.isGraphFile(file)) {
                    graphFile = file;
                }
            }
            if (null == batchFile && file.getName().toLowerCase().endsWith(".csv")) {
                batchFile = file;
            }
        }

        if (null == graphFile) {
            File file = GraphBuilder.GRAPH_FILE(conf);
            if (file.exists()) {
                graphFile = file;
            } else {
                throw new RuntimeException("No Graph File set. Expected default is\n" + file.getAbsolutePath());
            }
        }

        if (null == batchFile) {
            File file = new File(conf.getWorkDir(), conf.getPrefix() + FILE_SUFFIX);
            if (file.exists()) {
                batchFile = file;
            } else {
                throw new RuntimeException("No Batch File set. Expected default is\n" + file.getAbsolutePath());
            }
        }

        // Defaults to a <prefix>_2po_diff directory next to the batch file.
        overrideDir = new File(
                conf.getProps().getProperty("batch.override.dir",
                        batchFile.getAbsoluteFile().getParent() + "/" + conf.getPrefix() + "_2po_diff"));

        // mkdirs reports false for a directory that already exists, so existence is checked
        // afterwards instead of its result.
        overrideDir.mkdirs();
        if (! overrideDir.exists()) {
            throw new RuntimeException("Override-Directory does not exist!\n" + overrideDir.getAbsolutePath());
        }

        log.debug(
        		  "GraphFile is " + graphFile.getAbsolutePath() + "\n" +
        		  "BatchFile is " + batchFile.getAbsolutePath() + "\n" +
                  "OverrideDir is " + overrideDir.getAbsolutePath()
                 );
    }

    public void close() {
        graphCostsOverrider.close();
        graph.close();
    }


    private class BatchRouterIterator implements Iterator<int[]> {

        private String csvLine;
        private int lastDiffId;
        private BufferedReader reader;

        public BatchRouterIterator() {
            try {
                lastDiffId = 0;
                reader = new BufferedReader(new FileReader(batchFile));
                // A non-null marker so the first nextLine call actually reads; the null guard in
                // nextLine then only stops reading once the end of the file is reached.
                csvLine = "#";
                nextLine();
            } catch (Exception e) {throw new RuntimeException(e);}
        }

        private void nextLine() {
           try {
                if (null == csvLine){
                    return;
                }
                csvLine = reader.readLine();
                // Lines starting with '#' are comments and are skipped.
                while (csvLine!=null && csvLine.startsWith("#")) {
                    csvLine = reader.readLine();
                }
            } catch (Exception e) {throw new RuntimeException(e);}
        }

        /**
         * Closes the reader as soon as no line is left; a failure to close is only logged.
         */
        public boolean hasNext() {
            boolean hasNext = csvLine != null;
            try {
                if (!hasNext) {
                    reader.close();
                }
            } catch (Exception e) {log.error(e);}
            return hasNext;
        }

        public int[] next() {

            log.info("Processing " + csvLine);

            // The look-ahead line is advanced before parsing, so a malformed line still moves the
            // iterator on. Column 0 is unused, columns 1 and 2 are source and target ids, and
            // column 3 is an optional diff id, where 0 or absence means original costs.
            String[] args = csvLine.split(",");
            nextLine();
            int sourceId = Integer.parseInt(args[1].trim());
            int targetId = Integer.parseInt(args[2].trim());
            int diffId = args.length>3 ? Integer.parseInt(args[3].trim()) : 0;

            // Overrides change only when the diff id changes, so consecutive lines with the same
            // id reuse them. E.g. ids 0,3,3,5,0 load 3 once, then reset and load 5, then only
            // reset. A missing file throws before lastDiffId is updated.
            if (diffId != lastDiffId) {
                if (lastDiffId != 0) {
                    log.debug("Restoring original costs");
                    graphCostsOverrider.resetToOriginalCosts();
                }
                if (diffId!=0) {
                    String formattedDiffId = overrideFormat.format(diffId);
                    String fileName = overrideFileName.replace("#", formattedDiffId);
                    File diffFile = new File(overrideDir, fileName);
                    if (! diffFile.exists()){
                        throw new RuntimeException("\nFile not found!\n" + diffFile.getAbsolutePath());
                    }
                    log.debug("Overriding costs from\n" + diffFile.getAbsolutePath());
                    graphCostsOverrider.overrideCostsFromPgBinary(diffFile);
                }
                lastDiffId = diffId;
            }

            // The router is reset for each query and searches with no cost limit.
            router.reset();
            return router.findPath(graph, sourceId, targetId, Float.MAX_VALUE, routerParams);
        }

        public void remove() {
            throw new UnsupportedOperationException("remove() is not supported");
        }
    }
}
