package com.talrero.jms;

import java.io.OutputStream;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * MessageProducer is used to send messages to a Destination on
 * a target data source.  The JMS mechanism is free to re-order
 * messages sent between Queue endpoints, but all bets are off for
 * Topic destinations.<P>
 * The class also includes methods that send an array of messages
 * atomically.  MessageProducers can also be used to transfer a
 * file from a local host to any other data source.
 *
 */
public interface WmMessageProducer
	extends MessageProducer {
	/**
	 * Send an array of messages to the data source as a mini-transaction.
	 * All of the messages, if any, that target a Swordfish talks are sent
	 * in a single Swordfish talk.  Any messages destined for other
	 * data source are sent one at a time.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void send( Message[] array )
		throws JMSException;

	/**
	 * Send an array of messages to the target data sources.
	 * A single mini-transaction is initiated for all blackbird messages
	 * destined for a given data source, but any other messages are sent one
	 * at a time.  The mini-transaction is synchronous.  The producer may
	 * specify the Delivery Mode, Priority and Time To Live parameters
	 * to be used for all messages in the array.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void send( Message[] array, int DeliveryMode, int Priority,
	                  long TimeToLive )
		throws JMSException;

	/**
	 * Send an array of messages to the specified Destination.
	 * The array may be set to null for this method, in which case
	 * it has no effect on the default Destination.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void send( Destination Destination, Message[] array )
		throws JMSException;

	/**
	 * Send an array of messages to the specified Destination.
	 * The array may be set to null for this method, in which case
	 * it has no effect on the default Destination.  The producer may
	 * specify the Delivery Mode, Priority and Time To Live parameters
	 * to be used for all messages in the array.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void send( Destination Destination, Message[] array,
	                  int DeliveryMode, int Priority, long TimeToLive )
		throws JMSException;

	/**
	 * Set a threshold number of bytes in a document payload to a value
	 * appropriate for compression.  If the payload exceeds this threshold
	 * size, it may be compressed before it is sent to the provider.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setCompressionThreshold( int threshold )
		throws JMSException;

	/**
	 * Get the current threshold number of bytes in a document payload
	 * at which the payload may be compressed before sending.
	 * If this value has never been set, the provider's default is used.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public int getCompressionThreshold()
		throws JMSException;

	/**
	 * Set the compression "strength" level currently set for
	 * when a document payload is compressed.
	 * The level of compression compromises between the storage space need and
	 * the amount of processing needed to compress and decompress the message.
	 * Small values (1 and 2) aim for speed while larger values (up to 9)
	 * aim for minimum storage size.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setCompressionLevel( int level )
		throws JMSException;

	/**
	 * Get the current compression "strength" level currently set for
	 * when a document payload is compressed.
	 * The level of compression compromises between the storage space need and
	 * the amount of processing needed to compress and decompress the message.
	 * Small values (1 and 2) aim for speed while larger values (up to 9)
	 * aim for minimum storage size.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public int getCompressionLevel()
		throws JMSException;

	/**
	 * Provides direct access to the output stream associated with
	 * a file transfer.
	 *
	 * @param exp_size -- an optional hint for the provider
	 *  to tell it approximately how many bytes to expect.  If unknown,
	 *  set "exp_size" to zero.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public OutputStream getOutputStream( int exp_size )
		throws JMSException;

	/**
	 * Provides direct access to the output stream associated with
	 * a write-related file transfer.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public OutputStream getOutputStream()
		throws JMSException;
};
