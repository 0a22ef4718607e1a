/*
 * Streams OSM XML through SAX and forwards each node, way and relation, with their child tags, nd
 * refs and members, to an OsmParserHandler. The isNode, isWay and isRelation flags record which
 * element is open so that child elements reach the matching callback; endElement clears them. The
 * first way start calls closeNodeProcessing, the first relation start calls closeWayProcessing,
 * and the closing osm element calls closeRelationProcessing, so the handler sees the phases in
 * file order. Callers use open, then parse, then close.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Modest implementation of an OsmParser for the XML-Dialect of Osm.
 */
public class OsmXmlParser extends DefaultHandler implements OsmParser {
	
	private SAXParser saxParser;

	private InputStream xmlInputStream;

	private OsmParserHandler osmParserHandler;

	/**
	 * Only one of these is set while its element is open; startElement tests them before element
	 * names, so a tag inside a node goes to onNodeTag.
	 */
	private boolean isWay = false;
	private boolean isNode = false;
	private boolean isRelation = false;
	/**
	 * Make each phase-closing callback fire once per parse; close resets them so the parser can be
	 * opened again.
	 */
	private boolean isFirstWay = true;
	private boolean isFirstRelation = true;

	private Log log;
	
	/**
	 * Counts unhandled elements, used only for throttled progress logging.
	 */
	private long nSkippedTags;

	@Override
	public void open(InputStream xmlInputStream, OsmParserHandler osmParserHandler, Config config) {
		this.log = config.getLog();
		try {
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			saxFactory.setValidating(false);
			// no resolution of external entities
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = saxFactory.newSAXParser();
			this.xmlInputStream = xmlInputStream;
			this.osmParserHandler = osmParserHandler;
		} catch (Exception e) {
			// Factory and feature errors are wrapped so open fails unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void parse() {
		try {
			saxParser.parse(xmlInputStream, this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		// After this a parse without a new open fails, as saxParser is null.
		saxParser.reset();
		saxParser = null;
		isFirstWay = true;
		isFirstRelation = true;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

		if (isNode) {
			if ("tag".equals(name)) {
				String k = attributes.getValue("k");
				String v = attributes.getValue("v");
				osmParserHandler.onNodeTag(k, v);
			}
		} 
		else if (isWay) {
			if ("nd".equals(name)) {
				// A missing ref makes getValue return null and parseLong throw
				// NumberFormatException, which parse wraps in a RuntimeException.
				long id = Long.parseLong(attributes.getValue("ref"));
				osmParserHandler.onWayNdRef(id);
			} else if ("tag".equals(name)) {
				String k = attributes.getValue("k");
				String v = attributes.getValue("v");
				osmParserHandler.onWayTag(k, v);
			}
		}
		else if ("node".equals(name)) {
			isNode = true;
			long id = Long.parseLong(attributes.getValue("id"));
			// Parsed as lon then lat, but onNode takes lat before lon.
			double lon = Double.parseDouble(attributes.getValue("lon"));
			double lat = Double.parseDouble(attributes.getValue("lat"));
			
			osmParserHandler.onNode(id, lat, lon);
		}
		else if ("way".equals(name)) {
			if (isFirstWay) {
				osmParserHandler.closeNodeProcessing();
				isFirstWay = false;
			}
			isWay = true;
			long id = Long.parseLong(attributes.getValue("id"));
			osmParserHandler.onWay(id);
		}
		else if (isRelation) {
			if ("member".equals(name)) {
				String type = attributes.getValue("type");
				long ref = Long.parseLong(attributes.getValue("ref"));
				String role = attributes.getValue("role");
				
				osmParserHandler.onRelationMember(type, ref, role);
			} 
			else if ("tag".equals(name)) {
				String key = attributes.getValue("k");
				String value = attributes.getValue("v");
				osmParserHandler.onRelationTag(key, value);
			}
		}
		else if ("relation".equals(name)) {
			if (isFirstRelation) {
				osmParserHandler.closeWayProcessing();
				isFirstRelation = false;
			}
			isRelation = true;
			long id = Long.parseLong(attributes.getValue("id"));
			osmParserHandler.onRelation(id);
		
		} else {
			
			// Logs at every 100000th skipped element, e.g. at 100000 and 200000, naming only the
			// element that reached the multiple.
			++nSkippedTags;
			if (nSkippedTags % 100000 == 0) {
				
				log.progress(Utils.DF(nSkippedTags) + " Tags ignored. (" + name + ")");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		try {
			
			if ("node".equals(name)) {
				isNode = false;
				osmParserHandler.onNodeComplete();
			} else if ("way".equals(name)) {
				isWay = false;
				osmParserHandler.onWayComplete();
			} else if ("relation".equals(name)) {
				isRelation = false;
				osmParserHandler.onRelationComplete();
			}
			else if ("osm".equals(name)) {
				// Unlike the node and way phases, the relation phase is closed even when the file
				// holds no relation.
				osmParserHandler.closeRelationProcessing();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
