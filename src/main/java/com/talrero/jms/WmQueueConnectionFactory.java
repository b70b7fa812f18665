package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * A ConnectionFactory establishes a connection
 * with Swordfish in the context of a Queue messaging.
 *
 */
public interface WmQueueConnectionFactory
	extends WmConnectionFactory, QueueConnectionFactory {
	/**
	 * Create a new connection with the specified userID,
	 * password and clientID.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public QueueConnection createQueueConnection( String userName,
	                                              String password,
	                                              String clientID )
		throws JMSException;

};
