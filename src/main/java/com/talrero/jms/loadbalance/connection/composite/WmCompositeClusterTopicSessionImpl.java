package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TopicSession;

/**
 * Composite cluster implementation of javax.jms.TopicSession.
 *
 */

public class WmCompositeClusterTopicSessionImpl extends WmCompositeClusterSessionImpl implements TopicSession {

    /**
    * Constructor.
     * @param connection The connection that created this session.
     * @param transacted If true, session is transacted.
     * @param isXA If true, XA semantics apply to session.
     * @param acknowledgeMode The acknowledgement mode for non-transacted sessions.
     * @throws javax.jms.JMSException If minimum param tests fail.
     */
    protected WmCompositeClusterTopicSessionImpl(WmCompositeClusterConnectionImpl connection,
            boolean transacted, boolean isXA, int acknowledgeMode)
            throws JMSException {
        // All session state is built by the superclass. This class only makes queue operations
        // fail.
        super(connection, transacted, isXA, acknowledgeMode);
    }

    /**
     * This operation is not supported.
     * @param queueName The name of the queue.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws a javax.jms.IllegalStateException.
     */
    public Queue createQueue(String queueName) throws javax.jms.JMSException {
        // Queue lookup is rejected with the shared unsupported-operation message, filled in with
        // the method name.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createQueue"));
    }

    /**
     * This operation is not supported.
     * @param queue The queue to browse.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws a javax.jms.IllegalStateException.
     */
    public QueueBrowser createBrowser(Queue queue) throws javax.jms.JMSException {
        // Browsing is rejected, so no QueueBrowser comes from this session.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createBrowser"));
    }

    /**
     * This operation is not supported.
     * @param queue The queue to browse.
     * @param messageSelector The queue's messageSelector.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws a javax.jms.IllegalStateException.
     */
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws javax.jms.JMSException {
        // Same rejection as the one-argument overload. The selector is ignored.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createBrowser"));
    }

    /**
     * This operation is not supported.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws a javax.jms.IllegalStateException.
     */
    public TemporaryQueue createTemporaryQueue() throws javax.jms.JMSException {
        // Temporary queues are rejected as well.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createTemporaryQueue"));
    }

}
