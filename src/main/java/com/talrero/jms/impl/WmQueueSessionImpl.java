package com.talrero.jms.impl;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * WmQueueSessionImpl is the Session implementation used with a QueueConnection.
 * 
 * @see WmConnectionImpl
 */

public class WmQueueSessionImpl extends WmSessionImpl implements QueueSession {
	/**
	 * Protected full constructor that creates a QueueSession instance as per the specifications.
	 * 
	 * @param connection : active connection that begets this session.
	 * @param transacted : is this session transacted
	 * @param isXA : is this an XA session
	 * @param acknowledgeMode : acknowledgment mode for this session.
	 * 
	 * @throws javax.jms.JMSException
	 */
	protected WmQueueSessionImpl(WmConnectionImpl connection, boolean transacted, boolean isXA,
			int acknowledgeMode) throws JMSException {
		super(connection, transacted, isXA, acknowledgeMode);
	}

	/**
	 * createDurableSubscriber method is not allowed on queue sessions.
	 * 
	 * @param topic
	 * @param name
	 * 
	 * @return TopicSubscriber
	 * 
	 * @throws IllegalStateException
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		throw new javax.jms.IllegalStateException(JMSResources.getMessage(
				"10", "1214", "createDurableSubscriber"));
	}

	/**
	 * createDurableSubscriber method is not allowed on queue sessions.
	 * 
	 * @param topic
	 * @param name
	 * @param messageSelector
	 * @param noLocal
	 * 
	 * @return TopicSubscriber
	 * 
	 * @throws IllegalStateException
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		throw new javax.jms.IllegalStateException(JMSResources.getMessage(
				"10", "1214", "createDurableSubscriber"));
	}

	/**
	 * createTemporaryTopic method is not allowed on queue sessions.
	 * 
	 * @return temporary topic
	 * 
	 * @throws IllegalStateException
	 */
	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new javax.jms.IllegalStateException(JMSResources.getMessage(
				"10", "1214", "createTemporaryTopic"));

	}

	/**
	 * createTopic method is not allowed on queue sessions.
	 * 
	 * @param topicName
	 * 
	 * @return Topic
	 * 
	 * @throws IllegalStateException
	 */
	public Topic createTopic(String topicName) throws JMSException {
		throw new javax.jms.IllegalStateException(JMSResources.getMessage(
				"10", "1214", "createTopic"));
	}

	/**
	 * unsubscribe method is not allowed on queue sessions.
	 * 
	 * @param name
	 * 
	 * @throws IllegalStateException
	 */
	public void unsubscribe(String name) throws JMSException {
		throw new javax.jms.IllegalStateException(JMSResources.getMessage(
				"10", "1214", "unsubscribe"));
	}
}
