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
import javax.jms.MessageNotWriteableException;

/**
 * Defines methods and behavior common to all webMethods JMS Messages. Methods
 * and constructors defined here are generic and do not specifically relate to
 * message bodies.
 * 
 * @see com.talrero.jms.impl.WmBytesMessageImpl
 * @see com.talrero.jms.impl.WmMapMessageImpl
 * @see com.talrero.jms.impl.WmObjectMessageImpl
 * @see com.talrero.jms.impl.WmStreamMessageImpl
 * @see com.talrero.jms.impl.WmTextMessageImpl
 * 
 */
public class WmMessageImpl implements WmMessage, Cloneable, Externalizable {

  /**
   * writeExternal() writes this value first, and readExternal() accepts only this value.
   */
  private static final int MESSAGE_VERSION = 2;

  // Name category codes
  private static final int NC_USER_PROPERTY_NAME = 0;

  /**
   * These categories are returned by validatePropertyName() and serve only as switch labels in
   * this class, so the values just need to be distinct.
   */
  private static final int NC_WM_SPECIFIC_PROPERTY_NAME = 1;

  private static final int NC_WM_ENVELOPE_PROPERTY_NAME = 2;

  private static final int NC_VENDOR_SPECIFIC_PROPERTY_NAME = 3;

  private static final int NC_JMSX_PROPERTY_NAME = 4;

  private static final int NC_DELIVERY_COUNT = 5;

  /**
   * This stays null until setConsumer() is called. The acknowledge methods do nothing while it is
   * null.
   */
  private WmMessageConsumerImpl _consumer;

  private long _transactionID;

  // The transport message that contains all our header and property information.
  protected TransportMessage _container;

  // _readOnly is true when we're a read-only message, regardless of message type.
  // It is cleared by clearProperties() and clearBody().
  protected boolean _readOnly;

  // _redelivered is true when the message has been redelivered (delivery count
  // greater than one).
  protected boolean _redelivered;

  // The sequence number of the message, as passed in on creation.
  protected long _sequenceNumber;

  // The array of subscriptions, identified by ID, that match this message.
  protected int[] _subscriptionIDs;

  // _acknowledged is true when the message has been acknowledged via whatever
  // mechanism is in force for a particular session.
  protected boolean _acknowledged;

  // Keep track of how many times we've sent a message to the user.
  protected int _receiveCount;

  // Attribute values set by clients are kept here; the protected setters below
  // clear them and write the value into the container instead.
  protected Destination _destination; // new destination for the message

  protected Destination _replyTo; // new reply-to for the message

  protected String _messageId; // new assigned id

  /**
   * A client-set timestamp shadows the container value until setTimestamp() clears it.
   * writeExternal() does not write it.
   */
  protected Long _timestamp; // time of send

  protected Integer _deliveryMode; // new delivery mode

  protected Long _expiration; // new expiration value

  protected Integer _priority; // new priority

  /**
   * Required no-parameter public constructor.
   */
  public WmMessageImpl() {
    // Externalizable requires this public no-argument constructor. readExternal() replaces this
    // container.
    _container = new TransportMessage(1);
  }

  /**
   * Protected constructor to use for messages that are just envelope and have no
   * body.
   * 
   * @param container
   *        transport data
   * 
   * @see com.talrero.jms.impl.WmBytesMessageImpl
   * @see com.talrero.jms.impl.WmStreamMessageImpl
   * @see com.talrero.jms.impl.WmTextMessageImpl
   * @see com.talrero.jms.impl.WmObjectMessageImpl
   */
  protected WmMessageImpl(TransportMessage container) {
    // The given container is used as is; no copy is made.
    _container = container;
  }

  /**
   * Constructor to be used by derived classes. The messageType initializes
   * variables shared across all Message classes
   * 
   * @param transportMsgType
   *        type of message
   */
  protected WmMessageImpl(int transportMsgType) {
    _container = new TransportMessage(transportMsgType);
  }

  /**
   * Standard Constructor used to copy a JMS Message.
   * 
   * @param sourceMsg
   *        source JMS message
   * 
   * @exception JMSException
   *            If one of the copied properties is not permitted.
   * @see #WmMessageImpl(javax.jms.Message, int)
   */
  protected WmMessageImpl(Message sourceMsg) throws JMSException {

    // The copy uses transport type 1, which createMessage() treats as a body-less message.
    this(sourceMsg, 1);
  }

  /**
   * Constructor to be used by derived classes. The messageType initializes
   * variables shared across all Message classes
   * 
   * @param sourceMsg
   *        message to copy
   * @param transportMsgType
   *        type of message
   * 
   * @exception JMSException
   *            If one of the copied properties is not permitted.
   */
  protected WmMessageImpl(Message sourceMsg, int transportMsgType) throws JMSException {

    // Construct new WmMessage container, and initialize
    _container = new TransportMessage(transportMsgType);

    // Convert the source message properties to our own. Some properties have
    // dedicated getter/setter methods in this class (and the TransportMessage
    // class) so those are handled separately.

    // JMSType
    //
    try {
      // Each source getter may throw. Failures reading JMSType and the correlation ID are ignored,
      // but failures reading expiration, redelivered, reply-to and properties propagate out of the
      // constructor.
      if (sourceMsg.getJMSType() != null)
        setJMSType(sourceMsg.getJMSType());
    }
    catch (JMSException exc) {
    }

    // CorrelationID or CorrelationIDAsBytes. Note that we need to catch
    // the exception and do nothing.
    //
    String correlationID = null;
    byte correlationIDAsBytes[] = null;

    try {
      correlationID = sourceMsg.getJMSCorrelationID();
    }
    catch (JMSException exc) {
    }

    try {
      correlationIDAsBytes = sourceMsg.getJMSCorrelationIDAsBytes();
    }
    catch (JMSException exc) {
    }

    // If the source reports both forms, the byte form is set second and wins, because both forms
    // write the same container field.
    if (correlationID != null)
      setJMSCorrelationID(correlationID);

    if (correlationIDAsBytes != null)
      setJMSCorrelationIDAsBytes(correlationIDAsBytes);

    // Expiration
    //
    setJMSExpiration(sourceMsg.getJMSExpiration());

    // Redelivered
    //
    setJMSRedelivered(sourceMsg.getJMSRedelivered());

    // Reply-To
    if (sourceMsg.getJMSReplyTo() instanceof Destination)
      setJMSReplyTo(sourceMsg.getJMSReplyTo());

    // JMSXGroupID & JMSXGroupSeq
    //
    if (sourceMsg.propertyExists("JMSXGroupID"))
      setObjectProperty("JMSXGroupID", sourceMsg.getObjectProperty("JMSXGroupID"));

    // The group properties are set here and set again with the same value if the enumeration below
    // returns them.
    if (sourceMsg.propertyExists("JMSXGroupSeq"))
      setObjectProperty("JMSXGroupSeq", sourceMsg.getObjectProperty("JMSXGroupSeq"));

    // Copy the remaining properties through setObjectProperty
    //
    Enumeration sourceProps = sourceMsg.getPropertyNames();
    String propName;
    // The new message is still writable here. Each name goes through the same checks as a client
    // call to setObjectProperty(): vendor-specific names are dropped, while webMethods-specific
    // names and JMSXDeliveryCount throw and end the copy.
    while (sourceProps.hasMoreElements()) {
      propName = (String) sourceProps.nextElement();
      setObjectProperty(propName, sourceMsg.getObjectProperty(propName));
    }
  }

  /**
   * Standard Constructor used to copy a webMethods JMS WmMessage.
   * 
   * @param sourceMsg
   *        source message
   */
  protected WmMessageImpl(WmMessageImpl sourceMsg) {
    // Copy all relevant attributes so that the newly cloned object is a
    // functioning,
    // stand-alone object.
    _container = (TransportMessage) sourceMsg._container.clone();
    // The container is cloned, so the copy's properties and body are independent. The local
    // override fields below share references with the source. Consumer, transaction ID,
    // subscription IDs, acknowledged state and receive count start at their defaults.
    _readOnly = sourceMsg._readOnly;
    _redelivered = sourceMsg._redelivered;
    _sequenceNumber = sourceMsg._sequenceNumber;

    _destination = sourceMsg._destination;
    _replyTo = sourceMsg._replyTo;
    _messageId = sourceMsg._messageId;
    _timestamp = sourceMsg._timestamp;
    _deliveryMode = sourceMsg._deliveryMode;
    _expiration = sourceMsg._expiration;
    _priority = sourceMsg._priority;
  }

  /**
   * Creates a message from the given raw data.
   * <p>
   * This static method does the necessary decoding and setup to
   * create a message from the given data buffer. The subclasses properly
   * initialize the message body and readability state.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param transportData
   *        the transport data that represents the message
   * @param offset
   *        the offset of the message data within transportData
   * @param length
   *        the length of the message data
   * @param deliveryCount
   *        the delivery count of the message
   * @param sequenceNumber
   *        the sequence number of the message
   * @param subscriptionIDs
   *        the subscription ids of the message
   * 
   * @exception JMSException
   *            if an error occurs
   * 
   * @return new WmMessageImpl
   */
  public static WmMessageImpl createMessage(byte[] transportData, int offset, int length, int deliveryCount,
      long sequenceNumber, int[] subscriptionIDs) throws JMSException {
    // Determine the message type
    TransportMessage container = new TransportMessage(transportData, offset, length);
    WmMessageImpl msg;
    // Type codes 2 to 6 select the body subclass. Any other code, including the 1 that the
    // no-argument constructor uses, gives a body-less WmMessageImpl.
    switch (container.getTransportMessageType()) {
      case 2: {
        msg = new WmBytesMessageImpl(container);
        break;
      }
      case 3: {
        msg = new WmTextMessageImpl(container);
        break;
      }
      case 4: {
        msg = new WmObjectMessageImpl(container);
        break;
      }
      case 5: {
        msg = new WmStreamMessageImpl(container);
        break;
      }
      case 6: {
        msg = new WmMapMessageImpl(container);
        break;
      }
      // otherwise just a message with no body
      default: {
        msg = new WmMessageImpl(container);
        break;
      }
    }

    // Fill in attributes
    msg._readOnly = true;
    // A received message starts read-only, so client setters throw until clearProperties() or
    // clearBody() is called. Redelivered is derived from the count: a count of 1 gives false, and
    // 2 or more gives true.
    msg._redelivered = deliveryCount > 1;
    msg._sequenceNumber = sequenceNumber;
    msg._subscriptionIDs = subscriptionIDs;

    // Add delivery count property; envelope errors are ignored
    try {
      // This writes straight into the container and bypasses setIntProperty(), whose category
      // check rejects JMSXDeliveryCount and whose read-only check would refuse this message.
      // Envelope failures are swallowed, so the property can be absent afterwards.
      msg._container.setIntProperty("JMSXDeliveryCount", deliveryCount);
    }
    catch (TransportEnvelopeException e) {
    }

    return msg;
  }

  // ---------------------------------------------------------------------------
  // JMS Header
  // ---------------------------------------------------------------------------

  /**
   * Returns this client's unique JMS identifier for this message.
   * 
   * See {@link Message#getJMSMessageID}
   * 
   * @return Message id
   * @exception JMSException
   *            if an error occurs
   */
  public String getJMSMessageID() throws JMSException {
    // A client-set ID shadows the container value until setMessageID() clears it. A missing
    // container field reads as null.
    if (_messageId != null)
      return _messageId;

    try {
      return _container.getJMSMessageID();
    }
    catch (TransportFieldNotFoundException exc) {
      return null;
    }
  }

  /**
   * Sets this client's unique JMS identifier for this message. You can ignore
   * this method's value in case you derive and override getJMSMessageID().
   * 
   * See {@link Message#setJMSMessageID(String)}
   * 
   * @param id
   *        Message id
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSMessageID(String id) throws JMSException {

    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSMessageID(): MessageID = '" + id + "'");
    }

    // We'll just use this value
    _messageId = id;

    if (logApi) {
      Log.logApi("<--- Message.setJMSMessageID()");
    }
  }

  /**
   * Returns the message timestamp.
   * 
   * See {@link Message#getJMSTimestamp}
   * 
   * @return Message timestamp
   * @exception JMSException
   *            if an error occurs
   */
  public long getJMSTimestamp() throws JMSException {
    if (_timestamp != null)
      return _timestamp.longValue();

    return _container.getJMSTimestamp();
  }

  /**
   * Sets the message timestamp. You can ignore this method's value in case you
   * derive and override getJMSTimestamp().
   * 
   * See {@link Message#setJMSTimestamp(long)}
   * 
   * @param timestamp
   *        Timestamp
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSTimestamp(long timestamp) throws JMSException {

    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSTimestamp(): Timestamp = " + timestamp);
    }

    _timestamp = new Long(timestamp);

    if (logApi) {
      Log.logApi("<--- Message.setJMSTimestamp()");
    }
  }

  /**
   * Gets the correlation ID as an array of bytes for the message.
   * <p>
   * The use of a byte[] value for <CODE>JMSCorrelationID</CODE> is
   * non-portable.
   * 
   * See {@link Message#getJMSCorrelationIDAsBytes}
   * 
   * @return byte array - correlation ID
   * @exception JMSException
   *            if an error occurs
   */
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    // The bytes come from the string form using the platform default charset, which matches the
    // decoding in setJMSCorrelationIDAsBytes().
    String corrId = getJMSCorrelationID();
    if (corrId == null)
      return null;
    return corrId.getBytes();
  }

  /**
   * Sets the correlation ID as an array of bytes for the message.
   * <p>
   * The use of a byte[] value for <CODE>JMSCorrelationID</CODE> is
   * non-portable.
   * 
   * See {@link Message#setJMSCorrelationIDAsBytes}
   * 
   * @param correlationID
   *        byte array - the correlation ID value
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSCorrelationIDAsBytes()");
    }

    // There is no separate byte field. The bytes are stored as a String in the same container
    // field, so this replaces any string correlation ID, and null clears it.
    if (correlationID != null)
      _container.setJMSCorrelationID(new String(correlationID));
    else
      _container.setJMSCorrelationID(null);

    if (logApi) {
      Log.logApi("<--- Message.setJMSCorrelationIDAsBytes()");
    }
  }

  /**
   * Sets the correlation ID for the message.
   * <p>
   * This method is used as a way to tie this message to an earlier message.
   * <P>
   * See {@link Message#setJMSCorrelationID}
   * 
   * @param correlationID
   *        Java string - the correlation ID value specified as a String
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSCorrelationID(String correlationID) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSCorrelationID(): " + ", id = '" + correlationID + "'");
    }

    _container.setJMSCorrelationID(correlationID);

    if (logApi) {
      Log.logApi("<--- Message.setJMSCorrelationID()");
    }
  }

  /**
   * Gets the correlation ID that was set for the message.
   * 
   * See {@link Message#getJMSCorrelationID}
   * 
   * @return correlation ID value, or null if none is set
   * @exception JMSException
   *            if an error occurs
   */
  public String getJMSCorrelationID() throws JMSException {
    try {
      return _container.getJMSCorrelationID();
    }
    catch (TransportFieldNotFoundException exc) {
      return null;
    }
  }

  /**
   * Gets the <CODE>Destination</CODE> object where a reply to this message
   * should be sent.
   * 
   * See {@link Message#getJMSReplyTo}
   * 
   * @return reply to destination
   * @exception JMSException
   *            if an error occurs
   */
  public Destination getJMSReplyTo() throws JMSException {
    // A locally held reply-to, which only a Destination other than a webMethods queue or topic
    // produces, takes precedence over the container fields.
    if (_replyTo != null)
      return _replyTo;

    // First try to construct the reply-to as a queue
    try {
      String replyTo = _container.getReplyTo();
      if (replyTo != null) {
        String replyToDestination = _container.getReplyToDestination();
        WmDestination destination = WmQueueImpl.readDestination(replyToDestination);
        destination.setName(replyTo);
        return destination;
      }
    }
    // Reply-to not set as queue, so ignore
    catch (TransportFieldNotFoundException exc) {
    }

    // Next try to construct the reply-to as a topic
    try {
      // The serialized reply-to destination is read as a topic. With no such field in the
      // container the result is null.
      String replyTo = _container.getReplyToDestination();
      if (replyTo == null)
        return null;
      return WmTopicImpl.readDestination(replyTo);
    }
    // Reply-to destination not set, so ignore
    catch (TransportFieldNotFoundException exc) {
    }
    return null;
  }

  /**
   * Sets the <CODE>Destination</CODE> object to which a reply to this
   * message should be sent. You can ignore this method's value in case you
   * derive and override getJMSReplyTo().
   * 
   * See {@link Message#setJMSReplyTo(Destination)}
   * 
   * @param replyTo
   *        reply to destination
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSReplyTo(Destination replyTo) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSReplyTo()");
    }

    // A webMethods queue stores both its name and its serialized form in the container, while a
    // topic stores only the serialized form. Either case clears the local value so the container
    // is read back. Any other Destination is kept only in this object and is not part of the
    // transport data.
    if (replyTo instanceof WmQueueImpl) {
      String replyToString = ((WmQueueImpl) replyTo).getName();
      _container.setReplyTo(replyToString);
      String replyToDestination = ((WmQueueImpl) replyTo).writeDestination();
      _container.setReplyToDestination(replyToDestination);
      _replyTo = null;
    }
    else if (replyTo instanceof WmTopicImpl) {
      String replyToDestination = ((WmTopicImpl) replyTo).writeDestination();
      _container.setReplyTo(null);
      _container.setReplyToDestination(replyToDestination);
      _replyTo = null;
    }
    else {
      if (replyTo == null) {
        _container.setReplyTo(null);
        _container.setReplyToDestination(null);
      }
      _replyTo = replyTo;
    }
    if (logApi) {
      Log.logApi("<--- Message.setJMSReplyTo()");
    }
  }

  /**
   * Gets the <CODE>Destination</CODE> object for this message.
   * <BR>
   * The JMSDestination header field contains the destination to which the message
   * is being sent.
   * <BR>
   * When a message is sent, this field is ignored. After completion of the
   * <CODE>send</CODE> or <CODE>publish</CODE> method, it holds the destination
   * specified by the method.
   * <BR>
   * When a message is received, its JMSDestination value must be equivalent to the
   * value assigned when it was sent.
   * <p>
   * See {@link Message#getJMSDestination}
   * 
   * @return destination
   * @exception JMSException
   *            if an error occurs
   */
  public Destination getJMSDestination() throws JMSException {
    // Lookup order is the local value first, then the serialized destination held in the
    // container, then a destination rebuilt from the transport fields.
    try {
      if (_destination != null)
        return _destination;

      return WmDestinationImpl.readDestination(_container.getJMSDestination());
    }
    catch (TransportFieldNotFoundException exc) {
      // A destination ID takes precedence over the transport type name. For example, ID "Q1" gives
      // "jmsqueue:/Q1", a type name "T1" alone gives "jmstopic:/T1", and with neither field the
      // result is null.
      String destId = _container.getDestinationId();
      String typeName = _container.getTransportTypeName();
      if ((destId == null) && (typeName == null))
        return null;

      StringBuffer destString = new StringBuffer();

      if (destId != null) {
        destString.append("jmsqueue");
        destString.append(":/");
        destString.append(destId);
      }
      else {
        destString.append("jmstopic");
        destString.append(":/");
        destString.append(_container.getTransportTypeName());
      }

      return WmDestinationImpl.readDestination(destString.toString());
    }
  }

  /**
   * Sets the <CODE>Destination</CODE> object for this message. You can ignore
   * this method's value in case you derive and override getJMSDetination().
   * <p>
   * See {@link Message#setJMSDestination(Destination destination)}
   * 
   * @param destination
   *        the destination of the message
   * @exception JMSException
   *            if an error occurs
   * @see javax.jms.Destination
   */
  public void setJMSDestination(Destination destination) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSDestination()");
    }

    // Saved locally only
    _destination = destination;

    if (logApi) {
      Log.logApi("<--- Message.setJMSDestination()");
    }
  }

  /**
   * Gets the <CODE>deliveryMode</CODE> that was specified for this message.
   * <P>
   * See {@link Message#getJMSDeliveryMode}.
   * 
   * @return delivery mode
   * @exception JMSException
   *            if an error occurs
   */
  public int getJMSDeliveryMode() throws JMSException {
    try {
      if (_deliveryMode != null)
        return _deliveryMode.intValue();

      return _container.getJMSDeliveryMode();
    }
    catch (TransportFieldNotFoundException exc) {
      // A missing container field defaults to PERSISTENT instead of failing.
      return DeliveryMode.PERSISTENT;
    }
  }

  /**
   * Set this message's delivery mode to <CODE>persistent</CODE> or
   * <CODE>non-persistent</CODE>.
   * <P>
   * See {@link Message#setJMSDeliveryMode(int)}.
   * 
   * @param deliveryMode
   *        delivery mode
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSDeliveryMode(int deliveryMode) throws JMSException {

    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSDeliveryMode(): DeliveryMode = "
          + WmMessageProducerImpl.deliveryModeToString(deliveryMode));
    }

    // Only DeliveryMode.PERSISTENT and DeliveryMode.NON_PERSISTENT are accepted. Any other int
    // throws before the local value changes.
    if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT)
      throw new JMSException(JMSResources.getMessage("10", "1014",
          new Object[] { new Integer(deliveryMode) }));

    _deliveryMode = new Integer(deliveryMode);

    if (logApi) {
      Log.logApi("<--- Message.setJMSDeliveryMode()");
    }
  }

  /**
   * Used for indicating that a message may be a duplicate.
   * <P>
   * See {@link Message#getJMSRedelivered}.
   * 
   * @return redelivered indicator
   * @exception JMSException
   *            if an error occurs
   */
  public boolean getJMSRedelivered() throws JMSException {
    // This flag is held only in this object, not in the container. For received messages it comes
    // from the delivery count passed to createMessage() or setDeliveryCount().
    return _redelivered;
  }

  /**
   * Sets the redelivered indicator of the message.
   * <p>
   * See {@link Message#setJMSRedelivered(boolean)}.
   * 
   * @param redelivered
   *        boolean
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSRedelivered(boolean redelivered) throws JMSException {
    _redelivered = redelivered;
  }

  /**
   * Gets the message type identifier that was supplied by the client.
   * <P>
   * See {@link Message#setJMSType(String)}.
   * 
   * @return type
   * @exception JMSException
   *            if an error occurs
   */
  public String getJMSType() throws JMSException {
    try {
      return _container.getJMSType();
    }
    catch (TransportFieldNotFoundException e) {
      return null;
    }
  }

  /**
   * Sets the message type identifier. You can ignore this method's value in case
   * you derive and override getJMSType().
   * <P>
   * See {@link Message#getJMSType()}.
   * 
   * @param type
   *        message type
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSType(String type) throws JMSException {
    boolean logApi = Log.isApiLoggable();
    if (logApi) {
      Log.logApi("---> Message.setJMSType(): Type = '" + type + "'");
    }

    String eventName = null;
    if (eventName != null) {
      _container.setTransportTypeName(eventName);
    }

    // The type goes straight into the container. Unlike most headers, it has no local override.
    _container.setJMSType(type);

    if (logApi) {
      Log.logApi("<--- Message.setJMSType()");
    }
  }

  /**
   * Gets the message's expiration value.
   * <p>
   * See {@link Message#getJMSExpiration}.
   * 
   * @return expiration value
   * @exception JMSException
   *            if an error occurs
   */
  public long getJMSExpiration() throws JMSException {
    // A client-set expiration shadows the container value until setExpiration() clears it.
    if (_expiration != null)
      return _expiration.longValue();

    return _container.getJMSExpiration();
  }

  /**
   * Sets the message's expiration value. You can ignore this method's value in
   * case you derive and override getJMSExpiration().
   * <p>
   * See {@link Message#setJMSExpiration(long)}.
   * 
   * @param expiration
   *        message's expiration value
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSExpiration(long expiration) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSExpiration(): Expiration = " + expiration);
    }

    _expiration = new Long(expiration);

    if (logApi) {
      Log.logApi("<--- Message.setJMSExpiration()");
    }
  }

  /**
   * Gets the message priority level. The JMS API defines ten levels of priority
   * value, with 0 as the lowest priority and 9 as the highest. Clients should
   * consider priorities 0-4 as gradations of normal priority and priorities 5-9
   * as gradations of expedited priority.
   * <P>
   * Priority is set by the client on a per-message basis.
   * <P>
   * See {@link Message#getJMSPriority}.
   * 
   * @return message priority
   * @exception JMSException
   *            if an error occurs
   */
  public int getJMSPriority() throws JMSException {
    // A client-set priority shadows the container value until setPriority() clears it.
    if (_priority != null)
      return _priority.intValue();

    return _container.getJMSPriority();
  }

  /**
   * Sets the message priority level. You can ignore this methos's value in case
   * you derive and override getJMSPriority().
   * <P>
   * See {@link Message#setJMSPriority(int)}.
   * 
   * @param priority
   *        message's priority level
   * @exception JMSException
   *            if an error occurs
   */
  public void setJMSPriority(int priority) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setJMSPriority(): Priority = " + priority);
    }

    _priority = new Integer(priority);
    if (logApi) {
      Log.logApi("<--- Message.setJMSPriority()");
    }
  }

  // ---------------------------------------------------------------------------
  // Message Properties
  // ---------------------------------------------------------------------------

  /**
   * Clears a message's properties. Also sets the message as writable (i.e., no
   * longer read only). The message header fields and body are not cleared.
   * <P>
   * See {@link Message#clearProperties()}.
   * 
   * @exception JMSException
   *            if an error occurs
   */
  public void clearProperties() throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.clearProperties()");
    }

    // Only properties are cleared; headers and body keep their values. The read-only flag is still
    // cleared, so the whole message becomes writable again.
    _container.clearProperties();
    _readOnly = false;

    if (logApi) {
      Log.logApi("<--- Message.clearProperties()");
    }
  }

  /**
   * Indicates whether a property with the specified name exists.
   * <p>
   * See {@link Message#propertyExists(String)}.
   * 
   * @param name
   *        property name
   * @return true if property value exists
   * @exception JMSException
   *            if an error occurs
   */
  public boolean propertyExists(String name) throws JMSException {
    return _container.propertyExists(name);
  }

  /**
   * Gets a boolean message property corresponding to the given property name.
   * Automatically converts an equivalent String property value.
   * <p>
   * See {@link Message#getBooleanProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if the property value cannot be converted to boolean
   */
  public boolean getBooleanProperty(String name) throws JMSException {
    // Getters never check _readOnly. webMethods-specific and vendor-specific names cannot be read
    // at all. JMSXDeliveryCount can be read only through the int, long, String and Object getters.
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "Boolean" }));

        // Ensure typing is correct
    }

    // A missing property reads as false, the same result Boolean.valueOf(null) gives.
    if (value == null) {
      return false;
    }

    else if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue();
    }

    // Convert any string values
    else if (value instanceof String) {
      // The comparison ignores case: "TRUE" gives true, and any other text, such as "yes", gives
      // false.
      return Boolean.valueOf((String) value).booleanValue();
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "Boolean" }));
  }

  /**
   * Gets a byte message property corresponding to the given property name.
   * Automatically converts an equivalent String property value.
   * <p>
   * See {@link Message#getByteProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if the property value cannot be converted to byte
   */
  public byte getByteProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "Byte" }));

        // Ensure typing is correct
    }

    if (value == null) {
      // A missing property makes Byte.valueOf(null) throw NumberFormatException.
      return Byte.valueOf(null).byteValue();
    }

    else if (value instanceof Byte) {
      return ((Byte) value).byteValue();
    }

    // Convert any string values
    else if (value instanceof String) {
      // The string is parsed in decimal. "200" throws NumberFormatException because a byte holds
      // at most 127.
      return Byte.parseByte((String) value);
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "Byte" }));
  }

  /**
   * Gets a short message property corresponding to the given property name.
   * Automatically converts an equivalent Byte and String property value.
   * <p>
   * See {@link Message#getShortProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if the property value cannot be converted to short
   */
  public short getShortProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "Short" }));

        // Ensure typing is correct
    }

    if (value == null) {
      // A missing property makes parsing null throw NumberFormatException.
      return Short.parseShort(null);
    }

    else if (value instanceof Short) {
      return ((Short) value).shortValue();
    }

    else if (value instanceof Byte) {
      // Byte widens to short. Wider types fall through to the MessageFormatException below.
      return ((Byte) value).shortValue();
    }

    // Convert any string values
    else if (value instanceof String) {
      // A value out of short range, such as "70000", throws NumberFormatException.
      return Short.parseShort((String) value);
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "Short" }));
  }

  /**
   * Gets an int message property corresponding to the given property name.
   * Automatically converts an equivalent Short, Byte, and String property value.
   * <p>
   * See {@link Message#getIntProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if the property value cannot be converted to int
   */
  public int getIntProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
      // The delivery count is stored with setIntProperty(), so it can be read here and by the
      // wider getters.
      case NC_DELIVERY_COUNT:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "Integer" }));

        // Ensure typing is correct
    }

    if (value == null) {
      // A missing property makes Integer.parseInt(null) throw NumberFormatException.
      return Integer.parseInt(null);
    }

    else if (value instanceof Integer) {
      return ((Integer) value).intValue();
    }

    else if (value instanceof Byte) {
      return ((Byte) value).intValue();
    }

    else if (value instanceof Short) {
      return ((Short) value).intValue();
    }

    // Convert any string values
    else if (value instanceof String) {
      return Integer.parseInt((String) value);
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "Integer" }));
  }

  /**
   * Gets a long message property corresponding to the given property name.
   * Automatically converts an equivalent Integer, Short, Byte, and String property
   * value.
   * <p>
   * See {@link Message#getLongProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if this property value cannot be converted to long
   */
  public long getLongProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "Long" }));

        // Ensure typing is correct
    }

    if (value == null) {
      // A missing property makes Long.parseLong(null) throw NumberFormatException.
      return Long.parseLong(null);
    }

    else if (value instanceof Long) {
      return ((Long) value).longValue();
    }

    else if (value instanceof Integer) {
      // Integer, Short and Byte widen to long without loss. Float and Double are refused.
      return ((Integer) value).longValue();
    }

    else if (value instanceof Byte) {
      return ((Byte) value).longValue();
    }

    else if (value instanceof Short) {
      return ((Short) value).longValue();
    }

    // Convert any string values
    else if (value instanceof String) {
      return Long.parseLong((String) value);
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "Long" }));
  }

  /**
   * Gets a float message property corresponding to the given property name.
   * Automatically converts an equivalent String property value.
   * <p>
   * See {@link Message#getFloatProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if this property value cannot be converted to float
   */
  public float getFloatProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "Float" }));

        // Ensure typing is correct
    }

    if (value == null) {
      // A missing property makes Float.parseFloat(null) throw NullPointerException, not
      // NumberFormatException.
      return Float.parseFloat(null);
    }

    else if (value instanceof Float) {
      return ((Float) value).floatValue();
    }

    // Convert any string values
    else if (value instanceof String) {
      return Float.parseFloat((String) value);
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "Float" }));
  }

  /**
   * Gets a double message property corresponding to the given property name.
   * Automatically converts an equivalent Float and String property value.
   * <p>
   * See {@link Message#getDoubleProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if this property value cannot be converted to double
   */
  public double getDoubleProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "Double" }));

        // Ensure typing is correct
    }

    if (value == null) {
      // A missing property makes Double.parseDouble(null) throw NullPointerException, not
      // NumberFormatException.
      return Double.parseDouble(null);
    }

    else if (value instanceof Double) {
      return ((Double) value).doubleValue();
    }

    else if (value instanceof Float) {
      // Float widens to double. Integral types are refused.
      return ((Float) value).doubleValue();
    }

    // Convert any string values
    else if (value instanceof String) {
      return Double.parseDouble((String) value);
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "Double" }));
  }

  /**
   * Gets a String message property corresponding to the given property name. Also
   * allows other types of properties to be read as Strings.
   * <p>
   * See {@link Message#getStringProperty(String)}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * @exception MessageFormatException
   *            if this property value cannot be converted to String
   */
  public String getStringProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "String" }));

        // Ensure typing is correct
    }

    if (value == null) {
      // Unlike the numeric getters, a missing property reads as null instead of throwing.
      return null;
    }

    else if (value instanceof String) {
      return (String) value;
    }

    // Convert any other values to String
    else if (value instanceof Boolean) {
      return value.toString();
    }

    else if (value instanceof Byte) {
      return value.toString();
    }

    else if (value instanceof Short) {
      return value.toString();
    }

    else if (value instanceof Integer) {
      return value.toString();
    }

    else if (value instanceof Long) {
      return value.toString();
    }

    else if (value instanceof Float) {
      return value.toString();
    }

    else if (value instanceof Double) {
      return value.toString();
    }

    else if (value instanceof Character) {
      return value.toString();
    }

    throw new MessageFormatException(JMSResources.getMessage("10",
        "1002", new String[] { name, "String" }));
  }

  /**
   * Gets the Java object property value with the given name.
   * <P>
   * See {@link Message#getObjectProperty}.
   * 
   * @param name
   *        property name
   * @return property value
   * @exception JMSException
   *            if an error occurs
   * 
   * @see com.talrero.jms.impl.WmMessageImpl#getBooleanProperty(String name)
   * @see com.talrero.jms.impl.WmMessageImpl#getByteProperty(String name)
   * @see com.talrero.jms.impl.WmMessageImpl#getShortProperty(String name)
   * @see com.talrero.jms.impl.WmMessageImpl#getIntProperty(String name)
   * @see com.talrero.jms.impl.WmMessageImpl#getLongProperty(String name)
   * @see com.talrero.jms.impl.WmMessageImpl#getFloatProperty(String name)
   * @see com.talrero.jms.impl.WmMessageImpl#getDoubleProperty(String name)
   * @see com.talrero.jms.impl.WmMessageImpl#getStringProperty(String name)
   */
  public Object getObjectProperty(String name) throws JMSException {
    int propertyCategory = validatePropertyName(name);

    Object value = null;
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
      case NC_DELIVERY_COUNT:
        value = _container.getProperty(name);
        break;

      case NC_WM_SPECIFIC_PROPERTY_NAME:
      case NC_VENDOR_SPECIFIC_PROPERTY_NAME:
        throw new JMSException(JMSResources.getMessage("10", "1012",
            new String[] { name, "String" }));
    }
    // The stored wrapper is returned unconverted, or null when the property is missing.
    return value;
  }

  /**
   * Gets an enumeration of all of the names (<CODE>String</CODE> objects) for
   * all of the message's properties that have been set.
   * <P>
   * See {@link Message#getPropertyNames()}.
   * 
   * @return message's property names
   * @exception JMSException
   *            if an error occurs
   */
  public Enumeration getPropertyNames() throws JMSException {
    return _container.getPropertyNames();
  }

  /**
   * Sets the boolean value associated with the given property name.
   * <p>
   * See {@link Message#setBooleanProperty(String, boolean)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   */
  public void setBooleanProperty(String name, boolean value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setBooleanProperty(): " + " name = '" + name + "', value = " + value);
    }

    // The read-only check runs before name validation, so a read-only message reports
    // not-writeable even for an invalid name. The same order applies to every setter below.
    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    // Vendor-specific names have no case here, so the value is dropped without an error. The same
    // holds in the other typed setters.
    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          // The container can refuse an envelope name as read-only, unknown or wrongly typed. Each
          // of these comes back as a JMSException through envelopeExceptionToJmsException().
          _container.setBooleanProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }
        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Boolean" }));
      // JMSXDeliveryCount is set only through createMessage() and setDeliveryCount().
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setBooleanProperty()");
    }

  }

  /**
   * Sets the byte value associated with the given property name.
   * <p>
   * See {@link Message#setByteProperty(String, byte)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   */
  public void setByteProperty(String name, byte value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setByteProperty(): " + " name = '" + name + "', value = " + value);
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          _container.setByteProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }

        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Byte" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setByteProperty()");
    }
  }

  /**
   * Sets the short value associated with the given property name.
   * <p>
   * See {@link Message#setShortProperty(String, short)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   */
  public void setShortProperty(String name, short value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setShortProperty(): " + " name = '" + name + "', value = " + value);
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          _container.setShortProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }

        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Short" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setShortProperty()");
    }
  }

  /**
   * Sets the int value associated with the given property name.
   * <p>
   * See {@link Message#setIntProperty(String, int)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   */
  public void setIntProperty(String name, int value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setIntProperty(): " + " name = '" + name + "', value = " + value);
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          _container.setIntProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }
        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Integer" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setIntProperty()");
    }
  }

  /**
   * Sets the long value associated with the given property name.
   * <p>
   * See {@link Message#setLongProperty(String, long)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   */
  public void setLongProperty(String name, long value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setLongProperty(): " + " name = '" + name + "', value = " + value);
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          _container.setLongProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }
        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Long" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setLongProperty()");
    }
  }

  /**
   * Sets the float value associated with the given property name.
   * <p>
   * See {@link Message#setFloatProperty(String, float)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   */
  public void setFloatProperty(String name, float value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setFloatProperty(): " + " name = '" + name + "', value = " + value);
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          _container.setFloatProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }

        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Float" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setFloatProperty()");
    }
  }

  /**
   * Sets the double value associated with the given property name.
   * <p>
   * See {@link Message#setDoubleProperty(String, double)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   */
  public void setDoubleProperty(String name, double value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setDoubleProperty(): " + " name = '" + name + "', value = " + value);
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          _container.setDoubleProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }

        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Double" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setDoubleProperty()");
    }
  }

  /**
   * Sets the String value associated with the given property name.
   * <p>
   * See {@link Message#setStringProperty(String, String)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            If the name is null or if the name is an empty String.
   * @exception MessageNotWriteableException
   *            If the message is in read-only mode.
   */
  public void setStringProperty(String name, String value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setStringProperty(): " + " name = '" + name + "', value = " + value);
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);

    switch (propertyCategory) {
      case NC_USER_PROPERTY_NAME:
      case NC_WM_ENVELOPE_PROPERTY_NAME:
      case NC_JMSX_PROPERTY_NAME:
        try {
          _container.setStringProperty(name, value);
        }
        catch (TransportEnvelopeException exc) {
          throw envelopeExceptionToJmsException(exc);
        }
        break;
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "String" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));
    }

    if (logApi) {
      Log.logApi("<--- Message.setStringProperty()");
    }
  }

  /**
   * Sets the Java object value with the given name. Supported value types are
   * null, Boolean, Byte, Short, Integer, Long, Float, Double and String.
   * <p>
   * See {@link Message#setObjectProperty(String, Object)}.
   * 
   * @param name
   *        property name
   * @param value
   *        property value
   * @exception JMSException
   *            if an error occurs
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * @exception MessageNotWriteableException
   *            if the message is in read-only mode
   * @exception MessageFormatException
   *            if object is an invalid type
   * 
   * @see com.talrero.jms.impl.WmMessageImpl#setBooleanProperty(String name, boolean value)
   * @see com.talrero.jms.impl.WmMessageImpl#setByteProperty(String name, byte value)
   * @see com.talrero.jms.impl.WmMessageImpl#setShortProperty(String name, short value)
   * @see com.talrero.jms.impl.WmMessageImpl#setIntProperty(String name, int value)
   * @see com.talrero.jms.impl.WmMessageImpl#setLongProperty(String name, long value)
   * @see com.talrero.jms.impl.WmMessageImpl#setFloatProperty(String name, float value)
   * @see com.talrero.jms.impl.WmMessageImpl#setDoubleProperty(String name, double value)
   * @see com.talrero.jms.impl.WmMessageImpl#setStringProperty(String name, String value)
   */
  public void setObjectProperty(String name, Object value) throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.setObjectProperty(): " + " name = '" + name + "'" + ", value = "
          + ((value != null) ? value.toString() : ""));
    }

    if (_readOnly)
      throw new MessageNotWriteableException(JMSResources.getMessage("10", "1000"));

    int propertyCategory = validatePropertyName(name);
    switch (propertyCategory) {
      case NC_WM_SPECIFIC_PROPERTY_NAME:
        throw new MessageFormatException(JMSResources.getMessage("10",
            "1003", new String[] { name, "Object" }));
      case NC_DELIVERY_COUNT:
        throw new JMSException(JMSResources.getMessage("10", "1013"));

      case NC_VENDOR_SPECIFIC_PROPERTY_NAME: {
        // Vendor-specific properties are quietly ignored
        return;
      }
      // Only envelope names forbid null. User and JMSX names accept null and store a null
      // property.
      default:
        if (propertyCategory == NC_WM_ENVELOPE_PROPERTY_NAME) {
          // Envelope properties cannot be null
          if (value == null)
            throw new MessageFormatException(JMSResources.getMessage("10", "1004", name));
        }
    }

    // Each wrapper type maps to its typed container setter. Character and every other type throw
    // MessageFormatException.
    try {
      if (value == null) {
        _container.setNullProperty(name);
      }
      else if (value instanceof Boolean) {
        _container.setBooleanProperty(name, ((Boolean) value).booleanValue());
      }
      else if (value instanceof Byte) {
        _container.setByteProperty(name, ((Byte) value).byteValue());
      }
      else if (value instanceof Short) {
        _container.setShortProperty(name, ((Short) value).shortValue());
      }
      else if (value instanceof Integer) {
        _container.setIntProperty(name, ((Integer) value).intValue());
      }
      else if (value instanceof Long) {
        _container.setLongProperty(name, ((Long) value).longValue());
      }
      else if (value instanceof Float) {
        _container.setFloatProperty(name, ((Float) value).floatValue());
      }
      else if (value instanceof Double) {
        _container.setDoubleProperty(name, ((Double) value).doubleValue());
      }
      else if (value instanceof String) {
        _container.setStringProperty(name, (String) value);
      }
      else {
        throw new MessageFormatException(JMSResources.getMessage("10", "1005", name));
      }
    }
    catch (TransportEnvelopeException exc) {
      throw envelopeExceptionToJmsException(exc);
    }
    if (logApi) {
      Log.logApi("<--- Message.setObjectProperty()");
    }
  }

  // ---------------------------------------------------------------------------
  // Acknowledgement and body
  // ---------------------------------------------------------------------------

  /**
   * Acknowledges the current message.
   * <p>
   * See {@link Message#acknowledge()}.
   * 
   * @exception JMSException
   *            if an error occurs
   */
  public void acknowledge() throws JMSException {
    // A message with no consumer, such as one the client built itself, acknowledges nothing.
    if (_consumer != null) {
      ((WmSessionImpl) _consumer.getSession()).sessionAcknowledge();
    }
  }

  /**
   * Clears the body of the message. Also sets the message to read-write mode.
   * <P>
   * See {@link Message#clearBody()}.
   * 
   * @exception JMSException
   *            if an error occurs
   */
  public void clearBody() throws JMSException {
    boolean logApi = Log.isApiLoggable();

    if (logApi) {
      Log.logApi("---> Message.clearBody()");
    }

    // The body is cleared and the message becomes writable, but properties keep their values.
    _container.clearBody();
    _readOnly = false;

    if (logApi) {
      Log.logApi("<--- Message.clearBody()");
    }
  }

  /**
   * Explicitly acknowledges the current message through its consumer.
   * <p>
   * See {@link WmMessage#explicitAcknowledge()}.
   * 
   * @exception JMSException
   *            if an error occurs
   */
  public void explicitAcknowledge() throws JMSException {
    if (_consumer != null) {
      ((WmMessageConsumerImpl) _consumer).explicitClientAcknowledge(this);
    }
  }

  /**
   * Negatively acknowledges the current message through its consumer.
   * <p>
   * See {@link WmMessage#negativeAcknowledge()}.
   * 
   * @exception JMSException
   *            if an error occurs
   */
  public void negativeAcknowledge() throws JMSException {
    if (_consumer != null) {
      ((WmMessageConsumerImpl) _consumer).negativeClientAcknowledge(this);
    }
  }

  // ---------------------------------------------------------------------------
  // Externalizible method
  // ---------------------------------------------------------------------------

  /**
   * Writes a serialized version of the current webMethods JMS message: the
   * version, the transport data and the non-null locally held attributes.
   * <P>
   * See {@link Externalizable#writeExternal(ObjectOutput out)}.
   * 
   * @param out
   *        output stream to write to
   * @exception java.io.IOException
   *            if an IO interruption occurs
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Get updated transport data
    prepareMsgForTransport();
    // prepareMsgForTransport() runs first so that subclass body state is included in the transport
    // bytes.
    byte[] byteArray = _container.getTransportData();

    // The stream is a series of label/value pairs in a fixed order. readExternal() reads by
    // position and discards the dataLength, data and numberOfAttributes labels unchecked, so this
    // order must stay as it is.
    out.writeObject("version");
    out.writeInt(MESSAGE_VERSION);
    out.writeObject("dataLength");
    out.writeInt(byteArray.length);
    out.writeObject("data");
    out.writeObject(byteArray);

    // Count the non-null attributes
    int nAttributes = 0;
    // This count must equal the number of pairs written below, because the reader loops exactly
    // that many times. For example, with only _priority and _messageId set the count is 2.
    if (_deliveryMode != null)
      ++nAttributes;
    if (_destination != null)
      ++nAttributes;
    if (_expiration != null)
      ++nAttributes;
    if (_messageId != null)
      ++nAttributes;
    if (_priority != null)
      ++nAttributes;

    out.writeObject("numberOfAttributes");
    out.writeInt(nAttributes);

    // Only these five local values are written. _timestamp, _replyTo, _readOnly and _redelivered
    // are not part of the stream, so a deserialized message has them at their defaults.
    if (_deliveryMode != null) {
      out.writeObject("deliveryMode");
      out.writeObject(_deliveryMode);
    }

    if (_destination != null) {
      out.writeObject("destination");
      out.writeObject(_destination);
    }

    if (_expiration != null) {
      out.writeObject("expiration");
      out.writeObject(_expiration);
    }

    if (_messageId != null) {
      out.writeObject("messageID");
      out.writeObject(_messageId);
    }

    if (_priority != null) {
      out.writeObject("priority");
      out.writeObject(_priority);
    }

  }

  /**
   * Constructs a de-serialized version of a webMethods JMS message.
   * <P>
   * See {@link Externalizable#readExternal(ObjectInput in)}.
   * 
   * @param in
   *        input stream to read from
   * @exception java.io.IOException
   *            If an I/O exception occurs.
   * @exception java.lang.ClassNotFoundException
   *            If a class can not be created.
   */
  public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {

    // The first label and the version int are both read before the label is checked.
    String label = (String) in.readObject();
    int version = in.readInt();

    if (!label.equals("version"))
      throw new java.io.IOException(JMSResources.getMessage("10", "1007"));

    // Handle the current version format of messages
    if (label.equals("version") && version == 2) {
      // Only version 2 is accepted. Any other value throws, and the error carries both the
      // expected and the found version.
      byte[] data = null;
      int dataLength;
      in.readObject();
      dataLength = in.readInt();
      in.readObject();
      data = (byte[]) in.readObject();

      // Read extended attributes
      //
      String attr;
      in.readObject();
      int nAttributes = in.readInt();

      for (int i = 0; i < nAttributes; i++) {
        attr = (String) in.readObject();

        if (attr.equals("dataLength")) {
          dataLength = in.readInt();
        }
        else if (attr.equals("deliveryMode")) {
          _deliveryMode = (Integer) in.readObject();
        }
        else if (attr.equals("destination")) {
          _destination = (Destination) in.readObject();
        }
        else if (attr.equals("expiration")) {
          _expiration = (Long) in.readObject();
        }
        else if (attr.equals("messageID")) {
          _messageId = (String) in.readObject();
        }
        else if (attr.equals("priority")) {
          _priority = (Integer) in.readObject();
        }
      }

      // This throws only when a null array was written in the data slot.
      if (data == null)
        throw new java.io.IOException(JMSResources.getMessage("10", "1009"));

      // Initialize container with buffer
      try {
        _container = new TransportMessage(data, 0, data.length);
      }
      catch (JMSException exc) {
        // readExternal() may throw only IOException or ClassNotFoundException, so the JMSException
        // becomes an IOException and only its message text is kept.
        throw new IOException(exc.getMessage());
      }
    }

    else {
      // Unsupported version in the stream
      throw new java.io.IOException(JMSResources.getMessage("10",
          "1008", new Object[] { new Integer(MESSAGE_VERSION), new Integer(version) }));
    }
  }

  // ---------------------------------------------------------------------------
  // Public WmMessage methods
  // ---------------------------------------------------------------------------

  /**
   * Sets the destination in the container and clears the locally held value.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param destination
   *        message destination
   * @exception JMSException
   *            if an error occurs
   */
  protected void setDestination(WmDestinationImpl destination) throws JMSException {
    // Clearing the local value makes getJMSDestination() fall through to the container. The
    // destination must not be null, since writeDestination() is called on it.
    _destination = null;
    _container.setJMSDestination(destination.writeDestination());
  }

  /**
   * Sets the messageID in the container and clears the locally held value.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param id
   *        message id
   */
  protected void setMessageID(String id) {
    // Clearing the local value makes getJMSMessageID() read this container value.
    _messageId = null;
    _container.setJMSMessageID(id);
  }

  /**
   * Sets the timestamp in the container and clears the locally held value.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param timestamp
   *        message timestamp
   */
  protected void setTimestamp(long timestamp) {
    // Clearing the local value makes getJMSTimestamp() read this container value.
    _timestamp = null;
    _container.setJMSTimestamp(timestamp);
  }

  /**
   * Sets the deliveryMode in the container and clears the locally held value.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param deliveryMode
   *        delivery mode
   */
  protected void setDeliveryMode(int deliveryMode) {
    // Clearing the local value makes getJMSDeliveryMode() read this container value. No range
    // check is made on this path.
    _deliveryMode = null;
    _container.setJMSDeliveryMode(deliveryMode);
  }

  /**
   * Sets the expiration in the container and clears the locally held value.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param expiration
   *        message expiration
   */
  protected void setExpiration(long expiration) {
    // Clearing the local value makes getJMSExpiration() read this container value.
    _expiration = null;
    _container.setJMSExpiration(expiration);
  }

  /**
   * Sets the priority in the container and clears the locally held value.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param priority
   *        message priority
   */
  protected void setPriority(int priority) {
    // Clearing the local value makes getJMSPriority() read this container value.
    _priority = null;
    _container.setJMSPriority(priority);
  }

  /**
   * Gets the consumer this message is currently owned.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return consumer
   */
  protected WmMessageConsumerImpl getConsumer() {
    return _consumer;
  }

  /**
   * Sets the consumer this message is being owned.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param consumer
   *        consumer
   */
  protected void setConsumer(WmMessageConsumerImpl consumer) {
    _consumer = consumer;
  }

  /**
   * gets the transaction ID that the message was last received with.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return transaction id
   */
  protected long getTransactionID() {
    return _transactionID;
  }

  /**
   * sets the transaction ID that the message is going to be received with.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param transactionID
   *        transaction id
   */
  protected void setTransactionID(long transactionID) {
    _transactionID = transactionID;
  }

  protected boolean isAcknowledged() {
    return _acknowledged;
  }

  protected void setAcknowledged(boolean acknowledged) {
    _acknowledged = acknowledged;
  }

  /**
   * Gets the number of times we have attempted to deliver the message.
   * 
   * @return the receive count for this message.
   */
  protected int getReceiveCount() {
    return _receiveCount;
  }

  /**
   * Sets the number of times we have attempted to deliver the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param receiveCount
   *        the receive count for this message.
   */
  protected void setReceiveCount(int receiveCount) {
    _receiveCount = receiveCount;
  }

  /**
   * Returns the message sequence number.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return sequence number
   */
  public long getSequenceNumber() {
    return _sequenceNumber;
  }

  /**
   * Sets the message sequence number.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param sequenceNumber
   *        sequence number
   */
  public void setSequenceNumber(long sequenceNumber) {
    _sequenceNumber = sequenceNumber;
  }

  /**
   * Returns the subscription IDs for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return subscription ids
   */
  public int[] getSubscriptionIDs() {
    return _subscriptionIDs;
  }

  /**
   * Sets the subscription IDs for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param subscriptionIDs
   *        subscription ids
   */
  public void setSubscriptionIDs(int subscriptionIDs[]) {
    _subscriptionIDs = subscriptionIDs;
  }

  /**
   * Sets the message delivery count in the envelope
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param deliveryCount
   *        number of times this message has been delivered
   */
  public void setDeliveryCount(int deliveryCount) {
    // Same rule as createMessage(): a count above 1 marks redelivery. The container is written
    // directly, so property-name checks and the read-only flag do not apply.
    _redelivered = deliveryCount > 1;

    // Add delivery count property; envelope errors are ignored
    try {
      _container.setIntProperty("JMSXDeliveryCount", deliveryCount);
    }
    catch (TransportEnvelopeException e) {
    }
  }

  /**
   * Gets the transport data for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return transport data
   */
  public byte[] getTransportData() {
    // Preparing first makes the bytes reflect the current body.
    prepareMsgForTransport();
    return _container.getTransportData();
  }

  /**
   * Gets the transport data length for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return transport data length
   */
  public int getTransportDataLength() {
    // Preparing first makes the length match the bytes getTransportData() would return.
    prepareMsgForTransport();
    return _container.getTransportDataLength();
  }

  /**
   * Gets the transport type name for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return transport type name
   */
  public String getTransportTypeName() {
    return _container.getTransportTypeName();
  }

  /**
   * Sets the transport type name for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param name
   *        the transport type name for the message.
   */
  public void setTransportTypeName(String name) {
    _container.setTransportTypeName(name);
  }

  /**
   * Sets the destination identifier for the message. When no JMS destination is
   * set, it is used to build a queue destination.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param destId
   *        destination identifier for the message
   */
  public void setDestinationId(String destId) {
    _container.setDestinationId(destId);
  }

  /**
   * Gets the destination identifier for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return destination identifier for the message
   */
  public String getDestinationId() {
    return _container.getDestinationId();
  }

  /**
   * Sets the topic name for the message.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @param topicName
   *        topic name
   */
  public void setTopicName(String topicName) {
    _container.setTopicName(topicName);
  }

  /**
   * Gets the topic name for the message. The parameter is not used.
   * <p>
   * Intended ONLY to be used by the com.talrero.jms package code.
   * 
   * @return topic name
   */
  public String getTopicName(String topicName) {
    return _container.getTopicName();
  }

  /**
   * Prepares a message for transfer to the transport. This method is overridden by
   * derived classes for which this step is necessary.
   */
  protected void prepareMsgForTransport() {
  }

  // ---------------------------------------------------------------------------
  // Private methods
  // ---------------------------------------------------------------------------

  /**
   * Performs a generic validation of a property name. Does NOT make specific
   * checks for the readability/writeability of the property.
   * 
   * @param name
   *        name of the property
   * 
   * @return the name category of the property
   * @exception JMSException
   *            if the name is not a valid property name or if it is one of
   *            NULL, NOT, TRUE, FALSE, IS, AND, OR, ESCAPE, IN, BETWEEN, LIKE
   * @exception IllegalArgumentException
   *            if the name is null or if the name is an empty String
   * 
   */
  private static int validatePropertyName(String name) throws JMSException {

    // Check for null or empty property name
    //
    if (name == null)
      throw new IllegalArgumentException(JMSResources.getMessage("10", "1010"));

    else if (name.equals(""))
      throw new IllegalArgumentException(JMSResources.getMessage("10", "1011"));

    // Prefix tests run from most to least specific. "JMS_WM_env" must be tested before "JMS_WM",
    // and "JMS_WM" before "JMS_", or names would land in the wrong category. For example,
    // "JMS_WM_envPriority" is an envelope name, "JMS_WMx" is webMethods-specific and "JMS_Other"
    // is vendor-specific. "JMSXGroupSeq" is a JMSX name, while "JMSType" and "JMSXUserID" are
    // rejected as reserved.
    int nameCategory = NC_USER_PROPERTY_NAME;
    // First determine category
    //
    if (name.startsWith("JMS")) {
      // Definitely have a JMS prefix
      if (name.startsWith("JMS_WM_env")) {
        // Property is WM envelope
        nameCategory = NC_WM_ENVELOPE_PROPERTY_NAME;
      }
      else if (name.startsWith("JMS_WM")) {
        // Property is JMS WM non-Env
        nameCategory = NC_WM_SPECIFIC_PROPERTY_NAME;
      }
      else if (name.startsWith("JMS_")) {
        // Property is JMS non-WM
        nameCategory = NC_VENDOR_SPECIFIC_PROPERTY_NAME;
      }
      else if (name.startsWith("JMSX")) {
        // Only these three JMSX names are accepted. Any other name starting with "JMSX" throws.
        if (name.equals("JMSXGroupID") || name.equals("JMSXGroupSeq")) {
          // Property is JMSX
          nameCategory = NC_JMSX_PROPERTY_NAME;
        }
        else if (name.equals("JMSXDeliveryCount")) {
          // Property is DeliveryCount
          nameCategory = NC_DELIVERY_COUNT;
        }
        else {
          // Property is JMSX but not valid
          throw new JMSException(JMSResources.getMessage("10", "1015", name));
        }
      }
      // Any other JMS prefix is reserved
      else {
        throw new JMSException(JMSResources.getMessage("10", "1015", name));
      }

    }
    else {
      // Doesn't start with JMS
      // Determine first character is a valid identifier prefix
      //
      char[] charArray = name.toCharArray();
      // The empty string was rejected above, so index 0 always exists. A name such as "1abc" fails
      // here, and "a-b" fails in the loop below.
      if (!Character.isJavaIdentifierStart(charArray[0])) {
        throw new JMSException(JMSResources.getMessage("10", "1016", name));
      }

      // Search rest of token to determine if it's a valid identifier
      //
      for (int i = 0; i < name.length(); i++) {
        if (!Character.isJavaIdentifierPart(charArray[i])) {
          throw new JMSException(JMSResources.getMessage("10", "1017", name));
        }
      }
    }

    // Determine if the property name token is a Selector keyword.
    // If it is, then it cannot be used for setting or getting.
    //
    if (name.equalsIgnoreCase("NULL") || name.equalsIgnoreCase("NOT") || name.equalsIgnoreCase("TRUE")
        || name.equalsIgnoreCase("FALSE") || name.equalsIgnoreCase("IS") || name.equalsIgnoreCase("AND")
        || name.equalsIgnoreCase("OR") || name.equalsIgnoreCase("ESCAPE") || name.equalsIgnoreCase("IN")
        || name.equalsIgnoreCase("BETWEEN") || name.equalsIgnoreCase("LIKE")) {
      // Keywords are matched case-insensitively, so "like" and "Null" are refused too. A name that
      // starts with "JMS" never matches, so this check only affects user names.
      throw new JMSException(JMSResources.getMessage("10", "1018", name));
    }

    // If the property name is valid, then return what kind of property it is
    //
    return nameCategory;
  }

  // ---------------------------------------------------------------------------
  // Public methods overriding java.lang.Object
  // ---------------------------------------------------------------------------

  /**
   * Compares two messages to see if they logically are the "same". This does NOT
   * compare the body of the messages, only the JMS info related to the message and
   * the app-level properties of the message.
   * 
   * @param obj
   *        The message to compare with "this".
   * 
   * @return true if the message are logically equal; false otherwise.
   */
  public boolean equals(Object obj) {
    if (obj == null)
      return false;

    if (!(obj instanceof WmMessageImpl))
      return false;

    // Get the other message
    //
    WmMessageImpl otherMsg = (WmMessageImpl) obj;

    // Do local JMS header field checks
    //
    try {
      // Headers are compared through their getters, so local overrides and container values
      // compare as they read. Timestamp and the redelivered flag are not compared.
      if (!checkString(getJMSMessageID(), otherMsg.getJMSMessageID()))
        return false;

      if (getJMSExpiration() != otherMsg.getJMSExpiration())
        return false;

      if (getJMSDeliveryMode() != otherMsg.getJMSDeliveryMode())
        return false;

      if (getJMSPriority() != otherMsg.getJMSPriority())
        return false;

      if (!checkString(getJMSCorrelationID(), otherMsg.getJMSCorrelationID()))
        return false;

      if (!checkString(getJMSType(), otherMsg.getJMSType()))
        return false;

      // Compare the destination and reply-to
      //
      Destination dest = getJMSDestination();
      Destination otherDest = otherMsg.getJMSDestination();
      if (!checkObject(dest, otherDest))
        return false;

      Destination replyTo = getJMSReplyTo();
      Destination otherReplyTo = otherMsg.getJMSReplyTo();
      if (!checkObject(replyTo, otherReplyTo))
        return false;
    }
    catch (JMSException e) {
      // A getter failure makes the messages unequal instead of propagating the exception.
      return false;
    }

    // Check all the properties, and disregard JMSXDeliveryCount if one of the
    // messages doesn't have it.
    //
    Enumeration propNames = _container.getPropertyNames();
    String propName;
    Object propValue, otherValue;
    // Properties are compared in both directions, so a property present only in otherMsg is caught
    // by the second loop. A JMSXDeliveryCount present on one side only is skipped, so a message
    // with a delivery count can equal one without it.
    while (propNames.hasMoreElements()) {
      propName = (String) propNames.nextElement();
      propValue = _container.getProperty(propName);
      otherValue = otherMsg._container.getProperty(propName);

      // Handle null values rather than just NPE
      //
      if (propValue == null) {
        if (otherValue == null)
          continue;
        else
          return false;
      }

      // Give DeliveryCount special handling. See comments above
      //
      if (otherValue == null && "JMSXDeliveryCount".equals(propName))
        continue;

      // Values must be equal as objects, so Integer 1 and Long 1 differ.
      if (!propValue.equals(otherValue))
        return false;
    }

    // Now do it in reverse
    //
    propNames = otherMsg._container.getPropertyNames();
    while (propNames.hasMoreElements()) {
      propName = (String) propNames.nextElement();
      propValue = otherMsg._container.getProperty(propName);
      otherValue = _container.getProperty(propName);

      // Handle null values rather than just NPE
      //
      if (propValue == null) {
        if (otherValue == null)
          continue;
        else
          return false;
      }

      // Give DeliveryCount special handling. See comments above
      //
      if (otherValue == null && "JMSXDeliveryCount".equals(propName))
        continue;

      if (!propValue.equals(otherValue))
        return false;
    }

    return true;
  }

  /**
   * checkString a value of the same type and equality.
   * 
   * @param str1
   *        First string to checkString
   * @param str2
   *        Second string to checkString
   * 
   * @return true if equal; false otherwise.
   */
  protected static boolean checkString(String str1, String str2) {
    // Two nulls are equal; a single null is not.
    if (str1 == null || str2 == null)
      return (str1 == null && str2 == null);

    return str1.equals(str2);
  }

  /**
   * checkObject a value of the same type and equality.
   * 
   * @param value1
   *        First object to checkObject
   * @param value2
   *        Second object to checkObject
   * 
   * @return true if equal; false otherwise.
   */
  protected static boolean checkObject(Object value1, Object value2) {
    if (value1 == null || value2 == null)
      return (value1 == null && value2 == null);

    // The classes must match exactly, so instances of two different classes are unequal even when
    // their state matches.
    if (!value1.getClass().equals(value2.getClass()))
      return false;

    return value1.equals(value2);
  }

  /**
   * hash a object.
   * 
   * @param obj
   *        the object to hash
   * 
   * @return the hash value of the specified object
   */
  protected static int hashObject(Object obj) {
    return obj == null ? 0 : obj.hashCode();
  }

  /**
   * Returns this message's string representation.
   * <p>
   * For debugging use only.
   * 
   * @return string representation of the message
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(getClass().getName());
    buf.append("[");
    internalToString(buf);
    buf.append("\n]");
    return buf.toString();
  }

  /**
   * Used by WmMessageImpl.toString to output message data. Sub-classes should
   * override to append additional information.
   * 
   * @param buf
   *        object to append to.
   */
  protected void internalToString(StringBuffer buf) {
    try {
      // --- Begin Header
      buf.append("\n  headers={\n");
      buf.append("    JMSCorrelationID=");
      buf.append(getJMSCorrelationID());
      buf.append("\n");
      buf.append("    JMSDeliveryMode=");
      buf.append(getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "Persistent" : "Non-persistent");
      buf.append("\n");
      buf.append("    JMSDestination=");
      Destination destination = getJMSDestination();
      if (destination instanceof WmDestinationImpl)
        buf.append(((WmDestinationImpl) destination).getFullyQualifiedName());
      else
        buf.append(getJMSDestination());
      buf.append("\n");

      buf.append("    JMSExpiration=");
      long jmsExpiration = getJMSExpiration();
      // An expiration of 0 means the message never expires, so it is printed as 0 instead of as a
      // date.
      if (jmsExpiration != 0)
        buf.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
            new java.util.Date(jmsExpiration)));
      else
        buf.append(jmsExpiration);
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
      // A zero timestamp is printed as 0 instead of as a date.
      if (jmsTimestamp != 0)
        buf.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
            new java.util.Date(jmsTimestamp)));
      else
        buf.append(jmsTimestamp);
      buf.append("\n");
      buf.append("    JMSType=");
      buf.append(getJMSType());
      buf.append("\n");
      buf.append("  }");
      // --- End Header

      // --- Begin Properties
      buf.append("\n  properties={\n");
      Enumeration propNames = getPropertyNames();
      while (propNames.hasMoreElements()) {
        String name = (String) propNames.nextElement();
        Object value = getObjectProperty(name);
        buf.append("    ");
        buf.append(name);
        buf.append("=");
        buf.append(value != null ? value.toString() : "<null>");
        buf.append("\n");
      }
      buf.append("  }");
      // --- End Properties
    }
    catch (JMSException exc) {
      // A failing getter ends the output at that point, and the exception text is appended.
      buf.append("JMSException: " + exc);
    }

  }

  /**
   * Returns this message's hash code. The following message attributes are
   * included:
   * 
   * <UL>
   * <LI> all properties except JMSXDeliveryCount
   * <LI> message ID
   * <LI> correlation ID
   * <LI> type
   * <LI> reply-to
   * <LI> destination
   * <LI> expiration
   * <LI> delivery mode
   * <LI> priority
   * </UL>
   * 
   * @return This messages hashcode.
   */
  public int hashCode() {
    // Start by adding in the properties that can be any type
    //
    int hashcode = 0;
    // The hash is a plain sum, so property enumeration order does not matter. The count adds 1 per
    // property; for example, two null-valued properties contribute 2 plus the hashes of their
    // names.
    hashcode += _container.getNumberOfProperties();
    Enumeration propertyNames = _container.getPropertyNames();
    String propName;
    Object propValue;
    while (propertyNames.hasMoreElements()) {
      propName = (String) propertyNames.nextElement();
      if ("JMSXDeliveryCount".equals(propName)) {
        hashcode--;
        continue;
      }
      hashcode += propName.hashCode();
      propValue = _container.getProperty(propName);
      if (propValue != null)
        hashcode += propValue.hashCode();
    }

    // Then add in the header fields
    //
    try {
      hashcode += hashObject(getJMSMessageID());

      hashcode += hashObject(getJMSCorrelationID());
      hashcode += hashObject(getJMSType());

      hashcode += hashObject(getJMSReplyTo());
      hashcode += hashObject(getJMSDestination());
      // Expiration is hashed through its decimal string, so 0 hashes as the string "0".
      hashcode += Long.toString(getJMSExpiration()).hashCode();

      hashcode += getJMSDeliveryMode();
      hashcode += getJMSPriority();
    }
    catch (JMSException exc) {
      // Ignored; the hash code accumulated so far is returned
    }

    // If a header getter throws, the partial sum is returned.
    return hashcode;
  }

  // ---------------------------------------------------------------------------
  // Private methods
  // ---------------------------------------------------------------------------

  /**
   * Used by the methods of this class to map internal to external exceptions.
   * 
   * @param exc
   *        the transport envelope exception to map
   * @return JMS Exception that is predefined based on internal exception
   */
  private JMSException envelopeExceptionToJmsException(TransportEnvelopeException exc) {
    // Each transport failure maps to its own resource code, and only the wrong-type case adds the
    // attempted type. Any other envelope exception falls back to the generic code.
    if (exc instanceof TransportReadOnlyEnvelopeField) {
      return new JMSException(
          JMSResources.getMessage("10",
              "1019",
              new String[] { exc.getFieldName(), exc.getFieldType() }));
    }
    // Unknown envelope field
    else if (exc instanceof TransportUnknownEnvelopeFieldException) {
      return new JMSException(
          JMSResources.getMessage("10",
              "1020",
              new String[] { exc.getFieldName(), exc.getFieldType() }));
    }
    // wrong type for envelope field
    else if (exc instanceof TransportIncorrectTypeForEnvelopeField) {
      return new JMSException(JMSResources.getMessage("10",
          "1022",
          new String[] { exc.getFieldName(),
            exc.getFieldType(),
            ((TransportIncorrectTypeForEnvelopeField) exc).getAttemptedType()

          }));
    }

    return new JMSException(JMSResources.getMessage("10", "1021",
        new String[] { exc.getFieldName(),
          exc.getFieldType()

        }));
  }

  private static final String OFFSET_ZEROES = "00000000";

  // utility routine for printing hex buffer (xdump)
  private static char[] punctuation = { '`', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '_', '=', '+',
      '[', '{', ']', '}', '\\', '|', ';', ':', '\'', '"', ',', '<', '.', '>', '/', '?', ' ' };

  /**
   * A character is printable if it is a Unicode letter or digit, or one of the listed punctuation
   * characters, which include space.
   */
  private static boolean isPrintable(char ch) {
    if (Character.isLetterOrDigit(ch))
      return true;

    for (int i = 0; i < punctuation.length; i++) {
      if (ch == punctuation[i])
        return true;
    }

    return false;
  }

  /**
   * Bytes outside the printable set are shown as '.'.
   */
  private static char makePrintableChar(byte b) {
    char ch = (char) (0x00 | b);
    return isPrintable(ch) ? ch : '.';
  }

  // utility to print a buffer as a hex dump with printable characters.
  public static void xdump(byte[] buf) {
    int bp = 0;
    int len = buf.length;
    int offset = 0;

    while (len > 0) {
      StringBuffer out = new StringBuffer();
      StringBuffer chars = new StringBuffer();
      String offsetStr = Integer.toHexString(offset);
      // The offset is padded to 8 hex digits; for example, offset 0x20 prints as "00000020:  ".
      out.append(OFFSET_ZEROES.substring(offsetStr.length()));
      out.append(offsetStr);
      out.append(":  ");
      int i = 0;
      while (i < 16 && len > 0) {
        // Masking to 0-255 keeps negative bytes to two digits. For example, -1 prints as "ff" and
        // 10 prints as "0a".
        String digits = Integer.toHexString(0x000000ff & buf[bp]);
        if (digits.length() < 2)
          digits = new StringBuffer().append("0").append(digits).toString();
        out.append(digits);
        chars.append(makePrintableChar(buf[bp]));
        // A space after bytes 4, 8 and 12 splits each 16-byte row into groups of four.
        if (i == 3 || i == 7 || i == 11) {
          out.append(" ");
          chars.append(" ");
        }
        i++;
        len--;
        bp++;
      }
      // A short last row is padded with three spaces per missing byte before the character column.
      while (i < 16) {
        out.append("   ");
        i++;
      }
      out.append("    ");
      out.append(chars);
      System.out.println(out.toString());
      // Every row advances the offset by 16; only the last row can hold fewer bytes.
      offset += 16;
    }
  }

}
