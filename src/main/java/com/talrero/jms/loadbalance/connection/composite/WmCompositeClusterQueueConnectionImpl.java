package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmQueueConnection;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.resources.JMSResources;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * Composite cluster implementation of javax.jms.QueueConnection.
 *
 */
public class WmCompositeClusterQueueConnectionImpl extends WmCompositeClusterConnectionImpl implements WmQueueConnection
{

    /**
        * Constructor.
        * @param factory The connection factory used to create the connection.
        * @param userName The javax.jms.ConnectionFactory.createQueueConnection user name.
        * @param password The javax.jms.ConnectionFactory.createQueueConnection password.
        * @param isXA true for an XA connection; otherwise false.
        * @throws JMSException Generic JMSException.
        */
    public WmCompositeClusterQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password, boolean isXA)
            throws javax.jms.JMSException {
        // All connection setup happens in the superclass. This class only narrows the connection
        // to queues, rejecting durable topic consumers with IllegalStateException.
        super(factory, userName, password, isXA);
    }

    /**
     * Constructor.
     * @param factory The connection factory used to create the connection.
     * @param userName The javax.jms.ConnectionFactory.createQueueConnection user name.
     * @param password The javax.jms.ConnectionFactory.createQueueConnection password.
     * @param accessLabelHint The access label under which to connect to webMethods.
     * @param isXA true for an XA connection; otherwise false.
     * @throws JMSException Thrown if an error occurs.
     */
    public WmCompositeClusterQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password, String accessLabelHint, boolean isXA)
            throws javax.jms.JMSException {
        // Same as the other constructor, with accessLabelHint passed through unchanged. isXA is
        // whatever the caller supplies. The XA subclasses of the common superclass always pass
        // true instead.
        super(factory, userName, password, accessLabelHint, isXA);
    }


    // The following methods override behavior inherited from javax.jms.Connection.
    /**
     * This operation is not supported.
     * @param topic The topic to which to subscribe.
     * @param subscriptionName The name of the subscription.
     * @param messageSelector The queue's messageSelector.
     * @param sessionPool The session pool.
     * @param maxMessages The maximum number of messages.
     * @return Always throws a javax.jms.IllegalStateException.
     * @throws JMSException This method always throws javax.jms.IllegalStateException.
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws javax.jms.JMSException {

        // Exception thrown if Topic-related function is called.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1214", "createDurableConnectionConsumer"));
    }


}
