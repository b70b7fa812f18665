/*
 * An XA queue session on the XA session base class that also acts as a plain `QueueSession`. It
 * rejects every topic-only operation with `javax.jms.IllegalStateException`, whose text is looked
 * up by keys "10" and "1214" plus the method name. The session's transacted and acknowledge
 * settings are handled by the base.
 */
package com.talrero.jms.impl;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueSession;

/**
 *  class implementation of the XAQueueSession.
 *
 */
public class WmXAQueueSessionImpl extends WmXASessionImpl implements QueueSession, XAQueueSession {

    WmXAQueueSessionImpl(final WmConnectionImpl connection, final boolean transacted, final int ackMode)
            throws JMSException {
        super(connection, transacted, ackMode);
    }

    /**
     * The session object already implements `QueueSession`, so it returns itself rather than a
     * separate session.
     */
    public QueueSession getQueueSession() throws JMSException {
        return this;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        // Both durable-subscriber forms are refused, whatever the topic, name, selector or
        // `noLocal` flag.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createDurableSubscriber"));
    }
    
    public TopicSubscriber createDurableSubscriber(Topic topic, String name,
            String messageSelector, boolean noLocal) throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createDurableSubscriber"));
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        // Temporary topics are refused like every other topic operation.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createTemporaryTopic"));
    }

    public Topic createTopic(String topicName) throws JMSException {
        // No topic object is ever created for any name.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createTopic"));
    }
    
    public void unsubscribe(String name) throws JMSException {
        // Always throws, even for names a topic session could have subscribed.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","unsubscribe"));
    }
}
