package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.resources.JMSResources;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueSession;

/**
 * @see javax.jms.QueueSession
 */
public class WmClusterXAQueueSessionImpl extends WmClusterXASessionImpl implements QueueSession, XAQueueSession
{

    /**
     * Create a new transacted session.
     */
    WmClusterXAQueueSessionImpl(WmClusterConnectionImpl connection, boolean transacted, int ackMode)
            throws JMSException
    {
        super(connection, transacted, ackMode);
    }

    public QueueSession getQueueSession() throws JMSException
    {
        // The session itself serves as its QueueSession view, so calls through the view reach this
        // same cluster session.
        return this;
    }

    /**
     * Durable subscribers are not supported by a queue session.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {
        // Topic-only operations always fail with IllegalStateException. The resource message
        // differs only in the method name passed in.
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createDurableSubscriber"));
    }

    /**
     * Durable subscribers are not supported by a queue session.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
            throws JMSException
    {
        // This overload reports the same method name as the simpler one, so the message does not
        // show which form was called.
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createDurableSubscriber"));
    }

    /**
     * @see javax.jms.TopicSession#createTemporaryTopic()
     */
    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createTemporaryTopic"));
    }

    /**
     * @see javax.jms.TopicSession#createTopic(String)
     */
    public Topic createTopic(String topicName) throws JMSException
    {
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createTopic"));
    }

    /**
     * Removing a durable subscription is not supported by a queue session.
     *
     * @exception JMSException
     *                                always thrown
     */
    public void unsubscribe(String name) throws JMSException
    {
        // Always throws, since a queue session holds no durable subscription to remove.
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "unsubscribe"));
    }

}
