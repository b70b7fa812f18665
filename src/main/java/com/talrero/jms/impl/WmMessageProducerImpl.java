package com.talrero.jms.impl;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmMessageProducer;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.locks.Node;

import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * A producer is either bound to one destination or anonymous (null destination), and each send
 * overload accepts only one of those modes. Defaults come from WmJMSConfig at construction. Sends
 * hold this object's read lock; close() holds its write lock.
 */
public class WmMessageProducerImpl extends Node implements WmMessageProducer
{

    // protected properties
    protected WmSessionImpl _session;
    protected WmDestinationImpl _destination;
    protected boolean _logApi;

    /**
     * These initializers only survive the one-argument constructor; the main constructor replaces
     * them with WmJMSConfig values.
     */
    private boolean _disableDestination = false;
    private boolean _disableMessageID = false;
    private boolean _disableMessageTimestamp = false;
    private int _defaultPriority = Message.DEFAULT_PRIORITY;
    private int _defaultDeliveryMode = Message.DEFAULT_DELIVERY_MODE;
    private long _defaultTimeToLive = Message.DEFAULT_TIME_TO_LIVE;

    /**
     * volatile lets checkState() calls made outside the lock see a close() done on another thread.
     */
    private volatile boolean _closed;
    /**
     * Read from WmJMSConfig. -1 disables compression handling for single sends.
     */
    private int _compressionThreshold; 
    /**
     * -1 is a sentinel meaning setCompressionLevel() has not been called, and it is passed to
     * messages unchanged.
     */
    private int _compressionLevel = -1;    // Use to indicate
                                           // user has not called setCompressionLevel().


    /**
     * Constructor.
     *
     * @param   session  parent Session
     * @param   destination  destination this producer sends messages to.
     *                       If the destination is null, then it must be provided in
     *                       each of the send() methods (i.e., an anonymous producer)
     */
    protected WmMessageProducerImpl(WmSessionImpl session,
                                    WmDestinationImpl destination)
    {
        super(session);
        _session = session;
        _destination = destination;
        // Read once. A logging setting changed after creation does not affect this producer.
        _logApi = Log.isApiLoggable();

        // Configuration is copied at construction, so later configuration changes do not reach
        // existing producers. The setters change only this instance.
        _disableDestination = WmJMSConfig.getDisableMessageDestination();
        _disableMessageID = WmJMSConfig.getDisableMessageID();
        _disableMessageTimestamp = WmJMSConfig.getDisableMessageTimestamp();
        _defaultDeliveryMode = WmJMSConfig.getDefaultDeliveryMode();
        _defaultPriority = WmJMSConfig.getDefaultPriority();
        _defaultTimeToLive = WmJMSConfig.getDefaultTimeToLive();
        _compressionThreshold = WmJMSConfig.getCompressionThreshold();
    }

    // Clients should not be using this constructor
    protected WmMessageProducerImpl(WmSessionImpl session)
    {
        // Leaves _session and _destination null and keeps the field-initializer defaults instead
        // of the WmJMSConfig values.
        super(session);
    }
    /**
     * Sets whether message IDs are disabled.
     *
     * @param      value  <CODE>true</CODE>
     *                       if JMS ignores message IDs;
     *                       <code>false</code> if JMS is required to send
     *                       message IDs
     * @exception  javax.jms.JMSException  if JMS implementation fails to set
     *                                    message ID disabling due to an
     *                                    internal error.
     * @see  javax.jms.MessageProducer#getDisableMessageID()
     */
    public void setDisableMessageID(boolean value)
        throws JMSException
    {
        // Every setter and getter first rejects a closed producer with
        // javax.jms.IllegalStateException.
        checkState();

        if (_logApi)
            Log.logApi("---> MessageProducer.setDisableMessageID(): value=" + value);
        _disableMessageID = value;
        if (_logApi)
            Log.logApi("<--- MessageProducer.setDisableMessageID()");
    }

    /**
     * Gets whether message IDs are disabled.
     *
     * @return     <code>true</code>
     *                  if JMS ignores message IDs; <code>false</code>
     *                  if JMS is required to send message IDs
     * @exception  javax.jms.JMSException  if JMS implementation fails to return
     *                                    message ID disabling due to an
     *                                    internal error.
     * @see  javax.jms.MessageProducer#setDisableMessageID(boolean)
     */
    public boolean getDisableMessageID()
        throws JMSException
    {
        checkState();
        return _disableMessageID;
    }

    /**
     * Sets whether message timestamps are disabled.
     *
     * @param      value  <CODE>true</CODE>
     *                       if JMS ignores message timestamps;
     *                       <code>false</code>
     *                       if JMS is required to send message timestamps
     * @exception  javax.jms.JMSException  if JMS implementation fails to set
     *                                    message timestamp disabling due to an
     *                                    internal error.
     * @see  javax.jms.MessageProducer#getDisableMessageTimestamp()
     */
    public void setDisableMessageTimestamp(boolean value)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> MessageProducer.setDisableMessageTimestamp(): value=" + value);
        _disableMessageTimestamp = value;
        if (_logApi)
            Log.logApi("<--- MessageProducer.setDisableMessageTimestamp()");
    }

    /**
     * Gets whether message timestamps are disabled.
     *
     * @return     <CODE>true</CODE>  if message timestamps are disabled;
     *                  <code>false</code> if message timestamps are enabled.
     * @exception  javax.jms.JMSException  if JMS implementation fails to return
     *                                    message timestamp disabling due to
     *                                    an internal error.
     * @see  javax.jms.MessageProducer#setDisableMessageTimestamp(boolean)
     */
    public boolean getDisableMessageTimestamp()
        throws JMSException
    {
        checkState();
        return _disableMessageTimestamp;
    }

    /**
     * Sets the delivery mode for this message producer.
     * <ul>
     *   <li><code>javax.jms.DeliveryMode.NON_PERSISTENT</code> -
     *       advise the JMS provider that the <code>Message</code>
     *       does not need to be in persistent storage.</li>
     *   <li><code>javax.jms.DeliveryMode.PERSISTENT</code> - advise
     *       the JMS provider that the <code>Message</code> must
     *       be in persistent storage.</li>
     * </ul>
     *   Note that persistence does not necessarily mean that the
     * message is written to a database. This is up to the JMS
     * provider. JMS providers can choose to implement
     * <code>NON_PERSISTENT</code> messages <code>PERSISTENT</code>.
     *
     * @param      deliveryMode  delivery mode for the message
     *                           (<code>DeliveryMode.PERSISTENT</code> or
     *                           <code>DeliveryMode.NON_PERSISTENT</code>)
     * @exception  javax.jms.JMSException  if the delivery mode is invalid or the
     *                                    JMS implementation fails to
     *                                    set delivery mode due to internal error.
     * @see  <code>javax.jms.DeliveryMode.PERSISTENT</code>,
     *       <code>javax.jms.DeliveryMode.NON_PERSISTENT</code>,
     *       <code>javax.jms.MessageProducer.getDeliveryMode()</code>
     */
    public void setDeliveryMode(int deliveryMode)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> MessageProducer.setDeliveryMode(): deliveryMode=" +
                       '"' + deliveryModeToString(deliveryMode) + '"');
        // Only PERSISTENT and NON_PERSISTENT are accepted. The entry log runs before this check,
        // so a rejected value still appears in the log, shown as "<unknown n>".
        if (deliveryMode != DeliveryMode.PERSISTENT &&
            deliveryMode != DeliveryMode.NON_PERSISTENT)
        {
            throw new JMSException(JMSResources.getMessage("10",
                                                           "1220",
                                                           String.valueOf(deliveryMode)));
        }
        _defaultDeliveryMode = deliveryMode;
        if (_logApi)
            Log.logApi("<--- MessageProducer.setDeliveryMode()");
    }

    /**
     * Gets the configured delivery mode.
     *
     * @return     configured delivery mode value as defined in the
     *               <code>javax.jms.DeliveryMode</code> interface
     *
     * @exception  javax.jms.JMSException  if JMS implementation fails to
     *                                    return delivery mode due to internal error.
     * @see  javax.jms.MessageProducer#setDeliveryMode(int)
     */
    public int getDeliveryMode()
        throws JMSException
    {
        checkState();
        return _defaultDeliveryMode;
    }

    /**
     * Sets the priority level for this message producer.
     *
     * @param      defaultPriority  priority level for the message, 0
     *                       lowest priority and 9 highest
     *                       priority.
     * @exception  javax.jms.JMSException  if the priority is out of range or the
     *                                    JMS implementation fails to set
     *                                    message priority due to internal error.
     * @see  javax.jms.MessageProducer#getPriority()
     */
    public void setPriority(int defaultPriority)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> MessageProducer.setPriority(): defaultPriority=" + defaultPriority);
        // Priority must be 0 to 9 inclusive; the value is stored only after it passes.
        if (defaultPriority < 0 || defaultPriority > 9)
        {
            throw new JMSException(JMSResources.getMessage("10",
                                                           "1221",
                                                           String.valueOf(defaultPriority)));
        }
        _defaultPriority = defaultPriority;
        if (_logApi)
            Log.logApi("<--- MessageProducer.setPriority()");
    }

    /**
     * Gets the configured priority level.
     *
     * @return     default message priority level.
     * @exception  javax.jms.JMSException  if JMS implementation fails to
     *                                    return message priority due to internal error.
     * @see  javax.jms.MessageProducer#setPriority(int)
     */
    public int getPriority()
        throws JMSException
    {
        checkState();
        return _defaultPriority;
    }

    /**
     * Sets the default length of time in milliseconds from its dispatch
     * time that a produced message should be retained by the message system.
     *
     * @param      timeToLive  time to live in milliseconds; zero is unlimited.
     * @exception  javax.jms.JMSException  if the time to live is negative or the
     *                                    JMS provider fails to set
     *                                    time-to-live due to internal error.
     * @see  javax.jms.MessageProducer#getTimeToLive()
     */
    public void setTimeToLive(long timeToLive)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> MessageProducer.setTimeToLive(): timeToLive=" + timeToLive);
        // 0 is allowed and means messages never expire.
        if (timeToLive < 0)
        {
            throw new JMSException(JMSResources.getMessage("10",
                                                           "2104",
                                                           String.valueOf(timeToLive)));
        }
        _defaultTimeToLive = timeToLive;
        if (_logApi)
            Log.logApi("<--- MessageProducer.setTimeToLive()");
    }

    /**
     * Gets the default length of time in milliseconds from its
     * dispatch time that a produced message should be retained by
     * the message  system.
     *
     * @return     time to live in milliseconds; zero is unlimited.
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    return time-to-live due to internal error.
     * @see  javax.jms.MessageProducer#setTimeToLive(long)
     */
    public long getTimeToLive()
        throws JMSException
    {
        checkState();
        return _defaultTimeToLive;
    }

    /**
     * Gets the destination associated with this <CODE>MessageProducer</CODE>.
     *
     * @return     this producer's destination
     * @exception  javax.jms.JMSException  if JMS provides fails to get
     *                                    the producer's destination due to internal error.
     */
    public Destination getDestination()
        throws JMSException
    {
        checkState();
        return _destination;
    }

    /**
     * Closes the message producer. <p>
     *
     * Subsequent calls to <code>close()</code> will be ignored.
     *
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    close producer due to internal error.
     */
    public void close()
        throws JMSException
    {
        try
        {
            if (_logApi)
                Log.logApi("---> MessageProducer.close()");
            // _closed is tested and set under the write lock, so removeMessageProducer() runs at
            // most once however many threads call close(). The finally block releases the lock on
            // every path out of the try.
            _lockManager.takeObjectWriteLock(this, 1);
            if (!_closed)
            {
                _closed = true;
                _session.removeMessageProducer(this);
            }
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 1);
            if (_logApi)
                Log.logApi("<--- MessageProducer.close()");
        }
    }

    /**
     * Sends a message using the <code>MessageProducer</code>'s default delivery
     * mode, priority, and time to live.
     *
     * @param      message  message to send
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException   if a client uses this method
     *                                    with a <CODE>MessageProducer</CODE>
     *                                    that did not specify a destination at creation time.
     *
     */
    public void send(Message message)
        throws JMSException
    {
        checkState();

        // Producer bound to a destination: this overload requires it.
        // UnsupportedOperationException is unchecked, so it does not go through JMSException
        // handlers.
        if (_destination == null)
            throw new UnsupportedOperationException();
        sendInternal(_destination, message,
                     _defaultDeliveryMode,
                     _defaultPriority,
                     _defaultTimeToLive);
    }

    /**
     * Sends a message specifying delivery mode, priority, and time to
     * live to the topic or queue associated with the providing destination.
     *
     * @param      message  message to send
     * @param      deliveryMode  the delivery mode to use
     * @param      priority  the priority for this message
     * @param      timeToLive  the message's lifetime (in milliseconds)
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException  if a client uses this method
     *                                    with a <CODE>MessageProducer</CODE>
     *                                    that did not specify a destination at creation time.
     * @see  javax.jms.MessageProducer#send(javax.jms.Message)
     */
    public void send(Message message,
                     int deliveryMode,
                     int priority,
                     long timeToLive)
        throws JMSException
    {
        checkState();

        if (_destination == null)
            throw new UnsupportedOperationException();
        sendInternal(_destination, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Sends a message to a destination for an unidentified message producer.
     * Uses the <CODE>MessageProducer</CODE>'s default delivery mode,
     * priority, and time to live.
     * <P>  Typically, a message producer is assigned a destination at
     * creation time; however, the JMS API also supports unidentified
     * message producers, which require that the destination be supplied
     * every time a message is sent.
     *
     * @param      destination   the identity of the message's destination
     * @param      message  message to send
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException   if a client attempts to use
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    that specified a destination at creation time.
     * @see  javax.jms.MessageProducer#send(javax.jms.Message)
     */
    public void send(Destination destination, Message message)
        throws JMSException
    {
        checkState();

        // Anonymous producer only: a producer created with a destination cannot name another one
        // per send.
        if (_destination != null)
            throw new UnsupportedOperationException();
        sendInternal(destination, message,
                     _defaultDeliveryMode,
                     _defaultPriority,
                     _defaultTimeToLive);
    }

    /**
     * Sends a message to a destination for an unidentified message producer specifying
     * delivery mode, priority, and time to live.
     * <P>  Typically, a message producer is assigned a destination at
     * creation time; however, the JMS API also supports unidentified
     * message producers, which require that the destination be supplied
     * every time a message is sent.
     *
     * @param      destination   the identity of the message's destination
     * @param      message     message to send
     * @param      deliveryMode  the delivery mode to use
     * @param      priority  the priority for this message
     * @param      timeToLive  the message's lifetime (in milliseconds)
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException  if a client uses this method
     *                                    with a <CODE>MessageProducer</CODE>
     *                                    that specified a destination at creation time.
     * @see  javax.jms.MessageProducer#send(javax.jms.Destination, javax.jms.Message)
     */
    public void send(Destination destination,
                     Message message,
                     int deliveryMode,
                     int priority,
                     long timeToLive)
        throws JMSException
    {
        checkState();

        if (_destination != null)
            throw new UnsupportedOperationException();
        sendInternal(destination, message,
                     deliveryMode,
                     priority,
                     timeToLive);
    }

    /*
     *
     * Sends an array of messages to a topic or queue using
     * the <CODE>MessageProducer</CODE>'s default delivery mode,
     * priority, and time to live.
     * @param      messages  messages to send
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is
     *                                    specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException  if a client attempts to use
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    that did not specify a destination at creation time.
     * @see  javax.jms.MessageProducer#send(javax.jms.Message)
     */
    public void send(Message[] messages)
        throws JMSException
    {
        checkState();

        if (_destination == null)
            throw new UnsupportedOperationException();

        // Array overloads follow the same bound/anonymous rule as the single-message ones.
        sendInternal(_destination, messages,
                     _defaultDeliveryMode,
                     _defaultPriority,
                     _defaultTimeToLive);
    }

    /**
     * Sends an array of messages to a topic or queue specifying delivery mode,
     * priority, and time to live.
     * @param      messages  messages to send
     * @param      deliveryMode  the delivery mode to use
     * @param      priority  the priority for this message
     * @param      timeToLive  the message's lifetime (in milliseconds)
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is
     *                                    specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException  if a client attempts to use
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    that did not specify a destination at creation time.
     * @see  javax.jms.MessageProducer#send(javax.jms.Message)
     */
    public void send(Message[] messages, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        checkState();

        if (_destination == null)
            throw new UnsupportedOperationException();

        sendInternal(_destination, messages, deliveryMode, priority, timeToLive);
    }

    /**
     * Sends an array of messages to a destination for an unidentified message producer.
     * Uses the <CODE>MessageProducer</CODE>'s default delivery mode,
     * priority, and time to live.
     * <P>  Typically, a message producer is assigned a destination at
     * creation time; however, the JMS API also supports unidentified
     * message producers, which require that the destination be supplied
     * every time a message is sent.
     *
     * @param      destination   the identity of the messages' destination
     * @param      messages     messages to send
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is
     *                                    specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException  if a client attempts to use
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    that specified a destination at creation time.
     * @see  javax.jms.MessageProducer#send(javax.jms.Destination, javax.jms.Message)
     */
    public void send(Destination destination,
                     Message[] messages)
        throws JMSException
    {
        checkState();

        if (_destination != null)
            throw new UnsupportedOperationException();

        sendInternal(destination, messages,
                     _defaultDeliveryMode,
                     _defaultPriority,
                     _defaultTimeToLive);
    }

    /**
     * Sends an array of messages to a destination for an unidentified message producer specifying
     * delivery mode, priority, and time to live.
     * <P>  Typically, a message producer is assigned a destination at
     * creation time; however, the JMS API also supports unidentified
     * message producers, which require that the destination be supplied
     * every time a message is sent.
     *
     * @param      destination   the identity of the messages' destination
     * @param      messages     messages to send
     * @param      deliveryMode  the delivery mode to use
     * @param      priority  the priority for this message
     * @param      timeToLive  the message's lifetime (in milliseconds)
     * @exception  javax.jms.JMSException  if JMS provider fails to
     *                                    send message due to internal error.
     * @exception  javax.jms.MessageFormatException  if an invalid message is
     *                                    specified.
     * @exception  javax.jms.InvalidDestinationException  if a client uses
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    with an invalid destination.
     * @exception  UnsupportedOperationException  if a client attempts to use
     *                                    this method with a <CODE>MessageProducer</CODE>
     *                                    that specified a destination at creation time.
     * @see  javax.jms.MessageProducer#send(javax.jms.Destination, javax.jms.Message)
     */
    public void send(Destination destination,
                     Message[] messages,
                     int deliveryMode,
                     int priority,
                     long timeToLive)
        throws JMSException
    {
        checkState();

        if (_destination != null)
            throw new UnsupportedOperationException();

        sendInternal(destination, messages, deliveryMode, priority, timeToLive);
    }



    /**
    * Sets the message producer's message compression threshold.
    * @param compressionThreshold the compression threshold
    * in bytes. If an attempt is made to
    * send a message with a size greater than this value, the
    * message will be compressed before being sent to the destination.
    * @throws JMSException general JMS exception
    * @see setCompressionLevel
    */
   public void setCompressionThreshold(int compressionThreshold) throws JMSException {
     checkState();
      // Stored without a range check. For single sends, any value of -1 or less behaves like -1.
      _compressionThreshold = compressionThreshold;
   }

    /**
    * Returns the message producer's message compression threshold.
    * @return int - the compression threshold
    * @throws JMSException general JMS exception
    * @see setCompressionLevel
    */
   public int getCompressionThreshold() throws JMSException {
      checkState();
      return _compressionThreshold;
   }


   /**
    * Set the message compression level. Specifies how aggressively
    * the ZIP algorithm compresses messages before they are sent.
    * Valid values are  0 (no compression) through 9 compress
    * for maximum size (with possibly some performance loss).
    * The default value is -1.
    *
    * @param level - the compression level
    * @throws JMSException - general JMS exception
    * @see setCompressionThreshold
    */
  public void setCompressionLevel(int level) throws JMSException{
      // Stored as given, with no range check.
      _compressionLevel = level;
  }

  /**
   * Get the message compression level.
   * @return compression level
   */
  public int getCompressionLevel()throws JMSException{
      return _compressionLevel;
  }

   /**
    * Get an outputstream associated with this message producer
    * @param packetSize the packet size used by the stream; must be at least 1
    * @throws JMSException general JMS exception
    */
   public OutputStream getOutputStream(int packetSize) throws JMSException {
     checkState();

      // A packet size below 1 is rejected, and the exception message carries the value.
      if (packetSize < 1)
         throw new IllegalArgumentException(String.valueOf(packetSize));

      // Only producers bound to a destination can provide a stream
      if (_destination == null) {
         // An anonymous producer has no destination to stream to.
         throw new UnsupportedOperationException();
      }
      // Create the WmJMSOutputStream class and return it
      return (new WmJMSOutputStream(this, packetSize));
   }



    /**
    * Get an outputstream associated with this message producer,
    * using a packet size of 1 MB.
    *
    * @throws JMSException general JMS exception
    */
   public OutputStream getOutputStream() throws JMSException{
      // 1024*1024 = 1,048,576 bytes.
      return getOutputStream(1024*1024);
   }





    /**
     * Never call this from client code.
     * JMS Internal API.
     */
    protected void checkState() throws JMSException
    {
       // javax.jms.IllegalStateException extends JMSException, so callers catching JMSException
       // also catch this.
       if (_closed)
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10",
                                                                              "1210"));
    }

    /**
     * Does nothing in this class.
     */
     protected void reconnect() throws JMSException
     {
     }

    /**
     * A wmjms message of the same body type that wraps a message of another provider.
     */
    private static WmMessageImpl wrapForeignMessage(Message message) throws JMSException
    {
        if (message instanceof BytesMessage)
        {
            return new WmBytesMessageImpl((BytesMessage) message);
        }
        else if (message instanceof ObjectMessage)
        {
            return new WmObjectMessageImpl((ObjectMessage) message);
        }
        else if (message instanceof MapMessage)
        {
            return new WmMapMessageImpl((MapMessage) message);
        }
        else if (message instanceof StreamMessage)
        {
            return new WmStreamMessageImpl((StreamMessage) message);
        }
        else if (message instanceof TextMessage)
        {
            return new WmTextMessageImpl((TextMessage) message);
        }
        else
            return new WmMessageImpl(message);
    }

    /**
     * JMS Internal API.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append('[');
        buf.append("state=");
        buf.append(_closed ? "closed" : "open");
        buf.append(" destination=");
        // Reads the destination's _name field directly and prints "null" for an anonymous
        // producer.
        buf.append(_destination == null ? "null" : _destination._name);
        buf.append(" defaultPriority=");
        buf.append(_defaultPriority);
        buf.append(" defaultDeliveryMode=");
        buf.append(_defaultDeliveryMode);
        buf.append(" defaultTimeToLive=");
        buf.append(_defaultTimeToLive);
        buf.append(']');
        return (buf.toString());
    }

    // private methods

    private void sendInternal(Destination destination,
                              Message message,
                              int deliveryMode,
                              int priority,
                              long timeToLive)
        throws JMSException
    {
        try
        {
            if (_logApi)
            {
                Log.logApi("---> MessageProducer.sendInternal(): destination=" + destination +
                           ", deliveryMode=" + '"' + deliveryModeToString(deliveryMode) + '"' +
                           ", priority=" + priority +
                           ", timeToLive=" + timeToLive);
            }

            // The read lock is taken before checkState() so that close(), which needs the write
            // lock, cannot mark the producer closed partway through a send. Sends on this producer
            // share the read lock with each other; close() waits until they finish.
            _lockManager.takeObjectReadLock(this);
            checkState();

            // The checks run in this order. A null destination and a Destination from another
            // provider both raise InvalidDestinationException. A null message is reported only
            // once the destination is acceptable, and raises MessageFormatException.
            if (destination == null)
            {
                String detailMessage = JMSResources.getMessage("10",
                                                               "2213");
                throw new InvalidDestinationException(detailMessage);
            }
            else if (!(destination instanceof WmDestinationImpl))
            {
                String detailMessage = JMSResources.getMessage("10",
                                                               "2214",
                                                               destination.getClass().getName());
                throw new InvalidDestinationException(detailMessage);
            }
            else
            {
                if (message == null)
                {
                    String detailMessage = JMSResources.getMessage("10",
                                                                   "1006");
                    throw new MessageFormatException(detailMessage);
                }
            }
            // everything verified
            WmDestinationImpl wmdestination = (WmDestinationImpl)destination;

            // Make sure this temporary destination is still around...
            if (wmdestination instanceof WmTemporaryDestination)
            {
                // A temporary destination that has already been deleted is rejected before
                // anything is published to it.
                if (((WmTemporaryDestination) destination).isDeleted())
                {
                    throw new JMSException(JMSResources.getMessage("10",
                                                                   "1215",
                                                                   wmdestination.getName()));
                }
            }

            // Wildcard destinations cannot be sent to; only concrete names are accepted.
            if (wmdestination.isWildCard())
            {
                String detailMessage = JMSResources.getMessage("10",
                                                               "2215",
                                                               wmdestination.getName());
                throw new InvalidDestinationException(detailMessage);
            }

            // The per-call overloads bypass the setters, so the delivery mode, priority and time
            // to live are validated again here with the same messages the setters use.
            if (deliveryMode != DeliveryMode.PERSISTENT &&
                deliveryMode != DeliveryMode.NON_PERSISTENT)
            {
                throw new JMSException(JMSResources.getMessage("10",
                                                               "1220",
                                                                String.valueOf(deliveryMode)));
            }

            // Inclusive range: 0 and 9 are accepted, 10 is rejected.
            if (priority < 0 || priority > 9)
            {
                throw new JMSException(JMSResources.getMessage("10",
                                                               "1221",
                                                               String.valueOf(priority)));
            }

            // 0 passes, meaning no expiration; only negative values are rejected.
            if (timeToLive < 0)
            {
                throw new JMSException(JMSResources.getMessage("10",
                                                               "2104",
                                                               String.valueOf(timeToLive)));
            }

            // A single clock reading is shared by the expiration and the timestamp, so expiration
            // is exactly timestamp plus timeToLive. With timeToLive 5000 and a clock of 1,000,000,
            // the timestamp is 1,000,000 and the expiration is 1,005,000.
            long currenttime = 0; // value only computed if necessary
            // Stays 0 when timeToLive is 0, and 0 means the message never expires.
            long expiration = 0;  // zero means the message never expires
            // A message from another provider is wrapped in a WmMessageImpl for publishing. The
            // headers assigned to the wrapper are copied back onto the caller's object after the
            // publish.
            boolean foreignMessage = !(message instanceof WmMessageImpl);
            WmMessageImpl wmmessage;
            if (foreignMessage)
            {
                // message sent is not a wmjms message, it is a foreign message
                // first create what wmjms Message that wraps the foreign message
                wmmessage = wrapForeignMessage(message);
            }
            else
            {
                // message sent is a wm.jms.impl.WmMessageImpl
                wmmessage = (WmMessageImpl)message;
            }

            // a file message needs to know the producer sending it
            if (wmmessage instanceof WmFileMessageImpl)
            {
                ((WmFileMessageImpl)wmmessage).setProducer(this);
            }

            // need to pass the deliveryMode (can be overridden by the sender)
            wmmessage.setDeliveryMode(deliveryMode);

            // need to pass the priority (can be overridden by the sender)
            wmmessage.setPriority(priority);

            // need to compute the expiration time (can be overridden by the sender)
            if (timeToLive > 0)
            {
                if (currenttime == 0)
                    currenttime = System.currentTimeMillis();
                expiration = timeToLive + currenttime;
            }
            // Always set, so a reused message loses any expiration left from an earlier send; with
            // timeToLive 0 it becomes 0.
            wmmessage.setExpiration(expiration);

            // need to pass the destination
            if (_disableDestination)
                wmmessage.setJMSDestination(null);
            else
                wmmessage.setDestination(wmdestination);

            // need to compute a message identification (can be overridden by the sender)
            if (_disableMessageID)
                wmmessage.setMessageID(null);
            else if (wmmessage.getJMSMessageIDHint() == null)
                wmmessage.setMessageID(nextMessageIdentifier());
            else
                wmmessage.setMessageID(wmmessage.getJMSMessageIDHint());

            // need to pass timestamp
            if (_disableMessageTimestamp)
                wmmessage.setJMSTimestamp(0);
            else
            {
                if (currenttime == 0)
                    currenttime = System.currentTimeMillis();
                wmmessage.setTimestamp(currenttime);
            }
            // -1 turns compression handling off for this path. Any other value of -1 or more sets
            // the flags. A threshold of 0 compresses every message whose size is above 0.
            if (_compressionThreshold > -1)
            {
              // The comparison is strict. With a threshold of 1024, a 2000-byte message is
              // compressed and a 1024-byte message is not.
              wmmessage.setCompression(wmmessage.getSize() > _compressionThreshold);
              // A level of -1 tells the message that setCompressionLevel() was never called on
              // this producer.
              wmmessage.setCompressionLevel(_compressionLevel); // even if _compressionLevel
                                                                // == -1, we still call this method.
            }

            // need to pass the destination type
            wmmessage.setTransportTypeName(wmdestination.getEventType());
            // Queues get their name as destinationId and are published with the queue flag true.
            // Temporary topics carry the name from writeDestination() as the topic name. Other
            // topics need neither value.
            if (wmdestination instanceof WmQueueImpl)
            {
                wmmessage.setDestinationId(wmdestination.getName());
                _session.publish(wmmessage, deliveryMode, true);
            }
            else if (wmdestination instanceof WmTemporaryTopicImpl)
            {
                // destination being a temporary topic; pass its name along
                wmmessage.setTopicName(((WmTemporaryTopicImpl) wmdestination).writeDestination());
                _session.publish(wmmessage, deliveryMode, false);
            }
            else
            {
                // destination being a regular topic
                _session.publish(wmmessage, deliveryMode, false);
            }
            // Copying back happens only after publish() returns. If publishing throws, the foreign
            // message keeps its old header values.
            if (foreignMessage)
            {
                // copy the header values assigned to the wrapper back
                // into the foreign message
                message.setJMSDestination(wmmessage.getJMSDestination());
                message.setJMSDeliveryMode(wmmessage.getJMSDeliveryMode());
                message.setJMSPriority(wmmessage.getJMSPriority());
                message.setJMSExpiration(wmmessage.getJMSExpiration());
                message.setJMSMessageID(wmmessage.getJMSMessageID());
                message.setJMSTimestamp(wmmessage.getJMSTimestamp());
            }
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
            // Inside the finally block, so the exit line is written even when the send throws.
            if (_logApi)
                Log.logApi("<--- MessageProducer.sendInternal()");
        }
    }

    private void sendInternal(Destination destination,
                              Message[] messages,
                              int deliveryMode,
                              int priority,
                              long timeToLive)
        throws JMSException
    {
        try
        {
            _lockManager.takeObjectReadLock(this);
            checkState();

            // Verification in the sender side
            if (destination == null)
            {
                String detailMessage = JMSResources.getMessage("10",
                                                               "2213");
                throw new InvalidDestinationException(detailMessage);
            }
            else if (!(destination instanceof WmDestinationImpl))
            {
                String detailMessage = JMSResources.getMessage("10",
                                                               "2214",
                                                               destination.getClass().getName());
                throw new InvalidDestinationException(detailMessage);
            }
            else
            {
                if (messages == null)
                {
                    String detailMessage = JMSResources.getMessage("10",
                                                                   "1006");
                    throw new MessageFormatException(detailMessage);
                }
                else
                {
                    // Every element is checked before any is wrapped or modified. A null at any
                    // index therefore rejects the whole batch with no header changes made.
                    for (int i = 0; i < messages.length; i++)
                    {
                        if (messages[i] == null)
                        {
                            String detailMessage = JMSResources.getMessage("10",
                                                                           "1006");
                            throw new MessageFormatException(detailMessage);
                        }
                    }
                }
            }

            // The batch entry is logged only after validation, so a rejected batch leaves no entry
            // line.
            if (_logApi)
            {
                Log.logApi("---> MessageProducer.send(): destination=" + destination +
                           ", messages.length=" + (messages != null ? messages.length : 0) +
                           ", deliveryMode=" + '"' + deliveryModeToString(deliveryMode) + '"' +
                           ", priority=" + priority +
                           ", timeToLive=" + timeToLive);
            }

            // everything verified
            WmDestinationImpl wmdestination = (WmDestinationImpl)destination;

            // Make sure this temporary destination is still around...
            if (wmdestination instanceof WmTemporaryDestination)
            {
                if (((WmTemporaryDestination) destination).isDeleted())
                {
                    throw new JMSException(JMSResources.getMessage("10",
                                                                   "1215",
                                                                   wmdestination.getName()));
                }
            }

            if (wmdestination.isWildCard())
            {
                String detailMessage = JMSResources.getMessage("10",
                                                               "2215",
                                                               wmdestination.getName());
                throw new InvalidDestinationException(detailMessage);
            }

            if (deliveryMode != DeliveryMode.PERSISTENT &&
                deliveryMode != DeliveryMode.NON_PERSISTENT)
            {
                throw new JMSException(JMSResources.getMessage("10",
                                                               "1220",
                                                               String.valueOf(deliveryMode)));
            }

            if (priority < 0 || priority > 9)
            {
                throw new JMSException(JMSResources.getMessage("10",
                                                               "1221",
                                                               String.valueOf(priority)));
            }

            if (timeToLive < 0)
            {
                throw new JMSException(JMSResources.getMessage("10",
                                                               "2104",
                                                               String.valueOf(timeToLive)));
            }

            boolean foreignMessage = false;
            // These checks are computed once outside the loop because the destination is the same
            // for every message.
            boolean isQueue = (wmdestination instanceof WmQueueImpl);
            boolean isTemporary = (wmdestination instanceof WmTemporaryTopicImpl);
            // One clock reading serves the whole batch, so every message in a call gets the same
            // timestamp and the same expiration base.
            long currenttime = 0; // value only computed if necessary
            // messages is known to be non-null here. An empty array passes validation and reaches
            // publish with zero messages.
            WmMessageImpl [] wmmessages = new WmMessageImpl[messages.length];

            for (int i = 0; i < messages.length; i++)
            {
                foreignMessage = !(messages[i] instanceof WmMessageImpl);
                if (foreignMessage)
                {
                    // message sent is not a wmjms message, it is a foreign message
                    // first create a twin of its body type, as in a single send
                    wmmessages[i] = wrapForeignMessage(messages[i]);
                }
                else
                {
                    wmmessages[i] = (WmMessageImpl)messages[i];
                }

               if (_disableDestination)
                  wmmessages[i].setJMSDestination(null);
               else
                  wmmessages[i].setDestination((WmDestinationImpl)destination);
               wmmessages[i].setDeliveryMode(deliveryMode);
               wmmessages[i].setPriority(priority);
               if (timeToLive > 0)
               {
                  if (currenttime == 0)
                     currenttime = System.currentTimeMillis();
                  wmmessages[i].setExpiration(currenttime + timeToLive);
               }
               else
                  wmmessages[i].setExpiration(0);

               // For each message: if IDs are disabled it gets null; otherwise it gets its ID hint
               // if one is set, or a fresh identifier.
               if (_disableMessageID)
                  wmmessages[i].setMessageID(null);
               else if (wmmessages[i].getJMSMessageIDHint() == null)
                  wmmessages[i].setMessageID(nextMessageIdentifier());
               else
                  wmmessages[i].setMessageID(wmmessages[i].getJMSMessageIDHint());

               if (_disableMessageTimestamp)
                  wmmessages[i].setJMSTimestamp(0);
               else
               {
                  if (currenttime == 0)
                      currenttime = System.currentTimeMillis();
                  wmmessages[i].setTimestamp(currenttime);
               }
               // As for single sends, -1 turns compression handling off; a threshold of 0
               // compresses every message whose size is above 0.
               if (_compressionThreshold > -1)
               {
                  wmmessages[i].setCompression(wmmessages[i].getSize() > _compressionThreshold);
                  wmmessages[i].setCompressionLevel(_compressionLevel); // even if _compressionLevel
                                                                        // == -1, we still call this method.

               }
               wmmessages[i].setTransportTypeName(wmdestination.getEventType());
               if (isQueue)
               {
                  wmmessages[i].setDestinationId(wmdestination.getName());
               }
               else if (isTemporary)
               {
               // destination being a temporary topic; pass its name along
                  wmmessages[i].setTopicName(((WmTemporaryTopicImpl) wmdestination).writeDestination());
               }
            } // end  last for
            // The whole batch goes out in a single publish call, with the queue flag computed once
            // for the destination.
            _session.publish(wmmessages, deliveryMode, isQueue);

            // Only foreign messages need their headers copied back; WmMessageImpl instances were
            // updated in place.
            for (int i = 0; i < messages.length; i++)
            {
               if (messages[i] instanceof WmMessageImpl)
                  continue;
               // copy the header values assigned to the wrapper back
               // into the foreign message
               messages[i].setJMSDestination(wmmessages[i].getJMSDestination());
               messages[i].setJMSDeliveryMode(wmmessages[i].getJMSDeliveryMode());
               messages[i].setJMSPriority(wmmessages[i].getJMSPriority());
               messages[i].setJMSExpiration(wmmessages[i].getJMSExpiration());
               messages[i].setJMSMessageID(wmmessages[i].getJMSMessageID());
               messages[i].setJMSTimestamp(wmmessages[i].getJMSTimestamp());
            }
        } // end of try
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }
        // Outside the finally block, so the exit line is written only when the batch send
        // completes without an exception.
        if (_logApi)
            Log.logApi("<--- MessageProducer.send()");
    }

    /**
     * Builds a message ID as the connection's unique ID, a dash, and the shared counter. If
     * getUniqueID() returns "X" and the counter stood at 41, the result is "X-42". The capacity of
     * 52 is only an initial size; the buffer grows if the ID is longer.
     */
    public String nextMessageIdentifier()
    {
        StringBuffer buf = new StringBuffer(52);
        // unique connection ID
        buf.append(_session._connection.getUniqueID());
        buf.append('-');
        buf.append(nextMessageIdentifierCount());
        return (buf.toString());
    }

    /**
     * One counter and lock are shared by every producer in the JVM. Each identifier suffix is
     * therefore drawn only once per JVM run, even when producers on different sessions send at the
     * same time.
     */
    private static Object _messageIdentifierCountLock = new Object();
    private static long _messageIdentifierCount;

    private final static long nextMessageIdentifierCount()
    {
        synchronized (_messageIdentifierCountLock)
        {
            // Pre-increment makes the first suffix 1, not 0. The counter is a long, so it would
            // take 2^63 sends before it wraps.
            return ++_messageIdentifierCount;
        }
    }

    protected static String deliveryModeToString(int deliveryMode)
    {
        // Used only for log text. Values outside the two JMS modes print as "<unknown n>" instead
        // of throwing.
        switch (deliveryMode)
        {
        case DeliveryMode.NON_PERSISTENT:
            return "non persistent";
        case DeliveryMode.PERSISTENT:
            return "persistent";
        default:
            return "<unknown " + deliveryMode + '>';
        }
    }

}
