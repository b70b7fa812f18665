package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmConnectionFactoryImpl;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;

/**
 * @see javax.jms.XAQueueConnection
 *
 */
public class WmClusterXAQueueConnectionImpl extends WmClusterQueueConnectionImpl implements XAQueueConnection
{

    /**
     * Creates an XA connection. See the JMS specification for details.
     */
    public WmClusterXAQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password)
            throws JMSException
    {
        // Always passes isXA as true to the queue connection, so every instance is XA.
        super(factory, userName, password, true);
    }

    /**
     * Creates an XA connection. See the JMS specification for details.
     */
    public WmClusterXAQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password,
            String accessLabelHint) throws JMSException
    {
        // Same as above, also forwarding the access label hint.
        super(factory, userName, password, accessLabelHint, true);
    }
}
