package com.talrero.jms;

import java.io.InputStream;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;

/**
 * A client uses a WmMessageConsumer to receive messages from a Destination
 * on the active data source.  The consumer may be a Queue or Topic receiver,
 * and it may use a filter criterion to limit the received messages to those
 * of interest.  The client may set and retrieve a listener for asynchronous
 * processing of arrived messages.  For a file transfer, the client instead
 * uses the consumer to get an InputStream that connects directly to the input
 * stream of the data source file.  This gives the client processing complete
 * access to the file, but also dictates that a message listener should not
 * be used.
 *
 */
public interface WmMessageConsumer
	extends MessageConsumer {
	/**
	 * Set the number of documents that this object is allowed to receive.
	 * If set to zero (the default), there is no limit.  For any other
	 * setting, the value determines the maximum number of documents to 
	 * receive.  After the limit is reached, no more documents can be
	 * received until the count it reset.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setMaxReceive( int max )
		throws JMSException;

	/**
	 * Get the current setting of the maximum number of documents allowed to 
	 * be received by this object.  The default value of zero means there
	 * is not limit.  For any other value, that value is the maximum.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public int getMaxReceive()
		throws JMSException;

	/**
	 * Get the destination (Queue or Topic, Temporary or not) for this consumer.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public Destination getDestination()
		throws JMSException;

	/**
	 * Get the number of bytes of data available for this consumer.
	 * This value includes the number of bytes that are available without
	 * blocking and the number or bytes that may be available if the 
	 * sender transfers more data.
	 *
	 * @throws  JMSException if an internal error occurs, or if 
	 *  JMS_WmFileMessage property is not available.
	 */
	public long available()
		throws JMSException;

	/**
	 * Empty the data source input stream so that
	 * future reads do not return "stale" data.
	 *
	 * @throws  JMSException if an internal error occurs, or if 
	 *  JMS_WmFileMessage property is not available.
	 */
	public void clear()
		throws JMSException;

	/**
	 * Provides direct access to the input stream associated with
	 * a received file transfer.  This method is only appropriate
	 * for an incoming file transfer, because incoming messages are
	 * fully encapsulated when created, and an outgoing transfer is done
	 * with a Writeable class API.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public InputStream getInputStream()
		throws JMSException;

	/**
	 * Close the MessageConsumer object.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	@Override
	public void close()
		throws JMSException;
};
