/*
 * Converts a flat map of properties to and from a small XML form whose root element is named after
 * the object type and carries a version attribute, holding a properties element of entry elements
 * with key and value attributes. store builds the DOM with writeProperties for nested maps and
 * prints it with writeDocument. load parses the text with loadDocument, copies plain entries into
 * the caller's map, and rebuilds List values only for the composite cluster key, using
 * loadProperties for each nested map. Both directions share the two factories set up once in the
 * static block.
 */
package com.talrero.jms.impl;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtils {
	// valid admin-objects-types

	public static final String TYPE_TOPIC = "topic";
	public static final String TYPE_QUEUE = "queue";
	public static final String TYPE_CONNECTION_FACTORY = "connection-factory";
	public static final String TYPE_XA_CONNECTION_FACTORY = "xa-connection-factory";
	public static final String TYPE_TOPIC_CONNECTION_FACTORY = "topic-connection-factory";
	public static final String TYPE_XA_TOPIC_CONNECTION_FACTORY = "xa-topic-connection-factory";
	public static final String TYPE_QUEUE_CONNECTION_FACTORY = "queue-connection-factory";
	public static final String TYPE_XA_QUEUE_CONNECTION_FACTORY = "xa-queue-connection-factory";
	
	/**
	 * load matches this key through a literal with the same text, compared ignoring case. store
	 * writes a List under any key, but only this key is read back as a list.
	 */
	protected static final String COMPOSITE_CHILD_CLUSTER_FACTORY_OBJECTS = "compositeClusterFactoryObjects";

	public static final String PROPERTY_VERSION = "_version";

	static final String ATTR_VERSION = "version";
	static final String PROPERTIES = "properties";
	static final String ENTRY = "entry";
	static final String ATTR_KEY = "key";
	static final String ATTR_VALUE = "value";

	/**
	 * Each call takes its own DocumentBuilder or Transformer from these shared factories.
	 */
	private static DocumentBuilderFactory documentBuilderFactory = null;
	private static TransformerFactory transformerFactory = null;

	static {

		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		documentBuilderFactory.setValidating(false);
		documentBuilderFactory.setCoalescing(true);
		documentBuilderFactory.setIgnoringComments(true);

		// keep the parser from resolving external entities and DTDs
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException exc) {
			// If one feature is rejected, the trace is printed, the features after it in this
			// block are not set, and class loading still goes on.
			exc.printStackTrace();
		}
		
		transformerFactory = TransformerFactory.newInstance();
	}

	/**
	 * For example, ("queue", "1", {name="q1"}) writes <queue version="1"><properties><entry
	 * key="name" value="q1"/></properties></queue>, indented.
	 */
	static void store(String objectType, String version, HashMap<String, Object> properties, Writer out) {

		try {

			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element adminObject = (Element) doc.appendChild(doc.createElement(objectType));
			adminObject.setAttribute(XmlUtils.ATTR_VERSION, version);
			Element propertyList = (Element) adminObject.appendChild(doc.createElement(PROPERTIES));

			// Entries come out in HashMap iteration order, not insertion order.
			Set keys = properties.keySet();
			Object attrValue = null;
			for (Iterator itr = keys.iterator(); itr.hasNext();) {
				String key = (String) itr.next();
				Element entry = (Element) propertyList.appendChild(doc.createElement(ENTRY));
				entry.setAttribute(ATTR_KEY, key);

				attrValue = properties.get(key);

				// A null value leaves an entry with a key only. On load such an entry has no value
				// attribute and is dropped, unless its key is the composite key.
				if (null != attrValue) {

					// Each list element must be a HashMap whose values are Strings. Each one
					// becomes its own nested properties element under this entry.
					if (attrValue instanceof List) {

						Iterator<HashMap<String, Object>> itrList = ((List) attrValue).iterator();
						while (itrList.hasNext()) {

							Element subPropertyList = doc.createElement(PROPERTIES);
							writeProperties(doc, subPropertyList, itrList.next());

							entry.appendChild(subPropertyList);
						}
					} else {
						// Any other non-null value is cast to String. A value of another type
						// throws ClassCastException, which is not among the exceptions caught
						// here.
						entry.setAttribute(ATTR_VALUE, (String) properties.get(key));
					}
				}
			}

			writeDocument(out, doc);
		} catch (ParserConfigurationException exc) {
			// The checked XML exceptions are wrapped, so callers of store handle no checked
			// exception.
			throw new RuntimeException(exc);
		} catch (TransformerConfigurationException exc) {
			throw new RuntimeException(exc);
		} catch (TransformerException exc) {
			throw new RuntimeException(exc);
		}
	}

	
	/**
	 * Writes each key/value pair of the map as an entry element under the given list element.
	 */
	private static void writeProperties(Document doc, Element subPropertyList, HashMap<String, Object> properties) {

		Object key = null;
		Set keys = properties.keySet();

		for (Iterator itr = keys.iterator(); itr.hasNext();) {
			key = itr.next();
			Element entry = (Element) subPropertyList.appendChild(doc.createElement(ENTRY));
			entry.setAttribute(ATTR_KEY, (String)key);
			entry.setAttribute(ATTR_VALUE, (String) properties.get(key));
		}
	}

	private static void writeDocument(Writer out, Document doc) throws TransformerException {

		// Output properties are set on a fresh Transformer, so they apply to this write only.
		Transformer tf = transformerFactory.newTransformer();

		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty(OutputKeys.METHOD, "xml");

		DOMSource inDoc = new DOMSource(doc);
		StreamResult outDoc = new StreamResult(out);

		tf.transform(inDoc, outDoc);
	}

	/**
	 * Returns the root element's name as the object type and fills properties in place. It returns
	 * null when properties is null, before anything is read, or when parsing fails.
	 */
	static String load(Reader in, String version, HashMap<String, Object> properties) {

		if (null == properties)
			return null;

		Document doc = loadDocument(in);
		if (null == doc)
			return null;

		NodeList docChildren = doc.getChildNodes();
		// The factory drops comments, so a comment before the root does not take index 0.
		Element objectElement = (Element) docChildren.item(0);
		String objectType = objectElement.getNodeName();
		String objectVersion = objectElement.getAttribute(XmlUtils.ATTR_VERSION);

		// This takes the first properties element below the root in document order, which is the
		// root's own properties element, since nested ones come after it. Whitespace between
		// elements does not matter.
		Element propertyList = (Element) objectElement.getElementsByTagName(PROPERTIES).item(0);
		// The version is stored before the entries are read, so an entry keyed "_version" replaces
		// it.
		properties.put(XmlUtils.PROPERTY_VERSION, objectVersion);

		NodeList entries = propertyList.getChildNodes();
		int numEntries = entries.getLength();

		// This single list gathers the nested maps of every composite entry that is found.
		List<HashMap<String, Object>> childClusterCFList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> childFactoryProperties = null;
		NodeList childEntries = null;
		Node subChild = null;
		Node child = null;
		Element entry = null;

		for (int i = 0; i < numEntries; i++) {
			
			child = entries.item(i);
			if (child instanceof Element) {

				entry = (Element) entries.item(i);

				// primitive key/value pair
				if (entry.hasAttribute(ATTR_KEY) && entry.hasAttribute(ATTR_VALUE)) {
					
					// An entry key="name" value="q1" puts name -> "q1" as a String. An empty value
					// attribute still counts as present and stores "".
					properties.put(entry.getAttribute(ATTR_KEY), entry.getAttribute(ATTR_VALUE));
				} else {

					// list of key-value pairs
					if (entry.hasAttribute(ATTR_KEY) && "compositeClusterFactoryObjects".equalsIgnoreCase(entry.getAttribute(ATTR_KEY)) && entry.hasChildNodes()) {

						childEntries = entry.getChildNodes();
						for (int j = 0; j < childEntries.getLength(); j++) {

							subChild = childEntries.item(j);
							if (subChild instanceof Element) {
								childFactoryProperties = new HashMap<String, Object>();
								// Each nested properties element becomes one map, in document
								// order.
								loadProperties((Element) subChild, childFactoryProperties);
								childClusterCFList.add(childFactoryProperties);
							}
						}

						// The list is stored under the key as spelled in the file, not under the
						// constant.
						properties.put(entry.getAttribute(ATTR_KEY), childClusterCFList);
					}
				}
			}
		}

		return objectType;
	}
	

	/**
	 * Puts one pair into propertyMap for each child element. Under DOM rules a missing key or
	 * value attribute reads as "", so such an entry maps to or from the empty string.
	 */
	private static void loadProperties(Element propertyList, HashMap<String, Object> propertyMap) {

		NodeList entries = propertyList.getChildNodes();
		int numEntries = entries.getLength();

		Node child = null;
		Element entry = null;

		for (int i = 0; i < numEntries; i++) {
			child = entries.item(i);
			if (child instanceof Element) {

				entry = (Element) entries.item(i);
				propertyMap.put(entry.getAttribute(XmlUtils.ATTR_KEY), entry.getAttribute(XmlUtils.ATTR_VALUE));
			}
		}
	}

	private static Document loadDocument(Reader in) {

		try {
			DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			docBuilder.setEntityResolver(null);
			// The handler throws on warnings as well, so any parser warning ends the parse and
			// load returns null.
			docBuilder.setErrorHandler(new XmlErrorHandler());

			InputSource is = new InputSource(in);

			return docBuilder.parse(is);
		} catch (ParserConfigurationException exc) {
			exc.printStackTrace();
		} catch (SAXException exc) {
			exc.printStackTrace();
		} catch (IOException exc) {
			exc.printStackTrace();
		}

		// This is reached only after a printed failure, and load then returns null.
		return null;
	}

	/**
	 * Rethrows every report, so the parser stops at the first warning, error or fatal error.
	 */
	private static class XmlErrorHandler implements ErrorHandler {

		public void error(SAXParseException exc) throws SAXException {
			throw exc;
		}

		public void fatalError(SAXParseException exc) throws SAXException {
			throw exc;
		}

		public void warning(SAXParseException exc) throws SAXException {
			throw exc;
		}

	}

}
