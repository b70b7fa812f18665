package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmTopicSubscriber;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Topic subscriber for clustered XA sessions.
 *
 * @see com.talrero.jms.WmTopicSubscriber
 */

public class WmClusterXATopicSubscriberImpl extends WmClusterXAMessageConsumerImpl implements WmTopicSubscriber
{
    /**
     * Create topic subscriber; durable when durableName is not null.
     */
    public WmClusterXATopicSubscriberImpl(WmSessionImpl session, WmTopicImpl topic, String durableName, String selector, boolean noLocal) throws JMSException
    {
        super(session, topic, durableName, selector, noLocal);
    }

    /**
     * Return topic associated with this subscriber.
     *
     * @return Topic
     * @exception JMSException
     *                                thrown if an internal JMS error occurs
     */
    public Topic getTopic() throws JMSException
    {
        return (Topic) getDestination();
    }

    /**
     * Return whether messages published on this subscriber's own connection are dropped.
     */
    public boolean getNoLocal() throws JMSException
    {
        return _noLocal;
    }

}
