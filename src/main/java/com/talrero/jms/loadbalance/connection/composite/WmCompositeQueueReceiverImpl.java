/*
 * Specialises the composite consumer for queues: it always uses no durable name and noLocal false,
 * and getQueue casts the stored destination back to a Queue.
 */
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmQueueReceiver;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;

import javax.jms.JMSException;
import javax.jms.Queue;

public class WmCompositeQueueReceiverImpl extends WmCompositeMessageConsumerImpl implements WmQueueReceiver {
	
	public WmCompositeQueueReceiverImpl(WmSessionImpl session, WmQueueImpl queue, String selector) throws JMSException {
		super( session, queue, selector, false );
	}

	public Queue getQueue() throws JMSException {
		return (Queue) getDestination();
	}
}
