/*
 * Topic-only session on a cluster. Construction goes straight to the cluster session base, and
 * each queue operation of the session interface is refused at once with an IllegalStateException.
 * Its message is looked up in the JMS resources under the same two keys for every method, with the
 * method name as the argument.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.resources.JMSResources;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TopicSession;

/**
 * @see javax.jms.TopicSession
 */
public class WmClusterTopicSessionImpl extends WmClusterSessionImpl implements TopicSession
{

    /**
     * Creates a session.
     */
    protected WmClusterTopicSessionImpl(WmClusterConnectionImpl connection, boolean transacted, boolean isXA,
            int acknowledgeMode) throws JMSException
    {
        super(connection, transacted, isXA, acknowledgeMode);

    }

    /**
     * @see javax.jms.QueueSession#createQueue(String)
     */
    public Queue createQueue(String queueName) throws JMSException
    {
        // The call throws before any sub-session is used, so a topic session never creates queue
        // destinations on cluster members.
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
        // Both browser overloads build the same message, so the text does not show which overload
        // was called.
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
