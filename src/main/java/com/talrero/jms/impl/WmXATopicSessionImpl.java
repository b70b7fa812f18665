/*
 * Gives an XA session the topic session interface. It returns itself as the topic session and
 * refuses every queue-only operation, while all XA behaviour comes from WmXASessionImpl.
 */
package com.talrero.jms.impl;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;

public class WmXATopicSessionImpl extends WmXASessionImpl implements TopicSession, XATopicSession {
    WmXATopicSessionImpl(WmConnectionImpl connection, boolean transacted, int ackMode) throws JMSException {
        super(connection, transacted, ackMode);
    }

    /**
     * The session itself is the topic session, so both views share one XA state.
     */
    public TopicSession getTopicSession() throws JMSException {
        return this;
    }

    /**
     * Not supported by a topic session.
     */
    public Queue createQueue(String queueName) throws JMSException {
        // Each refused operation throws IllegalStateException with resource message 1214, naming
        // the operation.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage(
                "10", "1214", "createQueue"));
    }

    /* (non-Javadoc)
     * @see javax.jms.XATopicSession#createBrowser(javax.jms.Queue)
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage(
                "10", "1214", "createBrowser"));
    }
    
    /* (non-Javadoc)
     * @see javax.jms.XATopicSession#createBrowser(javax.jms.Queue, java.lang.String)
     */
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage(
                "10", "1214", "createBrowser"));
    }
    
    /* (non-Javadoc)
     * @see javax.jms.XATopicSession#createTemporaryQueue()
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage(
                "10", "1214", "createTemporaryQueue"));
    }
}
