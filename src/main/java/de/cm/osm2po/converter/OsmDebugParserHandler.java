/*
 * Prints each parsed node, way and relation as a header line with its id, followed by indented
 * TAG, REF and MEMBER lines for its parts. Output can be switched off per element kind. A trigger
 * id swaps the output stream when that element's header arrives, and the swap lasts for all later
 * output. A null stream silences output, and the complete and close callbacks print nothing.
 */
package de.cm.osm2po.converter;

import java.io.PrintStream;

/**
 * Writes the OSM stream to a PrintStream, System.out by default.
 */
public class OsmDebugParserHandler implements OsmParserHandler {

    /**
     * Bit flags for disableFor that can be combined, for example NODE | RELATION.
     */
    public final static int NODE = 0x0001;
    public final static int WAY = 0x0002;
    public final static int RELATION = 0x0004;

    private PrintStream printStream;
    /**
     * Until setPrintStreamOnId is called, only an element whose id is Long.MIN_VALUE would trigger
     * the switch.
     */
    private long triggerId = Long.MIN_VALUE;
    private PrintStream triggerPrintStream;
    private boolean printNode, printWay, printRelation;


    public OsmDebugParserHandler() {
        this(System.out);
    }


    public OsmDebugParserHandler(PrintStream printStream) {
        setPrintStream(printStream);
        printNode = printWay = printRelation = true;
    }


    public void setPrintStream(PrintStream printStream) {
        this.printStream = printStream;
    }


    /**
     * Disabling is one-way, because no method turns a kind back on. For example, disableFor(NODE |
     * RELATION) leaves only way output. Returns this for chaining.
     */
    public OsmDebugParserHandler disableFor(int TYPE) {

        if ((TYPE & NODE) != 0) {
           printNode = false;
        }
        if ((TYPE & WAY) != 0) {
           printWay = false;
        }
        if ((TYPE & RELATION) != 0) {
           printRelation = false;
        }
        return this;
    }


    /**
     * Combined with a null stream at construction, this prints nothing until the element with the
     * given id arrives, then everything after it. The id is compared for nodes, ways and relations
     * alike.
     */
    public OsmDebugParserHandler setPrintStreamOnId(PrintStream printStream,
                                                    long id) {
        triggerId = id;
        triggerPrintStream = printStream;
        return this;
    }


    @Override
    public void closeNodeProcessing() {

    }


    @Override
    public void closeRelationProcessing() {

    }


    @Override
    public void closeWayProcessing() {

    }


    @Override
    public void onNode(long id, double lat, double lon) {
        if (!printNode) return;
        // The switch happens before printing, so the trigger element itself goes to the new
        // stream, and the old stream is never restored.
        if (triggerId == id) {
            printStream = triggerPrintStream;
        }
        if (printStream != null) {
            printStream.println("NODE " + id + " " + lat + " " + lon);
        }
    }


    @Override
    public void onNodeComplete() {

    }


    @Override
    public void onNodeTag(String key, String value) {
        // Tag lines carry no id and belong to the last printed header. A disabled kind skips its
        // tags too, so tags never appear under another element.
        if (!printNode) return;
        if (printStream != null) {
            printStream.println("    TAG " + key + " = " + value);
        }
    }


    @Override
    public void onRelation(long id) {
        if (!printRelation) return;
        if (triggerId == id) {
            printStream = triggerPrintStream;
        }
        if (printStream != null) {
            printStream.println("RELATION " + id);
        }
    }


    @Override
    public void onRelationComplete() {

    }


    @Override
    public void onRelationMember(String type, long ref, String role) {
        if (!printRelation) return;
        if (printStream != null) {
            printStream.println("    MEMBER " + type + " " + role + " " + ref);
        }
    }


    @Override
    public void onRelationTag(String key, String value) {
        if (!printRelation) return;
        if (printStream != null) {
            printStream.println("    TAG " + key + " = " + value);
        }
    }


    @Override
    public void onWay(long id) {
        if (!printWay) return;
        if (triggerId == id) {
            printStream = triggerPrintStream;
        }
        if (printStream != null) {
            printStream.println("WAY " + id);
        }
    }


    @Override
    public void onWayComplete() {

    }


    @Override
    public void onWayNdRef(long ndRefId) {
        if (!printWay) return;
        if (printStream != null) {
            printStream.println("    REF " + ndRefId);
        }
    }


    @Override
    public void onWayTag(String key, String value) {
        if (!printWay) return;
        if (printStream != null) {
            printStream.println("    TAG " + key + " = " + value);
        }
    }
}
