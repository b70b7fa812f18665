package com.talrero.jms.impl;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmMessageProducer;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import javax.jms.BytesMessage;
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
  * <p>
  * An implementation of the <code>javax.jms.MessageProducer</code> interface for
  * webMethods Broker.
  *
  * @see com.talrero.jms.impl.WmDestinationImpl
  * @see com.talrero.jms.impl.WmSessionImpl
  *
  */

public class WmMessageProducerImpl implements WmMessageProducer
{


   protected WmSessionImpl _session;

   protected WmDestinationImpl _destination;
   protected boolean _logApi;
   private boolean _disableDestination = false;
   private boolean _disableMessageID = false;
   private boolean _disableMessageTimestamp = false;
   /**
    * These initial values are overwritten in the constructor from WmJMSConfig. 2 is
    * DeliveryMode.PERSISTENT, and 4 is the JMS default priority.
    */
   private int _defaultPriority = 4;
   private int _defaultDeliveryMode = 2;
   private long _defaultTimeToLive = 0L;
   private boolean _closed;


   /**
     * <p>
     * Construct a <code>WmMessageProducerImpl</code> with the specified session
     * and destination.
     *
     * @param session The session that owns this producer.
     * @param destination The destination this producer will be publishing to.
     * @see #close()
     * @see com.talrero.jms.impl.WmDestinationImpl
     * @see com.talrero.jms.impl.WmSessionImpl
     *
     */

   protected WmMessageProducerImpl(WmSessionImpl session, WmDestinationImpl destination)
   {
      //
      // Record the session & destination.
      //
      this._session = session;
      // A null destination makes an unbound producer. An unbound producer can only use the send
      // overloads that take a destination, and a bound one only those that don't.
      this._destination = destination;


      //
      // Now add ourselves to the list of message producers in the session.
      //
      this._session.addMessageProducer(this);


      //
      // Record whether we need to log api invocations.
      //
      this._logApi = Log.isApiLoggable();


      //
      // Get the default disabled message attributes.
      //
      this._disableDestination = WmJMSConfig.getDisableMessageDestination();
      // Configuration is copied into each producer, so the setters below change only this producer
      // and never the global settings.
      this._disableMessageID = WmJMSConfig.getDisableMessageID();
      this._disableMessageTimestamp = WmJMSConfig.getDisableMessageTimestamp();


      //
      // Get the default delivery mode, priority & time to live.
      //
      this._defaultDeliveryMode = WmJMSConfig.getDefaultDeliveryMode();
      this._defaultPriority = WmJMSConfig.getDefaultPriority();
      this._defaultTimeToLive = WmJMSConfig.getDefaultTimeToLive();
   }


   /**
     * <p>
     * Set whether message id's should be disabled.  For performance reasons the
     * client can request that message identities not be included in the message.
     * If set to true the JMS client calling <code>send</code> method must not
     * rely on the returned message identity value.
     * <p>
     * This is only a hint to reduce overhead and
     * a JMS provider is free to ignor this setting and the message id assignments are
     * entirely under the control of a JMS provider.
     *
     * @param value true if message identities should be disabled.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer
     * has closed.
     * @see #getDisableMessageID()
     *
     */

   public void setDisableMessageID(boolean value) throws JMSException
   {
      // The closed check comes before logging, so calls on a closed producer leave no API log
      // entry.
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("---> MessageProducer.setDisableMessageID(): value=" + value);
      }


      //
      // Set the disabled message identifier value.
      //
      this._disableMessageID = value;


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.setDisableMessageID()");
      }
   }


   /**
     * <p>
     * Get whether the message id is disabled.
     *
     * @return true if message identities should be disabled.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @see #setDisableMessageID(boolean)
     *
     */

   public boolean getDisableMessageID() throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));
      return this._disableMessageID;
   }


   /**
     * <p>
     * Set whether message timestamps should be disabled.  For performance reasons the
     * client can request that message timestamps not be included in the message.
     * If set to true the JMS client calling <code>send</code> method must not
     * rely on the timestamp value contained in the message object.
     * <p>
     * This is only a hint to reduce overhead and
     * a JMS provider is free to ignor this setting and the message timestamps are
     * entirely under the control of a JMS provider.  If this flag is set to <code>true</code>
     * the timestamp in the messages will be set to zero.
     *
     * @param value true if message timestamps should be disabled.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer
     * has closed.
     * @see #getDisableMessageTimestamp()
     *
     */

   public void setDisableMessageTimestamp(boolean value) throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("---> MessageProducer.setDisableMessageTimestamp(): value=" + value);
      }


      //
      // Set the disabled message timestamp value.
      //
      this._disableMessageTimestamp = value;


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.setDisableMessageTimestamp()");
      }
   }


   /**
     * <p>
     * Get whether the message timestamps are disabled.
     *
     * @return true if message timestamps should be disabled.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @see #setDisableMessageTimestamp(boolean)
     *
     */

   public boolean getDisableMessageTimestamp() throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));
      return this._disableMessageTimestamp;
   }


   /**
     * Set the default delivery mode value of this producer
     * that is used to send messages.
     *
     * @param deliveryMode one of the delivery modes <code>DeliveryMode.NON_PERSISTENT or
     * DeliveryMode.PERSISTENT</code>
     *
     * @exception JMSException Thrown if the <code>deliveryMode</code> is
     * anything other than <code>DeliveryMode.NON_PERSISTENT or
     * DeliveryMode.PERSISTENT</code>
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @see #getDeliveryMode()
     *
     */

   public void setDeliveryMode(int deliveryMode) throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("---> MessageProducer.setDeliveryMode(): deliveryMode=\"" + WmMessageProducerImpl.deliveryModeToString(deliveryMode) + "\"");
      }


      //
      // Check the range.
      //
      if ((deliveryMode != javax.jms.DeliveryMode.PERSISTENT) && (deliveryMode != javax.jms.DeliveryMode.NON_PERSISTENT))
      {
         // Unlike the closed check, the range check runs after logging, so a rejected value still
         // appears in the log.
         throw new JMSException(JMSResources.getMessage("10", "1220", String.valueOf(deliveryMode)));
      }


      //
      // Set the default delivery mode.
      //
      this._defaultDeliveryMode = deliveryMode;


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.setDeliveryMode()");
      }
   }


   /**
     * Get the default delivery mode value of this producer
     * that is used to send messages.
     *
     * @return the default delivery mode of the producer.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @see #setDeliveryMode(int)
     *
     */

   public int getDeliveryMode() throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));
      return this._defaultDeliveryMode;
   }


   /**
     * Set the default message priority used by this message
     * producer.
     * <p>
     * Clients should consider messages of priorites 0-4 to be non-expedited and messages
     * of priorities 5-9 to be expedited.
     *
     * @param defaultPriority the priority of this message.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @see #getPriority()
     *
     */

   public void setPriority(int defaultPriority) throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("---> MessageProducer.setPriority(): defaultPriority=" + defaultPriority);
      }


      //
      // Make sure were in range.
      //
      if ((defaultPriority < 0) || (defaultPriority > 9))
      {
         // Valid priorities are 0 to 9 inclusive. For example, -1 and 10 are both rejected.
         throw new JMSException(JMSResources.getMessage("10", "1221", String.valueOf(defaultPriority)));
      }


      //
      // Set the default message priority.
      //
      this._defaultPriority = defaultPriority;


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.setPriority()");
      }
   }


   /**
     * Get the default message priority used by
     * this message producer.
     *
     * @return the default priority of this message.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @see #setPriority(int)
     *
     */

   public int getPriority() throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));
      return this._defaultPriority;
   }


   /**
     * Set the default time-to-live of the messages sent via this
     * message producer.  An expiration time of zero means the message
     * never expires.
     *
     * @param timeToLive the time to live of the message, in milliseconds.
     *
     * @exception JMSException Thrown if a <code>timeToLive</code> is negative.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @see #getTimeToLive()
     *
     */

   public void setTimeToLive(long timeToLive) throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("---> MessageProducer.setTimeToLive(): timeToLive=" + timeToLive);
      }


      //
      // Make sure time to live is not negative.
      //
      if (timeToLive < 0)
      {
         // Zero is allowed and means messages never expire. Only negative values fail.
         throw new JMSException(JMSResources.getMessage("10", "2104", String.valueOf(timeToLive)));
      }


      //
      // Set the default message time to live.
      //
      this._defaultTimeToLive = timeToLive;


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.setTimeToLive()");
      }
   }


   /**
     * Get the default time-to-live of the messages sent via this
     * message producer.
     *
     * @return the default time to live of this message, in milliseconds.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed
     * @see #setTimeToLive(long)
     *
     */

   public long getTimeToLive() throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));
      return this._defaultTimeToLive;
   }


   /**
     * Get the <code>Destination</code> associated with this producer.
     *
     * @return this producer's <code>Destination</code>.
     *
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     *
     */

   public Destination getDestination() throws JMSException
   {
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));
      return this._destination;
   }


   /**
     * <p>
     * Close the producer.  Closing an already closed producer is a non-operation.
     * <p>
     * <b>Note:</b> Closing the <code>WmMessageProducer</code> does nothing more
     * than remove itself from the owning <code>WmSession</code>.
     *
     * @exception javax.jms.JMSException Thrown if there is an unknown error from
     * the JMS provider.
     * @see #send(javax.jms.Message)
     * @see #send(javax.jms.Message, int, int, long)
     * @see #send(javax.jms.Destination, javax.jms.Message)
     * @see #send(javax.jms.Destination, javax.jms.Message, int, int, long)
     *
     */

   public void close() throws JMSException
   {
      // close() has no closed check, so it may be called any number of times and logs every time.
      if (this._logApi)
      {
         Log.logApi("---> MessageProducer.close()");
      }


      //
      // Close self.
      //
      if (!this._closed)
      {
         // The flag is set before the producer leaves the session. Even if removal throws, the
         // producer stays closed and later calls fail with IllegalStateException.
         this._closed = true;
         this._session.removeMessageProducer(this);
      }


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.close()");
      }
   }


   /**
     * <p>
     * Send a message to the WmMessageProducerImpl.  The <code>Message</code>
     * is sent to the topic or queue associated with this <code>WmMessageProducerImpl</code>
     * (i.e. this <code>WmMessageProducerImpl</code> must have been created
     * with a destination).
     *
     * @param message the message to be sent.
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid message is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that did not specify a destination at creation.
     * @see #send(javax.jms.Message, int, int, long)
     *
     */

   public void send(Message message) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should be associated with a destination.  If it's not we throw an
      // UnsupportedOperationException.
      //
      if (this._destination == null)
      {
         // UnsupportedOperationException is unchecked and is not a JMSException, so callers that
         // catch only JMSException will not catch it.
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(this._destination, message, this._defaultDeliveryMode, this._defaultPriority, this._defaultTimeToLive);
   }


   /**
     * <p>
     * Send a message to the WmMessageProducerImpl using the specified
     * delivery mode, priority & time to live.
     *
     * @param message the message to be sent.
     * @param deliveryMode the delivery mode to use
     * @param priority the priority for this message
     * @param timeToLive the message's lifetime (in milliseconds).
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid message is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that did not specify a destination at creation.
     * @see #send(javax.jms.Message)
     *
     */

   public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should be associated with a destination.  If it's not we throw an
      // UnsupportedOperationException.
      //
      if (this._destination == null)
      {
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(this._destination, message, deliveryMode, priority, timeToLive);
   }


   /**
     * <p>
     * Send a message to a destination.
     *
     * @param destination The destination that the message should be sent to.
     * @param message the message to be sent.
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid message is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a <code>null</code> destination,
     * a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that specified a destination at creation.
     * @see #send(javax.jms.Destination, javax.jms.Message, int, int, long)
     *
     */

   public void send(Destination destination, Message message) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should not be associated with a destination.  If it's is we throw an
      // UnsupportedOperationException.
      //
      if (this._destination != null)
      {
         // A producer bound to a destination cannot send anywhere else. The destination argument
         // is not examined before this throws.
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(destination, message, this._defaultDeliveryMode, this._defaultPriority, this._defaultTimeToLive);
   }


   /**
     * <p>
     * Send a message to a destination using the specified delivery mode,
     * priority & time to live.
     *
     * @param destination The destination that the message should be sent to.
     * @param message the message to be sent.
     * @param deliveryMode the delivery mode to use
     * @param priority the priority for this message
     * @param timeToLive the message's lifetime (in milliseconds).
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid message is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a <code>null</code> destination,
     * a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that specified a destination at creation.
     * @see #send(javax.jms.Destination, javax.jms.Message)
     *
     */

   public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should not be associated with a destination.  If it's is we throw an
      // UnsupportedOperationException.
      //
      if (this._destination != null)
      {
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(destination, message, deliveryMode, priority, timeToLive);
   }


   /**
     * <p>
     * Send an array of messages to the WmMessageProducerImpl.  All of the <code>Messages</code>
     * are sent to the topic or queue associated with this <code>WmMessageProducerImpl</code>
     * (i.e. this <code>WmMessageProducerImpl</code> must have been created
     * with a destination).
     *
     * @param messages The array of messages to be sent.
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid message is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that did not specify a destination at creation.
     * @see #send(javax.jms.Message, int, int, long)
     * @see #send(javax.jms.Message[], int, int, long)
     *
     */

   public void send(Message[] messages) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should be associated with a destination.  If it's not we throw an
      // UnsupportedOperationException.
      //
      if (this._destination == null)
      {
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(this._destination, messages, this._defaultDeliveryMode, this._defaultPriority, this._defaultTimeToLive);
   }


   /**
     * <p>
     * Send an array of messages to the WmMessageProducerImpl using the specified
     * delivery mode, priority & time to live.
     *
     * @param messages The array of messages to be sent.
     * @param deliveryMode the delivery mode to use
     * @param priority the priority for this message
     * @param timeToLive the message's lifetime (in milliseconds).
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid MessageImpl is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that did not specify a destination at creation.
     * @see #send(javax.jms.Message[])
     *
     */

   public void send(Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should be associated with a destination.  If it's not we throw an
      // UnsupportedOperationException.
      //
      if (this._destination == null)
      {
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(this._destination, messages, deliveryMode, priority, timeToLive);
   }


   /**
     * <p>
     * Send an array of messages to a destination.
     *
     * @param destination The destination that the message should be sent to.
     * @param messages The array of messages to be sent.
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid MessageImpl is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a <code>null</code> destination,
     * a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that specified a destination at creation.
     * @see #send(javax.jms.Destination, javax.jms.Message, int, int, long)
     * @see #send(javax.jms.Destination, javax.jms.Message[], int, int, long)
     *
     */

   public void send(Destination destination, Message[] messages) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should not be associated with a destination.  If it's is we throw an
      // UnsupportedOperationException.
      //
      if (this._destination != null)
      {
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(destination, messages, this._defaultDeliveryMode, this._defaultPriority, this._defaultTimeToLive);
   }


   /**
     * <p>
     * Send an array of messages to a destination using the specified delivery mode,
     * priority & time to live.
     *
     * @param destination The destination that the message should be sent to.
     * @param messages The messages to be sent.
     * @param deliveryMode the delivery mode to use
     * @param priority the priority for this message
     * @param timeToLive the message's lifetime (in milliseconds).
     *
     * @exception javax.jms.MessageFormatException Thrown if an invalid MessageImpl is
     * specified.
     * @exception javax.jms.InvalidDestinationException Thrown
     * if a client uses this method with a <code>WmMessageProducerImpl</code> with
     * an invalid destination.  For example, a <code>null</code> destination,
     * a destination that
     * has been deleted or a temporary destination that
     * belongs to a different message producer.
     * @exception javax.jms.JMSException Thrown because of an unknown error from
     * the JMS provider.
     * @exception javax.jms.IllegalStateException Thrown if the message producer is
     * closed.
     * @exception java.lang.UnsupportedOperationException Thrown if a client uses this method
     * with a <code>WmMessageProducerImpl</code> that specified a destination at creation.
     * @see #send(javax.jms.Destination, javax.jms.Message[])
     *
     */

   public void send(Destination destination, Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException
   {
      //
      // If the producer has already been closed we throw an exception.
      //
      if (this._closed)
         throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1210"));


      //
      // This producer should not be associated with a destination.  If it's is we throw an
      // UnsupportedOperationException.
      //
      if (this._destination != null)
      {
         throw new UnsupportedOperationException();
      }


      //
      // Do the actual work.
      //
      this.sendInternal(destination, messages, deliveryMode, priority, timeToLive);
   }


   /**
     * <p>
     * Reconnect the producer.  Nothing needs to be done here.
     *
     * @exception javax.jms.JMSException Thrown if there is an unknown error from the
     * JMS provider.
     *
     */

   protected void reconnect() throws JMSException
   {
   }



   /**
     * <p>
     * Return this object in string form.  This is used for debugging &
     * logging purposes.
     *
     * @return The state of this object in string form.
     *
     */

   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append(this.getClass().getName());
      buf.append('[');
      buf.append("state=");
      buf.append(this._closed ? "closed" : "open");
      buf.append(" destination=");
      // Reads the destination's _name field directly rather than calling getName().
      buf.append(this._destination == null ? "null" : this._destination._name);
      buf.append(" defaultPriority=");
      buf.append(this._defaultPriority);
      buf.append(" defaultDeliveryMode=");
      buf.append(this._defaultDeliveryMode);
      buf.append(" defaultTimeToLive=");
      buf.append(this._defaultTimeToLive);
      buf.append(']');
      return buf.toString();
   }


   /**
     * <p>
     * Send a message using the specified delivery mode,
     * priority & time to live.
     *
     * @param destination   The destination that the message
     *                      should be sent to.
     * @param message       The message to be sent.
     * @param deliveryMode  The delivery mode to use
     * @param priority      The priority for this message
     * @param timeToLive    The message's lifetime
     *                      (in milliseconds).
     *
     * @exception javax.jms.MessageFormatException
     *                 Thrown if an invalid message is
     *                 specified.
     * @exception javax.jms.InvalidDestinationException
     *                 Thrown if a client uses this method with
     *                 a <code>WmMessageProducerImpl</code> with
     *                 an invalid destination.  For example, a
     *                 <code>null</code> destination or a
     *                 wildcarded destination.
     * @exception javax.jms.JMSException
     *                 Thrown because of an unknown error from
     *                 the JMS provider, or if a temporary
     *                 destination has been deleted.
     *
     */

   private void sendInternal(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
   {
      // Both values start at 0 and the clock is read at most once per send, so the expiration and
      // the timestamp come from the same instant. Example: timeToLive 5000 with the clock at
      // 1,000,000 gives expiration 1,005,000 and timestamp 1,000,000.
      long currenttime = 0, expiration = 0;


      //
      // First validate the destination.
      //
      if (destination == null)
         throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
      // Only this provider's destinations can be sent to, even though messages from other
      // providers are accepted below.
      if (!(destination instanceof WmDestinationImpl))
         throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));


      //
      // Now validate the message.
      //
      if (message == null)
         throw new MessageFormatException(JMSResources.getMessage("10", "1006"));


      //
      // Cast the destination to a wm destination.
      //
      WmDestinationImpl wmdestination = (WmDestinationImpl)destination;


      //
      // Lastly, if the destination is a temporary destination make sure it hasn't been deleted.
      //
      if (wmdestination instanceof WmTemporaryDestination)
      {
         // A deleted temporary destination fails with a plain JMSException, not
         // InvalidDestinationException.
         if (((WmTemporaryDestination)destination).isDeleted())
            throw new JMSException(JMSResources.getMessage("10", "1215", wmdestination.getName()));
      }


      //
      // We can't send messages to destinations that are wildcarded.
      //
      if (wmdestination.isWildCard())
      {
         // A wildcard destination can never be a send target. This is checked on every send, not
         // when the producer is created.
         throw new InvalidDestinationException(JMSResources.getMessage("10", "2215", wmdestination.getName()));
      }


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         // Logging comes after the destination and message checks but before the delivery mode,
         // priority and timeToLive checks. A call rejected for a bad number therefore still shows
         // up in the API log.
         Log.logApi("---> MessageProducer.send(): destination="
            + destination + ", deliveryMode=\""
            + WmMessageProducerImpl.deliveryModeToString(deliveryMode)
            + "\", priority=" + priority + ", timeToLive="
            + timeToLive);
      }


      //
      // Validate delivery mode.
      //
      if ((deliveryMode != javax.jms.DeliveryMode.PERSISTENT)
            && (deliveryMode != javax.jms.DeliveryMode.NON_PERSISTENT))
            throw new JMSException(JMSResources.getMessage("10", "1220", String.valueOf(deliveryMode)));


      //
      // Validate priority.
      //
      if ((priority < 0) || (priority > 9))
         throw new JMSException(JMSResources.getMessage("10", "1221", String.valueOf(priority)));


      //
      // Validate time to live.
      //
      if (timeToLive < 0L)
         throw new JMSException(JMSResources.getMessage("10", "2104", String.valueOf(timeToLive)));


      //
      // Determine whether we are sending a foreign message type.  If so we use a wm
      // twin object instead.
      //
      WmMessageImpl wmmessage;
      // A message from another JMS provider is copied into a twin of this provider's type so that
      // the header setters below can be used. The instanceof tests run in a fixed order, so a
      // message that implements more than one body interface is copied as the first match. A
      // message with no known body type becomes a plain WmMessageImpl.
      boolean foreignMessage = !(message instanceof WmMessageImpl);
      if (foreignMessage)
      {
         if (message instanceof BytesMessage)
            wmmessage = new WmBytesMessageImpl((BytesMessage)message);
         else if (message instanceof ObjectMessage)
            wmmessage = new WmObjectMessageImpl((ObjectMessage)message);
         else if (message instanceof MapMessage)
            wmmessage = new WmMapMessageImpl((MapMessage)message);
         else if (message instanceof StreamMessage)
            wmmessage = new WmStreamMessageImpl((StreamMessage)message);
         else if (message instanceof TextMessage)
            wmmessage = new WmTextMessageImpl((TextMessage)message);
         else
            wmmessage = new WmMessageImpl(message);
      }
      else
         wmmessage = (WmMessageImpl)message;


      //
      // Set the delivery mode.
      //
      wmmessage.setDeliveryMode(deliveryMode);


      //
      // Set the priority.
      //
      wmmessage.setPriority(priority);


      //
      // Apply the expiration.
      //
      if (timeToLive > 0L)
      {
         if (currenttime == 0L)
            currenttime = System.currentTimeMillis();
         // Expiration is an absolute time in milliseconds, not a duration. Example: timeToLive
         // 60000 sent at 1,700,000 stores 1,760,000.
         expiration = timeToLive + currenttime;
      }
      // With timeToLive 0 the expiration stays 0, which marks the message as never expiring. It
      // also replaces any expiration the caller had already put on the message.
      wmmessage.setExpiration(expiration);


      //
      // Set the destination.
      //
      if (this._disableDestination)
         wmmessage.setJMSDestination(null);
      else
         wmmessage.setDestination(wmdestination);


      //
      // Set the message identity.
      //
      if (this._disableMessageID)
         wmmessage.setMessageID(null);
      else
         wmmessage.setMessageID(this.nextMessageIdentifier());


      //
      // Set the message timestamp.
      //
      if (this._disableMessageTimestamp)
         wmmessage.setJMSTimestamp(0L);
      else
      {
         // When timeToLive was positive the clock was already read above, so the timestamp reuses
         // that reading instead of taking a second one.
         if (currenttime == 0L)
            currenttime = System.currentTimeMillis();
         wmmessage.setTimestamp(currenttime);
      }


      //
      // Now set the transport protocol into the wm message object.
      //
      wmmessage.setTransportTypeName(wmdestination.getEventType());


      //
      // Now set the destination name into the message object.
      //
      if (wmdestination instanceof WmQueueImpl)
      {
         // The last publish argument is true only for queues. A temporary topic also needs its
         // topic name set in the message, while an ordinary topic needs neither field.
         wmmessage.setDestinationId(wmdestination.getName());
         this._session.publish(wmmessage, deliveryMode, true);
      }
      else
      {
         if (wmdestination instanceof WmTemporaryTopicImpl)
            wmmessage.setTopicName(wmdestination.writeDestination());
         this._session.publish(wmmessage, deliveryMode, false);
      }


      //
      // If this was a foreign publish update the original message.
      //
      if (foreignMessage)
      {
         // The headers were assigned to the twin, not to the caller's object. Copying them back
         // lets the caller read the message ID, timestamp and expiration after send, as with a
         // native message. This runs only after publish returns, so a failed publish leaves the
         // original untouched.
         message.setJMSDestination(wmmessage.getJMSDestination());
         message.setJMSDeliveryMode(wmmessage.getJMSDeliveryMode());
         message.setJMSPriority(wmmessage.getJMSPriority());
         message.setJMSExpiration(wmmessage.getJMSExpiration());
         message.setJMSMessageID(wmmessage.getJMSMessageID());
         message.setJMSTimestamp(wmmessage.getJMSTimestamp());
      }


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.send()");
      }
   }


   /**
     * <p>
     * The internal implementation to send an array of messages to a destination.
     *
     * @param destination   The destination that the message
     *                      should be sent to.
     * @param messages      The array of messages to be
     *                      sent.
     * @param deliveryMode  The delivery mode to use
     * @param priority      The priority for this message
     * @param timeToLive    The message's lifetime
     *                      (in milliseconds).
     *
     * @exception javax.jms.MessageFormatException
     *                 Thrown if an invalid MessageImpl is specified.
     * @exception javax.jms.InvalidDestinationException
     *                 Thrown if a client uses this method with
     *                 a <code>WmMessageProducerImpl</code> with
     *                 an invalid destination.  For example, a
     *                 <code>null</code> destination or a
     *                 wildcarded destination.
     * @exception javax.jms.JMSException
     *                 Thrown because of an unknown error from
     *                 the JMS provider, or if a temporary
     *                 destination has been deleted.
     *
     */

   private void sendInternal(Destination destination, Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException
   {
      //
      // Validate the destination.
      //
      if (destination == null)
         throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
      // The batch goes through the same destination checks, in the same order, as a single send.
      if (!(destination instanceof WmDestinationImpl))
         throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));


      //
      // Validate the array of messages.
      //
      if (messages == null)
         throw new MessageFormatException(JMSResources.getMessage("10", "1006"));
      // Every element is checked before any header is touched, so one null anywhere rejects the
      // whole batch and no message is modified.
      for (int i = 0; i < messages.length; ++i)
      {
         if (messages[i] == null)
            throw new MessageFormatException(JMSResources.getMessage("10", "1006"));
      }


      //
      // Cast the destination to a wm destination.
      //
      WmDestinationImpl wmdestination = (WmDestinationImpl)destination;


      //
      // Lastly, if the destination is a temporary destination make sure it hasn't been deleted.
      //
      if (wmdestination instanceof WmTemporaryDestination)
      {
         if (((WmTemporaryDestination)destination).isDeleted())
            throw new JMSException(JMSResources.getMessage("10", "1215", wmdestination.getName()));
      }


      //
      // We can't send messages to destinations that are wildcarded.
      //
      if (wmdestination.isWildCard())
      {
         throw new InvalidDestinationException(JMSResources.getMessage("10", "2215", wmdestination.getName()));
      }


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("---> MessageProducer.send(): destination="
            + destination + ", messages.length="
            + messages.length + ", deliveryMode=\""
            + WmMessageProducerImpl.deliveryModeToString(deliveryMode)
            + "\"" + ", priority=" + priority + ", timeToLive="
            + timeToLive);

      }


      //
      // Validate delivery mode.
      //
      if ((deliveryMode != javax.jms.DeliveryMode.PERSISTENT)
            && (deliveryMode != javax.jms.DeliveryMode.NON_PERSISTENT))
            throw new JMSException(JMSResources.getMessage("10", "1220", String.valueOf(deliveryMode)));


      //
      // Validate priority.
      //
      if ((priority < 0) || (priority > 9))
         throw new JMSException(JMSResources.getMessage("10", "1221", String.valueOf(priority)));


      //
      // Validate time to live.
      //
      if (timeToLive < 0L)
         throw new JMSException(JMSResources.getMessage("10", "2104", String.valueOf(timeToLive)));


      //
      // Apply standard JMS message attributes onto the message objects.
      //
      boolean foreignMessage = false;
      // One clock reading is shared by the whole batch, so every message gets the same timestamp
      // and the same expiration base. Example: three messages with timeToLive 1000 sent at 500,000
      // all get expiration 501,000.
      long currenttime = 0L;
      // This array pairs with messages by index: slot i holds either the caller's own object or
      // the copy made from it. The write-back loop after publish depends on that pairing.
      WmMessageImpl[] wmmessages = new WmMessageImpl[messages.length];
      // Both flags are computed once for the batch. A queue message carries the destination name
      // as its destination ID, and a temporary topic message carries the written destination as
      // its topic name. An ordinary topic message gets neither. isQueue also goes to publish as
      // its last argument.
      boolean isQueue = (wmdestination instanceof WmQueueImpl) ? true : false;
      boolean isTemporary = (wmdestination instanceof WmTemporaryTopicImpl) ? true : false;
      for (int i = 0; i < messages.length; ++i)
      {
         //
         // First copy the message to a Wm Message Impl object if it's from a
         // foreign JMS provider.
         //
         foreignMessage = !(messages[i] instanceof WmMessageImpl);
         // A foreign message in a batch is copied into a twin of its body type, as in a single
         // send.
         if (foreignMessage)
         {
            if (messages[i] instanceof BytesMessage)
               wmmessages[i] = new WmBytesMessageImpl((BytesMessage)messages[i]);
            else if (messages[i] instanceof ObjectMessage)
               wmmessages[i] = new WmObjectMessageImpl((ObjectMessage)messages[i]);
            else if (messages[i] instanceof MapMessage)
               wmmessages[i] = new WmMapMessageImpl((MapMessage)messages[i]);
            else if (messages[i] instanceof StreamMessage)
               wmmessages[i] = new WmStreamMessageImpl((StreamMessage)messages[i]);
            else if (messages[i] instanceof TextMessage)
               wmmessages[i] = new WmTextMessageImpl((TextMessage)messages[i]);
            else
               wmmessages[i] = new WmMessageImpl(messages[i]);
         }
         else
            wmmessages[i] = (WmMessageImpl)messages[i];


         //
         // Now set destination, deliverymode, priority & ttl.
         //
         if (this._disableDestination)
            wmmessages[i].setJMSDestination(null);
         else
            wmmessages[i].setDestination((WmDestinationImpl)destination);
         wmmessages[i].setDeliveryMode(deliveryMode);
         wmmessages[i].setPriority(priority);
         if (timeToLive > 0L)
         {
            if (currenttime == 0L)
               currenttime = System.currentTimeMillis();
            wmmessages[i].setExpiration(currenttime + timeToLive);
         }
         else
            wmmessages[i].setExpiration(0L);


         //
         // Set the message identity.
         //
         if (this._disableMessageID)
            wmmessages[i].setMessageID(null);
         else
            wmmessages[i].setMessageID(this.nextMessageIdentifier());


         //
         // Set the message timestamp.
         //
         if (this._disableMessageTimestamp)
            wmmessages[i].setJMSTimestamp(0L);
         else
         {
            if (currenttime == 0L)
               currenttime = System.currentTimeMillis();
            wmmessages[i].setTimestamp(currenttime);
         }


         //
         // Now set the transport protocol into the wm message object.
         //
         wmmessages[i].setTransportTypeName(wmdestination.getEventType());


         //
         // Now set the destination name into the message object.
         //
         if (isQueue)
            wmmessages[i].setDestinationId(wmdestination.getName());
         else if (isTemporary)
            wmmessages[i].setTopicName(wmdestination.writeDestination());
      }


      //
      // Publish the wm messages.
      //
      this._session.publish(wmmessages, deliveryMode, isQueue);


      //
      // Copy the jms properties back to the original objects that came from a
      // foreign jms provider.
      //
      for (int i = 0; i < messages.length; ++i)
      {
         // Native messages were stored by reference, so a reference mismatch marks exactly the
         // entries that were copied from foreign messages. Only those need the assigned headers
         // written back.
         if (messages[i] != wmmessages[i])
         {
            messages[i].setJMSDestination(wmmessages[i].getJMSDestination());
            messages[i].setJMSDeliveryMode(wmmessages[i].getJMSDeliveryMode());
            messages[i].setJMSPriority(wmmessages[i].getJMSPriority());
            messages[i].setJMSExpiration(wmmessages[i].getJMSExpiration());
            messages[i].setJMSMessageID(wmmessages[i].getJMSMessageID());
            messages[i].setJMSTimestamp(wmmessages[i].getJMSTimestamp());
         }
      }


      //
      // Log the function call.
      //
      if (this._logApi)
      {
         Log.logApi("<--- MessageProducer.send()");
      }
   }


   /**
     * <p>
     * Get the identifier for the next outgoing message.
     *
     * @return The next unique identifier for an outgoing message.
     *
     */

   private String nextMessageIdentifier()
   {
      // 52 is only the initial capacity. A longer identifier simply grows the buffer.
      StringBuffer buf = new StringBuffer(52);
      // The identifier has the form "<connection unique ID>-<count>". For example, a connection ID
      // "abc" and count 42 give "abc-42". The counter is shared by every producer of this class,
      // so counts never repeat across producers or sessions; the prefix tells connections apart.
      buf.append(this._session._connection.getUniqueID());
      buf.append('-');
      buf.append(nextMessageIdentifierCount());
      return buf.toString();
   }

   /**
    * A dedicated static lock guards the shared counter. Synchronizing on a producer instance would
    * not serialize increments coming from different producers.
    */
   private static Object _messageIdentifierCountLock = new Object();

   private static long _messageIdentifierCount = 0;

   /**
     * <p>
     * Get the next unique message identifier count.
     *
     * @return The next message identifier count.
     *
     */

   private final static long nextMessageIdentifierCount()
   {
      long count;
      synchronized(WmMessageProducerImpl._messageIdentifierCountLock)
      {
         // Incrementing a long reads, modifies and writes, which is not atomic, so it must stay
         // inside the lock. Pre-increment makes the first count 1.
         count = ++WmMessageProducerImpl._messageIdentifierCount;
      }
      return count;
   }

   
   /**
     * <p>
     * Describe a delivery mode in readable form for logging.
     */

   protected static String deliveryModeToString(int deliveryMode)
   {
      switch (deliveryMode)
      {
         case javax.jms.DeliveryMode.PERSISTENT:
            return "persistent";
         case javax.jms.DeliveryMode.NON_PERSISTENT:
            return "non persistent";
      }
      // Used only for log text, and that text is written before the range checks run. An invalid
      // value such as 7 is logged as "<unknown 7>" and then rejected.
      return "<unknown " + deliveryMode + ">";
   }


}
