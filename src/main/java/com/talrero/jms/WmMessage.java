package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The JMS Message interface is the root interface of all JMS messages.
 *
 */
public interface WmMessage
	extends Message {
	/**
	 * The JMS specification reserves the JMS_<vendor> prefix for provider-specific properties, so
	 * this name should not be reused for application properties. As an interface field it is
	 * implicitly public static final, and its value is inlined into the classes that read it.
	 */
	final static String WM_JMS_CLUSTER_NODES = "JMS_WMClusterNodes";
	/**
	 * Separates node entries inside the value of the WM_JMS_CLUSTER_NODES property. For example,
	 * "nodeA/nodeB" holds two nodes. A node name that itself contains "/" would therefore be read
	 * as two entries. Changing this delimiter changes how existing property values are split, so
	 * senders and receivers compiled against different values would disagree.
	 */
	final static String WM_JMS_CLUSTER_NODES_DELIMITER = "/";

	/**
	 * Acknowledge this and all previous messages received from the Session.
	 * This method affects the provider only if the Session is in Client
	 * Acknowledge mode.  Calling this method on an Auto Acknowledge or
	 * Transactional session does not throw an exception, but it also
	 * does not affect the status of the acknowledged message.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void explicitAcknowledge()
		throws JMSException;

	/**
	 * Force a "Negative" acknowledge of this message.
	 * This method can be used to return a Queue-based message to its
	 * queue (if the Session is in Client Acknowledge mode) in response
	 * to the message listener state becoming inactive.  This method is
	 * also used to signal an error in message processing to a provider, if
	 * the Session is in Transactional mode.
	 * For a Client Acknowledge Session, the provider places the
	 * acknowledged message back at the front of the queue for subsequent 
	 * re-delivery to a consumer.  Any messages that follow this message 
	 * in the Queue are also re-delivered.  For Topic, or for a Transactional 
	 * Session, messages destined for a TemporaryQueue are discarded,
	 * while blackbird-based and Queue messages are 
	 * re-delivered according to the rules for those message types.  
	 * Calling this method, which only affects future requests for queue-based
	 * messages, has
	 * no effect on a transactional queue message that may subsequently be
	 * redelivered to the session.
	 * It is an error to call this method when the Session is in Auto
	 * Acknowledge mode.
	 *
	 * @throws  JMSException if an error occurs during negative acknowledge
	 */
	public void negativeAcknowledge()
		throws JMSException;

	/**
	 * Get the number of bytes in the message body, or zero if the
	 * message has no body (e.g., an empty TextMessage).
	 *
	 * @throws  JMSException if an error occurs
	 */
	public int getSize()
		throws JMSException;

	/**
	 * Set the compression mode for this message.  The previous mode
	 * setting is not restored when the setting is cleared.
	 * A message may be compressed with a specified level of compression
	 * at the point before it is delivered to a client. If compression is
	 * set both on the provider and at a client session level, the message
	 * will be re-compressed to the setting in effect for the delivering
	 * consumer.  If compression is off at the client end, the message
	 * may still be compressed with a default level (greedy compression).
	 *
	 * @throws  JMSException if an internal error forces a message that
	 * had compression set to be sent instead without compression
	 */
	public void setCompression( boolean compressed )
		throws JMSException;

	/**
	 * Get the current compression mode for this message.  Compression may be
	 * clear either because if has never been set, or because it has explicitly
	 * been cleared, or because an error (possibly caused by low storage space)
	 * forced it to be sent without compression.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public boolean getCompression()
		throws JMSException;

	/**
	 * Set the compression "strength" level for this message when it is
	 * compressed.  This has no effect unless getCompression and setCompression
	 * are also used.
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
	 * Get the compression "strength" level currently set for
	 * when this message is used with compression.  This value has
	 * no effect unless getCompression and setCompression are also
	 * used.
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
	 * Get the percentage by which the message payload compressed or
	 * decompressed.  If the payload was not touched (e.g., it was too small or
	 * compression is not available), the ratio is zero percent.
	 *
	 * @throws  JMSException if an error occurs
	 */
	public int getCompressionRatio()
		throws JMSException;

	/**
	 * Provide access labels to use when sending this message.
	 * The length of the label array is always even, and represents
	 * a set of (field, value) pairs.  The pairs are used to set a 
	 * corresponding "AND" set of access fields for the document.
	 * A typical security configuration uses Group labels.
	 * A null label array clears any labels from the message.
	 * @throws  JMSException if the label array has an odd length <br>
	 * or the label values are too short at either end of the range
	 */
	public void setAccessLabel( short[] label )
		throws JMSException;

}
