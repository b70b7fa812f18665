package com.talrero.jms.impl;

import com.talrero.jms.WmDestination;
import com.talrero.jms.WmMessage;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transport.TransportEnvelopeException;
import com.talrero.jms.transport.TransportFieldNotFoundException;
import com.talrero.jms.transport.TransportIncorrectTypeForEnvelopeField;
import com.talrero.jms.transport.TransportMessage;
import com.talrero.jms.transport.TransportReadOnlyEnvelopeField;
import com.talrero.jms.transport.TransportUnknownEnvelopeFieldException;
import com.talrero.jms.util.CompressionManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * Implementation of javax.jms.Message.
 */
public class WmMessageImpl implements WmMessage, Cloneable, Externalizable
{
	// External version for serialization
	private static final int MESSAGE_VERSION = 2;

	/**
	 * Property name categories returned by validatePropertyName().
	 */
	// Property names not falling in any of the categories below
	private static final int NC_USER_PROPERTY_NAME = 0;
	// Property names starting with JMS_WM
	private static final int NC_WM_SPECIFIC_PROPERTY_NAME = 1;
	// Property names starting with JMS_WM_env
	private static final int NC_WM_ENVELOPE_PROPERTY_NAME = 2;
	// Property names starting with JMS_ but NOT JMS_WM or JMS_WM_env
	private static final int NC_VENDOR_SPECIFIC_PROPERTY_NAME = 3;
	// Property names starting with JMSX, other than JMSXDeliveryCount
	private static final int NC_JMSX_PROPERTY_NAME = 4;
	// JMSXDeliveryCount
	private static final int NC_DELIVERY_COUNT = 5;
	
	// The message consumer that received this message.
	private WmMessageConsumerImpl _consumer;
	
	// The transaction ID
	private long _transactionID;

	// The JMS transport message (envelope and payload)
	protected TransportMessage _container;

	/**
	 * setReadOnly sets these three together. clearBody and clearProperties each reset only their
	 * own flag.
	 */
	protected boolean _msgReadOnly;
	protected boolean _readOnlyBody;
	protected boolean _readOnlyProperties;
	
	// True if message delivery count is > 1.
	protected boolean _redelivered;

	// The message sequence number.
	protected long _sequenceNumber;

	// The identities of the subscription(s) that will receive the message.
	protected int[] _subscriptionIDs;

	// Indicates if the message has been acknowledged.
	protected boolean _acknowledged;

	protected int _receiveCount;

	// Compression.
	protected boolean _compression;
	/**
	 * Passed to the CompressionManager unchanged unless setCompressionLevel is called.
	 */
	protected int _compressionLevel = -1;
	protected CompressionManager _compressionManager;

	// Header values set locally; they take precedence over the values in the transport message.
	protected javax.jms.Destination _destination;
	protected javax.jms.Destination _replyTo;
	protected String _messageId;
	protected Long _timestamp;
	protected Integer _deliveryMode;
	protected Long _expiration;
	protected Integer _priority;
	
	protected short[] _accessLabel;

	/**
	 * Type 1 falls to the default branch of createMessage, so a received copy is rebuilt as a
	 * plain WmMessageImpl.
	 */
	public WmMessageImpl()
	{
		_container = new TransportMessage(1);
	}

	/**
	 * Creates a WmMessageImpl from an existing transport message (envelope and payload).
	 *
	 * @param container Object containing envelope and payload.
	 */
	protected WmMessageImpl(TransportMessage container)
	{
		_container = container;
	}

	/**
	 *
	 * @param transportMsgType The transport message type
	 */
	protected WmMessageImpl(int transportMsgType)
	{
		_container = new TransportMessage(transportMsgType);
	}

	/**
	 *
	 * @param sourceMsg The message to copy
	 */
	protected WmMessageImpl(Message sourceMsg) throws JMSException
	{
		this(sourceMsg, 1);
	}

	/**
	 *
	 * @param sourceMsg The message to copy
	 * @param transportMsgType The transport message type
	 */
	protected WmMessageImpl(Message sourceMsg, int transportMsgType) throws JMSException
	{
		_container = new TransportMessage(transportMsgType);

		// Each optional header is read in its own try, so a foreign provider that throws for one
		// of them does not stop the copy.
		try
		{
			if (sourceMsg.getJMSType() != null)
			{			
				setJMSType(sourceMsg.getJMSType());
			}
		}
		catch (JMSException exc)
		{
			// Ignored.
		}
		String correlationID = null;
		byte[] correlationIDAsBytes = null;
		
		try
		{
			correlationID = sourceMsg.getJMSCorrelationID();
		}
		catch (JMSException exc)
		{
			// Ignored.
		}
		try
		{
			correlationIDAsBytes = sourceMsg.getJMSCorrelationIDAsBytes();
		}
		catch (JMSException exc)
		{
			// Ignored.
		}
		if (correlationID != null)
		{
			setJMSCorrelationID(correlationID);
		}
		// The byte form is applied after the string form and overwrites the same container field,
		// so when both are present the byte form wins.
		if (correlationIDAsBytes != null)
		{
			setJMSCorrelationIDAsBytes(correlationIDAsBytes);
		}
			
		// These will NOT be null.
		setJMSExpiration(sourceMsg.getJMSExpiration());
		setJMSRedelivered(sourceMsg.getJMSRedelivered());
		
		// A null reply-to fails instanceof and is not copied.
		if (sourceMsg.getJMSReplyTo() instanceof Destination)
		{
			setJMSReplyTo(sourceMsg.getJMSReplyTo());
		}
			
		// Copy JMSX group properties if they exist in the
		// source message
		if (sourceMsg.propertyExists("JMSXGroupId"))
		{
			setObjectProperty("JMSXGroupId", sourceMsg.getObjectProperty("JMSXGroupId"));
		}
		if (sourceMsg.propertyExists("JMSXGroupSeq"))
		{
			setObjectProperty("JMSXGroupSeq", sourceMsg.getObjectProperty("JMSXGroupSeq"));
		}

		Enumeration<String> sourceProps = sourceMsg.getPropertyNames();
		while (sourceProps.hasMoreElements())
		{
			// Copy each property, skipping JMSX properties the provider
			// does not support.

			String propName = sourceProps.nextElement();

			// The delivery count is not copied.
			if (propName.equals("JMSXDeliveryCount"))
			{
				// Skipping is required because setObjectProperty throws for JMSXDeliveryCount.
				continue;
			}

			// Does the provider support the property?
			if (propName.startsWith("JMSX"))
			{
				boolean found = false;
				// The supported list is fetched and scanned in full for every JMSX property of the
				// source.
				Enumeration supportedProperties = WmConnectionMetaDataImpl.getInstance().getJMSXPropertyNames();
				while (supportedProperties.hasMoreElements())
				{
					String jmsxPropertyName = (String) supportedProperties.nextElement();
					if (jmsxPropertyName.equals(propName))
					{
						found = true;
					}
				}

				// Property not supported by provider ignore it.
				if (!found)
				{
					// Names missing from the provider's JMSX list are dropped here instead of
					// being passed to setObjectProperty.
					continue;
				}
			}
			setObjectProperty(propName, sourceMsg.getObjectProperty(propName));
		}
	}

	/**
	 * The container is cloned and the header overrides and flags are copied. The access label
	 * array is shared. Consumer, transaction ID, subscription IDs, acknowledgement state and
	 * compression settings keep their defaults.
	 */
	protected WmMessageImpl(WmMessageImpl sourceMsg)
	{
		_container = (TransportMessage) sourceMsg._container.clone();

		_msgReadOnly = sourceMsg._msgReadOnly;
		_readOnlyBody = sourceMsg._readOnlyBody;
		_readOnlyProperties = sourceMsg._readOnlyProperties;
		_redelivered = sourceMsg._redelivered;
		_sequenceNumber = sourceMsg._sequenceNumber;
		_destination = sourceMsg._destination;
		_replyTo = sourceMsg._replyTo;
		_messageId = sourceMsg._messageId;
		_timestamp = sourceMsg._timestamp;
		_deliveryMode = sourceMsg._deliveryMode;
		_expiration = sourceMsg._expiration;
		_priority = sourceMsg._priority;
		_accessLabel = sourceMsg._accessLabel;
	}

	/**
	 * Internal method. Creates a JMS message from the given data.
	 * @param transportData A transport message serialized to a byte array.
	 * @param offset The offset in the array to begin reading from.
	 * @param length The length of the data to read.
	 * @return The derived JMS message.
	 * @throws JMSException Thrown internally
	 */
	public static WmMessageImpl createMessage(byte[] transportData, int offset, int length,
		int deliveryCount, long sequenceNumber, int[] subscriptionIDs) throws JMSException
	{
		WmMessageImpl msg = null;

		TransportMessage container = new TransportMessage(transportData, offset, length);
		// If the transport message was compressed, uncompress it.
		if (container.propertyExists("JMS_WM_COMPRESSED"))
		{
			// The flag is accepted as a Boolean or as a String. A String counts as true only for
			// "true", in any letter case. The flag is removed afterwards so it does not show among
			// the received properties.
			Object value = container.getProperty("JMS_WM_COMPRESSED");
			if ((value instanceof Boolean && (Boolean) value) ||
				(value instanceof String && Boolean.valueOf((String) value).booleanValue()))
			{
				container.uncompress();			
			}
			// Make sure we remove the property.
			container.setNullProperty("JMS_WM_COMPRESSED");
		}

		// Transport types 2 to 7 select the typed subclasses. Every other value, including the 1
		// used by the plain constructors, yields a plain WmMessageImpl.
		switch (container.getTransportMessageType())
		{
		case 2:
			msg = new WmBytesMessageImpl(container);
			break;
		case 3:
			msg = new WmTextMessageImpl(container);
			break;
		case 4:
			msg = new WmObjectMessageImpl(container);
			break;
		case 5:
			msg = new WmStreamMessageImpl(container);
			break;
		case 6:
			msg = new WmMapMessageImpl(container);
			break;
		case 7:
			msg = new WmFileMessageImpl(container);
			break;
		default:
			msg = new WmMessageImpl(container);
			break;
		}
		// Received messages start fully read-only. clearBody and clearProperties are the way back
		// to a writeable body or writeable properties.
		msg.setReadOnly(true);
		// A count of 1 is the first delivery, so only counts of 2 or more mark the message as
		// redelivered.
		msg._redelivered = deliveryCount > 1;
		msg._sequenceNumber = sequenceNumber;
		msg._subscriptionIDs = subscriptionIDs;
		try
		{
			// Written straight into the container because this class's setIntProperty rejects
			// JMSXDeliveryCount. An envelope failure here is dropped and the message is still
			// returned.
			msg._container.setIntProperty("JMSXDeliveryCount", deliveryCount);
		}
		catch (TransportEnvelopeException e)
		{
		}
		return msg;
	}

	/**
	 * Returns the JMSMessageID in String format.
	 * @return The JMSMessageID in String format
	 * @exception JMSException Thrown internally
	 */
	public String getJMSMessageID() throws JMSException
	{
		// A locally set value takes precedence over the container. setMessageID clears it so the
		// container value is seen again.
		if (_messageId != null)
		{
			return _messageId;
		}
		try
		{
			return _container.getJMSMessageID();
		}
		catch (TransportFieldNotFoundException e)
		{
			// Null when the container holds no message ID.
			return null;
		}
	}

	/**
	 * Sets the JMSMessageID in String format.
	 * @param id The JMSMessageID
	 * @exception JMSException Thrown internally
	 */
	public void setJMSMessageID(String id) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setJMSMessageID(): MessageID = '" + id + "'");
		}

		_messageId = id;

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSMessageID()");
		}
	}

	/**
	 * Gets the JMSTimestamp.
	 * @return The JMSTimestamp
	 * @exception JMSException Thrown internally
	 */
	public long getJMSTimestamp() throws JMSException
	{
		if (_timestamp != null)
		{
			return _timestamp.longValue();
		}
		return _container.getJMSTimestamp();
	}

	/**
	 * Sets the JMSTimestamp.
	 * @param timestamp The JMSTimestamp
	 * @exception JMSException Thrown internally
	 */
	public void setJMSTimestamp(long timestamp) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();
		if (logApi)
		{
			Log.logApi("---> Message.setJMSTimestamp(): Timestamp = " + timestamp);
		}

		_timestamp = Long.valueOf(timestamp);

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSTimestamp()");
		}
	}

	/**
	 * Gets the correlation ID as an array of bytes for the message. The use of a byte[] value for JMSCorrelationID is non-portable.
	 * @return The array of bytes containing a message correlation ID
	 * @exception JMSException Thrown internally
	 */
	public byte[] getJMSCorrelationIDAsBytes() throws JMSException
	{
		String corrId = getJMSCorrelationID();
		if (corrId == null)
		{
			return null;
		}
		// Uses the platform default charset, as does the setter, so bytes round-trip only when
		// that charset maps them one to one.
		return corrId.getBytes();
	}

	/**
	 * Sets the correlation ID as an array of bytes for the message. The use of a byte[] value for JMSCorrelationID is non-portable.
	 * @param correlationID The array of bytes containing a message correlation ID
	 * @exception JMSException Thrown internally
	 */
	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();
		if (logApi)
		{
			Log.logApi("---> Message.setJMSCorrelationIDAsBytes()");
		}

		if (correlationID != null)
		{
			// Passing null clears the correlation ID in the container.
			_container.setJMSCorrelationID(new String(correlationID));
		}
		else
		{
			_container.setJMSCorrelationID(null);
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSCorrelationIDAsBytes()");
		}
	}

	/**
	 * Sets the correlation ID for the message.
	 * @param correlationID The message correlation ID
	 * @exception JMSException Thrown internally
	 */
	public void setJMSCorrelationID(String correlationID) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setJMSCorrelationID(): " +
				", id = '" + correlationID + "'");
		}

		_container.setJMSCorrelationID(correlationID);

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSCorrelationID()");
		}
	}

	/**
	 * Gets the correlation ID for the message.
	 * @return The message correlation ID
	 * @exception JMSException Thrown internally
	 */
	public String getJMSCorrelationID() throws JMSException
	{
		try
		{
			return _container.getJMSCorrelationID();
		}
		catch (TransportFieldNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Gets the Destination object to which a reply to this message should be sent.
	 * @return The Destination to which a reply is to be set
	 * @exception JMSException Thrown internally
	 */
	public javax.jms.Destination getJMSReplyTo() throws JMSException
	{
		if (_replyTo != null)
		{
			return _replyTo;
		}
		try
		{
			// A queue reply-to is stored as a name plus a destination string. The name is applied
			// to the destination parsed from that string.
			String replyTo = _container.getReplyTo();
			if (replyTo != null)
			{
				String replyToDestination = _container.getReplyToDestination();
				WmDestination destination = WmQueueImpl.readDestination(replyToDestination);
				destination.setName(replyTo);
				return destination;
			}
		}
		catch (TransportFieldNotFoundException e)
		{
		}
		// Without a stored queue name, the destination string alone is parsed as a topic. This
		// path is also taken when the queue lookup reports a missing field.
		try
		{
			String replyTo = _container.getReplyToDestination();
			if (replyTo == null)
			{
				return null;
			}
			return WmTopicImpl.readDestination(replyTo);
		}
		catch (TransportFieldNotFoundException e)
		{
		}
		return null;
	}

	/**
	 * Sets the Destination object to which a reply to this message should be sent.
	 * @param replyTo The Destination to which a reply is to be set
	 * @exception JMSException Thrown internally
	 */
	public void setJMSReplyTo(javax.jms.Destination replyTo) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setJMSReplyTo()");
		}

		// Provider queues and topics are written into the container and clear the local value. Any
		// other Destination is held only in _replyTo.
		if (replyTo instanceof WmQueueImpl)
		{
			String replyToString = ((WmQueueImpl) replyTo).getName();
			_container.setReplyTo(replyToString);
			String replyToDestination = ((WmQueueImpl) replyTo).writeDestination();
			_container.setReplyToDestination(replyToDestination);
			_replyTo = null;
		}
		else if (replyTo instanceof WmTopicImpl)
		{
			String replyToDestination = ((WmTopicImpl) replyTo).writeDestination();
			_container.setReplyTo(null);
			_container.setReplyToDestination(replyToDestination);
			_replyTo = null;
		}
		else
		{
			_container.setReplyTo(null);
			_container.setReplyToDestination(null);
			_replyTo = replyTo;
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSReplyTo()");
		}
	}

	/**
	 * Gets the Destination object for the message. (i.e., the Destination to which the message is to be sent)
	 * @return The Destination for this message
	 * @exception JMSException Thrown internally
	 */
	public javax.jms.Destination getJMSDestination() throws JMSException
	{
		try
		{
			if (_destination != null)
			{
				return _destination;
			}
			return WmDestinationImpl.readDestination(_container.getJMSDestination());
		}
		catch (TransportFieldNotFoundException e)
		{
			// Fallback when no destination string is stored. A destination ID yields "jmsqueue:/"
			// plus the ID, for example "jmsqueue:/Q1" for ID "Q1"; otherwise the transport type
			// name yields "jmstopic:/" plus that name. With neither present, the result is null.
			String destId = _container.getDestinationId();
			String typeName = _container.getTransportTypeName();
			if (destId != null || typeName != null)
			{
				StringBuffer destString = new StringBuffer();
				if (destId != null)
				{
					destString.append("jmsqueue");
					destString.append(":/");
					destString.append(destId);
				}
				else
				{
					destString.append("jmstopic");
					destString.append(":/");
					destString.append(_container.getTransportTypeName());
				}
				return WmDestinationImpl.readDestination(destString.toString());
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Sets the Destination object for this message.
	 * @param destination The Destination for this message
	 * @exception JMSException Thrown internally
	 */
	public void setJMSDestination(javax.jms.Destination destination) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setJMSDestination()");
		}

		_destination = destination;

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSDestination()");
		}
	}

	/**
	 * Gets the delivery mode of the message (PERSISTENT or NON_PERSISTENT)
	 * @return The delivery mode, either DeliveryMode.PERSISTENT or
	 *   DeliveryMode.NON_PERSISTENT
	 * @exception JMSException Thrown internally
	 */
	public int getJMSDeliveryMode() throws JMSException
	{
		try
		{
			if (_deliveryMode != null)
			{
				return _deliveryMode.intValue();
			}
			return _container.getJMSDeliveryMode();
		}
		catch (TransportFieldNotFoundException exc)
		{
			// Default to persistent.
			return DeliveryMode.PERSISTENT;
		}
	}

	/**
	 * Sets the delivery mode for this message (PERSISTENT or NON_PERSISTENT)
	 * @param deliveryMode The message's delivery mode, either
	 *   DeliveryMode.PERSISTENT or DeliveryMode.NON_PERSISTENT
	 * @exception JMSException Thrown internally
	 */
	public void setJMSDeliveryMode(int deliveryMode) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setJMSDeliveryMode(): DeliveryMode = " + WmMessageProducerImpl.deliveryModeToString(deliveryMode));
		}

		// Only the two JMS constants are accepted. Any other value, such as 0, throws and leaves
		// the previous mode in place.
		if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT)
		{
			throw new JMSException(
				JMSResources.getMessage("10", "1014", new Object[] {Integer.valueOf(deliveryMode)}));
		}
		_deliveryMode = Integer.valueOf(deliveryMode);

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSDeliveryMode()");
		}
	}

	/**
	 * Indicates whether the message has been redelivered to the receiver.
	 * @return True if the mesasage has been redelivered, false otherwise
	 * @exception JMSException Thrown internally
	 */
	public boolean getJMSRedelivered() throws JMSException
	{
		// Set from the delivery count on receipt. The setter is used when copying a foreign
		// message.
		return _redelivered;
	}

	/**
	 * Indicates whether the message has been redelivered to the receiver.
	 * @param redelivered True if the mesasage has been redelivered, false otherwise
	 * @exception JMSException Thrown internally
	 */
	public void setJMSRedelivered(boolean redelivered) throws JMSException
	{
		_redelivered = redelivered;
	}

	/**
	 * Identifies the message type.
	 * @return The message type
	 * @exception JMSException Thrown internally
	 */
	public String getJMSType() throws JMSException
	{
		try
		{
			return _container.getJMSType();
		}
		catch (TransportFieldNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Identifies the message type.
	 * @param type The message type
	 * @exception JMSException Thrown internally
	 */
	public void setJMSType(String type) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setJMSType(): " +
				"Type = '" + type + "'");
		}

		_container.setJMSType(type);

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSType()");
		}
	}

	/**
	 * The message's expiration as a long value.
	 * @return The message's expiration
	 * @exception JMSException Thrown internally
	 */
	public long getJMSExpiration() throws JMSException
	{
		if (_expiration != null)
		{
			return _expiration.longValue();
		}
		return _container.getJMSExpiration();
	}

	/**
	 * The message's expiration as a long value.
	 * @param expiration The message's expiration
	 * @exception JMSException Thrown internally
	 */
	public void setJMSExpiration(long expiration) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();
		
		if (logApi)
		{
			Log.logApi("---> Message.setJMSExpiration(): Expiration = " + expiration);
		}

		_expiration = Long.valueOf(expiration);

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSExpiration()");
		}
	}

	/**
	 * Returns the priority of the message.
	 * @return The message priority
	 * @exception JMSException Thrown internally
	 */
	public int getJMSPriority() throws JMSException
	{
		if (_priority != null)
		{
			return _priority.intValue();
		}
		return _container.getJMSPriority();
	}

	/**
	 * Sets the priority of the message.
	 * @param priority The messages priority
	 * @exception JMSException Thrown internally
	 */
	public void setJMSPriority(int priority) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setJMSPriority(): Priority = " + priority);
		}

		_priority = Integer.valueOf(priority);

		if (logApi)
		{
			Log.logApi("<--- Message.setJMSPriority()");
		}
	}

	/**
	 * Clears the properties from the message.
	 * @exception JMSException Thrown internally
	 */
	public void clearProperties() throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.clearProperties()");
		}

		_container.clearProperties();

		// Only the properties flag is reset; the body keeps its read-only state.
		setReadOnlyProperties(false);

		if (logApi)
		{
			Log.logApi("<--- Message.clearProperties()");
		}
	}

	/**
	 * Checks for the existence of a property.
	 * @param name The name of the property
	 * @return True if the property exists
	 * @exception JMSException Thrown internally
	 */
	public boolean propertyExists(String name) throws JMSException
	{
		return _container.propertyExists(name);
	}

	/**
	 * Gets a boolean property value.
	 * @param name The name of the property
	 * @return The boolean property value
	 * @exception JMSException Thrown internally
	 */
	public boolean getBooleanProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		// Vendor-specific JMS_ names and the delivery count cannot be read as boolean.
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			value = _container.getProperty(name);
			break;

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "Boolean"
				}));
		}
		// A missing property reads as false. A String converts with Boolean.valueOf, so only
		// "true" in any letter case gives true.
		if (value == null)
		{
			return false;
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String)
		{
			return Boolean.valueOf((String) value).booleanValue();
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "Boolean"
			}));
	}

	/**
	 * Gets a byte property value.
	 * @param name The name of the property
	 * @return The byte property value
	 * @exception JMSException Thrown internally
	 */
	public byte getByteProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		// Only user, envelope and JMSX names can be read as byte. JMS_WM names can be read only as
		// boolean, String or Object.
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			value = _container.getProperty(name);
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "Byte"
				}));
		}
		// A missing property behaves like parsing null and throws NumberFormatException, as the
		// JMS conversion rules require. The other numeric getters do the same.
		if (value == null)
		{
			return Byte.valueOf(null).byteValue();
		}
		if (value instanceof Byte)
		{
			return ((Byte) value).byteValue();
		}
		if (value instanceof String)
		{
			return Byte.parseByte((String) value);
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "Byte"
			}));
	}

	/**
	 * Gets a short property value.
	 * @param name The name of the property
	 * @return The short property value
	 * @exception JMSException Thrown internally
	 */
	public short getShortProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			value = _container.getProperty(name);
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "Short"
				}));
		}
		if (value == null)
		{
			return Short.parseShort(null);
		}
		if (value instanceof Short)
		{
			return ((Short) value).shortValue();
		}
		// Widening follows the JMS conversion rules: a byte reads as a short, and so on up to
		// long. Wider and floating types fail with MessageFormatException.
		if (value instanceof Byte)
		{
			return ((Byte) value).shortValue();
		}
		if (value instanceof String)
		{
			return Short.parseShort((String) value);
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "Short"
			}));
	}

	/**
	 * Gets an int property value.
	 * @param name The name of the property
	 * @return The int property value
	 * @exception JMSException Thrown internally
	 */
	public int getIntProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
		// The delivery count can be read as int or long, as well as String and Object.
		case NC_DELIVERY_COUNT:
			value = _container.getProperty(name);
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "Integer"
				}));
		}
		if (value == null)
		{
			return Integer.parseInt(null);
		}
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		if (value instanceof Byte)
		{
			return ((Byte) value).intValue();
		}
		if (value instanceof Short)
		{
			return ((Short) value).intValue();
		}
		if (value instanceof String)
		{
			return Integer.parseInt((String) value);
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "Integer"
			}));
	}

	/**
	 * Gets a long property value.
	 * @param name The name of the property
	 * @return The long property value
	 * @exception JMSException Thrown internally
	 */
	public long getLongProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			value = _container.getProperty(name);
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "Long"
				}));
		}
		if (value == null)
		{
			return Long.parseLong(null);
		}
		if (value instanceof Long)
		{
			return ((Long) value).longValue();
		}
		if (value instanceof Integer)
		{
			return ((Integer) value).longValue();
		}
		if (value instanceof Byte)
		{
			return ((Byte) value).longValue();
		}
		if (value instanceof Short)
		{
			return ((Short) value).longValue();
		}
		if (value instanceof String)
		{
			return Long.parseLong((String) value);
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "Long"
			}));
	}

	/**
	 * Gets a Float property value.
	 * @param name The name of the property
	 * @return The float property value
	 * @exception JMSException Thrown internally
	 */
	public float getFloatProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			value = _container.getProperty(name);
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "Float"
				}));
		}
		if (value == null)
		{
			return Float.parseFloat(null);
		}
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		if (value instanceof String)
		{
			return Float.parseFloat((String) value);
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "Float"
			}));
	}

	/**
	 * Gets a double property value.
	 * @param name The name of the property
	 * @return The double property value
	 * @exception JMSException Thrown internally
	 */
	public double getDoubleProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			value = _container.getProperty(name);
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "Double"
				}));
		}
		if (value == null)
		{
			return Double.parseDouble(null);
		}
		if (value instanceof Double)
		{
			return ((Double) value).doubleValue();
		}
		if (value instanceof Float)
		{
			// A float widens to a double; no integer type converts to double.
			return ((Float) value).floatValue();
		}
		if (value instanceof String)
		{
			return Double.parseDouble((String) value);
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "Double"
			}));
	}

	/**
	 * Gets a String property value.
	 * @param name The name of the property
	 * @return The String property value
	 * @exception JMSException Thrown internally
	 */
	public String getStringProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			value = _container.getProperty(name);
			break;

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "String"
				}));
		}
		// A missing property reads as null here rather than throwing.
		if (value == null)
		{
			return null;
		}
		if (value instanceof String)
		{
			return (String) value;
		}
		if (value instanceof Boolean)
		{
			return value.toString();
		}
		if (value instanceof Byte)
		{
			return value.toString();
		}
		if (value instanceof Short)
		{
			return value.toString();
		}
		if (value instanceof Integer)
		{
			return value.toString();
		}
		if (value instanceof Long)
		{
			return value.toString();
		}
		if (value instanceof Float)
		{
			return value.toString();
		}
		if (value instanceof Double)
		{
			return value.toString();
		}
		if (value instanceof Character)
		{
			return value.toString();
		}
		throw new MessageFormatException(
			JMSResources.getMessage(
				"10",
				"1002",
				new String[] {name, "String"
			}));
	}

	/**
	 * Gets an Object property value.
	 * @param name The name of the property
	 * @return The Object property value
	 * @exception JMSException Thrown internally
	 */
	public Object getObjectProperty(String name) throws JMSException
	{
		Object value = null;
		int propertyCategory = validatePropertyName(name, true);
		// Vendor-specific names throw. Every other category returns the raw stored value, or null
		// when absent.
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
		case NC_DELIVERY_COUNT:
			value = _container.getProperty(name);
			break;

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1012",
					new String[] {name, "String"
				}));
		}
		return value;
	}

	/**
	 * Gets an enumeration of all property names.
	 * @return An Enumertion of property names
	 * @exception JMSException Thrown internally
	 */
	public Enumeration<String> getPropertyNames() throws JMSException
	{
		return _container.getPropertyNames();
	}

	/**
	 * Sets a boolean property
	 * @param name The name of the property
	 * @param value The boolean property value
	 * @exception JMSException Thrown internally
	 */
	public void setBooleanProperty(String name, boolean value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setBooleanProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		// The write check runs before name validation, so a read-only message reports "not
		// writeable" even for an invalid name.
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		// Vendor-specific JMS_ names are accepted and dropped. The delivery count always throws.
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setBooleanProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setBooleanProperty()");
		}
	}

	/**
	 * Sets a byte property
	 * @param name The name of the property
	 * @param value The byte property value
	 * @exception JMSException Thrown internally
	 */
	public void setByteProperty(String name, byte value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setByteProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setByteProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		// JMS_WM names can be set only through setBooleanProperty and setStringProperty; the
		// numeric setters reject them.
		case NC_WM_SPECIFIC_PROPERTY_NAME:
			throw new MessageFormatException(
				JMSResources.getMessage(
					"10",
					"1003",
					new String[] {name, "Byte"
				}));

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setByteProperty()");
		}
	}

	/**
	 * Sets a short property
	 * @param name The name of the property
	 * @param value The short property value
	 * @exception JMSException Thrown internally
	 */
	public void setShortProperty(String name, short value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setShortProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setShortProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
			throw new MessageFormatException(
				JMSResources.getMessage(
					"10",
					"1003",
					new String[] {name, "Short"
				}));

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setShortProperty()");
		}
	}

	/**
	 * Sets an int property
	 * @param name The name of the property
	 * @param value The int property value
	 * @exception JMSException Thrown internally
	 */
	public void setIntProperty(String name, int value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setIntProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setIntProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
			throw new MessageFormatException(
				JMSResources.getMessage(
					"10",
					"1003",
					new String[] {name, "Integer"
				}));

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setIntProperty()");
		}
	}

	/**
	 * Sets a long property
	 * @param name The name of the property
	 * @param value The long property value
	 * @exception JMSException Thrown internally
	 */
	public void setLongProperty(String name, long value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setLongProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setLongProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
			throw new MessageFormatException(
				JMSResources.getMessage(
					"10",
					"1003",
					new String[] {name, "Long"
				}));

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setLongProperty()");
		}
	}

	/**
	 * Sets a Float property
	 * @param name The name of the property
	 * @param value The float property value
	 * @exception JMSException Thrown internally
	 */
	public void setFloatProperty(String name, float value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setFloatProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setFloatProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
			throw new MessageFormatException(
				JMSResources.getMessage(
					"10",
					"1003",
					new String[] {name, "Float"
				}));

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setFloatProperty()");
		}
	}

	/**
	 * Sets a Double property
	 * @param name The name of the property
	 * @param value The double property value
	 * @exception JMSException Thrown internally
	 */
	public void setDoubleProperty(String name, double value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setDoubleProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setDoubleProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
			throw new MessageFormatException(
				JMSResources.getMessage(
					"10",
					"1003",
					new String[] {name, "Double"
				}));

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setDoubleProperty()");
		}
	}

	/**
	 * Sets a String property
	 * @param name The name of the property
	 * @param value The String property value
	 * @exception JMSException Thrown internally
	 */
	public void setStringProperty(String name, String value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.setStringProperty(): " +
				" name = '" + name + "'" +
				", value = " + value);
		}
			
		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_SPECIFIC_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			try
			{
				_container.setStringProperty(name, value);
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			break;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setStringProperty()");
		}
	}

	/**
	 * Sets a property value with the given Object value.
	 * @param name The name of the property
	 * @param value The Object property value
	 * @exception JMSException Thrown internally
	 */
	public void setObjectProperty(String name, Object value) throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi(new StringBuilder().append("---> Message.setObjectProperty(): ").append(
				" name = '").append(name).append("'").append(
				", value = ").append(value != null ? value.toString() : "").toString());
		}

		checkMessagePropertiesWriteStatus();
		int propertyCategory = validatePropertyName(name, false);
		switch (propertyCategory)
		{
		case NC_USER_PROPERTY_NAME:
		case NC_WM_ENVELOPE_PROPERTY_NAME:
		case NC_JMSX_PROPERTY_NAME:
			// Envelope names require a value. Null is allowed for user and JMSX names and is
			// stored as a null property.
			if (propertyCategory == NC_WM_ENVELOPE_PROPERTY_NAME && value == null)
			{
				throw new MessageFormatException(
					JMSResources.getMessage(
						"10",
						"1004", name));
			}
			try
			{
				if (value == null)
				{
					_container.setNullProperty(name);
				}
				else if (value instanceof Boolean)
				{
					_container.setBooleanProperty(name, ((Boolean) value).booleanValue());
				}
				else if (value instanceof Byte)
				{
					_container.setByteProperty(name, ((Byte) value).byteValue());
				}
				else if (value instanceof Short)
				{
					_container.setShortProperty(name, ((Short) value).shortValue());
				}
				else if (value instanceof Integer)
				{
					_container.setIntProperty(name, ((Integer) value).intValue());
				}
				else if (value instanceof Long)
				{
					_container.setLongProperty(name, ((Long) value).longValue());
				}
				else if (value instanceof Float)
				{
					_container.setFloatProperty(name, ((Float) value).floatValue());
				}
				else if (value instanceof Double)
				{
					_container.setDoubleProperty(name, ((Double) value).doubleValue());
				}
				else if (value instanceof String)
				{
					_container.setStringProperty(name, (String) value);
				}
				else
				{
					// Values that are not JMS primitive wrappers or String are rejected, for
					// example Character or a byte array.
					throw new MessageFormatException(
						JMSResources.getMessage(
							"10",
							"1005", name));
				}
			}
			catch (TransportEnvelopeException exc)
			{
				throw envelopeExceptionToJmsException(exc);
			}
			break;

		case NC_WM_SPECIFIC_PROPERTY_NAME:
			throw new MessageFormatException(
				JMSResources.getMessage(
					"10",
					"1003",
					new String[] {name, "Object"
				}));

		case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
			// Ignore.
			return;

		case NC_DELIVERY_COUNT:
			throw new JMSException(
				JMSResources.getMessage("10", "1013"));
		}

		if (logApi)
		{
			Log.logApi("<--- Message.setObjectProperty()");
		}
	}

	/**
	 * Acknowledges this message. The client for this message's session will automatically acknwledge all unacknowledged messages in the session.
	 * @exception JMSException Thrown internally
	 * @see javax.jms.Message#acknowledge()
	 */
	public void acknowledge() throws JMSException
	{
		// Does nothing when no consumer is set. Otherwise the whole session is acknowledged, not
		// just this message.
		if (_consumer != null)
		{
			boolean logApi = Log.isApiLoggable();

			if (logApi)
			{
				Log.logApi("---> Message.acknowledge()");
			}

			// Acknowledges all unacknowledged messages of the session.
			((WmSessionImpl) _consumer.getSession()).sessionAcknowledge();

			if (logApi)
			{
				Log.logApi("<--- Message.acknowledge()");
			}
		}
	}

	/**
	 * Clears out the message body.
	 * @exception JMSException Thrown internally
	 */
	public void clearBody() throws JMSException
	{
		boolean logApi = Log.isApiLoggable();

		if (logApi)
		{
			Log.logApi("---> Message.clearBody()");
		}

		_container.clearBody();
		// Only the body flag is reset; the properties stay read-only on a received message.
		setReadOnlyBody(false);

		if (logApi)
		{
			Log.logApi("<--- Message.clearBody()");
		}
	}

	/**
	 * Explicitly acknowledges this message through its consumer.
	 * @exception JMSException Internal error
	 */
	public void explicitAcknowledge() throws JMSException
	{
		if (_consumer != null)
		{
			boolean logApi = Log.isApiLoggable();

			if (logApi)
			{
				Log.logApi("---> Message.explicitAcknowledge()");
			}

			// Unlike acknowledge, only this message is passed to the consumer.
			_consumer.explicitClientAcknowledge(this);

			if (logApi)
			{
				Log.logApi("<--- Message.explicitAcknowledge()");
			}
		}
	}

	/**
	 * Negative acknowledges this message through its consumer.
	 * @exception JMSException Internal error
	 */
	public void negativeAcknowledge() throws JMSException
	{
		if (_consumer != null)
		{
			_consumer.negativeClientAcknowledge(this);
		}
	}

	/**
	 * Gets the size of the message.
	 * @return The size of the message
	 * @exception JMSException Thrown internally
	 */
	public int getSize() throws JMSException
	{
		// Runs prepareMsgForTransport first; the compression settings are not applied here.
		return getTransportDataLength();
	}

	/**
	 * Sets whether the message should be compressed or not.
	 *
	 * @param compress True to compress, false for no compression
	 * @throws javax.jms.JMSException
	 */
	public void setCompression(boolean compress) throws JMSException
	{
		_compression = compress;
	}

	/**
	 * Gets whether the message should be compressed.
	 *
	 * @return True if the message is compressed, false otherwise
	 * @throws javax.jms.JMSException
	 */
	public boolean getCompression() throws JMSException
	{
		return _compression;
	}

	/**
	 * Sets the compression level. Default is -1.
	 *
	 * @param level Compression level
	 * @throws javax.jms.JMSException
	 */
	public void setCompressionLevel(int level) throws JMSException
	{
		// Passed unchecked to the CompressionManager on every compressed getTransportData.
		_compressionLevel = level;
	}

	/**
	 * Gets the compression level as set by the user.
	 *
	 * @return Compression level
	 * @throws javax.jms.JMSException
	 */
	public int getCompressionLevel() throws JMSException
	{
		return _compressionLevel;
	}

	/**
	 * Gets the compression ratio of the last compression.
	 * If 0 is returned then no compression has been performed.
	 *
	 * @return Compression ratio.
	 * @throws javax.jms.JMSException
	 */
	public int getCompressionRatio() throws JMSException
	{
		// Stays 0 until getTransportData has compressed once, because the manager is created
		// there.
		if (_compressionManager != null)
		{
			return _compressionManager.getCompressionRatio();
		}
		return 0;
	}

	public short[] getAccessLabel() throws JMSException
	{
		return _container.getAccessLabel();
	}

	public void setAccessLabel(short labels[]) throws JMSException
	{

		// Every entry is checked before anything is stored, so a rejected array such as {3, -1}
		// leaves the label unchanged.
		for (int i = 0; i < labels.length; i++)
		{
			if (labels[i] < 0)
			{
				throw new JMSException(JMSResources.getMessage("10", "6059"));
			}
		}

		_container.setAccessLabel(labels);
	}

	public String getUUID() throws JMSException
	{
		return _container.getUUID();
	}

	public void setUUID(String uuid) throws JMSException
	{
		_container.setUUID(uuid);
	}

	public String getPreAcknowledgement() throws JMSException
	{
		return _container.getPreAcknowledgement();
	}

	public void setPreAcknowledgement(String preack) throws JMSException
	{
		// Mark the message as pre-acknowledged
		setPreAcked(true);
		_container.setPreAcknowledgement(preack);
	}

	Boolean _preAcked = false;

	public boolean isPreAcked()
	{
		return _preAcked;
	}
	
	private void setPreAcked(boolean preAcked)
	{
		this._preAcked = preAcked;
	}

	// JMS Message ID hint
	private String _oldmsgid = null;
	/**
	 * Eight zeros, so xdump pads offsets to eight hex digits.
	 */
	private static final String OFFSET_ZEROES = "00000000";

	public void setJMSMessageIDHint(String msg) throws JMSException
	{

		// The hint must be non-null and start with "ID:", for example "ID:abc". Anything else
		// throws and keeps the previous hint.
		if (msg == null)
		{
			throw new JMSException("JMS Message ID Hint cannot be null");
		}
		else if (msg.startsWith("ID:"))
		{
			_oldmsgid = msg;
		}
		else
		{
			throw new JMSException("JMS Message ID Hint does not start with 'ID:'");
		}
	}

	public String getJMSMessageIDHint()
	{
		return _oldmsgid;
	}

 
	// Custom externalizable methods used when reading and writing objects to streams.
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Subclasses flush their body into the container here, so the bytes written below are
		// current.
		prepareMsgForTransport();

		// The container's own data is written, not this.getTransportData, so compression is never
		// applied to the serialized form.
		byte[] byteArray = _container.getTransportData();

		// Stream layout: labelled "version", "dataLength" and "data" entries, then
		// "numberOfAttributes" and that many label/value pairs. readExternal reads the first four
		// entries in exactly this order.
		out.writeObject("version");
		out.writeInt(MESSAGE_VERSION);

		out.writeObject("dataLength");
		out.writeInt(byteArray.length);

		out.writeObject("data");
		out.writeObject(byteArray);

		// This count must match the pairs written below. A new attribute needs an increment here,
		// a write below and a branch in readExternal.
		int nAttributes = 0;
		if (_deliveryMode != null)
		{
			nAttributes++;
		}
		if (_destination != null)
		{
			nAttributes++;
		}
		if (_expiration != null)
		{
			nAttributes++;
		}
		if (_messageId != null)
		{
			nAttributes++;
		}
		if (_priority != null)
		{
			nAttributes++;
		}
		// Written only when true; a message read back without it keeps the field's initial false.
		if (_preAcked )
		{
			nAttributes++;
		}
		out.writeObject("numberOfAttributes");
		out.writeInt(nAttributes);
		if (_deliveryMode != null)
		{
			out.writeObject("deliveryMode");
			out.writeObject(_deliveryMode);
		}
		if (_destination != null)
		{
			out.writeObject("destination");
			out.writeObject(_destination);
		}
		if (_expiration != null)
		{
			out.writeObject("expiration");
			out.writeObject(_expiration);
		}
		if (_messageId != null)
		{
			out.writeObject("messageID");
			out.writeObject(_messageId);
		}
		if (_priority != null)
		{
			out.writeObject("priority");
			out.writeObject(_priority);
		}
		if (_preAcked)
		{
			out.writeObject("preAcked");
			out.writeObject(_preAcked);
		}
	}

	/**
	 * @see java.io.Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		String label = (String) in.readObject();
		int version = in.readInt();

		if (!label.equals("version"))
		{
			throw new IOException(JMSResources.getMessage("10", "1007"));
		}
		// Only MESSAGE_VERSION streams are accepted. Any other version throws before the payload
		// is read.
		if (label.equals("version") && version != MESSAGE_VERSION)
		{
			throw new IOException(
				JMSResources.getMessage(
					"10",
					"1008",
					new Object[] {Integer.valueOf(MESSAGE_VERSION), Integer.valueOf(version)
				}));
		}

		byte[] data = null;

		// Data length label and value
		in.readObject();
		// The length is read and dropped, because the byte array carries its own length.
		in.readInt();

		// Data label and value
		in.readObject();
		data = (byte[]) in.readObject();

		// Attribute count label and value
		in.readObject();
		int nAttributes = in.readInt();

		// Attributes are matched by label, so their order in the stream does not matter.
		for (int i = 0; i < nAttributes; i++)
		{
			label = (String) in.readObject();
			if (label.equals("dataLength"))
			{
				in.readInt();
			}
			else if (label.equals("deliveryMode"))
			{
				_deliveryMode = (Integer) in.readObject();
			}
			else if (label.equals("destination"))
			{
				_destination = (Destination) in.readObject();
			}
			else if (label.equals("expiration"))
			{
				_expiration = (Long) in.readObject();
			}
			else if (label.equals("messageID"))
			{
				_messageId = (String) in.readObject();
			}
			else if (label.equals("priority"))
			{
				_priority = (Integer) in.readObject();
			}
			else if (label.equals("preAcked"))
			{
				_preAcked = (Boolean) in.readObject();
			}

		}

		if (data == null)
		{
			throw new IOException(
				JMSResources.getMessage(
					"10",
					"1009"));
		}

		try
		{
			// Replaces the container built by the no-arg constructor with one parsed from the
			// stored bytes.
			_container = new TransportMessage(data, 0, data.length);
		}
		catch (JMSException exc)
		{
			throw new IOException(exc.getMessage());
		}
	}

	protected void setDestination(WmDestinationImpl destination) throws JMSException
	{
		// Clearing the local override lets the container value show through getJMSDestination. The
		// setters below follow the same pattern for their headers.
		_destination = null;
		_container.setJMSDestination(destination.writeDestination());
	}

	protected void setMessageID(String id)
	{
		_messageId = null;
		_container.setJMSMessageID(id);
	}

	protected void setTimestamp(long timestamp)
	{
		_timestamp = null;
		_container.setJMSTimestamp(timestamp);
	}

	protected void setDeliveryMode(int deliveryMode)
	{
		_deliveryMode = null;
		_container.setJMSDeliveryMode(deliveryMode);
	}

	protected void setExpiration(long expiration)
	{
		_expiration = null;
		_container.setJMSExpiration(expiration);
	}

	protected void setPriority(int priority)
	{
		_priority = null;
		_container.setJMSPriority(priority);
	}

	public WmMessageConsumerImpl getConsumer()
	{
		return _consumer;
	}
	
	protected void setConsumer(WmMessageConsumerImpl consumer)
	{
		_consumer = consumer;
	}

	public long getTransactionID()
	{
		return _transactionID;
	}
	
	protected void setTransactionID(long transactionID)
	{
		_transactionID = transactionID;
	}

	public boolean isAcknowledged()
	{
		return _acknowledged;
	}
	
	public void setAcknowledged(boolean acknowledged)
	{
		_acknowledged = acknowledged;
	}

	protected int getReceiveCount()
	{
		return _receiveCount;
	}
	
	protected void setReceiveCount(int receiveCount)
	{
		_receiveCount = receiveCount;
	}

	public long getSequenceNumber()
	{
		return _sequenceNumber;
	}
	
	public void setSequenceNumber(long sequenceNumber)
	{
		_sequenceNumber = sequenceNumber;
	}

	public int[] getSubscriptionIDs()
	{
		return _subscriptionIDs;
	}
	
	public void setSubscriptionIDs(int[] subscriptionIDs)
	{
		_subscriptionIDs = subscriptionIDs;
	}

	// Set the delivery count
	public void setDeliveryCount(int deliveryCount)
	{
		// Same rule as in createMessage: a count of 2 or more means redelivered. The property is
		// written directly to the container, bypassing the setter check that rejects
		// JMSXDeliveryCount.
		_redelivered = deliveryCount > 1;
		try
		{
			_container.setIntProperty("JMSXDeliveryCount", deliveryCount);
		}
		catch (TransportEnvelopeException e)
		{
		}
	}


	public byte[] getTransportData() throws JMSException
	{
		byte[] data = null;
		
		prepareMsgForTransport();
		// Perform a compression, if we were instructed to do so.
		
		if (_compression)
		{
			if (_compressionManager == null)
			{
				// Created once and then reused, so getCompressionRatio reports the most recent
				// compression.
				_compressionManager = new CompressionManager();
			}
			_compressionManager.setCompressionLevel(_compressionLevel);
			try
			{
				// The flag is set before compressing so it travels with the data; createMessage on
				// the receiving side reads it and uncompresses. It is cleared right afterwards so
				// this message's own properties are left as they were.
				_container.setBooleanProperty("JMS_WM_COMPRESSED", true);
				data = _container.getCompressedTransportData(_compressionManager);				
				_container.setNullProperty("JMS_WM_COMPRESSED");
			}
			catch (TransportEnvelopeException ex)
			{
				throw envelopeExceptionToJmsException(ex);
			}
		}
		else
		{
			data = _container.getTransportData();
		}
		return data;

	}

	public int getTransportDataLength()
	{
		prepareMsgForTransport();
		return _container.getTransportDataLength();
	}

	public String getTransportTypeName()
	{
		return _container.getTransportTypeName();
	}

	public void setTransportTypeName(String name)
	{
		_container.setTransportTypeName(name);
	}

	public void setDestinationId(String destId)
	{
		_container.setDestinationId(destId);
	}

	public String getDestinationId()
	{
		return _container.getDestinationId();
	}

	public void setTopicName(String topicName)
	{
		_container.setTopicName(topicName);
	}

	public String getTopicName(String topicName)
	{
		return _container.getTopicName();
	}

	protected void prepareMsgForTransport()
	{
		// Default implementation does nothing
	}

	/**
	 * Sorts a property name into one of the NC_ categories and throws for names that are never
	 * valid. getValue is true for reads, which only relaxes the rule for unsupported JMSX names.
	 */
	private static int validatePropertyName(String name, boolean getValue) throws JMSException
	{
		int nameCategory = NC_USER_PROPERTY_NAME;

		if (name == null)
		{
			throw new IllegalArgumentException(
				JMSResources.getMessage("10", "1010"));
		}
		if (name.equals(""))
		{
			throw new IllegalArgumentException(
				JMSResources.getMessage("10", "1011"));
		}

		// Names starting with "JMS" skip the Java identifier check below. Only the prefix rules
		// and the header-name list apply to them, so a name such as "JMSFoo" is accepted as a user
		// property.
		if (name.startsWith("JMS"))
		{
            // Prefix order matters. "JMS_WM_env" must be tested before "JMS_WM", and both before
            // "JMS_", because each longer prefix also matches the shorter ones. For example,
            // "JMS_WM_envX" is an envelope name, "JMS_WMX" is provider specific and "JMS_Other" is
            // vendor specific.
            if (name.startsWith("JMS_WM_env"))
			{
                nameCategory = NC_WM_ENVELOPE_PROPERTY_NAME;
			}
            else if (name.startsWith("JMS_WM"))
			{
                nameCategory = NC_WM_SPECIFIC_PROPERTY_NAME;
			}
            else if (name.startsWith("JMS_"))
			{
                nameCategory = NC_VENDOR_SPECIFIC_PROPERTY_NAME;
			}
			else if (name.startsWith("JMSX"))
			{
                nameCategory = NC_JMSX_PROPERTY_NAME;
				// Only the group names and the delivery count escape the rule below. Any other
				// JMSX name can be read but throws when set.
				if (name.equals("JMSXGroupID") || name.equals("JMSXGroupSeq"))
				{
                    nameCategory = NC_JMSX_PROPERTY_NAME;
				}
				else if (name.equals("JMSXDeliveryCount"))
				{
                    nameCategory = NC_DELIVERY_COUNT;
				}
				else
				{
					// Other JMSX properties may be read but not set.
					if (!getValue)
					{
						throw new JMSException(
							JMSResources.getMessage(
								"10",
								"1025", name),
						"1025");
					}
				}
			}
			else
			{
				// These are defined in the JMS spec.
				if (name.equals("JMSDestination") || name.equals("JMSDeliveryMode") || name.equals("JMSExpiration") ||
					name.equals("JMSPriority") || name.equals("JMSMessageID") || name.equals("JMSTimestamp") ||
					name.equals("JMSCorrelationID") || name.equals("JMSReplyTo") || name.equals("JMSType") ||
					name.equals("JMSRedelivered"))
				{
					// Standard header names cannot be used as property names, either for reading
					// or for writing.
					throw new JMSException(
						JMSResources.getMessage("10", "1015", new String[] {name, name, name, name}),
						"1015");
				}
			}
		}
		else
		{
			char[] charArray = name.toCharArray();
			// The empty name was rejected above, so charArray[0] exists here.
			if (!Character.isJavaIdentifierStart(charArray[0]))
			{
				throw new JMSException(
					JMSResources.getMessage("10", "1016", name));
			}
			// Index 0 is tested again here against the weaker identifier-part rule.
			// Identifier-start characters are a subset of identifier-part characters, so the first
			// character always passes again.
			for (int i = 0; i < name.length(); i++)
			{
				if (!Character.isJavaIdentifierPart(charArray[i]))
				{
					throw new JMSException(
						JMSResources.getMessage(
							"10",
							"1017", name));
				}
			}
		}

		// Selector keywords are rejected regardless of case, so "and" or "Between" fail as well.
		if (name.equalsIgnoreCase("NULL") ||
			name.equalsIgnoreCase("NOT") ||
			name.equalsIgnoreCase("TRUE") ||
			name.equalsIgnoreCase("FALSE") ||
			name.equalsIgnoreCase("IS") ||
			name.equalsIgnoreCase("AND") ||
			name.equalsIgnoreCase("OR") ||
			name.equalsIgnoreCase("ESCAPE") ||
			name.equalsIgnoreCase("IN") ||
			name.equalsIgnoreCase("BETWEEN") ||
			name.equalsIgnoreCase("LIKE"))
		{
			throw new JMSException(
				JMSResources.getMessage(
					"10",
					"1018", name));
		}

		return nameCategory;
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof WmMessageImpl))
		{
			return false;
		}
		WmMessageImpl otherMsg = (WmMessageImpl) obj;
		try
		{
			// Headers are compared through the getters, so a local override and an equal container
			// value compare alike.
			if (!checkString(getJMSMessageID(), otherMsg.getJMSMessageID()))
			{
				return false;
			}
			if (getJMSExpiration() != otherMsg.getJMSExpiration())
			{
				return false;
			}
			if (getJMSDeliveryMode() != otherMsg.getJMSDeliveryMode())
			{
				return false;
			}
			if (getJMSPriority() != otherMsg.getJMSPriority())
			{
				return false;
			}
			if (!checkString(getJMSCorrelationID(), otherMsg.getJMSCorrelationID()))
			{
				return false;
			}
			if (!checkString(getJMSType(), otherMsg.getJMSType()))
			{
				return false;
			}
			javax.jms.Destination dest = getJMSDestination();
			javax.jms.Destination otherDest = otherMsg.getJMSDestination();
			if (!checkObject(dest, otherDest))
			{
				return false;
			}

			javax.jms.Destination replyTo = getJMSReplyTo();
			javax.jms.Destination otherReplyTo = otherMsg.getJMSReplyTo();
			if (!checkObject(replyTo, otherReplyTo))
			{
				return false;
			}
		}
		catch (JMSException e)
		{
			return false;
		}

		// Properties are compared in both directions, so a property present only in the other
		// message is also caught.
		Enumeration<String> propNames = _container.getPropertyNames();
		while (propNames.hasMoreElements())
		{
			String propName = propNames.nextElement();
			Object propValue = _container.getProperty(propName);
			Object otherValue = otherMsg._container.getProperty(propName);
			if (propValue == null)
			{
				if (otherValue != null)
				{
					return false;
				}
			}
			// Received messages carry a JMSXDeliveryCount property
			// that other messages may lack, so a JMSXDeliveryCount
			// missing on only one side is not compared.
			else if (otherValue != null || !"JMSXDeliveryCount".equals(propName))
			{
				if (!propValue.equals(otherValue))
				{
					return false;
				}
			}
		}

		propNames = otherMsg._container.getPropertyNames();
		while (propNames.hasMoreElements())
		{
			String propName = propNames.nextElement();
			Object propValue = otherMsg._container.getProperty(propName);
			Object otherValue = _container.getProperty(propName);
			if (propValue == null)
			{
				if (otherValue != null)
				{
					return false;
				}
			}
			// See above description
			else if (otherValue != null || !"JMSXDeliveryCount".equals(propName))
			{
				if (!propValue.equals(otherValue))
				{
					return false;
				}
			}
		}

		return true;
	}

	protected static boolean checkString(String str1, String str2)
	{
		if (str1 != null && str2 != null)
		{
			return str1.equals(str2);
		}
		return str1 == null && str2 == null;
	}

	protected static boolean checkObject(Object value1, Object value2)
	{
		if (value1 != null && value2 != null)
		{
			// Requires exactly the same class, so a queue and a topic never compare equal even if
			// their own equals methods would agree.
			if (!value1.getClass().equals(value2.getClass()))
			{
				return false;
			}
			return value1.equals(value2);
		}
		return value1 == null && value2 == null;
	}

	protected static int hashObject(Object obj)
	{
		return (obj == null) ? 0 : obj.hashCode();
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer(getClass().getName());
		buf.append("[");
		internalToString(buf);
		buf.append("\n]");
		return buf.toString();
	}

	/**
	 * Internal stringification method. Appends the headers and properties of this message.
	 * @param buf The string buffer to append the representation to.
	 */
	protected void internalToString(StringBuffer buf)
	{
		try
		{
			buf.append("\n  headers={\n");

			buf.append("    JMSCorrelationID=");
			buf.append(getJMSCorrelationID());
			buf.append("\n");

			buf.append("    JMSDeliveryMode=");
			buf.append((getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "Persistent" : "Non-persistent"));
			buf.append("\n");

			buf.append("    JMSDestination=");
			javax.jms.Destination destination = getJMSDestination();
			if (destination instanceof WmDestinationImpl)
			{
				buf.append(((WmDestinationImpl) destination).getFullyQualifiedName());
			}
			else
			{
				buf.append(getJMSDestination());
			}
			buf.append("\n");

			buf.append("    JMSExpiration=");
			long jmsExpiration = getJMSExpiration();
			// A value of 0 is printed as a plain number rather than a date, for both expiration
			// and timestamp.
			if (jmsExpiration != 0)
			{
				buf.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
					.format(new Date(jmsExpiration)));
			}
			else
			{
				buf.append(jmsExpiration);
			}
			buf.append("\n");

			buf.append("    JMSMessageID=");
			buf.append(getJMSMessageID());
			buf.append("\n");

			buf.append("    JMSPriority=");
			buf.append(getJMSPriority());
			buf.append("\n");

			buf.append("    JMSRedelivered=");
			buf.append(getJMSRedelivered());
			buf.append("\n");

			buf.append("    JMSReplyTo=");
			buf.append(getJMSReplyTo());
			buf.append("\n");

			buf.append("    JMSTimestamp=");
			long jmsTimestamp = getJMSTimestamp();
			if (jmsTimestamp != 0)
			{
				buf.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
					.format(new Date(jmsTimestamp)));
			}
			else
			{
				buf.append(jmsTimestamp);
			}
			buf.append("\n");

			buf.append("    JMSType=");
			buf.append(getJMSType());
			buf.append("\n");
			buf.append("  }");

			buf.append("\n  properties={\n");
			Enumeration<String> propNames = getPropertyNames();
			while (propNames.hasMoreElements())
			{
				String name = propNames.nextElement();
				Object value = getObjectProperty(name);
				buf.append("    ");
				buf.append(name);
				buf.append("=");
				buf.append((value != null ? value.toString() : "<null>"));
				buf.append("\n");
			}
			buf.append("  }");
		}
		catch (JMSException exc)
		{
			// On failure the exception text is appended where the output stopped, so the result
			// may be partial.
			buf.append("JMSException: " + exc);
		}
	}

	public int hashCode()
	{
		// Sums the property count, the names, the values and the header hashes. A JMSException
		// leaves the sum as it was built up to that point.
		int hashcode = 0;

		hashcode += _container.getNumberOfProperties();
		Enumeration<String> propNames = _container.getPropertyNames();
		while (propNames.hasMoreElements())
		{
			String propName = propNames.nextElement();
			// The delivery count is left out, as equals may ignore it.
			if ("JMSXDeliveryCount".equals(propName))
			{
				hashcode--;
				continue;
			}
			hashcode += propName.hashCode();
			Object propValue = _container.getProperty(propName);
			if (propValue != null)
			{
				hashcode += propValue.hashCode();
			}
		}

		try
		{
			hashcode += hashObject(getJMSMessageID());
			hashcode += hashObject(getJMSCorrelationID());
			hashcode += hashObject(getJMSType());
			hashcode += hashObject(getJMSReplyTo());
			hashcode += hashObject(getJMSDestination());
			hashcode += Long.toString(getJMSExpiration()).hashCode();
			hashcode += getJMSDeliveryMode();
			hashcode += getJMSPriority();
		}
		catch (JMSException e)
		{
		}

		return hashcode;
	}

	/**
	 * Maps each envelope failure to a JMSException message code. Any type not listed falls to the
	 * generic code.
	 */
	private JMSException envelopeExceptionToJmsException(TransportEnvelopeException exc)
	{
		if (exc instanceof TransportReadOnlyEnvelopeField)
		{
			return new JMSException(
				JMSResources.getMessage(
					"10",
					"1019",
					new String[] {exc.getFieldName(), exc.getFieldType()
				}));
		}
		else if (exc instanceof TransportUnknownEnvelopeFieldException)
		{
			return new JMSException(
				JMSResources.getMessage(
					"10",
					"1020",
					new String[] {exc.getFieldName(), exc.getFieldType()
				}));
		}
		else if (exc instanceof TransportIncorrectTypeForEnvelopeField)
		{
			return new JMSException(
				JMSResources.getMessage(
					"10",
					"1022",
					new String[] {exc.getFieldName(), exc.getFieldType(), ((TransportIncorrectTypeForEnvelopeField) exc).getAttemptedType()
				}));
		}
		return new JMSException(
			JMSResources.getMessage(
				"10",
				"1021",
				new String[] {exc.getFieldName(), exc.getFieldType()
			}));
	}

	private static char[] punctuation =
	{
		'`', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '_', '=', '+', '[', '{', ']',
		'}', '\\', '|', ';', ':', '\'', '"', ',', '<', '.', '>', '/', '?', ' '
	};

	/**
	 * True for letters, digits and the punctuation and space listed above.
	 */
	private static boolean isPrintable(char ch)
	{
		if (Character.isLetterOrDigit(ch))
		{
			return true;
		}
		for (int i = 0; i < punctuation.length; i++)
		{
			if (ch == punctuation[i])
			{
				return true;
			}
		}
		return false;
	}

	private static char makePrintableChar(byte b)
	{
		char ch = (char) (0 | b);
		return (isPrintable(ch) ? ch : '.');
	}

	/**
	 * Prints 16 bytes per line to standard output: a hex offset, then the bytes in hex with a
	 * space after every fourth byte, then the printable characters, with '.' for the others.
	 */
	public static void xdump(byte buf[])
	{
		int bp = 0;
		int len = buf.length;
		int offset = 0;

		while (len > 0)
		{
			int i = 0;
			StringBuffer out = new StringBuffer();
			StringBuffer chars = new StringBuffer();
			String offsetStr = Integer.toHexString(offset);
			// Left-pads the offset to eight digits. For example, offset 48 gives "30", which is
			// padded to "00000030".
			out.append(OFFSET_ZEROES.substring(offsetStr.length()));
			out.append(offsetStr);
			out.append(":  ");
			for (i = 0; i < 16 && len > 0; len--)
			{
				// Masking with 0xff gives 0 to 255, so negative bytes print as two digits; for
				// example, -1 prints as "ff".
				String digits = Integer.toHexString(0xff & buf[bp]);
				if (digits.length() < 2)
				{
					digits = "0" + digits;
				}
				out.append(digits);
				chars.append(makePrintableChar(buf[bp]));

				if (i == 3 || i == 7 || i == 11)
				{
					out.append(" ");
					chars.append(" ");
				}
				i++;
				bp++;
			}
			// Pads a short last line with three spaces per missing byte before the character
			// column.
			while (i < 16)
			{
				out.append("   ");
				i++;
			}
			out.append("    ");
			out.append(chars);
			System.out.println(out.toString());
			offset = offset + 16;
		}
	}

	/**
	 * Sets all three flags together; the body and properties flags can then be reset separately.
	 */
	public void setReadOnly(boolean readOnly)
	{
		_msgReadOnly = readOnly;
		_readOnlyBody = readOnly;
		_readOnlyProperties = readOnly;
	}

	public void setReadOnlyBody(boolean readOnlyBody)
	{
		_readOnlyBody = readOnlyBody;
	}

	public void setReadOnlyProperties(boolean readOnly)
	{
		_readOnlyProperties = readOnly;
	}

	/**
	 * The read checks throw while the flag is false, that is, while the message is still
	 * writeable.
	 */
	public void checkMessageBodyReadStatus() throws MessageNotReadableException
	{
		if (!_readOnlyBody)
		{
			throw new MessageNotReadableException(
				JMSResources.getMessage(
					"10",
					"1001"));
		}
	}

	public void checkMessagePropertiesReadStatus() throws MessageNotReadableException
	{
		if (!_readOnlyProperties)
		{
			throw new MessageNotReadableException(
				JMSResources.getMessage(
					"10",
					"1001"));
		}
	}

	public void checkMessageReadStatus() throws MessageNotReadableException
	{
		if (!_msgReadOnly)
		{
			throw new MessageNotReadableException(
				JMSResources.getMessage(
					"10",
					"1001"));
		}
	}

	public void checkMessageBodyWriteStatus() throws MessageNotWriteableException
	{
		if (_readOnlyBody)
		{
			throw new MessageNotWriteableException(
				JMSResources.getMessage(
					"10",
					"1000"));
		}
	}

	public void checkMessageWriteStatus() throws MessageNotWriteableException
	{
		if (_msgReadOnly)
		{
			throw new MessageNotWriteableException(
				JMSResources.getMessage(
					"10",
					"1000"));
		}
	}

	public void checkMessagePropertiesWriteStatus() throws MessageNotWriteableException
	{
		if (_readOnlyProperties)
		{
			throw new MessageNotWriteableException(
				JMSResources.getMessage(
					"10",
					"1000"));
		}
	}
}
