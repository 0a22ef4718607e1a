/*
 * Runs an embedded HTTP server that loads one routing graph and answers routing,
 * travelling-salesman, vertex lookup and debug requests chosen by the "cmd" query parameter, and
 * also publishes a SOAP endpoint whose only operation is findRoute. startService must run first:
 * it reads the config properties, builds the graph support bitmask, loads the Graph, and creates
 * the thread pool that the HTTP and SOAP contexts share. handle parses the query into Properties,
 * dispatches on cmd, and buffers all output in a ByteArrayOutputStream. On any Throwable it
 * replaces that buffer with a localized "#Error" text, so clients always receive status 200. The
 * graph, the config maps and the executor are shared by every worker thread, while each routing
 * request builds its own router and OverlayGraph.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.Version;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.MlgBuilder;
import de.cm.osm2po.errors.LangEnum;
import de.cm.osm2po.errors.Osm2poError;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.RoutingResult;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.routing.Section;
import de.cm.osm2po.routing.SingleTargetOverlayRouter;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.routing.TouchPoint;
import de.cm.osm2po.tsp.TspDefaultMatrix;
import de.cm.osm2po.tsp.TspDefaultSolver;
import de.cm.osm2po.tsp.TspMatrix;
import de.cm.osm2po.tsp.TspSolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

/**
 * Acts both as the HttpHandler for the main context and as the JAX-WS implementor; startService
 * and handle are marked excluded, so findRoute is the only public method that becomes a SOAP
 * operation.
 */
@WebService(name = "Osm2poSoap", serviceName = "Osm2poSoapService")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class Osm2poService implements HttpHandler {

    /**
     * Takes the first entry of the Accept-Language header, then strips its quality suffix and
     * region, e.g. "de-DE,de;q=0.9" gives "de" and "en;q=0.5" gives "en". It returns "" when the
     * header is absent, and any exception is logged, keeping whatever value lang held at that
     * point.
     */
    @WebMethod(exclude = true)
    private String resolveLanguage(HttpExchange hx) {
        String lang = "";
        try {
            List<String> localeList = hx.getRequestHeaders().get("Accept-language");
            if (localeList != null && localeList.size() > 0) {
                lang = localeList.get(0).split(",")[0];
                int q = lang.indexOf(";q=");
                if (q >= 0)
                    lang = lang.substring(0, q);
                lang = lang.split("-")[0];
            }
        } catch (Exception e) {
            log.warn("Browser did not send Accept-language-Header");
        }
        return lang.toLowerCase().trim();
    }

    // ========== ACTUAL SERVICE ==========

    private Config config;

    /**
     * Loaded once in startService and read by all request threads; routing requests insert their
     * touch points into a per-request OverlayGraph wrapped around it.
     */
    private Graph graph;

    private Log log;

    /**
     * Built as "/" plus the runtime class's simple name; httpResourceResponse strips this prefix
     * to map request paths onto webDir.
     */
    private String contextPath;
    /**
     * Stays null when no "osm2po-web" directory sits next to the code location, and then every
     * resource request is answered with the bundled osm2po.html.
     */
    private File webDir;

    /**
     * The pool holds one more thread than this value, and the calling thread counts itself as
     * active. With the default 5 the pool has 6 threads, so a routing request is refused only when
     * getActiveCount reports all 6 busy.
     */
    private int nRoutingThreads;

    /**
     * Fixed-size pool with an unbounded queue, shared by the HTTP handler and the SOAP endpoint;
     * requests beyond the pool size wait in the queue.
     */
    private ThreadPoolExecutor executer;

    /**
     * Byte class ids mapped to display names, emitted by the "gi" command as poiClazzes.
     */
    private Map<Byte, String> nodeClazzes;

    /**
     * Looked up by the request's routerClassId, which defaults to 0; an unknown id raises
     * ERR_ROUTER_NOT_FOUND.
     */
    private Map<Integer, Class<? extends SingleTargetRouter>> routerClasses;

    @WebMethod(exclude = true)
    public void startService(Config config) {
        try {
            this.config = config;
            this.log = config.getLog();
            // Bit 1 is always set, and each enabled property ORs in its flag; "raster" sets both
            // 0x10 and 0x20, which "raster.e" and "raster.v" can set one at a time. For example,
            // segments plus raster.v gives 1 | 4 | 0x20 = 0x25.
            int graphSupports = 1;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.segments", "false")))
                graphSupports |= 4;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.edgeflags", "false")))
                graphSupports |= 2;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.reverse", "false")))
                graphSupports |= 8;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.raster", "false")))
                graphSupports |= 0x30;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.raster.e", "false")))
                graphSupports |= 0x10;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.raster.v", "false")))
                graphSupports |= 0x20;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.barriers", "false")))
                graphSupports |= 0x40;
            if (Boolean.valueOf(config.getProps().getProperty("graph.support.extensions", "false")))
                graphSupports |= 0x80;
            // An optional comma list of byte ids such as "3, 7" becomes {3, 7}; a value outside
            // -128..127 or a non-number throws, and the outer catch then aborts startup.
            byte[] excludedExtensionClazzes = new byte[0];
            String strExcludedExtensionClazzes = config.getProps().getProperty("graph.exclude.extensions");
            if (strExcludedExtensionClazzes != null) {
                String[] strX = strExcludedExtensionClazzes.split(",");
                excludedExtensionClazzes = new byte[strX.length];
                for (int i = 0; i < strX.length; i++)
                    excludedExtensionClazzes[i] = Byte.valueOf(strX[i].trim());
            }

            nRoutingThreads = Integer.valueOf(config.getProps().getProperty("service.threads", "5"));
            nodeClazzes = config.getNodeClazzes();
            routerClasses = config.getRouterClasses();

            // The default file from GraphBuilder.GRAPH_FILE is replaced by the first configured
            // file that ends in ".gph" and passes Graph.isGraphFile.
            File graphFile = GraphBuilder.GRAPH_FILE(config);
            for (File file : config.getFiles()) {
                if (file.getName().endsWith(".gph") && Graph.isGraphFile(file)) {
                    graphFile = file;
                    break;
                }
            }
            graph = new Graph(graphFile, log, graphSupports, false, excludedExtensionClazzes);
            // Defaults are localhost:8888; a non-numeric port throws in parseInt and ends startup
            // in the catch block.
            String strDomain = config.getProps().getProperty("service.domain", "localhost");
            String strPort = config.getProps().getProperty("service.port", "8888");
            int intPort = Integer.parseInt(strPort);
            String servName = getClass().getSimpleName();

            log.progress("Starting Services");

            // Because getClass() is used, a subclass gets its own context path and its own SOAP
            // path beneath it.
            contextPath = "/" + servName;
            webDir = null;
            {
                // Resolves the directory that contains the code source location (for a jar, the
                // jar's directory) and looks for "osm2po-web" there.
                ProtectionDomain pd = getClass().getProtectionDomain();
                if (pd != null) {
                    URL url = pd.getCodeSource().getLocation();
                    File dir = new File(url.toURI().getPath()).getParentFile();
                    webDir = new File(dir, "osm2po-web");
                    if (!webDir.isDirectory())
                        webDir = null;
                }
            }

            // The server is created unbound and then bound with backlog 0, which lets the system
            // pick its default backlog.
            HttpServer server = HttpServer.create();
            server.bind(new InetSocketAddress(strDomain, intPort), 0);
            // Core and maximum sizes are both nRoutingThreads + 1 and the keep-alive is 0, so the
            // pool never shrinks or grows.
            executer = new ThreadPoolExecutor(nRoutingThreads + 1, nRoutingThreads + 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            server.setExecutor(executer);

            // HTTP
            server.createContext(contextPath, this);

            // SOAP web service
            System.setProperty("com.sun.xml.internal.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "true");
            // The SOAP context lives under the same server, so it uses the same executor and the
            // same thread-count checks as HTTP routing.
            HttpContext wsCtx = server.createContext(contextPath + "/ws");
            // This instance is the implementor, so findRoute reads the same graph and
            // routerClasses fields that handle uses.
            Endpoint endpoint = Endpoint.create(this);
            endpoint.publish(wsCtx);

            server.start();

            final String httpAddress = "http://" + strDomain + ":" + intPort + "/" + servName;

            log.info("Services started. Waiting for requests at\n" + httpAddress);
            // Enabled only after startup, so thread ids appear on request log lines, where several
            // pool threads interleave.
            log.setLogThreadId(true);

        } catch (Throwable t) {
            // Failures are logged rather than rethrown, so a caller cannot tell from the return
            // whether the service started.
            log.fatal(t);
            log.info("USAGE EXAMPLE:\njava -jar osm2po.jar cmd=r path/to/graphFile.gph");
        }
    }

    /**
     * Maps the part of the request path after contextPath onto webDir, e.g.
     * "/Osm2poService/js/a.js" becomes webDir + "/js/a.js". A bare "/Osm2poService" maps to webDir
     * itself, which is not a file and so falls back to the classpath resource osm2po.html next to
     * this class. The separator appended in the check stops a sibling such as "osm2po-web2" from
     * passing the prefix test.
     */
    private void httpResourceResponse(URI uri, HttpExchange httpX) throws Exception {
        File file = null;
        if (webDir != null) {
            String path = uri.getPath();
            path = path.substring(contextPath.length());
            path = webDir.getAbsolutePath() + path;
            file = new File(path);
            // only serve regular files located inside the web directory
            if (!file.isFile() || !file.getCanonicalPath().startsWith(webDir.getCanonicalPath() + File.separator))
                file = null;
        }

        InputStream is = (file != null) ? new FileInputStream(file) : this.getClass().getResourceAsStream("osm2po.html");

        OutputStream os = httpX.getResponseBody();
        try {
            // A length of 0 makes HttpExchange use chunked encoding, since the file size is not
            // read beforehand.
            httpX.sendResponseHeaders(200, 0);
            // Copies in 100-byte chunks until read returns -1; the finally block closes both
            // streams even if a write fails.
            final byte[] buf = new byte[100];
            int n = is.read(buf);
            while (n != -1) {
                os.write(buf, 0, n);
                n = is.read(buf);
            }
        } finally {
            os.close();
            is.close();
        }
    }

    /**
     * Parses the query, runs one command into an in-memory buffer, and sends the buffer as UTF-8
     * text with an exact Content-Length. The only exception is an empty cmd, which streams a
     * static resource instead.
     */
    @Override
    @WebMethod(exclude = true)
    public void handle(HttpExchange htx) throws IOException {
        String i18n = resolveLanguage(htx);
        URI uri = htx.getRequestURI();

        // Pairs must split into exactly two parts: "flag" and "x=" (trailing empty parts are
        // dropped by split) are ignored, "a=b=c" is dropped, and a later duplicate key overwrites
        // an earlier one.
        String query = uri.getQuery();
        Properties params = new Properties();
        if (query != null) {
            log.debug(query);
            String[] strParams = query.split("&");
            for (int i = 0; i < strParams.length; i++) {
                String[] keyVal = strParams[i].split("=");
                if (keyVal.length == 2) {
                    String key = keyVal[0].trim();
                    String val = keyVal[1].trim();
                    params.setProperty(key, val);
                }
            }
        }

        // Indirect setting: "key=foo&value=bar" stores foo=bar, overriding a direct foo. The value
        // defaults to "true", and "cmd" is refused so this form cannot change the command being
        // dispatched.
        String key = params.getProperty("key");
        String val = params.getProperty("value", "true");
        if (key != null && !"cmd".equals(key))
            params.setProperty(key, val);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        // A missing cmd becomes "", which falls through to the static resource branch at the end.
        final String cmd = params.getProperty("cmd", "").toLowerCase();
        String strError = null;

        try {
            // "fr" returns the route, "fx" the vertices visited by the search, and "fh" the convex
            // hull of those vertices; all three run the same search first.
            if ("fr".equals(cmd) || "fx".equals(cmd) || "fh".equals(cmd)) {
                int activeThreads = executer.getActiveCount();
                if (activeThreads > nRoutingThreads)
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);
                // A missing or zero maxCost means unlimited and is replaced by Float.MAX_VALUE.
                float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "maxCost", 0);
                if (maxCost == 0)
                    maxCost = Float.MAX_VALUE;
                Osm2poServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0);
                Osm2poServiceHelpers.parseDoubleProperty(params, "localityFactor", 0);
                final boolean showVisited = "fx".equals(cmd);
                final boolean showHull = "fh".equals(cmd);
                final String strSource = params.getProperty("source", "0");
                final String strTarget = params.getProperty("target", "0");
                // The id is parsed as a double and truncated, so "2.7" selects router 2.
                final int routerId = (int) Osm2poServiceHelpers.parseDoubleProperty(params, "routerClassId", 0);
                final Class<? extends SingleTargetRouter> routerClass = routerClasses.get(routerId);
                if (null == routerClass)
                    throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, routerId);

                // A new router is created per request, so concurrent requests never share a router
                // object.
                SingleTargetRouter router = routerClass.newInstance();
                final boolean isOverlayRouter = router instanceof SingleTargetOverlayRouter;
                // Both ends use the same helper, differing only in the final flag; the touch
                // points are inserted into a request-local overlay before their ids are compared.
                TouchPoint tpSource = Osm2poServiceHelpers.findVertex(graph, strSource, isOverlayRouter, true);
                TouchPoint tpTarget = Osm2poServiceHelpers.findVertex(graph, strTarget, isOverlayRouter, false);
                OverlayGraph ol = new OverlayGraph(graph);
                ol.insertTouchPoints(tpSource, tpTarget);

                int sourceId = tpSource.getId();
                int targetId = tpTarget.getId();
                // Identical resolved ids, e.g. two clicks snapping to the same vertex, are
                // rejected before any search runs.
                if (sourceId == targetId) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_SOURCE_TARGET_EQUAL);
                }

                router.setLog(log);
                log.info("Routing from " + sourceId + " to " + targetId + " using " + router.getClass().getSimpleName());
                long t1 = System.currentTimeMillis();
                Section[] route = Osm2poServiceHelpers.executeRouter(ol, router, sourceId, targetId, maxCost, params);
                long t2 = System.currentTimeMillis();
                log.info("Calculation Time : " + ((t2 - t1) / 1000.0) + "s");
                boolean isGeoJson = "geojson".equals(params.getProperty("format"));

                // The buffer is presized by format because GeoJSON output is much larger than CSV
                // for the same route.
                if (isGeoJson)
                    baos = new ByteArrayOutputStream(4 * 1024 * 1024);
                else
                    baos = new ByteArrayOutputStream(256 * 1024);

                // fx and fh ignore the route entirely, so a null route does not cause an error on
                // these commands.
                if (showHull || showVisited) {
                    int vertexIds[] = router.getVisited();
                    log.info("Number of visited Vertices : " + Utils.DF(vertexIds.length));
                    if (showHull) {
                        // write convex hull of visited vertices
                        if (vertexIds.length < 3) {
                            throw new Osm2poError(Osm2poErrorEnum.ERR_TSP_TOO_FEW_STATIONS);
                        }
                        vertexIds = GeoUtils.convexHull(vertexIds, graph.getLats(), graph.getLons());
                        log.info("Number of Hull Points : " + Utils.DF(vertexIds.length));
                    }

                    if (isGeoJson)
                        RoutingResultWriter.writeVerticesAsMultiPoint(baos, graph, vertexIds);
                    else
                        RoutingResultWriter.writeVerticesAsCsv(baos, graph, vertexIds);
                    long t3 = System.currentTimeMillis();
                    log.info("Rebuilding Geometries Time : " + ((t3 - t2) / 1000.0) + "s");
                } else {
                    // Only the plain route command treats a missing route as an error.
                    if (null == route) {
                        log.info("Route not found");
                        throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTE_NOT_FOUND);
                    }

                    if (isGeoJson)
                        RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
                    else
                        RoutingResultWriter.writePathAsCsv(baos, graph, route);

                    int nSegs = route.length;
                    double length = Section.calcPathLength(graph, route);
                    double time = Section.calcPathTime(graph, route);

                    long t3 = System.currentTimeMillis();

                    log.info("Number of Segments: " + Utils.DF(nSegs));
                    log.info("Driving Distance: " + Utils.DF(length) + "km");
                    log.info("Driving Time: " + Utils.DF(time) + "h");
                    log.info("Rebuilding Geometries Time : " + ((t3 - t2) / 1000.0) + "s");
                }
            } else if ("fv".equals(cmd)) {
                // When no vertex is found (id -1) the requested coordinates are echoed back, e.g.
                // {"id":-1, "lon":13.4, "lat":52.5}.
                float lat = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lat", 0);
                float lon = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lon", 0);
                final int minId = graph.findClosestVertexId(lat, lon);
                if (minId != -1) {
                    lat = graph.getLats()[minId];
                    lon = graph.getLons()[minId];
                }
                writeVertexAsJson(baos, minId, lon, lat);
            } else if ("ft".equals(cmd)) {
                // Same capacity check as routing, since matrix building and solving also run on a
                // pool thread.
                int activeThreads = executer.getActiveCount();
                if (activeThreads > nRoutingThreads)
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);

                Osm2poServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0);
                float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "maxCost", 0);
                if (maxCost == 0)
                    maxCost = Float.MAX_VALUE;

                // A missing "tsp" parameter gives "", which csv2IntArray cannot parse, so the
                // request ends with an error.
                int[] vertexIds = csv2IntArray(params.getProperty("tsp", ""));
                int nVertices = vertexIds.length;

                // A list whose first and last ids match is a round trip: "5,9,12,5" becomes
                // [5,9,12] with isRing true. tspN is computed from the untrimmed count, so it is 2
                // here.
                boolean isRing = vertexIds[0] == vertexIds[nVertices - 1];
                if (isRing)
                    vertexIds = Arrays.copyOf(vertexIds, nVertices - 1);
                int tspN = nVertices - 2;

                log.info("TSP [" + tspN + "] Creating Matrix");

                TspMatrix tspMatrix = new TspDefaultMatrix(graph, vertexIds, maxCost, log, params);

                // The solver class is named by a request parameter, loaded through config, and
                // must implement TspSolver, otherwise ERR_PARAMETER_INVALID is raised.
                final String tspSolverClassName = params.getProperty("tsp.solver.class", TspDefaultSolver.class.getName());
                Class<?> tspSolverClass = config.loadClass(tspSolverClassName);
                if (null == tspSolverClass || !TspSolver.class.isAssignableFrom(tspSolverClass))
                    throw new Osm2poError(Osm2poErrorEnum.ERR_PARAMETER_INVALID, "tsp.solver.class", tspSolverClassName);
                TspSolver tspSolver = tspSolverClass.asSubclass(TspSolver.class).newInstance();

                log.info("TSP [" + tspN + "] Solving Tour using " + tspSolver.getClass().getSimpleName());

                // init must come before createInitialTour; the tour holds indices into vertexIds,
                // not vertex ids.
                int[] tour = tspSolver.init(tspMatrix, log).createInitialTour(isRing);

                if (!tspSolver.solveTour(tour, params)) {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TSP_NOT_FOUND);
                }

                // The loop reads tour[i + 1], so makePaths must return one path fewer than the
                // tour has entries.
                int[][] paths = tspSolver.makePaths(tour);

                double sumLength = 0;
                double sumTime = 0;
                for (int i = 0; i < paths.length; i++) {
                    int sourceId = vertexIds[tour[i]];
                    int targetId = vertexIds[tour[i + 1]];
                    double length = graph.calcPathLength(paths[i]);
                    double time = graph.calcPathTime(paths[i]);
                    sumLength += length;
                    sumTime += time;
                    log.info("P[" + (i + 1) + "] from " + sourceId + " to " + targetId + " : " + Utils.DF(length) + "km " + Utils.DF(time) + "h");
                    // Paths are joined with commas into a single CSV response, with no separator
                    // before the first path.
                    if (i > 0)
                        baos.write(",".getBytes());
                    RoutingResultWriter.writePathAsCsv(baos, graph, paths[i]);
                }
                log.info("TSP [" + tspN + "] Order : " + Arrays.toString(tour));
                log.info("TSP [" + tspN + "] Total : " + Utils.DF(sumLength) + "km " + Utils.DF(sumTime) + "h");
            } else if ("gp".equals(cmd)) {
                // The default class is -128 when no clazz is given, and matching vertices are
                // written as CSV.
                byte clazz = Byte.parseByte(params.getProperty("clazz", String.valueOf(-128)));
                final int[] vids = graph.findVerticesByClazz(clazz);
                baos = new ByteArrayOutputStream(64 * 1024);
                RoutingResultWriter.writeVerticesAsCsv(baos, graph, vids);
            } else if ("gi".equals(cmd)) {
                // Bounds are passed as minLat, minLon, maxLat, maxLon, and init2Json writes them
                // in that order.
                init2Json(baos, graph.getMinLat(), graph.getMinLon(), graph.getMaxLat(), graph.getMaxLon());
            } else if ("dv".equals(cmd)) {
                float lat = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lat", 0);
                float lon = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lon", 0);
                debugVertex(baos, lat, lon);
            } else if ("de".equals(cmd)) {
                float lat = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lat", 0);
                float lon = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "lon", 0);
                debugEdge(baos, lat, lon);
            } else if ("dl".equals(cmd)) {
                // The bounds order is lon1,lat1,lon2,lat2. The default "0,0,0,0" is an empty box,
                // so debugLevel finds nothing and throws.
                byte level = Byte.parseByte(params.getProperty("debugLevel", "2"));
                String[] strBounds = params.getProperty("bounds", "0,0,0,0").split(",");

                float lon1 = Float.parseFloat(strBounds[0]);
                float lat1 = Float.parseFloat(strBounds[1]);
                float lon2 = Float.parseFloat(strBounds[2]);
                float lat2 = Float.parseFloat(strBounds[3]);

                debugLevel(baos, level, lat1, lon1, lat2, lon2);
            } else {
                // An empty cmd streams the page or file directly and returns without using the
                // buffer; any other unknown cmd is an invalid parameter.
                if (null == cmd || "".equals(cmd)) {
                    httpResourceResponse(uri, htx);
                    return;
                } else {
                    throw new Osm2poError(Osm2poErrorEnum.ERR_PARAMETER_INVALID, "cmd", cmd);
                }
            }
        } catch (Throwable t) {
            // Every Throwable is wrapped so that it carries an error number; only ERR_UNEXPECTED
            // is logged as fatal, while the other errors are user-facing results.
            Osm2poError e = new Osm2poError(t);
            LangEnum lang = LangEnum.findByCode(i18n);
            strError = "#Error: " + e.getNumber() + "\n" + e.getLocalizedMessage(lang);
            if (e.getNumber() == Osm2poErrorEnum.ERR_UNEXPECTED.getNumber()) {
                log.fatal(e.getCause());
            }
        }

        // The error text replaces any partial output, so a client never receives half a result
        // followed by an error.
        if (strError != null) {
            baos = new ByteArrayOutputStream();
            baos.write(strError.getBytes("UTF-8"));
        }
        try {
            log.debug("Response Length: " + Utils.DF(baos.size()));
            Headers headers = htx.getResponseHeaders();
            headers.set("Content-Type", "text/plain; charset=utf-8");
            // The status is always 200, so clients detect failures by the "#Error:" prefix of the
            // body.
            htx.sendResponseHeaders(200, baos.size());
            OutputStream body = htx.getResponseBody();
            baos.writeTo(body);
            body.flush();
            body.close();
        } catch (Throwable wtf) {
            log.fatal(wtf);
        }
    }

    /**
     * Parses comma-separated ints without trimming: "3,4" gives {3,4}, but "3, 4" throws
     * NumberFormatException because of the space.
     */
    private int[] csv2IntArray(String csv) {
        String[] strIds = csv.split(",");
        int[] ids = new int[strIds.length];
        for (int i = 0; i < strIds.length; i++) {
            ids[i] = Integer.parseInt(strIds[i]);
        }
        return ids;
    }

    /**
     * Snaps the coordinate to a touch point on the nearest edge and writes its outgoing sections
     * as GeoJSON, in the map's iteration order.
     */
    private void debugEdge(OutputStream os, float lat, float lon) throws Throwable {
        TouchPoint tp = TouchPoint.create(graph, lat, lon);
        if (null == tp)
            throw new Osm2poError(Osm2poErrorEnum.ERR_CLOSEST_TOUCHPOINT_NOT_FOUND);

        log.debug(tp.toString());
        Map<Integer, Section> outgoing = tp.findOutgoingEdges(graph);
        Section sections[] = new Section[outgoing.size()];
        int n = 0;
        for (Section section : outgoing.values()) {
            sections[n++] = section;
        }
        RoutingResultWriter.writePathAsFeatureCollection(os, graph, sections);
    }

    /**
     * Ids below 1 are rejected, so both -1 and 0 count as no vertex found.
     */
    private void debugVertex(OutputStream os, float lat, float lon) throws Throwable {
        int fromVertexIdx = graph.findClosestVertexId(lat, lon);
        if (fromVertexIdx < 1)
            throw new Osm2poError(Osm2poErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
        int edges[] = graph.findOutgoingEdges(fromVertexIdx);
        RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);
    }

    /**
     * Examines edges 1 through length - 2, keeps those whose level byte equals the requested one
     * and whose source vertex lies strictly inside the box, and writes each as a one-edge CSV path
     * on its own line.
     */
    private void debugLevel(OutputStream os, byte level, float lat1, float lon1, float lat2, float lon2) throws Throwable {

        byte[] edgeLevels = graph.getExtension(MlgBuilder.ID_MASK_BASE, MlgBuilder.CLAZZ);
        if (null == edgeLevels)
            throw new UnsupportedOperationException("Extension 256 not found");

        float[] lats = graph.getLats();
        float[] lons = graph.getLons();
        int[] edgeSourceIds = graph.getEdgeSourceIds();

        int n = 0;
        // A single-element array is reused for every matching edge, holding the current edge
        // index.
        int[] path = new int[1];
        for (int edgeIdx = 1; edgeIdx < edgeLevels.length - 1; edgeIdx++) {
            if (level == edgeLevels[edgeIdx]) {
                int vid = edgeSourceIds[edgeIdx];
                if (lats[vid] > lat1 && lats[vid] < lat2 && lons[vid] > lon1 && lons[vid] < lon2) {
                    // n counts the matches, adds a newline before each row after the first, and
                    // triggers the exception when it stays 0.
                    if (n++ > 0)
                        os.write('\n');
                    path[0] = edgeIdx;
                    RoutingResultWriter.writePathAsCsv(os, graph, path);
                }
            }
        }

        if (0 == n)
            throw new IllegalArgumentException("No street found on level " + level);
    }

    /**
     * Produces a single object such as {"id":42, "lon":13.4, "lat":52.5}, with values in Java's
     * default number formatting.
     */
    private void writeVertexAsJson(OutputStream os, int id, double lon, double lat) throws Exception {
        final String json = "{" + "\"id\":" + id + ", " + "\"lon\":" + lon + ", " + "\"lat\":" + lat + "}";
        os.write(json.getBytes());
    }

    /**
     * Builds the "gi" JSON by string concatenation; a comma is added only once the array text is
     * longer than its opening "[", so the first entry has no leading comma.
     */
    private void init2Json(OutputStream os, float lat1, float lon1, float lat2, float lon2) throws Exception {
        String poiClazzes = "[";
        for (Map.Entry<Byte, String> entry : nodeClazzes.entrySet()) {
            if (poiClazzes.length() > 1)
                poiClazzes += ",";
            poiClazzes += "{\"clazz\":" + entry.getKey() + ",\"name\":" + "\"" + entry.getValue() + "\"}";
        }
        poiClazzes += "]";
        String routers = "[";
        for (Map.Entry<Integer, Class<? extends SingleTargetRouter>> entry : routerClasses.entrySet()) {
            if (routers.length() > 1)
                routers += ",";
            routers += "{\"id\":" + entry.getKey() + ",\"name\":" + "\"" + entry.getValue().getSimpleName() + "\"}";
        }
        routers += "]";
        final String json = "{" + "\"version\":\"" + Version.getVersion() + "\"," + "\"bounds\":[" + lat1 + "," + lon1 + "," + lat2 + ","
                + lon2 + "]," + "\"routers\":" + routers + "," + "\"poiClazzes\":" + poiClazzes + "" + "}";

        os.write(json.getBytes());
    }

    /**
     * Runs the same pipeline as the "fr" command but returns a RoutingResult of segments. Errors
     * are reported through errorLevel and errorMessage instead of SOAP faults, and the message is
     * not localized.
     */
    @WebMethod(exclude = false)
    @WebResult(name = "RoutingResult")
    public RoutingResult findRoute(@WebParam(name = "source") String strSource, @WebParam(name = "target") String strTarget,
            @WebParam(name = "params") String csvArgs) {
        // Created before the try block so that every error path still returns an object carrying
        // the error fields.
        RoutingResult routingResult = new RoutingResult();
        try {
            if (executer.getActiveCount() > nRoutingThreads)
                throw new Osm2poError(Osm2poErrorEnum.ERR_TOO_MANY_REQUESTS);

            Properties params = Utils.readCsvArgsIntoProperties(csvArgs);

            int routerId = (int) Osm2poServiceHelpers.parseDoubleProperty(params, "routerClassId", 0);
            Class<? extends SingleTargetRouter> routerClass = routerClasses.get(routerId);
            if (null == routerClass)
                throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTER_NOT_FOUND, routerId);

            SingleTargetRouter router = routerClass.newInstance();
            final boolean isOverlayRouter = router instanceof SingleTargetOverlayRouter;
            float maxCost = (float) Osm2poServiceHelpers.parseDoubleProperty(params, "maxCost", 0);
            if (maxCost == 0)
                maxCost = Float.MAX_VALUE;
            Osm2poServiceHelpers.parseDoubleProperty(params, "heuristicFactor", 0);
            Osm2poServiceHelpers.parseDoubleProperty(params, "localityFactor", 0);

            router.setLog(log);
            TouchPoint tpSource = Osm2poServiceHelpers.findVertex(graph, strSource, isOverlayRouter, true);
            TouchPoint tpTarget = Osm2poServiceHelpers.findVertex(graph, strTarget, isOverlayRouter, false);
            OverlayGraph ol = new OverlayGraph(graph);
            ol.insertTouchPoints(tpSource, tpTarget);
            if (tpSource.getId() == tpTarget.getId())
                throw new Osm2poError(Osm2poErrorEnum.ERR_SOURCE_TARGET_EQUAL);

            Section[] route = Osm2poServiceHelpers.executeRouter(ol, router, tpSource.getId(), tpTarget.getId(), maxCost, params);

            if (null == route)
                throw new Osm2poError(Osm2poErrorEnum.ERR_ROUTE_NOT_FOUND);

            // Converts the sections into serializable segments; the success fields are set only
            // after this step completes.
            RoutingResultSegment[] rrs = Osm2poServiceHelpers.createResult(graph, route);
            routingResult.setRoute(rrs);
            Osm2poErrorEnum ok = Osm2poErrorEnum.OK;
            routingResult.setErrorLevel(ok.getNumber());
            routingResult.setErrorMessage(ok.getMessage(null));

        } catch (Throwable t) {
            Osm2poError osx = new Osm2poError(t);
            routingResult.setErrorLevel(osx.getNumber());
            routingResult.setErrorMessage(osx.getMessage());
        }
        return routingResult;
    }
}
