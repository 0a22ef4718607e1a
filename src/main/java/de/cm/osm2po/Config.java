/*
 * Builds one program configuration from command-line arguments, JVM system properties prefixed
 * with "osm2po.", and a properties file, then turns chosen properties into typed fields and plugin
 * classes. The constructor runs a fixed sequence: console logger, defaults, plugin class loader,
 * then args and system properties to learn an alternate config file, then the file, then args and
 * system properties again so they win over file values. Plugin classes named in properties are
 * resolved by name through a URLClassLoader over jars found in a plugins directory. A static block
 * registers byte type codes with VarTypeDesk, guarded by a flag so the codes are registered once.
 * Any failure while constructing is logged as fatal and ends the JVM.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.DefaultGraphBuildInterceptor;
import de.cm.osm2po.converter.DefaultJoinInterceptor;
import de.cm.osm2po.converter.DefaultNodeTagResolver;
import de.cm.osm2po.converter.DefaultRelationTagResolver;
import de.cm.osm2po.converter.DefaultWayTagResolver;
import de.cm.osm2po.converter.GraphBuildInterceptor;
import de.cm.osm2po.converter.JoinInterceptor;
import de.cm.osm2po.converter.NodeTagResolver;
import de.cm.osm2po.converter.OsmParser;
import de.cm.osm2po.converter.OsmXmlParser;
import de.cm.osm2po.converter.PostProcessor;
import de.cm.osm2po.converter.RelationTagResolver;
import de.cm.osm2po.converter.Tile;
import de.cm.osm2po.converter.TileManager;
import de.cm.osm2po.converter.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.Log2poConsoleWriter;
import de.cm.osm2po.logging.LogWriter;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Vector;

/**
 * Parses console arguments and the config file into properties.
 * This class acts mostly as a lookup-table.
 */
public class Config {
    
    /**
     * Guards registerTypes so the static initializer and any later explicit call register the
     * codes only once.
     */
    private static boolean typesRegistered = false;

    // gets all Config properties
    private Properties props;

    /**
     * Built in initClassLoader over the plugin jars; every class name read from properties is
     * resolved through it by loadClass.
     */
    private ClassLoader clazzLoader;

    // logger
    private Log log;
    /**
     * The writer attached to log; replaced when log.console.writer.class names another LogWriter,
     * and its level is set apart from the Log's own level.
     */
    private LogWriter logConsoleWriter;

    /**
     * Starts as the default implementation from initMemberDefaults and is replaced only when the
     * matching .class property is present.
     */
    private Class<? extends WayTagResolver> wayTagResolverClass;
    private Class<? extends NodeTagResolver> nodeTagResolverClass;
    private Class<? extends RelationTagResolver> relationTagResolverClass;
    private Class<? extends GraphBuildInterceptor> graphBuildInterceptorClass;
    private Class<? extends JoinInterceptor> joinInterceptorClass;

    // Registers the custom types when the class is loaded.
    static {
        registerTypes();
    }

    /**
     * Gives each listed class its own negative byte code in VarTypeDesk; every code here is
     * distinct.
     */
    public static void registerTypes() {
        if (typesRegistered) {
            return;
        }
        VarTypeDesk.registerType((byte) -1, LatLon.class);

        VarTypeDesk.registerType((byte) -11, OsmNode.class);
        VarTypeDesk.registerType((byte) -12, OsmWay.class);
        VarTypeDesk.registerType((byte) -13, OsmRelation.class);

        VarTypeDesk.registerType((byte) -21, Node.class);
        VarTypeDesk.registerType((byte) -22, Way.class);

        VarTypeDesk.registerType((byte) -31, Vertex.class);
        VarTypeDesk.registerType((byte) -32, SegmentedWay.class);

        VarTypeDesk.registerType((byte) -41, LatLons.class);
        VarTypeDesk.registerType((byte) -42, Edge.class);

        VarTypeDesk.registerType((byte) -50, RoutingResultSegment.class);

        VarTypeDesk.registerType((byte) -61, Tile.class);
        VarTypeDesk.registerType((byte) -62, TileManager.class);

        typesRegistered = true;
    }

    /**
     * Router classes keyed by the N of router.N.class; key 0 holds DefaultRouter unless
     * router.0.class replaces it.
     */
    private Map<Integer, Class<? extends SingleTargetRouter>> routerClassMap = new HashMap<Integer, Class<? extends SingleTargetRouter>>();
    /**
     * Filled from postp.N.class keys for N from 0 to 999; gaps in the numbering are allowed.
     */
    private Map<Integer, Class<? extends PostProcessor>> postProcessorClassMap = new HashMap<Integer, Class<? extends PostProcessor>>();
    /**
     * Existing files and directories passed as plain arguments; both lists are rebuilt on each
     * argument pass, and a file property replaces the files list.
     */
    private List<File> files = new ArrayList<File>();
    private List<File> dirs = new ArrayList<File>();

    /**
     * Lower-cased name suffix to parser class; "osm" is preset and osmParser.<suffix> keys add or
     * replace entries.
     */
    private Map<String, Class<? extends OsmParser>> osmParserClassMap = new HashMap<String, Class<? extends OsmParser>>();

    /**
     * Node class code to name, from nodeClazz.N.name keys.
     */
    private Map<Byte, String> nodeClazzMap = new HashMap<Byte, String>();
    /**
     * Way class codes listed comma-separated in excludeWayClazzes.
     */
    private List<Byte> excludedWayClazzes = new ArrayList<Byte>();

    private String command;
    // Prefix-String for output files
    private String prefix;
    /**
     * Defaults to a directory named like prefix; the workDir property overrides it.
     */
    private File workDir;

    // Tiling flag and size. Can be overridden by the tileSize property.
    private int tileSizeX, tileSizeY;
    /**
     * Set when a non-numeric, x-free part of tileSize contains "c".
     */
    private boolean tileCompressed;
    /**
     * Taken from a numeric part of tileSize; default 0.1.
     */
    private double tileBuffer;

    /**
     * Stays 0 unless tileThreshold is set.
     */
    private int tileThreshold;

    // URL to input file
    private String remoteFile;

    /**
     * Held in bytes; the reservedXmx property is given in megabytes.
     */
    private long reservedXmx;

    /**
     * Integer.MAX_VALUE by default, so there is no cap unless maxTilesPerLoop is set.
     */
    private int maxTilesPerLoop;

    /**
     * True only when postp.pipeOut is exactly "true".
     */
    private boolean pipeOut;

    /**
     * True only when graph.build.excludeWrongWays is exactly "true".
     */
    private boolean excludeWrongWays;

    /**
     * Set when a tileSize part contains "x" but does not split into exactly two pieces.
     */
    private boolean singleTileMode;

    /**
     * Creates a Config from the given arguments, the config file
     * and the system properties.
     */
    public Config(String[] args) {
        // Every step below may throw; the catch turns any Throwable, including an unknown plugin
        // class name, into exit status -1.
        try {
            // A null argument array is handled as no arguments.
            if (args == null) {
                args = new String[0];
            }
            // The logger must exist first so later steps and the catch block can record messages.
            initConsoleLogger();
            initMemberDefaults();
            initClassLoader();
            // first run so that a config argument is known before reading the file
            overridePropertiesFromArgs(args);
            // Applied after args in each pass, so an osm2po.* system property beats the same key
            // given as an argument.
            overridePropertiesFromSystemProperties();

            // Properties.load overwrites keys already set by the first pass, which is why args and
            // system properties are applied a second time.
            readConfigFileIntoProperties();
            // second run as it should be
            overridePropertiesFromArgs(args);
            overridePropertiesFromSystemProperties();

            // Members are derived only after the property set is final, and the logger after that
            // so a custom writer can come from the plugin loader.
            overrideMembersFromProperties();
            overrideLoggerFromProperties();

            checkDeprecatedProps();
        } catch (Throwable t) {
            log.fatal(t);
            log.close();

            System.exit(-1);
        }
    }

    /**
     * Release resources
     */
    public void close() {
        log.close();
    }

    /**
     * Only warns, at level 6, for each listed key found in the final properties; the keys stay in
     * props and are not read elsewhere here.
     */
    private void checkDeprecatedProps() {
        String[] dps = new String[]{
            "excludeWrongWays",
            "graphBuildInterceptor",
            "maxVerticesPerSegment",
            "sp.cache.segments",
            "sp.cache.edgeflags",
            "sp.service.threads",
            "sp.service.domain",
            "sp.service.port",
            "pipeOut"
        };
        for (int i = 0; i < dps.length; i++) {
            if (props.getProperty(dps[i]) != null) {
                log.record("The parameter \"" + dps[i] + "\""
                        + "\nhas been renamed or is deprecated."
                        + "\nLook for a similar name in the config.", 6);
            }
        }
    }

    /**
     * Internal logger to be used before props were
     * loaded.
     */
    private void initConsoleLogger() {
        // Closes an earlier log if this is called again.
        if (log != null) {
            log.close();
        }

        log = new Log();
        logConsoleWriter = new Log2poConsoleWriter();
        log.addLogWriter(logConsoleWriter);
        // Log and writer both start at level 6 (warn in translateLogLevel) until properties change
        // them.
        log.setLogLevel(6);
        logConsoleWriter.setLogLevel(6);
    }

    /**
     * Resets props to an empty set and every member to its default; the maps keep entries not
     * cleared here, such as the "osm" parser and router 0.
     */
    private void initMemberDefaults() {
        props = new Properties();

        nodeTagResolverClass = DefaultNodeTagResolver.class;
        relationTagResolverClass = DefaultRelationTagResolver.class;
        wayTagResolverClass = DefaultWayTagResolver.class;

        graphBuildInterceptorClass = DefaultGraphBuildInterceptor.class;
        joinInterceptorClass = DefaultJoinInterceptor.class;

        osmParserClassMap.put("osm", OsmXmlParser.class);

        prefix = "osm";
        workDir = new File(prefix);

        tileCompressed = false;
        tileSizeX = 1;
        tileSizeY = 1;
        tileBuffer = 0.1d;
        remoteFile = null;

        pipeOut = false;
        excludeWrongWays = false;

        // 32 MB in bytes: 32 * 1024 * 1024 = 33,554,432.
        reservedXmx = 1024 * 1024 * 32;

        singleTileMode = false;
        command = null;
        tileThreshold = 0;

        maxTilesPerLoop = Integer.MAX_VALUE;

        routerClassMap.put(0, DefaultRouter.class);

        excludedWayClazzes.clear();

        nodeClazzMap.clear();
    }

    /**
     * Passing false loads the class without running its static initializer until first use.
     */
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className, false, clazzLoader);
    }

    /**
     * Adds jars from /osm2po-plugins dir to the classpath.
     *
     * @throws Throwable
     */
    private void initClassLoader() throws Throwable {
        String pluginsDirName = "osm2po-plugins";
        Vector<URL> urls = new Vector<URL>();

        // Looked up relative to the working directory first.
        File pluginsDir = new File(pluginsDirName);
        if (!pluginsDir.isDirectory()) {
            // fall back to the plugins dir next to the jar
            ProtectionDomain pd = this.getClass().getProtectionDomain();
            if (pd != null) {
                URL url = pd.getCodeSource().getLocation();
                // toURI().getPath() decodes escaped characters such as spaces before the parent
                // directory is taken.
                File jarDir = new File(url.toURI().getPath()).getParentFile();
                pluginsDir = new File(jarDir, pluginsDirName);
            }
        }

        // Only .jar files directly inside the directory are added; subdirectories are not
        // searched.
        if (pluginsDir.isDirectory()) {
            File[] libDirFiles = pluginsDir.listFiles();
            for (int i = 0; i < libDirFiles.length; i++) {
                File f = libDirFiles[i];
                if (f.isFile() && f.getName().endsWith(".jar")) {
                    log.record("Loading library " + f.getName(), 7);
                    urls.add(new URL("file:" + f.getAbsolutePath()));
                }
            }
        }

        URL[] urlArr = new URL[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            urlArr[i] = urls.get(i);
        }
        // This constructor uses the system class loader as parent, so classes on the normal
        // classpath still resolve when no plugin jars exist.
        clazzLoader = new URLClassLoader(urlArr);
    }

    /**
     * Loads the config file into the properties.
     */
    private void readConfigFileIntoProperties() throws Throwable {
        // Name of properties file
        String CONFIGFILENAME = "osm2po.config";

        File cfgFile = null;
        InputStream cfgInputStream;

        // if config=xyz.file is delivered take that file
        String otherConfig = props.getProperty("config");
        // The config key from the first args/system pass selects the file; a relative path
        // resolves against the working directory.
        if (otherConfig != null) {
            cfgFile = new File(otherConfig);
        } else {
            cfgFile = new File(CONFIGFILENAME);
        }

        // check for external configuration
        if (cfgFile.exists()) {
            log.record("Using Configuration from\n" + cfgFile.getAbsolutePath(), 7);
            cfgInputStream = new FileInputStream(cfgFile);
        } // if not existing, take internal default
        else {
            log.record("No external Configuration found at \n" + cfgFile.getAbsolutePath() + "\nUsing internal Defaults", 7);
            // A relative resource name resolves against Config's own package on the classpath.
            cfgInputStream = Config.class.getResourceAsStream(CONFIGFILENAME);
        }

        // Loads into props that already hold first-pass values; keys present in the file overwrite
        // them.
        props.load(cfgInputStream);
        cfgInputStream.close();
    }

    /**
     * Parses program params and overrides them in
     * the properties.
     *
     * @param args the parameters from the main call
     */
    private void overridePropertiesFromArgs(String[] args) {
        // overwrite files and dirs
        files.clear();
        // Cleared so the second pass does not add every file twice.
        dirs.clear();

        // Counts leftover arguments so they become arg1, arg2 and so on in the order given.
        int j = 0;
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            // Any argument starting with "http", in any case, becomes remoteFile; a later one
            // replaces an earlier one.
            if (s.toLowerCase().startsWith("http")) {
                remoteFile = s;
            } else if (s.indexOf("=") > 0) {
                // split drops trailing empty strings, so "key=" yields one element and removes the
                // key; "a=b=c" stores only a=b.
                String[] kv = s.split("=");
                if (kv.length == 1) {
                    props.remove(kv[0]);
                } else {
                    props.setProperty(kv[0], kv[1]);
                }
            } else {
                // Whether an argument is a file or a directory is checked against the filesystem
                // at parse time.
                File file = new File(s);
                if (file.isFile()) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    dirs.add(file);
                } else {
                    // Example: arguments "foo" and "bar" that are neither files nor directories
                    // become arg1=foo and arg2=bar.
                    props.setProperty("arg" + (++j), s);
                }
            }
        }
    }

    /**
     * Parses system properties from the JVM call and overrides them in
     * the properties.
     */
    private void overridePropertiesFromSystemProperties() {
        Properties sysProps = System.getProperties();
        for (Entry<Object, Object> entry : sysProps.entrySet()) {
            // Non-String keys in the system properties are skipped.
            if (entry.getKey() instanceof String) {

                // Key should start with "osm2po.${property-name}"
                String key = (String) entry.getKey();
                // Example: -Dosm2po.prefix=abc becomes prefix=abc in props.
                if (key != null && key.startsWith("osm2po.")) {
                    // Change key to "${property-name}"
                    key = key.substring("osm2po.".length());
                    String val = (String) entry.getValue();
                    props.setProperty(key, val);
                }
            }
        }
    }

    /**
     * Maps a trimmed, case-insensitive level name to 2 through 9, e.g. " Warn " gives 6; null or
     * an unknown name gives -1, which callers treat as leave unchanged.
     */
    public static int translateLogLevel(String strLogLevel) {
        if (strLogLevel != null) {
            strLogLevel = strLogLevel.trim().toLowerCase();
            if ("data".equals(strLogLevel)) {
                return 2;
            }
            if ("bugfix".equals(strLogLevel)) {
                return 3;
            }
            if ("debug".equals(strLogLevel)) {
                return 4;
            }
            if ("progress".equals(strLogLevel)) {
                return 5;
            }
            if ("warn".equals(strLogLevel)) {
                return 6;
            }
            if ("info".equals(strLogLevel)) {
                return 7;
            }
            if ("error".equals(strLogLevel)) {
                return 8;
            }
            if ("fatal".equals(strLogLevel)) {
                return 9;
            }
        }
        return -1;
    }

    /**
     * Adapts console writer, output target and log levels
     */
    private void overrideLoggerFromProperties() {
        String strConsoleWriterClass = props.getProperty("log.console.writer.class");
        if (strConsoleWriterClass != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends LogWriter> clazz = (Class<? extends LogWriter>) loadClass(strConsoleWriterClass);
                logConsoleWriter = clazz.newInstance();
                log.removeAllLogWriters();
                log.addLogWriter(logConsoleWriter);
            } catch (Throwable t) {
                // On failure the error is logged and the earlier writer stays in place.
                log.fatal(t);
            }
        }

        // log.console.to only applies to the built-in console writer.
        if (logConsoleWriter instanceof Log2poConsoleWriter) {
            Log2poConsoleWriter lcw = (Log2poConsoleWriter) logConsoleWriter;
            String strLogOut = props.getProperty("log.console.to");
            if (strLogOut != null) {
                strLogOut = strLogOut.trim().toLowerCase();
                // Reset to 0 first, so a value other than "out" or "err" leaves the target at 0.
                lcw.setPrintTo(0);
                if ("out".equals(strLogOut)) {
                    lcw.setPrintTo(1);
                }
                if ("err".equals(strLogOut)) {
                    lcw.setPrintTo(2);
                }
            }
        }

        // Only a recognized level name changes the log or writer level.
        int logLevel = translateLogLevel(props.getProperty("log.level"));
        if (logLevel >= 0) {
            log.setLogLevel(logLevel);
        }
        logLevel = translateLogLevel(props.getProperty("log.console.level"));
        if (logLevel >= 0) {
            logConsoleWriter.setLogLevel(logLevel);
        }
    }

    /**
     * Updates Config members from properties.
     */
    @SuppressWarnings("unchecked")
    private void overrideMembersFromProperties() throws Throwable {
        // single file mode
        String strFile = props.getProperty("file");
        // A file property replaces any files collected from arguments.
        if (strFile != null) {
            files.clear();
            files.add(new File(strFile));
        }

        // A URL given as an argument wins over the remoteFile property.
        if (remoteFile == null) {
            remoteFile = props.getProperty("remoteFile");
        }

        String strPrefix = props.getProperty("prefix");
        if (strPrefix != null) {
            prefix = strPrefix.trim();
        }

        String strCommand = props.getProperty("cmd");
        if (strCommand != null) {
            command = strCommand.trim();
        }

        String strDir = props.getProperty("workDir");
        // Read after prefix is updated, so prefix=x without workDir gives directory x.
        if (strDir == null) {
            strDir = prefix;
        }
        workDir = new File(strDir.trim());

        String strMaxTilesPerLoop = props.getProperty("maxTilesPerLoop");
        if (strMaxTilesPerLoop != null) {
            // A non-numeric value throws, which ends construction through the constructor's catch.
            maxTilesPerLoop = Integer.parseInt(strMaxTilesPerLoop.trim());
        }

        String strReservedXmx = props.getProperty("reservedXmx");
        if (strReservedXmx != null) {
            // Megabytes to bytes, e.g. "64" gives 67,108,864.
            reservedXmx = Long.valueOf(strReservedXmx.trim()) * (1024 * 1024);
        }

        String strWayTagResolverClass = props.getProperty("wayTagResolver.class");
        if (strWayTagResolverClass != null) {
            // The cast is unchecked; the class is not checked against WayTagResolver here, and a
            // missing class ends construction.
            wayTagResolverClass = (Class<? extends WayTagResolver>) loadClass(strWayTagResolverClass.trim());
        }

        String strNodeTagResolverClass = props.getProperty("nodeTagResolver.class");
        if (strNodeTagResolverClass != null) {
            nodeTagResolverClass = (Class<? extends NodeTagResolver>) loadClass(strNodeTagResolverClass.trim());
        }

        String strRelationTagResolverClass = props.getProperty("relationTagResolver.class");
        if (strRelationTagResolverClass != null) {
            relationTagResolverClass = (Class<? extends RelationTagResolver>) loadClass(strRelationTagResolverClass.trim());
        }

        String strGraphBuildInterceptorClass = props.getProperty("graph.build.interceptor.class");
        if (strGraphBuildInterceptorClass != null) {
            graphBuildInterceptorClass = (Class<? extends GraphBuildInterceptor>) loadClass(strGraphBuildInterceptorClass.trim());
        }

        // Read from the key joinInterceptor, which has no .class suffix.
        String strJoinInterceptorClass = props.getProperty("joinInterceptor");
        if (strJoinInterceptorClass != null) {
            joinInterceptorClass = (Class<? extends JoinInterceptor>) loadClass(strJoinInterceptorClass.trim());
        }

        // Example: "2x3,0.05,c" sets tileSizeY=2, tileSizeX=3, tileBuffer=0.05 and tileCompressed;
        // the first number is Y.
        String strTileMode = props.getProperty("tileSize");
        if (strTileMode != null) {
            String[] params = strTileMode.split(",");
            for (int i = 0; i < params.length; i++) {
                params[i] = params[i].trim();
                if (params[i].indexOf("x") != -1) { // parse tiles mode
                    String[] yx = params[i].split("x");
                    if (yx.length == 2) {
                        // Non-numeric sizes such as "ax3" throw and end construction.
                        tileSizeY = Integer.parseInt(yx[0]);
                        tileSizeX = Integer.parseInt(yx[1]);
                    } else {
                        singleTileMode = true;
                    }
                } else {
                    try {
                        // Each numeric part replaces the buffer, so the last one wins.
                        tileBuffer = Double.parseDouble(params[i]);
                    } catch (NumberFormatException ignore) {
                        // A non-numeric part without "c" is ignored.
                        if (params[i].indexOf("c") != -1) {
                            tileCompressed = true;
                        }
                    }
                }
            }
        }

        // parse tile threshold property
        String strTileThreshold = props.getProperty("tileThreshold");
        if (strTileThreshold != null) {
            tileThreshold = Integer.parseInt(strTileThreshold.trim());
        }

        // search postprocessors starting at 0
        for (int i = 0; i < 1000; i++) {
            String key = "postp." + i + ".class";
            String val = props.getProperty(key);
            if (val != null) {
                try {
                    Class<? extends PostProcessor> clazz = (Class<? extends PostProcessor>) loadClass(val.trim());
                    postProcessorClassMap.put(i, clazz);
                } catch (Exception e) {
                    log.record(val + " not found", 6);
                }
            }
        }
        if (postProcessorClassMap.isEmpty()) {
            log.record("No postprocessors injected", 6);
        }

        pipeOut = "true".equals(props.get("postp.pipeOut"));
        excludeWrongWays = "true".equals(props.getProperty("graph.build.excludeWrongWays"));

        // init osm parser classes
        for (Entry<Object, Object> entry : props.entrySet()) {
            String key = (String) entry.getKey();
            String val = (String) entry.getValue();

            // This local prefix shadows the field inside the loop, so the output prefix is
            // untouched.
            final String prefix = "osmParser.";
            if (key.startsWith(prefix)) {
                // Change key to "${extension}"
                String extension = key.substring(prefix.length()).trim().toLowerCase();
                try {
                    Class<? extends OsmParser> clazz = (Class<? extends OsmParser>) loadClass(val.trim());
                    osmParserClassMap.put(extension, clazz);
                } catch (Exception e) {
                    log.record(val + " not found", 6);
                }
            }
        }

        // init excluded way clazzes
        String strExcludedWayClazzes = props.getProperty("excludeWayClazzes");
        if (strExcludedWayClazzes != null) {
            String[] clazzes = strExcludedWayClazzes.split(",");
            for (int i = 0; i < clazzes.length; i++) {
                String strClazz = clazzes[i].trim();
                // parseInt then cast to byte wraps values outside -128..127, e.g. 200 becomes -56;
                // non-numbers throw and end construction.
                int clazz = Integer.parseInt(strClazz);
                excludedWayClazzes.add((byte) clazz);
            }
        }

        // init clazzes map
        for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
            String key = "nodeClazz." + i + ".name";
            String val = props.getProperty(key);
            if (val != null) {
                nodeClazzMap.put((byte) i, val.trim());
            }
        }

        // init router classes
        for (int i = 0; i <= 1000; i++) {
            String key = "router." + i + ".class";
            String val = props.getProperty(key);
            if (val != null) {
                try {
                    Class<? extends SingleTargetRouter> clazz = (Class<? extends SingleTargetRouter>) loadClass(val.trim());
                    routerClassMap.put(i, clazz);
                } catch (Exception e) {
                    log.record(val + " not found", 6);
                }
            }
        }
    }

    /**
     * Returns the live Properties object, so changes made by callers are seen by later lookups.
     */
    public Properties getProps() {
        return props;
    }

    /**
     * Returns the internal collection itself, as the other collection getters here do.
     */
    public Map<Byte, String> getNodeClazzes() {
        return nodeClazzMap;
    }

    public List<Byte> getExcludedWayClazzes() {
        return excludedWayClazzes;
    }

    public Map<Integer, Class<? extends SingleTargetRouter>> getRouterClasses() {
        return routerClassMap;
    }

    public boolean isPipeOut() {
        return pipeOut;
    }

    public boolean isExcludeWrongWays() {
        return excludeWrongWays;
    }

    public List<File> getFiles() {
        return files;
    }

    public List<File> getDirs() {
        return dirs;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getCommand() {
        return command;
    }

    public File getWorkDir() {
        return workDir;
    }

    public String getRemoteFile() {
        return remoteFile;
    }

    public boolean isTileCompressed() {
        return tileCompressed;
    }

    public int getTileSizeX() {
        return tileSizeX;
    }

    public int getTileSizeY() {
        return tileSizeY;
    }

    public int getTileThreshold() {
        return tileThreshold;
    }

    public boolean isSingleTileMode() {
        return singleTileMode;
    }

    public double getTileBuffer() {
        return tileBuffer;
    }

    public long getReservedXmx() {
        return reservedXmx;
    }

    public int getMaxTilesPerLoop() {
        return maxTilesPerLoop;
    }

    public Class<? extends WayTagResolver> getWayTagResolverClass() {
        return wayTagResolverClass;
    }

    public Class<? extends NodeTagResolver> getNodeTagResolverClass() {
        return nodeTagResolverClass;
    }

    public Class<? extends RelationTagResolver> getRelationTagResolverClass() {
        return relationTagResolverClass;
    }

    public Class<? extends GraphBuildInterceptor> getGraphBuildInterceptorClass() {
        return graphBuildInterceptorClass;
    }

    public Class<? extends JoinInterceptor> getJoinInterceptorClass() {
        return joinInterceptorClass;
    }

    public Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
        return postProcessorClassMap;
    }

    /**
     * Returns the first map entry whose key ends the uri, in HashMap order, so with overlapping
     * suffixes the winner is not fixed; the match is case-sensitive against lower-cased keys, so
     * "MAP.OSM" falls back to OsmXmlParser.
     */
    public Class<? extends OsmParser> getOsmParserClass(String uri) {
        Class<? extends OsmParser> osmParserClass = OsmXmlParser.class;
        for (Entry<String, Class<? extends OsmParser>> entry : osmParserClassMap.entrySet()) {
            String key = entry.getKey();
            if (uri.endsWith(key)) {
                return entry.getValue();
            }
        }
        return osmParserClass;
    }

    public Log getLog() {
        return log;
    }
}
