package com.talrero.jms.impl;

import com.talrero.jms.WmQueueReceiver;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * This concrete class is a refinement of its super class and implements the MessageConsumer contract as well as the methods on the QueueReceiver interface.
 * Unless instantiated with a selector the QueueReceiver delivers all messages sent to its Queue.
 * @see com.talrero.jms.impl.WmMessageConsumerImpl
 */
public class WmQueueReceiverImpl
    extends
    WmMessageConsumerImpl implements WmQueueReceiver
{

    /**
     * Constructs a WmQueueReceiver instance.
     * 
     * @param session : session that created this consumer 
     * @param queue : queue destination from which the objects are to be received
     * @param selector : selector string to filter on.
     */
    protected WmQueueReceiverImpl(WmSessionImpl session, WmQueueImpl queue, String selector) 
	throws JMSException
    {
	super(session, queue, null, selector, false);
    }
    
    /**
     * Protected constructor for restricted objects.
     * @param session : reference to the session that created this message consumer
     */
    protected WmQueueReceiverImpl(
		WmSessionImpl session) {
	super(session, true);
    }

    public Queue getQueue() throws JMSException
    {
	return (Queue)getDestination();
    }
    
    
}
