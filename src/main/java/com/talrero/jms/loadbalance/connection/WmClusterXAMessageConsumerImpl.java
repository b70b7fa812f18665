/*
 * Message consumer for clustered XA sessions. It reuses the cluster consumer's construction, both
 * non-durable and durable, and reports the sessions the base class counts as having active
 * consumers as the sessions of the XA transaction.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmSessionImpl;

import java.util.Set;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * @see javax.jms.MessageConsumer
 */
public class WmClusterXAMessageConsumerImpl extends WmClusterMessageConsumerImpl
{

    protected Vector<WmMessageConsumerImpl> xaActiveConsumers = new Vector<WmMessageConsumerImpl>();

    protected WmClusterXAMessageConsumerImpl(WmSessionImpl session, WmDestinationImpl destination, String selector,
            boolean noLocal) throws JMSException
    {
        super(session, destination, selector, noLocal);
    }

    /**
     * The durable form; the queue receiver subclass calls it with a null durable name.
     */
    protected WmClusterXAMessageConsumerImpl(WmSessionImpl session, WmDestinationImpl destination, String durableName,
            String selector, boolean noLocal) throws JMSException
    {
        super(session, destination, durableName, selector, noLocal);

    }

    /**
     * Delegates to the base class, so the XA transaction covers exactly the sessions that the base
     * class lists as having active consumers.
     */
    protected Set<WmSessionImpl> getXATransactionSessions()
    {
        return getActiveConsumerSessions();
    }
}
