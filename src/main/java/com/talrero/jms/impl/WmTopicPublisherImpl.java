package com.talrero.jms.impl;

import com.talrero.jms.WmTopicPublisher;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

/**
 * This concrete class is a refinement of its super class and implements the MessageProducer contract as well as the methods on the TopicPublisher interface.
 * Each publish is a send of the super class; created with a null topic it is an unidentified publisher.
 * @see com.talrero.jms.impl.WmMessageProducerImpl
 */
public class WmTopicPublisherImpl
    extends
    WmMessageProducerImpl implements WmTopicPublisher
{

    /**
     * Constructs a WmTopicPublisher instance.
     *
     * @param session : session that created this producer
     * @param topic : topic the messages are published to, or null for an unidentified publisher
     */
    protected WmTopicPublisherImpl(WmSessionImpl session, WmTopicImpl topic)
    {
	super(session, topic);
    }

    public Topic getTopic() throws JMSException
    {
	return (Topic)getDestination();
    }

    public void publish(Message message) throws JMSException
    {
	send(message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	send(message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException
    {
	send(topic, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	send(topic, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Message[] messages) throws JMSException
    {
	send(messages);
    }

    public void publish(Message[] messages, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	send(messages, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message[] messages) throws JMSException
    {
	send(topic, messages);
    }

    public void publish(Topic topic, Message[] messages, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	send(topic, messages, deliveryMode, priority, timeToLive);
    }
}
