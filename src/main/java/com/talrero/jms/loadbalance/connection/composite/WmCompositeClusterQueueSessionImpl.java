package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Composite Cluster implementation of javax.jms.QueueSession.
 *
 */
public class WmCompositeClusterQueueSessionImpl extends WmCompositeClusterSessionImpl implements QueueSession {

    /**
        * Constructor.
        * @param connection The connection that created this session.
        * @param transacted If true, session is transacted.
        * @param isXA If true, XA semantics apply to session.
        * @param acknowledgeMode The acknowledgement mode for non-transacted sessions.
        * @throws javax.jms.JMSException If minimum param tests fail.
        */
    protected WmCompositeClusterQueueSessionImpl(WmCompositeClusterConnectionImpl connection,
                                                                            boolean transacted,
                                                                            boolean isXA, int acknowledgeMode)
            throws JMSException {
        // All session state is built by the superclass. This class only makes topic operations
        // fail, so a queue session cannot create or remove topic subscriptions.
        super(connection, transacted, isXA, acknowledgeMode);
    }

    /**
     * This operation is not supported.
     * @param topic The topic to which to subscribe.
     * @param name The subscription's name.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws javax.jms.IllegalStateException.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws javax.jms.JMSException {
        // Unsupported operations throw rather than delegate. Every rejection uses the same
        // resource message, filled in with the method name, so callers see which call was refused.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createDurableSubscriber"));
    }    /**
     * This operation is not supported.
     * @param topic The topic to which to subscribe.
     * @param name The subscription's name.
     * @param messageSelector The selector for the subscription.
     * @param noLocal If true, inhibits the delivery of messages published by its own connection.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws javax.jms.IllegalStateException.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws javax.jms.JMSException {
        // Same rejection as the two-argument overload, with the selector and noLocal ignored.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createDurableSubscriber"));
    }   

    /**
     * This operation is not supported.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws a javax.jms.IllegalStateException.
     */
    public TemporaryTopic createTemporaryTopic() throws javax.jms.JMSException {
        // Temporary topics are rejected as well, even though they would not be durable.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createTemporaryTopic"));
    }

    /**
     * This operation is not supported.
     * @param topicName The name of the topic.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws a javax.jms.IllegalStateException.
     */
    public Topic createTopic(String topicName) throws javax.jms.JMSException {
        // Topic lookup is rejected, so no Topic object can come from this session.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createTopic"));
    }    /**
     * This operation is not supported.
     * @param name The subscriber's name.
     * @throws JMSException This method always throws javax.jms.IllegalStateException.
     */
    public void unsubscribe(String name) throws javax.jms.JMSException {
        // Rejected because no durable subscription can be created through this session.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "unsubscribe"));
    }

}
