package com.talrero.jms.impl;

import com.talrero.jms.WmDestination;
import com.talrero.jms.WmTopic;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * <p>This class is the base implementation class for the 
 * <code>WM</code> implementation of the destination types of JMS: {@link Topic} 
 * and {@link Queue}. This class provides support for the various destination 
 * attributes.
 * <p>This class is not specified in the JMS API.
 */
public abstract class WmDestinationImpl 
    implements WmDestination, Referenceable, Externalizable {
    
    /**
     * The stream layout is set by writeExternal and readExternal, but changing this value still
     * makes earlier serialized instances fail to deserialize with InvalidClassException.
     */
    static final long serialVersionUID = 9096342431302694992L;
    
    /**
     * Protocol prefix of a queue name.
     */
    protected static final String QUEUE_NAME_PROTOCOL = "jmsqueue";
    
    /**
     * Protocol prefix of a topic name.
     */
    protected static final String TOPIC_NAME_PROTOCOL = "jmstopic";
    
    /**
     * Protocol prefix of a temporary queue name.
     */
    public static final String TEMP_QUEUE_NAME_PROTOCOL = "jmstmpqueue";
    
    /**
     * Protocol prefix of a temporary topic name.
     */
    public static final String TEMP_TOPIC_NAME_PROTOCOL = "jmstmptopic";

    /**
     * Attribute identifier for the "name" attribute.
     */
    protected static final String NAME_ATTRIBUTE = "name";

    /**
     * Attribute identifier for the "eventType" attribute.
     */
    protected static final String EVENT_TYPE_ATTRIBUTE = "eventType";

    /**
     * Attribute identifier for the "sharedState" attribute.
     */
    protected static final String SHARED_STATE_ATTRIBUTE = "sharedState";

    /**
     * Attribute identifier for the "sharedStateOrdering" attribute.
     */
    protected static final String SHARED_STATE_ORDERING_ATTRIBUTE
            = "sharedStateOrdering";

    /**
     * Attribute identifier for the "deadLetterOnly" attribute.
     */
    protected static final String DEAD_LETTER_ONLY_ATTRIBUTE
            = "deadLetterOnly";

    /**
     * Attribute identifier for the "localOnly" attribute.
     */
    protected static final String LOCAL_ONLY_ATTRIBUTE = "localOnly";

    /**
     * Attribute identifier for the "priorityOrdering" attribute.
     */
    protected static final String PRIORITY_ORDERING_ATTRIBUTE
            = "priorityOrdering";

    protected static final String PROPERTIES_ATTRIBUTE = "properties";

    /**
     * Attribute identifier for the "readOnly" attribute.
     */
    protected static final String READ_ONLY_ATTRIBUTE = "readOnly"; 

    //externalizable attribute values
    protected static final String SHARED_STATE_ORDERING_STRING_NONE           = "none";
    /**
     * These three strings are what writeExternal, makePropertyString and the fully qualified name
     * emit for orderings 0, 1 and 2. setAttribute matches them case-insensitively, so renaming one
     * breaks reading values written before.
     */
    protected static final String SHARED_STATE_ORDERING_STRING_PUBLISHER = "publisher";
    protected static final String SHARED_STATE_ORDERING_STRING_SESSION        = "session";
    
    /**
     * Holds the name of the destination.<P><DL>
     * <DT><B>Constraints:</B><DD>
     * Must not be empty or null. Otherwise, causes an
     * InvalidDestinationException.</DL>
     */
    protected String _name;     

    /**
     * Determines the type of event published to this destination.
     * If _eventType is null, the event type defaults to the
     * destination name.
     */
    protected String _eventType;
    
    /**
     * True when the name ends with '*'; recomputed by setName and setAttribute.
     */
    protected boolean _wildCard;

    /**
     * Determines whether or not shared state conditions are associated
     * with this destination.<P><DL><DT>
     * <B>Constraints:</B><DD>None.</DL>
     */
    protected boolean _sharedState;   

    /**
     * Determines what type of shared state ordering is in effect for
     * this destination: 0 (none), 1 (publisher) or 2 (session).
     */
    protected int _sharedStateOrdering;

    /**
     * Determines whether dead-letter only publication is enabled for
     * this destination.<P><DL>
     * <DT><B>Constraints:</B><DD>None.</DL>
     */
    protected boolean _deadLetterOnly;


    /**
     * Determines whether publications to this destination are restricted
     * to the local host.
     */
    protected boolean _localOnly;

    /**
     * Determines whether publications to this destination are arranged
     * by priority ordering (as opposed to FIFO ordering).
     * <DL><DT><B>Constraints:</B>
     * <DD>None.</DL>
     */
    protected boolean _priorityOrdering = true;

    /**
     * An optional client group of a queue. Not part of the
     * destination's identity: {@link #equals(Object)} and
     * {@link #hashCode()} ignore the client group.
     */
    protected String _clientGroup;

    /**
     * True if this destination has been set to be read-only.
     */
    private boolean _readOnly;
    
    /**
     * True if the destination was created from the full set of default 
     * attributes
     */
    private boolean _isDefault = true;
    
    // cached result of getFullyQualifiedName(), reset whenever an attribute changes
    private String _fullyQualifiedName;

    /**
     * Creates a Destination with the default value for all attributes.
     * Note that name will be null.
     */
    public WmDestinationImpl() {
        // Until a name is set, getEventType and checkSetName throw InvalidDestinationException.
        _name = null;
    }

    /**
     * @param name destination/topic/qname
     * @param options HashMap containing zero or more attribute-value pairs.
     * OK to pass a null HashMap; the default attribute values are kept then.
     */
    public WmDestinationImpl(String name, HashMap<String, String> options) throws JMSException {
        // The name is validated and trimmed first. A "name" entry in options then replaces it
        // through setAttribute, which neither trims nor validates.
        setName(name);
        setAttributes(options);
    }

    /**
     * Creates a destination from its fully qualified name.
     * @param name fully qualified destination name
     */
    public static WmDestination createDestination(String name) throws JMSException {

        WmDestinationImpl destination = null;
        String destName = null;
        
        // Checked here because parse calls trim on its argument.
        if (name == null) {
            throw new InvalidDestinationException(
                    JMSResources.getMessage("10", "2213"));
        }

        // parse returns null when there is no ':'. For example, "jmstopic:/orders@eventType=E"
        // gives type "jmstopic", name "orders" and options {eventType=E}.
        WmDestinationNameImpl parsedName = WmDestinationNameImpl.parse(name);
        if (parsedName == null) {
            throw new InvalidDestinationException(
                    JMSResources.getMessage("10", "2216", name));
        }
        destName = parsedName.getDestinationName();
        // An empty name such as "jmsqueue:/" gets the same message as an unparsable string.
        if (destName == null || destName.equals("")) {
            throw new InvalidDestinationException(
                    JMSResources.getMessage("10", "2216", name));
        }
        
        String destType = parsedName.getDestinationType();
        // The first positional is the text after '@' when it has no '=', or the text before '?'.
        // For example, "jmsqueue:/q@grp" gives client group "grp". It is null when absent.
        String clientGroup = parsedName.getPositional(0);

        // Prefixes are compared case-sensitively. Any other prefix is rejected below.
        if (destType.equals(TOPIC_NAME_PROTOCOL)) {
            destination = new WmTopicImpl(destName, parsedName.getOptions());
        } else if (destType.equals(TEMP_TOPIC_NAME_PROTOCOL)) {
            destination = new WmTemporaryTopicImpl(destName, parsedName.getOptions());
        } else if (destType.equals(QUEUE_NAME_PROTOCOL)) {
            destination = new WmQueueImpl(destName, parsedName.getOptions());
            // Only persistent queues take the client group; other types ignore any positional.
            destination.setClientGroup(clientGroup);
        } else if (destType.equals(TEMP_QUEUE_NAME_PROTOCOL)) {
            destination = new WmTemporaryQueueImpl(destName, parsedName.getOptions());
        } else {
            throw new InvalidDestinationException(JMSResources.getMessage("10","2216", name));
        }

        return destination;
    }
   
    /**
     * Returns the fully qualified name of this destination, including
     * its protocol prefix and non-default attributes.
     */
    public String getFullyQualifiedName() throws JMSException {
        // Cached. Each setter resets it to null so that the next call rebuilds it.
        if (_fullyQualifiedName == null) {
            // The temporary checks come first, so a temporary destination that is also a
            // WmTopicImpl or WmQueueImpl still gets its temporary prefix.
            if (this instanceof WmTemporaryTopicImpl)
                _fullyQualifiedName = createDestinationName(TEMP_TOPIC_NAME_PROTOCOL);
            else if (this instanceof WmTemporaryQueueImpl)
                _fullyQualifiedName = createDestinationName(TEMP_QUEUE_NAME_PROTOCOL);
            else if (this instanceof WmTopicImpl)
                _fullyQualifiedName = createDestinationName(TOPIC_NAME_PROTOCOL);
            else if (this instanceof WmQueueImpl)
                _fullyQualifiedName = createDestinationName(QUEUE_NAME_PROTOCOL);
            else
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", getClass().getName()));
        }

        return _fullyQualifiedName;
    }

    /**
     * Write this destination to a String.
     */
    protected String writeDestination() throws JMSException {
        return getFullyQualifiedName();
    }

    /**
     * Reads a destination from the String written by
     * {@link #writeDestination()}.
     */
    protected static WmDestination readDestination(String s) 
        throws JMSException {

        return createDestination(s);
    }

    /**
     * Internal method used to create the fully qualified name for this
     * destination, of the form
     * <pre>
     * prefix ":/" name ["@" option ["," option]*]
     * </pre>
     * where each option is <code>attribute=value</code> for an attribute
     * that is not at its default value.
     *
     * @return the fully qualified name of the Destination
     **/
    private String createDestinationName(String prefix) {
        // A topic "orders" with eventType "E" and localOnly on yields
        // "jmstopic:/orders@eventType=E,localOnly=true". With all defaults it is just
        // "jmstopic:/orders". parse reads this form back because the '@' part contains '='.
        StringBuffer destination = new StringBuffer(prefix);
        destination.append(":/");
        destination.append(_name);
        // The buffer starts with "@", so a length above 1 means an option has been appended. This
        // decides both the comma separator and whether the block is added at all.
        StringBuffer properties = new StringBuffer("@");
        if (_eventType != null) {
            properties.append(EVENT_TYPE_ATTRIBUTE);
            properties.append('=');
            properties.append(_eventType);
        }
        if (_sharedState) {
            if (properties.length() > 1) {
                properties.append(',');
            }
            properties.append(SHARED_STATE_ATTRIBUTE);
            properties.append('=');
            properties.append(_sharedState);
            // Ordering is written only while shared state is on. The comma is unconditional
            // because sharedState was just appended.
            if (_sharedStateOrdering != 0) {
                properties.append(',');
                properties.append(SHARED_STATE_ORDERING_ATTRIBUTE);
                properties.append('=');
                properties.append(getSharedStateOrderingString());
            }
        }
        if (_deadLetterOnly) {
            if (properties.length() > 1) {
                properties.append(',');
            }
            properties.append(DEAD_LETTER_ONLY_ATTRIBUTE);
            properties.append('=');
            properties.append(_deadLetterOnly);
        }
        if (_localOnly) {
            if (properties.length() > 1) {
                properties.append(',');
            }
            properties.append(LOCAL_ONLY_ATTRIBUTE);
            properties.append('=');
            properties.append(_localOnly);
        }
        // priorityOrdering defaults to true, so only false is written.
        if (!_priorityOrdering) {
            if (properties.length() > 1) {
                properties.append(',');
            }
            properties.append(PRIORITY_ORDERING_ATTRIBUTE);
            properties.append('=');
            properties.append(_priorityOrdering);
        }
        // A read-only destination therefore has a different name from an otherwise equal writable
        // one. This is why setReadOnly clears the cache.
        if (_readOnly) {
            if (properties.length() > 1) {
                properties.append(',');
            }
            properties.append(READ_ONLY_ATTRIBUTE);
            properties.append('=');
            properties.append(_readOnly);
        }
        // don't include the options if there are none
        if (properties.length() > 1) {
            destination.append(properties);
        }
        return destination.toString();
    }

    /**
     * Retrieve the current destination name.
     *
     * @return name of the destination 
     * 
     * @throws JMSException 
     */
    public String getName() throws JMSException {   
        return _name; 
    }

    /**
     * Set the destination name to the value specified by <PRE>name</PRE>. 
     *
     * @param name the destination name
     * 
     * @throws JMSException
     * @see InvalidDestinationException
     */
    public void setName(String name) throws JMSException {
        // Checked before validation, so a read-only destination throws JMSException even for a
        // null or blank name.
        checkReadOnly();
        if (name == null) {
            throw new InvalidDestinationException(
                    JMSResources.getMessage("10", "2213"));
        }
        // Trimmed before the empty check, so an all-blank name is rejected and the stored name
        // carries no outer spaces.
        name = name.trim();
        if (name.length() == 0) {
            throw new InvalidDestinationException(
                    JMSResources.getMessage("10", "2216", "\"\""));
        }
        _name = name;
        _wildCard = _name.endsWith("*");
        _fullyQualifiedName = null;
    }


	/**
     * Retrieve the current event type for this destination.
     * 
     * @return eventType  if not set, return the destination name
     * 
     * @throws JMSException 
     */
	public String getEventType() throws JMSException {
        // With no event type set, the name stands in for it. That fallback needs a name, hence the
        // check.
        checkSetName();
        return (_eventType != null) ? _eventType : _name;
	}

    /**
     * Obtain the current shared state enabled/disabled setting.
     * 
     * @return sharedState  if shared state switched on/off
     * @throws JMSException 
     */
	public boolean getSharedState() throws JMSException {
        return _sharedState;
	}

    /**
     * Obtain the current state of the shared state ordering.
     * 
     * @return sharedStateOrdering
     * 
     * @throws JMSException 
     */
	public int getSharedStateOrdering() throws JMSException {
		return _sharedStateOrdering;
	}

    /**
     * Set event type.
     * 
     * @param eventType Name of the Event Type
     * @throws JMSException
     */

	public void setEventType(String eventType) throws JMSException {
        checkReadOnly();
        // null clears the event type so that the name is used. A blank string is trimmed to "" and
        // kept.
        _eventType = (eventType != null) ? eventType.trim() : null;
        _fullyQualifiedName = null;
	}

    /**
     * Set new value  for sharedState
     * 
     * @param sharedState boolean
     * @throws JMSException
     */
	public void setSharedState(boolean sharedState) throws JMSException {
        checkReadOnly();
        _sharedState = sharedState;
        _fullyQualifiedName = null;
        _isDefault = false;
	}

    /**
     * Set new value of sharedStateOrdering.
     *
     * @param sharedStateOrdering int
     * @throws JMSException
     */
    public void setSharedStateOrdering(int sharedStateOrdering) throws JMSException {
        checkReadOnly();
        // Only 0 (none), 1 (publisher) and 2 (session) are accepted. Any other value throws
        // IllegalArgumentException and leaves the state unchanged.
        switch (sharedStateOrdering) {
        case 0:
        case 1:
        case 2:
            _sharedStateOrdering = sharedStateOrdering;
            _fullyQualifiedName = null;
            _isDefault = false;
            break;

        default:
            throw new IllegalArgumentException(
                    JMSResources.getMessage("10", "2100",
                            String.valueOf(sharedStateOrdering)));
        }
    }
    
    /**
     * 
     * @return true if this is a wildcard destination
     * @throws JMSException
     */
    public boolean isWildCard() throws JMSException {
    	return false;
    }

    /**
     * Set the dead-letter-only attribute value.
     * 
     * @param deadLetterOnly boolean
     * @throws JMSException
     */

    public void setDeadLetterOnly(boolean deadLetterOnly) throws JMSException  {
        checkReadOnly();
        _deadLetterOnly = deadLetterOnly;
        _fullyQualifiedName = null;
        _isDefault = false;
    }

    /**
     * Query the value of the dead-letter-only attribute of this destination.
     * 
     * @return deadLetterOnly
     * @throws JMSException 
     */
    public boolean getDeadLetterOnly() throws JMSException {
        return _deadLetterOnly;
    }

    /**
     * Sets the value of the <PRE>localOnly<PRE> attribute.
     * 
     * @param localOnly boolean
     * @throws JMSException 
     */
    public void setLocalOnly(boolean localOnly) throws JMSException {
        checkReadOnly();
        _localOnly = localOnly;
        _fullyQualifiedName = null;
        _isDefault = false;
    }

    /**
     * return whether destination is localOnly destination
     * @return localOnly
     * @throws JMSException
     */
    public boolean getLocalOnly() throws JMSException {
        return _localOnly;
    }

    /**
     * Set the priority ordering attribute (as opposed to FIFO ordering)
     * of this destination to <PRE>priorityOrdering</PRE>.
     * 
     * @param priorityOrdering boolean
     * @throws JMSException if the destination is read-only
     */
    public void setPriorityOrdering(boolean priorityOrdering) throws JMSException {
        checkReadOnly();
        _priorityOrdering = priorityOrdering;
        _fullyQualifiedName = null;
        _isDefault = false;
    }

    /**
     * Query the priority ordering attribute of this destination.
     * <P>
     * <dl><DT><B>Constraints:</B>
     * <DD>None
     * </dl>
     * 
     * @return priorityOrdering
     * @throws JMSException 
     */
    public boolean getPriorityOrdering() throws JMSException {
        return _priorityOrdering;
    }
    
    /**
     * Mark the destination as read-only.
     * 
     * @throws JMSException
     */
    public void setReadOnly () throws JMSException {
    	// No setter clears this flag, and afterwards every guarded setter throws. setAttribute is
    	// the only other path that changes _readOnly, and it is not guarded.
    	_readOnly = true;
        _fullyQualifiedName = null;
    }
    
    /**
     * Check for read-only status.
     * @return true if destination instance is read-only
     * @throws JMSException
     */
    public boolean getReadOnly() throws JMSException {
    	return _readOnly;
    }

    /**
     * {@inheritDoc}
     * 
     * <p/>The reference is built by {@link ObjectFactory}.
     * 
     * @return Reference to WebMethods JMS Destination
     * 
     * @throws NamingException
     */
    public Reference getReference() throws NamingException {
    	return ObjectFactory.getReference(this);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Writes a version header followed by the attribute-value pairs
     * of this destination.
     *
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        if (Log.isLoggable(Log.Level.DEBUG)) {
            Log.debug("WmDestinationImpl.writeExternal: " + this);
        }
        // The layout is: label "version", int 2, label "numberOfAttributes", int count, then count
        // pairs of attribute name and value. readExternal depends on this order.
        out.writeObject("version");
        out.writeInt(2);

        out.writeObject("numberOfAttributes");
        // Must equal the number of pairs written below. Adding an attribute means raising it.
        out.writeInt(8);

        out.writeObject(NAME_ATTRIBUTE);
        out.writeObject(_name);
        
        out.writeObject(SHARED_STATE_ATTRIBUTE);
        out.writeObject(String.valueOf(_sharedState));

        out.writeObject(SHARED_STATE_ORDERING_ATTRIBUTE);
        // Orderings other than 1 and 2 are written as "none".
        switch (_sharedStateOrdering) {
        case 1:
            out.writeObject(SHARED_STATE_ORDERING_STRING_PUBLISHER);
            break;
        case 2:
            out.writeObject(SHARED_STATE_ORDERING_STRING_SESSION);
            break;
        default:
            out.writeObject(SHARED_STATE_ORDERING_STRING_NONE);
            break;
        }

        out.writeObject(EVENT_TYPE_ATTRIBUTE);
        // May be null. readExternal then sets _eventType back to null. The client group is not
        // written.
        out.writeObject(_eventType);
        
        out.writeObject(DEAD_LETTER_ONLY_ATTRIBUTE);
        // Booleans are written as strings because setAttribute parses them with
        // Boolean.valueOf(String).
        out.writeObject(String.valueOf(_deadLetterOnly));
        
        out.writeObject(LOCAL_ONLY_ATTRIBUTE);
        out.writeObject(String.valueOf(_localOnly));
        
        out.writeObject(PRIORITY_ORDERING_ATTRIBUTE);
        out.writeObject(String.valueOf(_priorityOrdering));
        
        out.writeObject(READ_ONLY_ATTRIBUTE);
        out.writeObject(String.valueOf(_readOnly));
    }

    /**
     * {@inheritDoc}
     * 
     * <p>Uses {@link #setAttribute} to read the attribute values
     * into the instance.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        if (Log.isLoggable(Log.Level.DEBUG)) {
            Log.debug("WmDestinationImpl.readExternal");
        }
        // Read version
        in.readObject(); // not used yet
        in.readInt();    // not used yet

        in.readObject(); // "numberOfAttributes"
        int nAttributes = in.readInt();

        // Each pair goes through setAttribute. Unknown names are logged and skipped, and a value
        // that is not a String throws ClassCastException.
        for (int i = 0; i < nAttributes; i++) {
            String attributeName = (String)in.readObject();
            Object attributeValue = in.readObject();
            setAttribute(attributeName, attributeValue);
        }
    }

    /**
     * Writes the attributes of this destination into an XML property string.
     */
    protected String makePropertyString() {
        if (Log.isLoggable(Log.Level.DEBUG)) {
            Log.debug("WmDestinationImpl.makePropertyString: " + this);
        }

        // Unlike the fully qualified name, every attribute is stored here except a null event
        // type.
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put(NAME_ATTRIBUTE, _name);
        properties.put(SHARED_STATE_ATTRIBUTE, String.valueOf(_sharedState));
        switch (_sharedStateOrdering) {
        case 1:
            properties.put(SHARED_STATE_ORDERING_ATTRIBUTE, SHARED_STATE_ORDERING_STRING_PUBLISHER);
            break;
        case 2:
            properties.put(SHARED_STATE_ORDERING_ATTRIBUTE, SHARED_STATE_ORDERING_STRING_SESSION);
            break;
        default:
            properties.put(SHARED_STATE_ORDERING_ATTRIBUTE, SHARED_STATE_ORDERING_STRING_NONE);
            break;
        }
        if (_eventType != null) {
            properties.put(EVENT_TYPE_ATTRIBUTE, _eventType);
        }
        properties.put(DEAD_LETTER_ONLY_ATTRIBUTE, String.valueOf(_deadLetterOnly));
        properties.put(LOCAL_ONLY_ATTRIBUTE, String.valueOf(_localOnly));
        properties.put(PRIORITY_ORDERING_ATTRIBUTE, String.valueOf(_priorityOrdering));
        properties.put(READ_ONLY_ATTRIBUTE, String.valueOf(_readOnly));

        // Anything that is not a WmTopic is labelled "queue", and fromPropertyString reads "queue"
        // back as a WmQueueImpl.
        String destType 
            = (this instanceof WmTopic) ? "topic" : "queue";

        StringWriter buffer = new StringWriter();
        // "3.0" must match the version passed to XmlUtils.load in fromPropertyString.
        XmlUtils.store(destType, "3.0", properties, buffer);
        return buffer.getBuffer().toString();
    }

    /**
     * Makes a <code>WmDestinationImpl</code> from its
     * property-string representation. Returns null if the property
     * string cannot be parsed or its destination type is neither topic nor queue.
     */
    public static WmDestinationImpl fromPropertyString(String propString) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        StringReader in = new StringReader(propString);
        String destType = XmlUtils.load(in, "3.0",
                properties);

        WmDestinationImpl dest = null;
        if ("topic".equals(destType)) {
            dest = new WmTopicImpl();
        } else if ("queue".equals(destType)) {
            dest = new WmQueueImpl();
        } else {
            return null;
        }

        Set<String> props = properties.keySet();
        for (String prop : props) {
            // Attributes are independent of each other, so the arbitrary HashMap order does not
            // matter. The name is set without trimming or validation.
            String value = (String)properties.get(prop);
            dest.setAttribute(prop, value);
        }

        return dest;
    }
    
    
    /**
     * Turns false once sharedState, sharedStateOrdering, deadLetterOnly, localOnly or
     * priorityOrdering is set, even to its default value. Name, event type and readOnly never
     * affect it.
     */
    protected boolean isDefault() {
    	return _isDefault;
    }

    /**
     * Sets the client group.
     *
     * @see #getClientGroup
     */
    protected void setClientGroup(String clientGroup) {
        _clientGroup = clientGroup;
    }

    /**
     * For a queue, returns an optional client-group.  Ignores this
     * value when comparing {@link #equals(Object)}.
     *
     * @see #setClientGroup
     */
    protected String getClientGroup() {
        return _clientGroup;
    }

    /**
     * Sets the attribute values of this destination from
     * attribute-value pairs, given through a <code>HashMap</code>
     * object.
     *
     * @param options a HashMap with the attribute-value pairs. For values
     *      omitted in the given attribute-value pairs, the destination object's
     *      current value is kept.
     *      Calling this method with a null argument is allowed, but has no effect.
     *
     */
    protected void setAttributes(HashMap<String, String> options) {
        if (options != null) {
            Iterator<String> iter = options.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                setAttribute(key, options.get(key));
            }
        }
    }
    
    /**
     * For internal use only. 
     * Sets a single attribute to the given value. Unknown attribute names
     * are logged and ignored.
     *
     * @param name the name of the destination attribute whose value is to be set
     *      (compared case-insensitively).
     * @param value the new value of the attribute
     */
    protected void setAttribute(String name, Object value) {
        // None of these branches checks read-only status.
        if (NAME_ATTRIBUTE.equalsIgnoreCase(name)) {
            _name = (String)value;
            _wildCard = _name != null && _name.endsWith("*");

        } else if (EVENT_TYPE_ATTRIBUTE.equalsIgnoreCase(name)) {
            _eventType = (String)value;
            
        } else if (SHARED_STATE_ATTRIBUTE.equalsIgnoreCase(name)) {
            // Boolean.valueOf gives true only for "true" in any case. Any other string, and null,
            // gives false.
            _sharedState = Boolean.valueOf((String)value).booleanValue();
            _isDefault = false;

        } else if (SHARED_STATE_ORDERING_ATTRIBUTE.equalsIgnoreCase(name)) {
            // Only "publisher" and "session" change the ordering. Any other string, "none"
            // included, keeps the current value but still clears _isDefault.
            if (SHARED_STATE_ORDERING_STRING_PUBLISHER.equalsIgnoreCase((String)value)) {
                _sharedStateOrdering = 1;
            } else if (SHARED_STATE_ORDERING_STRING_SESSION.equalsIgnoreCase((String)value)) {
                _sharedStateOrdering = 2; 
            }
            _isDefault = false;

        } else if (DEAD_LETTER_ONLY_ATTRIBUTE.equalsIgnoreCase(name)) {
            _deadLetterOnly = Boolean.valueOf((String)value).booleanValue();
            _isDefault = false;

        } else if (LOCAL_ONLY_ATTRIBUTE.equalsIgnoreCase(name)) {
            _localOnly = Boolean.valueOf((String)value).booleanValue();
            _isDefault = false;

        } else if (PRIORITY_ORDERING_ATTRIBUTE.equalsIgnoreCase(name)) {
            _priorityOrdering = Boolean.valueOf((String)value).booleanValue();
            _isDefault = false;

        } else if (READ_ONLY_ATTRIBUTE.equalsIgnoreCase(name)) {
            _readOnly = Boolean.valueOf((String)value).booleanValue();

        } else {
            Log.debug("WmDestinationImpl: ignoring attribute: " 
		+ name + "=" + value);
        }
    }

    
    /**
     * Return a text description of the attributes of this destination.
     *
     * @return a String describing the attributes of this destination
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append('[');
        buf.append("name=");
        buf.append(_name);
        if (_clientGroup != null) {
            buf.append(" clientGroup=");
            buf.append(_clientGroup);
        }
        // getEventType throws while _name is null. The catch lets toString work then, with
        // eventType left out.
        try {
            String eventType = getEventType();
            buf.append(" eventType=");
            buf.append(eventType);
        } catch (JMSException neverHappens) {
        }
        buf.append(" sharedState=");
        buf.append(_sharedState);
        buf.append(" sharedStateOrdering=");
        buf.append(getSharedStateOrderingString());
        buf.append(" deadLetterOnly=");
        buf.append(_deadLetterOnly);
        buf.append(" localOnly=");
        buf.append(_localOnly);
        buf.append(" priorityOrdering=");
        buf.append(_priorityOrdering);
        buf.append(" readOnly=");
        buf.append(_readOnly);
        buf.append(']');
        return buf.toString();
    }

    /**
     * Compares the name, event type, shared state and ordering. Client group, deadLetterOnly,
     * localOnly, priorityOrdering and readOnly are ignored.
     */
    public boolean equals(Object obj) {

        if (obj instanceof WmDestinationImpl) {
            WmDestinationImpl other = (WmDestinationImpl)obj;
            if (_name.equals(other._name) &&
                    eventTypeInForce().equals(other.eventTypeInForce()) &&
                    _sharedState == other._sharedState &&
                    _sharedStateOrdering == other._sharedStateOrdering) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the same fields equals compares, leaving out the attributes it ignores.
     */
    public int hashCode() {
        int hashcode = 0;
        hashcode += _name.hashCode();
        hashcode += eventTypeInForce().hashCode();
        hashcode += _sharedState ? 1 : 0;
        hashcode += _sharedStateOrdering;
        return hashcode;
    }

    /**
     * The event type set, or the default that getEventType gives without one. Used by equals
     * and hashCode, which have already used the name.
     */
    private String eventTypeInForce() {
        try {
            return getEventType();
        } catch (JMSException neverHappens) {
            return _name;
        }
    }

    /**
     * Used to implement createDestinationName and toString.
     */
    protected String getSharedStateOrderingString() {
        switch (_sharedStateOrdering) {
        case 0:
            return SHARED_STATE_ORDERING_STRING_NONE;
        case 1:
            return SHARED_STATE_ORDERING_STRING_PUBLISHER;
        case 2:
            return SHARED_STATE_ORDERING_STRING_SESSION;
        default:
            return "<unknown " + _sharedStateOrdering + ">";
        }
    }
        
    
    /**
     * _name can be empty or null only through setAttribute or the no-argument constructor, because
     * setName rejects both.
     */
    protected void checkSetName() throws InvalidDestinationException {
        if (_name == null) {
            throw new InvalidDestinationException(
                       JMSResources.getMessage("10", "2213"));
        }
        if (_name.length() == 0) {
            throw new InvalidDestinationException(
                       JMSResources.getMessage("10", "2216", "\"\""));
        }
    }
    
    
    private void checkReadOnly() throws JMSException {
        if (_readOnly) {
            throw new JMSException(JMSResources.getMessage("10", "1222"));
        }
    }

} // end of class WmDestinationImpl
