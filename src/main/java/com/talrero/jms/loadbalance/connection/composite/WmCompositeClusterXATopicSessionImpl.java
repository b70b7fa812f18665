/*
 * Adds the topic-session interfaces to a composite cluster XA session: getTopicSession returns the
 * session itself, and each queue-only operation throws an IllegalStateException built from
 * resource message 1214 with that operation's name.
 */
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TopicSession;
import javax.jms.XATopicSession;

public class WmCompositeClusterXATopicSessionImpl extends WmCompositeClusterXASessionImpl implements TopicSession, XATopicSession {

    /**
     * Package-private, so only code in this package creates it; the settings pass straight to the
     * composite XA session constructor, which builds one child XA session per child connection.
     */
    WmCompositeClusterXATopicSessionImpl(WmCompositeClusterConnectionImpl connection, boolean transacted, int ackMode) throws JMSException {
        super(connection, transacted, ackMode);
    }

    public TopicSession getTopicSession() throws JMSException {
        return this;
    }

    public Queue createQueue(String queueName) throws JMSException {
        // A topic session rejects queue creation; both createBrowser forms and
        // createTemporaryQueue follow the same rule with their own names in the message.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createQueue"));
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createBrowser"));
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createBrowser"));
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createTemporaryQueue"));
    }

}
