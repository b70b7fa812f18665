package com.talrero.jms.impl;

import com.talrero.jms.WmTopicSubscriber;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * This concrete class is a refinement of its super class and implements the MessageConsumer contract as well as the methods on the TopicSubscriber interface.
 * With a durable name the subscription outlives the subscriber; unless instantiated with a selector it delivers all messages published to its Topic.
 * @see com.talrero.jms.impl.WmMessageConsumerImpl
 */
public class WmTopicSubscriberImpl
    extends
    WmMessageConsumerImpl implements WmTopicSubscriber
{

    /**
     * Constructs a WmTopicSubscriber instance.
     *
     * @param session : session that created this consumer
     * @param topic : topic whose messages are to be received
     * @param durableName : name of the durable subscription, or null for a non-durable one
     * @param selector : selector string to filter on.
     * @param noLocal : true to drop messages published on this subscriber's own connection
     */
    protected WmTopicSubscriberImpl(WmSessionImpl session, WmTopicImpl topic, String durableName, String selector, boolean noLocal)
	throws JMSException
    {
	super(session, topic, durableName, selector, noLocal);
    }

    public Topic getTopic() throws JMSException
    {
	return (Topic)getDestination();
    }

    public boolean getNoLocal() throws JMSException
    {
	return _noLocal;
    }
}
