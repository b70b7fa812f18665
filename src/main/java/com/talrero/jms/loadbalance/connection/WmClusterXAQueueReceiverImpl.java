package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmQueueReceiver;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Queue receiver for clustered XA sessions.
 *
 * @see com.talrero.jms.WmQueueReceiver
 */

public class WmClusterXAQueueReceiverImpl extends WmClusterXAMessageConsumerImpl implements WmQueueReceiver
{
    /**
     * Create queue receiver.
     */
    public WmClusterXAQueueReceiverImpl(WmSessionImpl session, WmQueueImpl queue, String selector) throws JMSException
    {
        // Passes a null durable name and noLocal false. A queue receiver is never durable, and
        // noLocal plays no part for queues.
        super(session, queue, null, selector, false);

    }

    /**
     * Return queue associated with this receiver.
     *
     * @return Queue
     * @exception JMSException
     *                                thrown if an internal JMS error occurs
     */
    public Queue getQueue() throws JMSException
    {
        // The constructor only accepts a WmQueueImpl as destination, so this cast is expected to
        // hold.
        return (Queue) getDestination();
    }

}
