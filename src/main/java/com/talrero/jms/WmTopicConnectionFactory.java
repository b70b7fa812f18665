package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * A ConnectionFactory establishes a connection
 * with a specific blackbird data source in the context of Topic messaging.
 *
 */
public interface WmTopicConnectionFactory
	extends WmConnectionFactory, TopicConnectionFactory {
	/**
	 * Create a new connection with the specified userID,
	 * password and clientID.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public TopicConnection createTopicConnection( String userName,
	                                              String password,
	                                              String clientID )
		throws JMSException;

};
