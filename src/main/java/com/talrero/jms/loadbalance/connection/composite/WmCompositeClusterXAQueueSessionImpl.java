package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueSession;

/**
 * Composite Cluster Implementation of javax.jms.QueueSession and javax.jms.XAQueueSession.
 *
 */
public class WmCompositeClusterXAQueueSessionImpl extends WmCompositeClusterXASessionImpl
                                              implements QueueSession, XAQueueSession 
{

    /**
        * Constructor.
        * @param connection The connection that created this session.
        * @param transacted If true, session is transacted.
        * @param acknowledgeMode The acknowledgement mode for non-transacted sessions.
        * @throws javax.jms.JMSException If minimum param tests fail.
        */
    WmCompositeClusterXAQueueSessionImpl(WmCompositeClusterConnectionImpl connection,
            boolean transacted, int acknowledgeMode) throws JMSException {
        // No isXA parameter, because the XA session superclass supplies XA semantics.
        super(connection, transacted, acknowledgeMode);
    }

    @Override
    public QueueSession getQueueSession() throws JMSException {
        // This object implements QueueSession itself, so it is returned directly rather than
        // wrapped.
        return this;
    }

    /**
     * @throws javax.jms.IllegalStateException This operation is not supported.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws javax.jms.JMSException {
        // Topic operations fail with the shared unsupported-operation message, filled in with the
        // method name.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createDurableSubscriber"));
    }

    /**
     * @throws javax.jms.IllegalStateException This operation is not supported.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws javax.jms.JMSException {
        // Same rejection as the two-argument overload.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createDurableSubscriber"));
    }


    /**
     * @throws javax.jms.IllegalStateException This operation is not supported.
     */
    public TemporaryTopic createTemporaryTopic() throws javax.jms.JMSException {
        // Temporary topics are rejected as well.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createTemporaryTopic"));
    }

    /**
     * @throws javax.jms.IllegalStateException This operation is not supported.
     */
    public Topic createTopic(String topicName) throws javax.jms.JMSException {
        // Topic lookup is rejected, so no Topic object comes from this session.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createTopic"));
    }


    /**
     * @throws javax.jms.IllegalStateException This operation is not supported.
     */
    public void unsubscribe(String name) throws javax.jms.JMSException {
        // Rejected because no durable subscription can be created here.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "unsubscribe"));
    }

}
