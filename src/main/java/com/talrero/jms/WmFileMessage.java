package com.talrero.jms;

import java.io.FileNotFoundException;

import javax.jms.JMSException;

/**
 * A FileMessage is used to read or write a file of bytes from or to a data
 * store.  The file content is contained in the Document's body only while
 * the data store is open, or while the data store output stream is open.
 * The destination data store is specified in the file name.
 *
 */
public interface WmFileMessage
	extends WmMessage {
	/**
	 * Set the client-side name of the file (including optional path).
	 * If the file is created by the producer client using an output stream,
	 * then the producer will over-write this name.  This name is used to 
	 * save (to disk) the file read by a consumer client.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public void setFilename( String name )
		throws FileNotFoundException, JMSException;

	/**
	 * Get the client-side name of the file (including optional path).
	 * This name is assigned when the file is created by a producer client
	 * using an OutputStream, and is used when the file is saved (to disk)
	 * by a consumer client.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public String getFilename()
		throws JMSException;

	/**
	 * Save this message object to a disk file identified by its file parameter.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public void saveFile( String name )
		throws FileNotFoundException, JMSException;

	/**
	 * Set the packet size (in bytes) for transmitting the file on the wire,
	 * or zero if the provider is free to pick its own size.  The default value
	 * is zero.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public void setPacketSize( int size )
		throws JMSException;

	/**
	 * Get the packet size (in bytes) for transmitting the file on the wire,
	 * or zero if the provider is free to pick its own size.  The default value
	 * is zero.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public int getPacketSize()
		throws JMSException;

	/**
	 * Set the timeout in milliseconds that applies to each segment of the file
	 * transferred to/from the data source.  If the timeout is exceeded for a
	 * given segment, the provider throws a java.io.IOException for the
	 * related input or output stream.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public void setTransferTimeout( long msec )
		throws JMSException;

	/**
	 * Get the timeout in milliseconds that applies to each segment of the file
	 * transferred to/from the data source.  If the timeout is exceeded for a
	 * given segment, the provider throws a java.io.IOException for the
	 * related input or output stream.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public long getTransferTimeout()
		throws JMSException;

	/**
	 * Set the timeout in milliseconds for the initial request to 
	 * transfer the file.  If the provider is unable to initiate the file
	 * transfer within this period, it throws a JMSException for this 
	 * file message.  The default value is zero, which means the provider will
	 * never time-out the request.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public void setRequestTimeout( long msec )
		throws JMSException;

	/**
	 * Get the timeout in milliseconds for the initial request to 
	 * transfer the file.  If the provider is unable to initiate the file
	 * transfer within this period, it throws a JMSException for this 
	 * file message.  The default value is zero, which means the provider will
	 * never time-out the request.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public long getRequestTimeout()
		throws JMSException;

	/**
	 * Set the cumulative number of bytes transferred between the 
	 * provider and the data source.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public void setBytesTransferred( long size )
		throws JMSException;

	/**
	 * Get the cumulative number of bytes transferred between the 
	 * provider and the data source.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public long getBytesTransferred()
		throws JMSException;

	/**
	 * Set the message producer to the specified value.
	 * This also sets the document source field.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public void setProducer( WmMessageProducer producer )
		throws JMSException;

	/**
	 * Get the message producer for this message.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public WmMessageProducer getProducer()
		throws JMSException;
};
