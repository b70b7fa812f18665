package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * <code>WmTopicPublisher</code> is the 'webMethods' extended JMS
 * TopicPublisher interface.
 */
public interface WmTopicPublisher extends WmMessageProducer, TopicPublisher
{
	/**
	 * Publishes a batch of messages to the publisher's topic.
	 */
	void publish(Message[] messages) throws JMSException;

	/**
	 * Publishes a batch of messages to the publisher's topic with the given
	 * delivery mode, priority and time to live.
	 */
	void publish(Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException;

	/**
	 * Publishes a batch of messages to the given topic.
	 */
	void publish(Topic topic, Message[] messages) throws JMSException;

	/**
	 * Publishes a batch of messages to the given topic with the given
	 * delivery mode, priority and time to live.
	 */
	void publish(Topic topic, Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException;
}
