/*
 * Queue-side cluster connection that passes both constructor forms unchanged to
 * WmClusterConnectionImpl and adds WmQueueConnection typing. Asking it for a durable topic
 * connection consumer always fails.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmQueueConnection;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.resources.JMSResources;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public class WmClusterQueueConnectionImpl
	extends
		WmClusterConnectionImpl
	implements
		WmQueueConnection
{
	public WmClusterQueueConnectionImpl(WmConnectionFactoryImpl factory,
    		String userName,
    		String password,
    		boolean isXA) throws JMSException
	{
		super(factory, userName, password, isXA);
	}
	
	public WmClusterQueueConnectionImpl(WmConnectionFactoryImpl factory,
    		String userName,
    		String password,
    		String accessLabelHint,
    		boolean isXA) throws JMSException
	{
		super(factory, userName, password, accessLabelHint, isXA);
	}
	
	@Override
	public ConnectionConsumer createDurableConnectionConsumer(
		Topic topic,
		String subscriptionName,
		String messageSelector,
		ServerSessionPool sessionPool,
		int maxMessages) throws JMSException
	{
		// Refuses with IllegalStateException built from resource message "1214" with the method
		// name, before any consumer is set up.
		throw new javax.jms.IllegalStateException(
			JMSResources.getMessage(
				"10",
				"1214",
				"createDurableConnectionConsumer"));
	}
}
