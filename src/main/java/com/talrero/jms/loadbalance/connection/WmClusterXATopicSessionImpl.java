/*
 * Topic session for an XA cluster connection. The constructor hands the connection, transacted
 * flag and acknowledge mode to the XA cluster session base, and getTopicSession returns the object
 * itself. Each queue operation throws an IllegalStateException whose message is looked up in the
 * JMS resources with the method name as the argument.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.resources.JMSResources;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;

/**
 * @see com.talrero.jms.impl.WmSessionImpl
 */
public class WmClusterXATopicSessionImpl extends WmClusterXASessionImpl implements TopicSession, XATopicSession
{

    /**
     * Create a new transacted session.
     */
    WmClusterXATopicSessionImpl(WmClusterConnectionImpl connection, boolean transacted, int ackMode)
            throws JMSException
    {
        super(connection, transacted, ackMode);
    }

    /**
     * Returns this instead of a separate session, so work done through the returned TopicSession
     * runs on this object and its sub-sessions.
     */
    public TopicSession getTopicSession() throws JMSException
    {
        return this;
    }

    /**
     * @see javax.jms.QueueSession#createQueue(String)
     */
    public Queue createQueue(String queueName) throws JMSException
    {
        // The call throws before any sub-session is used, so this session never creates queues on
        // cluster members.
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createQueue"));
    }

    /**
     * @see javax.jms.QueueSession#createBrowser(Queue)
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createBrowser"));
    }

    /**
     * @see javax.jms.QueueSession#createBrowser(Queue, String)
     */
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {
        // Gives the same message as the overload without a selector; the selector is never read.
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createBrowser"));
    }

    /**
     * @see javax.jms.QueueSession#createTemporaryQueue()
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        throw new IllegalStateException(JMSResources.getMessage("10", "1214", "createTemporaryQueue"));
    }

}
