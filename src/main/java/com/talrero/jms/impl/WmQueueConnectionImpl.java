package com.talrero.jms.impl;

import com.talrero.jms.WmQueueConnection;
import com.talrero.jms.resources.JMSResources;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * QueueConnection is the webMethods implementation of the QueueConnection
 * object.
 * 
 * @see javax.jms.QueueConnection QueueConnection
 * */

public class WmQueueConnectionImpl
    extends WmConnectionImpl
    implements WmQueueConnection
{

    /**
     * @param factory
     * @param userName
     * @param password
     * @throws javax.jms.JMSException
     */
    protected WmQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password)
	throws JMSException
    {
	super(factory, userName, password);
    }

    /**
     * @param factory
     * @param userName
     * @param password
     * @param accessLabelHint
     * @throws javax.jms.JMSException
     */
    protected WmQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName,
 String password, String accessLabelHint)
	throws JMSException
    {
	super(factory, userName, password, accessLabelHint);
    }

    /**
     * Durable connection consumers are not allowed on queue connections.
     *
     * @param topic
     * @param subscriptionName
     * @param messageSelector
     * @param sessionPool
     * @param maxMessages
     * @throws javax.jms.JMSException
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
	throws JMSException
    {
	throw new javax.jms.IllegalStateException(JMSResources.getMessage(
	    "10", "1214", "createDurableConnectionConsumer"));
    }

}
