/*
 * Holds one message as a header, a set of named properties, a body and a trailing envelope, and
 * converts it to and from a flat byte array. The body has one of two shapes: a single field for
 * bytes, object and text messages, or a struct of named fields for every other type. The parsing
 * constructor reads the header, then the body and properties in an order that depends on the
 * header's message type, then the envelope that follows the event bytes; getTransportData writes
 * them back in the same order. Property names starting with the envelope prefix are routed to
 * envelope fields, and the JMS header getters and setters read and write envelope fields directly.
 */
package com.talrero.jms.transport;

import com.talrero.jms.log.Log;
import com.talrero.jms.util.CompressionManager;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

public class TransportMessage implements Cloneable
{
    
    /**
     * The message is not persistent.
     */
    public final static int VOLATILE_STORAGE_TYPE = 4;

    /**
     * The message is persistent.
     */
    public final static int GUARANTEED_STORAGE_TYPE = 1;

    /**
     * Used as the name of the properties struct when it is created, and matched by name while
     * parsing to separate properties from body fields.
     */
    private static final String PROPERTIES_NAME = "Properties";
    private static final String TEXT_BODY_FIELD_NAME = "text";
    private static final String BYTES_BODY_FIELD_NAME = "bytes";
    private static final String OBJECT_BODY_FIELD_NAME = "object";

    /**
     * Stream messages address fields by position; a position with no existing field becomes a
     * field named with this prefix plus the index, for example "_sf_3".
     */
    private static final String STREAM_MESSAGE_FIELD_PREFIX = "_sf_";

    /**
     * A property name that starts with this prefix names an envelope field rather than a user
     * property; the prefix is removed before the envelope is accessed.
     */
    private static final String WM_JMS_PROPERTY_PREFIX = "JMS_WM_env.";
    private static final int WM_JMS_PROPERTY_PREFIX_LEN = WM_JMS_PROPERTY_PREFIX.length();


    /**
     * These type codes are stored in the header. The parsing constructor handles the plain type
     * and the three single-field types directly, and reads any other code field by field.
     */
    public static final int TRANSPORT_TYPE_MESSAGE = 1;
    public static final int TRANSPORT_TYPE_BYTES_MESSAGE = 2;
    public static final int TRANSPORT_TYPE_TEXT_MESSAGE = 3;
    public static final int TRANSPORT_TYPE_OBJECT_MESSAGE = 4;
    public static final int TRANSPORT_TYPE_STREAM_MESSAGE = 5;
    public static final int TRANSPORT_TYPE_MAP_MESSAGE = 6;
    public static final int TRANSPORT_TYPE_FILE_MESSAGE = 7;

    /**
     * -1 means the type is not yet known; getTransportMessageType resolves it from the header or,
     * failing that, from the body fields.
     */
    protected int _transportType = -1;
    /**
     * True when the header carried a JMS message type. getJMSTimestamp uses it to decide whether a
     * missing timestamp may be taken from the receive time.
     */
    protected boolean _isJmsEvent;

    protected TransportHeader _eventHeader;
    protected TransportStructField _properties;
    protected TransportEnvelope _envelope;
    /**
     * Body of plain, map, stream and other multi-field messages. Both constructors set this or the
     * single body field below and null the other, except that parsing a bytes, text or object
     * message with no fields leaves both null.
     */
    protected TransportVirtualStructField _bodyStruct;
    protected TransportField _bodyField;        //single body field of bytes, object and text messages

    /**
     * Builds an empty outgoing message. The header is stamped with the type, and the body shape is
     * picked so that the text, bytes and object accessors find a field with the expected class.
     */
    public TransportMessage(int transportMessageType)
    {
        _transportType = transportMessageType;
        _eventHeader = new TransportHeader();
        _eventHeader.setJmsMsgType(transportMessageType);
        _isJmsEvent = true;
        
        _properties = new TransportStructField(PROPERTIES_NAME);
        _envelope = new TransportEnvelope();
        
        // Bytes and object bodies are byte sequences and text is a basic field. Every other code,
        // including an unknown one, gets an empty struct.
        if (transportMessageType == TRANSPORT_TYPE_BYTES_MESSAGE) 
        {
            _bodyField = new TransportSequenceField(BYTES_BODY_FIELD_NAME);
            _bodyStruct = null;
        }
        else if (transportMessageType == TRANSPORT_TYPE_OBJECT_MESSAGE) 
        {
            _bodyField = new TransportSequenceField(OBJECT_BODY_FIELD_NAME);
            _bodyStruct = null;
        }
        else if (transportMessageType == TRANSPORT_TYPE_TEXT_MESSAGE) 
        {
            _bodyField = new TransportBasicField(TEXT_BODY_FIELD_NAME);
            _bodyStruct = null;
        }
        else 
        {
            _bodyStruct = new TransportVirtualStructField();
            _bodyField = null;
        }
    }

    /**
     * Parses a message from dataLength bytes of transportData starting at startOffset. Offsets
     * inside the loop are absolute positions in transportData, and each unmarshalled field
     * advances the offset by its own length, so fields must appear back to back.
     */
    public TransportMessage(byte transportData[], int startOffset, int dataLength) throws JMSException
    {
        int nFields;
        byte body[] = null;
        int offset;
        boolean foundStructOrSeq = false;

        _eventHeader = new TransportHeader(transportData, startOffset);
        // Body and property fields start right after the header.
        offset = startOffset + _eventHeader.getHeaderLength();
        nFields = _eventHeader.getNumberOfFields();
        _transportType = _eventHeader.getJmsMsgType();
        // A header type of -1 marks a message that did not come from a JMS client.
        _isJmsEvent = _transportType != -1;

        switch (_transportType)
        {
            case TRANSPORT_TYPE_MESSAGE:
                _bodyStruct = new TransportVirtualStructField();
                _bodyField = null;
                if (nFields > 0)
                {
                    // A plain message carries no body, so its only field, if there is one, is
                    // taken to be the properties struct.
                    _properties = (TransportStructField)TransportField.unmarshal(transportData, offset);
                    offset += _properties.getLength();
                }
                break;
                
            case TRANSPORT_TYPE_BYTES_MESSAGE:
            case TRANSPORT_TYPE_TEXT_MESSAGE:
            case TRANSPORT_TYPE_OBJECT_MESSAGE:
                // For these types the body field always comes first and the properties second. For
                // example, nFields 2 reads the body and then the properties; nFields 1 reads only
                // the body and leaves the properties to the empty default below.
                if (nFields > 0)
                {
                    _bodyStruct = null;
                    _bodyField = TransportField.unmarshal(transportData, offset);
                    offset += _bodyField.getLength();
                    if (nFields > 1)
                    {
                        _properties = (TransportStructField)TransportField.unmarshal(transportData, offset);
                        offset += _properties.getLength();
                    }
                }
                break;

            default:
                TransportField field;
                String fieldName;
                short fieldType;
                TransportSequenceField seqField;
                _bodyStruct = new TransportVirtualStructField();
                _bodyField = null;

                // Fields are sorted as they come. The properties struct is kept aside, plain
                // fields and byte sequences go into the body struct, and any other struct or
                // sequence only raises the flag.
                for (int i = 0; i < nFields; ++i)
                {
                    // Create a new message field of the appropriate type
                    field = TransportField.unmarshal(transportData, offset);
                    offset += field.getLength();
                    fieldName = field.getName();
                    fieldType = field.getType();

                    // 130: struct field, 129: sequence field
                    if (fieldType == 130 && fieldName.equals(PROPERTIES_NAME))
                    {
                        _properties = (TransportStructField)field;
                    }
                    else if (fieldType == 130)
                    {
                        //use the whole transportData byte array
                        foundStructOrSeq = true;
                    }
                    else if (fieldType == 129)
                    {
                        seqField = (TransportSequenceField)field;
                        // A sequence whose element type is not 1 is not kept as a field on its
                        // own. The flag causes the whole raw message to become the body further
                        // down.
                        if (seqField.getElementType() != 1)
                        {
                            //use the whole transportData byte array
                            foundStructOrSeq = true;
                        }
                        else
                        {
                            _bodyStruct.addField(field);
                        }
                    }
                    else
                    {
                        _bodyStruct.addField(field);
                    }
                }
                // The type is inferred here, before any raw-copy replacement below, so when the
                // flag is raised the inferred type reflects only the plain fields read so far.
                _transportType = getTransportMessageType();         //check to see if this is a bytes, object or text message
                break;
        }
        // Every later method uses the properties without a null check, so a message without a
        // properties field gets an empty struct.
        if (_properties == null)
        {
            _properties = new TransportStructField(PROPERTIES_NAME);        //empty properties;
        }

        // The body is replaced by one byte-array field named "bytes" that holds a copy of the
        // entire input. For example, a 500-byte message starting at offset 20 copies bytes 20 to
        // 519, header included, and drops the fields collected above.
        if (foundStructOrSeq)
        {
            body = new byte[dataLength];
            System.arraycopy(transportData, startOffset, body, 0, dataLength);
            _bodyStruct = new TransportVirtualStructField();
            _bodyStruct.setByteArrayField(BYTES_BODY_FIELD_NAME, body);
        }

        _envelope = new TransportEnvelope();
        // The header's event length counts header, body and properties but not the envelope, so
        // the envelope starts that many bytes after startOffset. If the event fills the whole
        // input, the envelope stays empty.
        offset = _eventHeader.getEventLength();
        if (offset < dataLength)
        {
            _envelope.unmarshal(transportData, offset + startOffset);
        }

    }

    /**
     * Reads the current bytes body, decompresses it and parses the result as a complete message.
     * It then adopts that message's header, type, JMS flag and body. This message's own properties
     * and envelope are kept, not those inside the compressed data.
     */
    public void uncompress() throws JMSException
    {
        TransportMessage m = null;
        
        CompressionManager cm = new CompressionManager();
        byte b[] = cm.uncompress(getBytesBody());
        m = new TransportMessage(b, 0, b.length);

        _eventHeader = m._eventHeader;
        _transportType = m._transportType;
        _isJmsEvent = m._isJmsEvent;
        _bodyStruct = m._bodyStruct;
        _bodyField = m._bodyField;
    }

    /**
     * Makes a deep copy: header, properties, envelope and whichever body holder is in use are each
     * cloned, so changing the copy does not touch the original. This requires _bodyStruct to be
     * non-null whenever _bodyField is null.
     */
    public Object clone()
    {
        TransportMessage m;

        try
        {
            m = (TransportMessage)super.clone();
            m._transportType = _transportType;
            m._eventHeader = (TransportHeader)_eventHeader.clone();
            m._properties = (TransportStructField)_properties.clone();
            m._envelope = (TransportEnvelope)_envelope.clone();
            if (_bodyField != null)
            {
                if (_bodyField instanceof TransportBasicField)
                {
                    m._bodyField = (TransportBasicField)_bodyField.clone(); 
                }
                else
                {
                    m._bodyField = (TransportSequenceField)_bodyField.clone(); 
                }
                m._bodyStruct = null;
            }
            else
            {
                m._bodyStruct = (TransportVirtualStructField)_bodyStruct.clone();
                m._bodyField = null;
            }
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so Object.clone does not throw here and this branch
            // is not reached.
            m = null;
        }
        return m;
    }

    /**
     * Returns the cached type if one is set, then the header's type, which it also caches.
     * Otherwise it infers the type from the body struct; an inferred type is returned but not
     * cached.
     */
    public int getTransportMessageType()
    {
        if (_transportType != -1)
            return _transportType;

	    int headerJmsMsgType = _eventHeader.getJmsMsgType();
	
	    if (headerJmsMsgType != -1)
        {
            _transportType = headerJmsMsgType;
            return _transportType;
	    }
	
	    // An absent or empty body is reported as a plain message.
	    if (_bodyStruct == null || _bodyStruct.getNumberOfFields() == 0)
        {
	        return TRANSPORT_TYPE_MESSAGE;
	    }
	
	    // Determine message type based on fields in body of message
	    if (_bodyStruct.getNumberOfFields() == 1)
        {
	        final TransportField field = _bodyStruct.getFirstField();
	        final short fieldType = field.getType();
	        // A single field of type 66 or 65 is reported as text. A single byte sequence is
	        // reported as object when it is named "object" and as bytes otherwise.
	        if (fieldType == 66 || fieldType == 65)
            {
         		return TRANSPORT_TYPE_TEXT_MESSAGE;
		    }
            else if (fieldType == 129)
            {
                // sequence of bytes
                if (((TransportSequenceField)field).getElementType() == 1)
                {
                    final String fieldName = field.getName();
                    if (fieldName.equals(OBJECT_BODY_FIELD_NAME))
                    {
                        return TRANSPORT_TYPE_OBJECT_MESSAGE;
                    }
                    return TRANSPORT_TYPE_BYTES_MESSAGE;
                }
            }
	    }
	    // Anything else is reported as a map message, including several fields or one field of
	    // another type. For example, two int fields give the map type.
	    return TRANSPORT_TYPE_MAP_MESSAGE;
    }
    
    public String getTransportTypeName()
    {
        return _eventHeader.getEventTypeName();
    }
    public void setTransportTypeName(String name)
    {
        _eventHeader.setEventTypeName(name);
    }
    
    /**
     * Returns null when the envelope has no destination id, instead of letting the lookup
     * exception escape.
     */
    public String getDestinationId()
    {
        try
        {
            return _envelope.getDestId();
        }
        catch (TransportFieldNotFoundException e)
        {
            return null;
        }
    }
    public void setDestinationId(String destId)
    {
        _envelope.setDestId(destId);
    }

    /**
     * Without an envelope destination, the event type name from the header is used as the topic.
     */
    public String getTopicName()
    {
        try
        {
            return _envelope.getDestination();
        }
        catch (TransportFieldNotFoundException e)
        {
            return _eventHeader.getEventTypeName();
        }
    }

    public void setTopicName(String topicName)
    {
        _envelope.setDestination(topicName);
    }
    
    /**
     * Size of the event part only: header plus properties plus body. Empty properties and an empty
     * body struct add nothing, which matches getTransportData skipping them when it writes.
     */
    private int getEventBodyLength()
    {
        int transportSize;

        transportSize = 0;
        transportSize += _eventHeader.getHeaderLength();
        transportSize += (_properties.getNumberOfFields() > 0) ? _properties.getLength() : 0;
        if (_bodyField != null)
        {
            transportSize += _bodyField.getLength();
        }
        else
        {
            transportSize += (_bodyStruct.getNumberOfFields() > 0) ? _bodyStruct.getLength() : 0;
        }
        return transportSize;
    }

    /**
     * Full serialized size, that is, the event part plus the envelope. It equals the length of the
     * array getTransportData returns.
     */
    public int getTransportDataLength()
    {
        int transportSize = getEventBodyLength();
        return transportSize + _envelope.getLength();
    }

    /**
     * Serializes as header, body, properties, envelope. It writes the computed event length and
     * field count into the header first, so the header state changes on every call, and the array
     * is sized exactly to event length plus envelope length.
     */
    public byte[] getTransportData()
    {
        int offset;
        int transportSize;
        short nFields;
        byte transportData[];
        transportSize = getEventBodyLength();
        nFields = 0;
        nFields += (_properties.getNumberOfFields() > 0) ? (short)1 : (short)0;
        // The field count is 1 for non-empty properties, plus 1 for a single body field or the
        // struct's own count. For example, a map body with 3 fields and 2 properties gives 1 + 3 =
        // 4 fields.
        nFields += (_bodyField != null) ? (short)1 : _bodyStruct.getNumberOfFields();
        _eventHeader.setEventLength(transportSize);
        _eventHeader.setNumberOfFields(nFields);
        transportData = new byte[transportSize + _envelope.getLength()];
        offset = 0;

        // Header
        offset = _eventHeader.marshal(transportData, offset);

        // Body fields
        if (_bodyField != null)
        {
            offset = _bodyField.marshal(transportData, offset);
        }
        else if (_bodyStruct.getNumberOfFields() > 0)
        {
            offset = _bodyStruct.marshal(transportData, offset);
        }

        // Properties go after the body, the order the parsing constructor expects for bytes, text
        // and object messages.
        if (_properties.getNumberOfFields() > 0)
        {
            offset = _properties.marshal(transportData, offset);
        }
        // The envelope is outside the event length set above; the reader finds it using that
        // length.
        _envelope.marshal(transportData, offset);

        // The size breakdown is built only when debug logging is enabled for this category, which
        // avoids the string concatenation otherwise.
        final boolean logTransport = Log.isLoggable(7, Log.Level.DEBUG);
        if (logTransport)
        {
            Log.log(7, Log.Level.DEBUG,
                    "TransportData size: " + transportData.length +
                    " Property size: " + _properties.getLength() +
                    " Body size: " + ((_bodyField != null) ? _bodyField.getLength() : _bodyStruct.getLength()) +
                    " Envelope size: " + _envelope.getLength());
            Log.log(7, Log.Level.DEBUG,
                    "NFields: " + ((_bodyField != null) ? 1 : (int)_bodyStruct.getNumberOfFields()) +
                    " NProperties: " + _properties.getNumberOfFields() +
                    " NEnvelopeFields: " + _envelope.getNumberOfFields());
        }

        return transportData;
    }

    /**
     * Serializes the whole message, envelope included, compresses it, and wraps the result as a
     * single "bytes" sequence. That wrapper goes after a copy of the header, with the uncompressed
     * properties and envelope written again after it, so a reader can see properties and envelope
     * without decompressing. The header's event length and field count are left holding the
     * compressed values.
     */
    public byte[] getCompressedTransportData(CompressionManager compressionManager) throws JMSException
    {
        TransportSequenceField body = new TransportSequenceField(BYTES_BODY_FIELD_NAME);
        body.setByteArrayValue(compressionManager.compress(getTransportData()));
        int offset;
        int transportSize;
        short nFields;
        byte transportData[];
        transportSize = 0;
        transportSize += _eventHeader.getHeaderLength();
        transportSize += (_properties.getNumberOfFields() > 0) ? _properties.getLength() : 0;
        // Event length is header, non-empty properties and the compressed body; the field count is
        // 1 for the body plus 1 for non-empty properties.
        transportSize += body.getLength();
        nFields = 1;
        nFields += (short)((_properties.getNumberOfFields() > 0) ? 1 : 0);
        _eventHeader.setEventLength(transportSize);
        _eventHeader.setNumberOfFields(nFields);
        transportData = new byte[transportSize + _envelope.getLength()];
        offset = 0;

        //make sure the event type is set to bytes
        int originalType = _eventHeader.getJmsMsgType();
        // Only the marshalled header carries the bytes type. The original type is put back right
        // after, so this object's own type is unchanged once the call returns.
        _eventHeader.setJmsMsgType(TRANSPORT_TYPE_BYTES_MESSAGE);
        
        // Header
        offset = _eventHeader.marshal(transportData, offset);
        _eventHeader.setJmsMsgType(originalType);

        // Body fields
        offset = body.marshal(transportData, offset);

        if (_properties.getNumberOfFields() > 0)
        {
            offset = _properties.marshal(transportData, offset);
        }
        _envelope.marshal(transportData, offset);

        return transportData;
    }

    /**
     * Replaces the properties with a new empty struct rather than clearing the old one, so a clone
     * made earlier keeps its own properties.
     */
    public void clearProperties()
    {
        _properties = new TransportStructField(PROPERTIES_NAME);
    }
    
    public boolean propertyExists(String propertyName)
    {
        return _properties.lookupField(propertyName) != null;
    }
    
    public int getNumberOfProperties()
    {
        return _properties.getNumberOfFields();
    }

    /**
     * Wraps the struct's field names in an enumeration, as JMS property-name listing expects.
     */
    public Enumeration<String> getPropertyNames()
    {
        Vector<String> propertyNames = _properties.getFieldNames();
        return propertyNames.elements();
    }

    /**
     * Resets the body according to the cached type. The single-field types get a fresh empty
     * field; every other type gets a new empty struct.
     */
    public void clearBody()
    {
        if (_transportType == TRANSPORT_TYPE_BYTES_MESSAGE)
        {
            _bodyField = new TransportSequenceField(BYTES_BODY_FIELD_NAME);
        }
        else if (_transportType == TRANSPORT_TYPE_OBJECT_MESSAGE)
        {
            _bodyField = new TransportSequenceField(OBJECT_BODY_FIELD_NAME);
        }
        else if (_transportType == TRANSPORT_TYPE_TEXT_MESSAGE)
        {
            _bodyField = new TransportBasicField(TEXT_BODY_FIELD_NAME);
        }
        else
        {
            _bodyStruct = new TransportVirtualStructField();
        }
    }
    
    /**
     * Envelope-prefixed names are looked up in the envelope without the prefix, so "JMS_WM_env.x"
     * reads envelope field "x". A missing envelope field gives null; all other names are read from
     * the properties struct.
     */
    public Object getProperty(final String name)
    {
        if (isEnvelopeField(name))
        {
            try
            {
                return _envelope.getField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN));
            }
            catch (TransportFieldNotFoundException e)
            {
                return null;
            }
        }
        return _properties.getField(name);
    }

    ////
    // Getters and Setters for ENVELOPE fields
    ////
    
    public int getJMSDeliveryMode() throws TransportFieldNotFoundException
    {
        // Maps the envelope storage type to the JMS delivery-mode values: volatile gives 1
        // (non-persistent), and any other stored value gives 2 (persistent). A missing storage
        // type throws.
        int storageType = _envelope.getStorageType();
        return (storageType == TransportMessage.VOLATILE_STORAGE_TYPE) ? 1 : 2;
    }

    /**
     * The JMS API defines ten levels of priority value, with 0 as the lowest
     * priority and 9 as the highest. Clients should consider priorities 0-4 as 
     * gradations of normal priority and priorities 5-9 as gradations of 
     * expedited priority. Priority is set to 4 by default.
     */
    public int getJMSPriority()
    {
        try
        {
            int priority = 0;
          // The stored priority is clamped to 0..9, so 12 reads as 9 and -3 reads as 0. A missing
          // priority reads as 4, the same value that setJMSPriority removes instead of storing.
          priority = _envelope.getPriority();
          if (priority > 9)
              return 9;
          if (priority >= 0)
              return priority;
          return 0;
        }
        catch (TransportFieldNotFoundException e)
        {
          return 4;
        }
    }

    /**
     * The expiration time is the message timestamp plus its time-to-live.
     * @return message expiration time represented in milli seconds, or 0 if none
     */
    public long getJMSExpiration()
    {
        try
        {
            // The time-to-live is stored in seconds. A missing or non-positive value means no
            // expiration.
            long ttl = _envelope.getTtl() * 1000;  // convert to millis
            if (ttl <= 0) 
                return 0;
            long timestamp = 0;
            try
            {
                timestamp = _envelope.getTimestamp();
            }
            catch (TransportFieldNotFoundException exc) 
            {
                // Without a timestamp, the receive time is converted to a JMS date. If that field
                // is also missing, the outer handler returns 0.
                long recvTime = _envelope.getLongField("recvTime");
                timestamp = TransportUtils.brokerDateToJmsDate(recvTime);
            }
            // For example, a time-to-live of 30 and a timestamp of 1,000,000 give 30,000 +
            // 1,000,000 = 1,030,000 milliseconds.
            return (timestamp + ttl);
        }
        catch (TransportFieldNotFoundException exc) 
        {
            return 0;
        }
    }

    /**
     * @return message timestamp represented in milli seconds, or 0 if unknown
     */
    public long getJMSTimestamp()
    {
        try
        {
            return _envelope.getTimestamp();
        }
        catch (TransportFieldNotFoundException e)
        {
            // A JMS message with no timestamp reports 0. Only other messages fall back to the
            // receive time, and they also report 0 if that is missing.
            if (_isJmsEvent)
                return 0;
            try
            {
                long recvTime = _envelope.getLongField("recvTime");
                return TransportUtils.brokerDateToJmsDate(recvTime);
            }
            catch (TransportFieldNotFoundException exc) 
            {
                return 0;
            }
        }
    }

    /**
     * Gets the value that uniquely identifies the ID of the message.
     */
    public String getJMSMessageID() throws TransportFieldNotFoundException
    {
        return _envelope.getMessageId();
    }

    public String getJMSDestination() throws TransportFieldNotFoundException
    {
        return _envelope.getDestination();
    }

    public String getReplyTo() throws TransportFieldNotFoundException
    {
        return _envelope.getReplyTo();
    }
    
    public String getReplyToDestination() throws TransportFieldNotFoundException
    {
        return _envelope.getReplyToDestination();
    }

    public String getJMSCorrelationID() throws TransportFieldNotFoundException
    {
        return _envelope.getCorrelationId();
    }

    public String getJMSType() throws TransportFieldNotFoundException
    {
        return _envelope.getJmsType();
    }

    public short[] getAccessLabel()
    {
        return _envelope.getAccessLabel();
    }

    /**
     * Returns null instead of throwing when the envelope has no UUID; getPreAcknowledgement below
     * does the same.
     */
    public String getUUID()
    {
        try
        {
            return _envelope.getUUID();
        }
        catch (TransportFieldNotFoundException exc) 
        {
            return null;
        }
    }

    public String getPreAcknowledgement()
    {
        try 
        {
            return _envelope.getPreAcknowledgement();
        }
        catch (TransportFieldNotFoundException exc) 
        {
            return null;
        }
    }

    ////////////////////////////////////
    // Setters
    ////////////////////////////////////

    public void setAccessLabel(short[] label)
    {
        _envelope.setAccessLabel(label);
    }

    /**
     * Only DeliveryMode.PERSISTENT stores the guaranteed type; every other value, invalid ones
     * included, stores volatile.
     */
    public void setJMSDeliveryMode(int deliveryMode)
    {
        _envelope.setStorageType(deliveryMode == DeliveryMode.PERSISTENT ? GUARANTEED_STORAGE_TYPE : VOLATILE_STORAGE_TYPE);
    }

    public void setJMSPriority(int priority)
    {
        // Priority 4 is not stored because getJMSPriority already returns 4 when the priority is
        // missing.
        if (priority == 4) 
        {
            _envelope.removePriority();
        }
        else 
        {
            _envelope.setPriority(priority);
        }
    }

    public void setJMSExpiration(long expiration)
    {
        if (expiration == 0) 
        {
            _envelope.removeTtl();
        }
        else
        {
            // Converts an absolute expiration time into a time-to-live in whole seconds from now,
            // rounded up. For example, an expiration 2,500 ms away gives 2.5, which rounds up to
            // 3.
            final Date expiresAt = new Date(expiration);
            final Date now = new Date();
            final double diff = (expiresAt.getTime() - now.getTime()) / 1000.0;
            int ttl = (int)java.lang.Math.ceil(diff);
            
            // An expiration that is now or already past still stores 1 second, so it is not stored
            // as zero or negative. Zero itself is handled above by removing the field.
            if (ttl < 1) ttl = 1;
          
            _envelope.setTtl(ttl);
        }
    }

    public void setJMSTimestamp(long timestamp)
    {
        // A timestamp of 0 removes the field, so getJMSTimestamp takes its missing-field path.
        if (timestamp == 0)
        {
            _envelope.removeTimestamp();
        }
        else
        {
            _envelope.setTimestamp(timestamp);
        }
    }

    /**
     * Each of these string setters treats null as removal, so the matching getter then reports a
     * missing field.
     */
    public void setJMSMessageID(String messageID)
    {
        if (messageID != null)
        {
            _envelope.setMessageId(messageID);
        }
        else
        {
            _envelope.removeMessageId();
        }
    }

    public void setJMSDestination(String destination)
    {
        _envelope.setDestination(destination);
    }

    public void setReplyTo(String replyTo)
    {
        if (replyTo != null) 
        {
            _envelope.setReplyTo(replyTo);
        }
        else 
        {
            _envelope.removeReplyTo();
        }
    }

    public void setReplyToDestination(String replyToDestination)
    {
        if (replyToDestination != null)
        {
            _envelope.setReplyToDestination(replyToDestination);
        }
        else
        {
            _envelope.removeReplyToDestination();
        }
    }

    public void setJMSCorrelationID(String msgId)
    {
        if (msgId != null)
        {
            _envelope.setCorrelationId(msgId);
        }
        else
        {
            _envelope.removeCorrelationId();
        }
    }

    public void setJMSType(String type)
    {
        if (type != null)
        {
            _envelope.setJmsType(type);
        }
        else    
        {
            _envelope.removeJmsType();
        }
    }

    public void setUUID(String uuid)
    {
        if (uuid != null)
        {
            _envelope.setUUID(uuid);
        }
        else
        {
            _envelope.removeUUID();
        }
    }

    public void setPreAcknowledgement(String preack)
    {
        if (preack != null)
        {
            _envelope.setPreAcknowledgement(preack);
        }
        else
        {
            _envelope.removePreAcknowledgement();
        }
    }

    ////////////////
    // Property methods
    ////////////////
    
    public void setNullProperty(String name)
    {
        // Envelope-prefixed names remove the envelope field without the prefix; every other name
        // removes the property.
        if (isEnvelopeField(name))
        {
            _envelope.removeField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN));
        }
        else
        {
            _properties.removeField(name);
        }
    }
    
    public void setStringProperty(String name, String value) throws TransportEnvelopeException
    {
        // A null value removes the property instead of storing a null.
        if (value == null)
        {
            setNullProperty(name);
            return;
        }
        if (isEnvelopeField(name))
        {
            // The name passed to the envelope has the prefix stripped, the same as in getProperty,
            // so a value set here can be read back with the full prefixed name.
            _envelope.setStringField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), value);
        }
        else
        {
            _properties.setStringField(name, value);
        }
    }

    public void setByteArrayProperty(String name, byte[] value) throws TransportEnvelopeException
    {
        if (value == null)
        {
            setNullProperty(name);
            return;
        }
        if (isEnvelopeField(name))
        {
            _envelope.setByteArrayField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), value);
        }
        else
        {
            _properties.setByteArrayField(name, value);
        }
    }
    
    /**
     * Primitive setters have no null case; they only pick between the envelope and the properties
     * by the name prefix.
     */
    public void setBooleanProperty(String name, boolean value) throws TransportEnvelopeException
    {
        if (isEnvelopeField(name))
        {
            _envelope.setBooleanField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), value);
        }
        else
        {
            _properties.setBooleanField(name, value);
        }
    }

    public void setByteProperty(String name, byte byteVal) throws TransportEnvelopeException
    {
        if (isEnvelopeField(name))
        {
            _envelope.setByteField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), byteVal);
        }
        else
        {
            _properties.setByteField(name, byteVal);
        }
    }

    public void setShortProperty(String name, short short_) throws TransportEnvelopeException
    {
        if (isEnvelopeField(name))
        {
            _envelope.setShortField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), short_);
        }
        else
        {
            _properties.setShortField(name, short_);
        }
    }

    public void setIntProperty(String name, int int_) throws TransportEnvelopeException
    {
        if (isEnvelopeField(name))
        {
            _envelope.setIntField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), int_);
        }
        else
        {
            _properties.setIntField(name, int_);
        }
    }

    public void setLongProperty(String name, long long_) throws TransportEnvelopeException
    {
        if (isEnvelopeField(name))
        {
            _envelope.setLongField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), long_);
        }
        else
        {
            _properties.setLongField(name, long_);
        }
    }

    public void setFloatProperty(String name, float float_) throws TransportEnvelopeException
    {
        if (isEnvelopeField(name))
        {
            _envelope.setFloatField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), float_);
        }
        else
        {
            _properties.setFloatField(name, float_);
        }
    }

    public void setDoubleProperty(String name, double double_) throws TransportEnvelopeException
    {
        if (isEnvelopeField(name))
        {
            _envelope.setDoubleField(name.substring(WM_JMS_PROPERTY_PREFIX_LEN), double_);
        }
        else
        {
            _properties.setDoubleField(name, double_);
        }
    }
    
    /**
     * Case-sensitive match on the prefix; names that differ in case go to the user properties.
     */
    private boolean isEnvelopeField(final String name)
    {
        return name.startsWith(WM_JMS_PROPERTY_PREFIX);
    }
    
    ////////////////////////////////////
    // For TransportTextMessage
    ////////////////////////////////////

    public void setText(String value)
    {
         // With a single body field, that field must be a basic field. Null is stored as a null
         // value, not by removing the field.
         if (_bodyField != null)
         {
             if (value != null)
             {
                 ((TransportBasicField)_bodyField).setStringValue(value);             
             }
             else
             {
                 ((TransportBasicField)_bodyField).setNullValue();
             }
         }
         else
         {
             // With a struct body, the first field's name is reused, so parsed text keeps its
             // name; an empty struct gets a field named "text".
             TransportField field = _bodyStruct.getFirstField();
             final String fieldName = (field == null)?TEXT_BODY_FIELD_NAME:field.getName();
             if (value != null)
                 _bodyStruct.setStringField(fieldName, value);
             else
                 _bodyStruct.setNullField(fieldName);
         }
    }

    public String getText()
    {
        // Assumes the single body field, or the struct's first field, is a basic field. An empty
        // struct gives null.
        if (_bodyField != null)
        {
            return ((TransportBasicField)_bodyField).getStringValue();             
        }
        else
        {
            TransportField field1 = _bodyStruct.getFirstField();
            if (field1 == null)
                return null;
            return ((TransportBasicField)field1).getStringValue();
        }
    }

    ////////////////////////////////////
    // For TransportBytesMessage
    ////////////////////////////////////

    public void setBytesBody(byte[] value)
    {
         // With a single body field, that field must be a byte sequence.
         if (_bodyField != null)
         {
             ((TransportSequenceField)_bodyField).setByteArrayValue(value);
         }
         else
         {
             // With a struct body, writes to the first field's name, or "bytes" if the struct is
             // empty. This is how a body rebuilt from a raw copy of the input is overwritten.
             TransportField field = _bodyStruct.getFirstField();
             final String fieldName = (field == null)?BYTES_BODY_FIELD_NAME:field.getName();
             _bodyStruct.setByteArrayField(fieldName, value);
         }
    }

    public byte[] getBytesBody()
    {
        if (_bodyField != null)
        {
            return ((TransportSequenceField)_bodyField).getByteArrayValue();
        }
        else
        {
            // With a struct body, only the first field is read and it must be a sequence. An empty
            // struct gives null, and uncompress passes that result straight to the decompressor.
            TransportSequenceField sfield = (TransportSequenceField)_bodyStruct.getFirstField();
            if (sfield == null)
                return null;
            return sfield.getByteArrayValue();
        }
    }

    ////////////////////////////////////
    // For TransportObjectMessage
    ////////////////////////////////////

    public void setObjectBody(byte[] value)
    {
         // Same shape rules as setBytesBody, but an empty struct gets a field named "object", the
         // name getTransportMessageType uses to report the object type.
         if (_bodyField != null)
         {
             ((TransportSequenceField)_bodyField).setByteArrayValue(value);
         }
         else
         {
             TransportField field = _bodyStruct.getFirstField();
             final String fieldName = (field == null)?OBJECT_BODY_FIELD_NAME:field.getName();
             _bodyStruct.setByteArrayField(fieldName, value);
         }
    }

    /**
     * Reads the same way as getBytesBody; the bytes are returned as stored, without deserializing
     * them.
     */
    public byte[] getObjectBody()
    {
        if (_bodyField != null)
        {
            return ((TransportSequenceField)_bodyField).getByteArrayValue();
        }
        else
        {
            TransportSequenceField sfield = (TransportSequenceField)_bodyStruct.getFirstField();
            if (sfield == null)
                return null;
            return sfield.getByteArrayValue();
        }
    }

    ////////////////////////////////////
    // For TransportMapMessage & TransportStreamMessage
    ////////////////////////////////////

    public int getNumberOfFields()
    {
        // The map and stream accessors below all use the body struct and require it to be
        // non-null, so they do not apply to messages that use a single body field.
        return _bodyStruct.getNumberOfFields();
    }

    public boolean fieldExists(String fieldName)
    {
        return _bodyStruct.lookupField(fieldName) != null;
    }

    public Vector<String> getFieldNames()
    {
        return _bodyStruct.getFieldNames();
    }

    public Object getField(String fieldName)
    {
        return _bodyStruct.getField(fieldName);
    }

    /**
     * Positional read used by stream messages; the struct determines the position order.
     */
    public Object getField(int index)
    {
        return _bodyStruct.getField(index);
    }

    private String getStreamFieldName(int index)
    {
        String fieldName;
        
        // An index inside the current field count reuses that field's name, so setting it
        // overwrites that field. Any larger index gets a prefixed name; for example, with 2
        // fields, index 5 gives "_sf_5". Names are not checked for gaps.
        if (index < _bodyStruct.getNumberOfFields())
        {
            TransportField transportField = _bodyStruct.lookupField(index);
            fieldName = transportField.getName();
        }
        else
        {
            fieldName = STREAM_MESSAGE_FIELD_PREFIX + index;
        }
        return fieldName;
    }

    public void setBooleanField(String fieldName, boolean value)
    {
        _bodyStruct.setBooleanField(fieldName, value);
    }

    /**
     * Each indexed setter resolves its name through getStreamFieldName and then behaves like the
     * named setter.
     */
    public void setBooleanField(int index, boolean value)
    {
        _bodyStruct.setBooleanField(getStreamFieldName(index), value);
    }

    public void setByteField(String fieldName, byte value)
    {
        _bodyStruct.setByteField(fieldName, value);
    }

    public void setByteField(int index, byte value)
    {
        _bodyStruct.setByteField(getStreamFieldName(index), value);
    }

    public void setShortField(String fieldName, short value)
    {
        _bodyStruct.setShortField(fieldName, value);
    }

    public void setShortField(int index, short value)
    {
        _bodyStruct.setShortField(getStreamFieldName(index), value);
    }

    public void setIntField(String fieldName, int value)
    {
        _bodyStruct.setIntField(fieldName, value);
    }

    public void setIntField(int index, int value)
    {
        _bodyStruct.setIntField(getStreamFieldName(index), value);
    }

    public void setLongField(String fieldName, long value)
    {
        _bodyStruct.setLongField(fieldName, value);
    }

    public void setLongField(int index, long value)
    {
        _bodyStruct.setLongField(getStreamFieldName(index), value);
    }

    public void setFloatField(String fieldName, float value)
    {
        _bodyStruct.setFloatField(fieldName, value);
    }

    public void setFloatField(int index, float value)
    {
        _bodyStruct.setFloatField(getStreamFieldName(index), value);
    }

    public void setDoubleField(String fieldName, double value)
    {
        _bodyStruct.setDoubleField(fieldName, value);
    }

    public void setDoubleField(int index, double value)
    {
        _bodyStruct.setDoubleField(getStreamFieldName(index), value);
    }

    public void setCharField(String fieldName, char value)
    {
        _bodyStruct.setCharField(fieldName, value);
    }

    public void setCharField(int index, char value)
    {
        _bodyStruct.setCharField(getStreamFieldName(index), value);
    }

    /**
     * A null string is stored as a null field instead of removing the field, so the field still
     * exists and keeps its position.
     */
    public void setStringField(String fieldName, String value)
    {
        if (value != null)
        {
            _bodyStruct.setStringField(fieldName, value);
        }
        else
        {
            _bodyStruct.setNullField(fieldName);
        }
    }

    /**
     * The name is resolved separately in each branch; both calls give the same name because
     * nothing changes the struct in between.
     */
    public void setStringField(int index, String value)
    {
        if (value != null)
        {
            _bodyStruct.setStringField(getStreamFieldName(index), value);
        }
        else
        {
            _bodyStruct.setNullField(getStreamFieldName(index));
        }
    }

    /**
     * Null byte arrays follow the same rule as strings: the field is kept and its value is set to
     * null.
     */
    public void setByteArrayField(String fieldName, byte[] value)
    {
        if (value != null)
        {
            _bodyStruct.setByteArrayField(fieldName, value);
        }
        else
        {
            _bodyStruct.setNullField(fieldName);
        }
    }

    /**
     * Indexed form of the byte-array setter. It resolves the position through getStreamFieldName
     * and applies the same null rule.
     */
    public void setByteArrayField(int index, byte[] value)
    {
        if (value != null)
        {
            _bodyStruct.setByteArrayField(getStreamFieldName(index), value);
        }
        else
        {
            _bodyStruct.setNullField(getStreamFieldName(index));
        }
    }

}
