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

/**
 * Reads and writes admin object properties as XML. The root element is named after the object type
 * and carries a version attribute. Its only element child is a properties element that holds one
 * entry element per key.
 */
public class XmlUtils
{
// object type names
public static final String TYPE_TOPIC		 = "topic";
public static final String TYPE_QUEUE		 = "queue";

public static final String TYPE_CONNECTION_FACTORY	= "connection-factory";
public static final String TYPE_XA_CONNECTION_FACTORY	= "xa-connection-factory";
public static final String TYPE_TOPIC_CONNECTION_FACTORY = "topic-connection-factory";
public static final String TYPE_XA_TOPIC_CONNECTION_FACTORY
								 = "xa-topic-connection-factory";
public static final String TYPE_QUEUE_CONNECTION_FACTORY = "queue-connection-factory";
public static final String TYPE_XA_QUEUE_CONNECTION_FACTORY
								 = "xa-queue-connection-factory";

protected static final String COMPOSITE_CHILD_CLUSTER_FACTORY_OBJECTS = "compositeClusterFactoryObjects";
public static final String PROPERTY_VERSION = "_version";

// Element and attribute names
static final String ATTR_VERSION		= "version";
static final String PROPERTIES			= "properties";
static final String ENTRY			= "entry";
static final String ATTR_KEY			= "key";
static final String ATTR_VALUE			= "value";


/**
 * Store the supplied cf or destination properties to an XML document.
 * @param objectType specifies the type of object being stored, used as the
 * root element name (one of the TYPE_ constants).
 * @param version the version written to the root element.
 * @param properties a set of key/value pairs that define this object.
 * @param out writer to write XML data to.
 */
static void store( String objectType, String version,
							HashMap<String,Object> properties, Writer out )
{
	try
	{
		Document		doc;
		DocumentBuilder	docBuilder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		docBuilder		      =	factory.newDocumentBuilder();
		doc			      = docBuilder.newDocument();
		Element adminObject	  = (Element)doc.appendChild( doc.createElement(objectType));
		adminObject.setAttribute(ATTR_VERSION,version);
		Element propertyList = (Element)adminObject.appendChild(doc.createElement(PROPERTIES) );
		// add each name=value pair as an entry number
		Set<String> keys = properties.keySet();
		Object attrValue = null;
		Iterator<String> itr = keys.iterator();
		while( itr.hasNext() )
		{
			String key = (String)itr.next();
			// create the new property node with an entry tag
			Element entry = (Element)propertyList.appendChild(doc.createElement(ENTRY));
			entry.setAttribute(ATTR_KEY,key);
			attrValue = properties.get(key);
			// A null value leaves an entry with a key and no value. load() skips such an entry
			// unless it is the composite key with children, so the key is missing after a reload.
			if(attrValue == null)
				continue;
			// A List value must hold HashMap<String,Object> maps, and each map becomes a nested
			// properties element under the entry. Any other non-String value fails the String cast
			// below with a ClassCastException, which is not caught here.
			if(attrValue instanceof List){
				Iterator<HashMap<String,Object>> itrList = ((List<HashMap<String,Object>>)attrValue).iterator();
				while(itrList.hasNext()){
					Element subPropertyList = doc.createElement(PROPERTIES);
					writeProperties(doc, subPropertyList, itrList.next());
					entry.appendChild(subPropertyList);
				}
			}
			else
				entry.setAttribute(ATTR_VALUE,(String)properties.get(key) );
		}
		writeDocument(out, doc);
	}
	catch (ParserConfigurationException exc)
	{
		throw new RuntimeException(exc);
	}
	catch (TransformerConfigurationException exc)
	{
		throw new RuntimeException(exc);
	}
	catch (TransformerException exc)
	{
		throw new RuntimeException(exc);
	}
}

/**
 * Writes each pair of one nested map as an entry. Values must be Strings, and nested lists are not
 * descended into.
 */
private static void writeProperties(Document doc,
		Element subPropertyList,
		HashMap<String, Object> properties) {
	Set<String> keys;
	keys = properties.keySet();
	Iterator<String> itr = keys.iterator();
	while(itr.hasNext()){
		String key = (String)itr.next();
		// create the new property node with an entry tag
		Element entry = (Element)subPropertyList.appendChild(doc.createElement(ENTRY));
		entry.setAttribute(ATTR_KEY,key);
		entry.setAttribute(ATTR_VALUE,(String)properties.get(key));
	}
}

private static void writeDocument(Writer out, Document doc)
														throws TransformerException
{
	// write to the output stream
	TransformerFactory factory = TransformerFactory.newInstance();
	Transformer		   tf	  = factory.newTransformer();
	// Indenting adds whitespace text nodes between elements; load() reads children by position and
	// skips non-element nodes.
	tf.setOutputProperty( OutputKeys.INDENT, "yes");
	tf.setOutputProperty( OutputKeys.METHOD, "xml");
	DOMSource	inDoc  = new DOMSource(doc);
	StreamResult outDoc = new StreamResult(out);
	tf.transform(inDoc, outDoc);
}


/**
 * Loads properties from the XML document that was stored by store().
 * @param in Reader stream to get data from.
 * @param version not used.
 * @param properties map into which the property entries and the stored
 * version are loaded.
 * @return the object type (root element name), or null if properties is null.
 */
static String load( Reader in, String version, HashMap<String,Object> properties)
{
	// A null map returns null before the reader is touched.
	if (properties == null)
	{
		return null;
	}
	// parse the document into DOM form

	Document doc = loadDocument(in);
	if (doc == null)
	{
		return null;
	}
	NodeList docChildren	= doc.getChildNodes();
	Element objectElement	  = (Element)docChildren.item(0);
	String  objectType	  = objectElement.getNodeName();
	String  objectVersion 	= objectElement.getAttribute(ATTR_VERSION);

	// Takes the root's own properties element, the first in document order, whatever whitespace
	// comes before it.
	Element propertyList	  = (Element)objectElement.getElementsByTagName(PROPERTIES).item(0);
	// The version is put before the entries, so an entry keyed "_version" overwrites it.
	properties.put(PROPERTY_VERSION, objectVersion);
	NodeList					entries	  = propertyList.getChildNodes();
	int								numEntries	= entries.getLength();
	// One list gathers the children of every composite entry in the document, so several such
	// entries share and extend the same list.
	ArrayList<HashMap<String,Object>> childClusterCFList = new ArrayList<HashMap<String,Object>>();
	for(int i=0; i<numEntries; i++)
	{
		Node child = (Node)entries.item(i);
		if( !(child instanceof Element) )
			continue;
		Element entry	 = (Element)entries.item(i);
		// An entry with both key and value becomes a String property, even when the value is
		// empty.
		if(entry.hasAttribute(ATTR_KEY) && entry.hasAttribute(ATTR_VALUE)){
			properties.put(entry.getAttribute(ATTR_KEY),entry.getAttribute(ATTR_VALUE));
			continue;
		}
		// Only the composite key, matched case-insensitively and having child nodes, is read as a
		// list. It is stored under the key spelled as in the file.
		if(!(entry.hasAttribute(ATTR_KEY) && COMPOSITE_CHILD_CLUSTER_FACTORY_OBJECTS.equalsIgnoreCase(entry.getAttribute(ATTR_KEY)) && entry.hasChildNodes()))
		    continue; 
		NodeList childEntries = entry.getChildNodes();
		for (int j = 0; j < childEntries.getLength(); j++) {
		    Node subChild = (Node)childEntries.item(j);
			if( !(subChild instanceof Element) )
				continue;
			HashMap<String, Object> childFactoryProperties = new HashMap<String,Object>();
			loadProperties((Element)subChild,childFactoryProperties);
			childClusterCFList.add(childFactoryProperties);
		}			
		properties.put(entry.getAttribute(ATTR_KEY),childClusterCFList);
	}
	return objectType;
}

	/**
	 * Every element child becomes one key/value pair. A missing attribute is read as an empty
	 * string, as DOM getAttribute returns.
	 */
	private static void loadProperties(Element propertyList,
			HashMap<String, Object> propertyMap) {
		NodeList					entries	  = propertyList.getChildNodes();
		int								numEntries	= entries.getLength();
		for(int i=0; i<numEntries; i++)
		{
			Node child = (Node)entries.item(i);
			if( !(child instanceof Element) )
				continue;
			Element entry	 = (Element)entries.item(i);
			propertyMap.put(entry.getAttribute(ATTR_KEY),entry.getAttribute(ATTR_VALUE));
		}
	}

private static Document loadDocument(Reader in) 
{
	Document				 doc = null;
	DocumentBuilderFactory	 factory  = DocumentBuilderFactory.newInstance();
	factory.setIgnoringElementContentWhitespace(true);
	factory.setValidating(false);
	factory.setCoalescing(true); // convert CDATA to text
	factory.setIgnoringComments(true);
	try
	{
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder	docBuilder = factory.newDocumentBuilder();
		docBuilder.setEntityResolver(null);
		// The handler rethrows warnings too, so any warning ends the parse and loadDocument
		// returns null.
		docBuilder.setErrorHandler(new XmlErrorHandler());
		InputSource is = new InputSource(in);
		doc =  docBuilder.parse(is);
	}
	catch (ParserConfigurationException exc)
	{
		exc.printStackTrace();
	}
	catch (SAXException exc)
	{
		exc.printStackTrace();
	}
	catch (IOException exc)
	{
		exc.printStackTrace();
	}
	// Null on any configuration, parse or I/O failure; the exception is only printed.
	return doc;
}

/**
 * Xml error exception handler. XML is generated by this class so we don't
 * expect errors...
 */
private static class XmlErrorHandler implements ErrorHandler
{
	public void error(SAXParseException exc) throws SAXException		{ throw exc; }
	public void fatalError(SAXParseException exc) throws SAXException	{ throw exc; }
	public void warning(SAXParseException exc) throws SAXException		{ throw exc; }
}


}
