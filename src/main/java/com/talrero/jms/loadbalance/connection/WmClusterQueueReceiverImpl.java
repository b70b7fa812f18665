/*
 * Queue receiver over the cluster consumer. It passes the queue and selector, with null and false
 * as the other arguments, and getQueue casts the consumer's destination back to Queue.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmQueueReceiver;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;

import javax.jms.JMSException;
import javax.jms.Queue;

public class WmClusterQueueReceiverImpl
	extends
		WmClusterMessageConsumerImpl
	implements
		WmQueueReceiver
{
	public WmClusterQueueReceiverImpl(
		WmSessionImpl session,
		WmQueueImpl queue,
		String selector) throws JMSException
	{
		super(session, queue, null, selector, false);
	}
	
	public Queue getQueue() throws JMSException
	{	
		return (Queue)getDestination();
	}
}
