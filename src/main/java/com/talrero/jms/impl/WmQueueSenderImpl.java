package com.talrero.jms.impl;

import com.talrero.jms.WmQueueSender;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

/**
 * This concrete class is a refinement of its super class and implements the MessageProducer contract as well as the methods on the QueueSender interface.
 * Created with a null queue it is an unidentified sender, and each send names its queue.
 * @see com.talrero.jms.impl.WmMessageProducerImpl
 */
public class WmQueueSenderImpl
    extends
    WmMessageProducerImpl implements WmQueueSender
{

    /**
     * Constructs a WmQueueSender instance.
     *
     * @param session : session that created this producer
     * @param queue : queue the messages are sent to, or null for an unidentified sender
     */
    protected WmQueueSenderImpl(WmSessionImpl session, WmQueueImpl queue)
    {
	super(session, queue);
    }

    public Queue getQueue() throws JMSException
    {
	return (Queue)getDestination();
    }

    public void send(Queue queue, Message message) throws JMSException
    {
	send((javax.jms.Destination)queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	send((javax.jms.Destination)queue, message, deliveryMode, priority, timeToLive);
    }

    public void send(Queue queue, Message[] messages) throws JMSException
    {
	send((javax.jms.Destination)queue, messages);
    }

    public void send(Queue queue, Message[] messages, int deliveryMode, int priority, long timeToLive)
	throws JMSException
    {
	send((javax.jms.Destination)queue, messages, deliveryMode, priority, timeToLive);
    }
}
