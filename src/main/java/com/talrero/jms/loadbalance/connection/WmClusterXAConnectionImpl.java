package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmConnectionFactoryImpl;

import javax.jms.JMSException;
import javax.jms.XAConnection;

/**
 * @see javax.jms.XAConnection
 *
 */
public class WmClusterXAConnectionImpl extends WmClusterConnectionImpl implements XAConnection
{
    /**
     * Creates an XA connection. See the JMS specification for details.
     */
    public WmClusterXAConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password)
            throws JMSException
    {
        // Always passes isXA as true, so every connection built by this class is XA.
        super(factory, userName, password, true);
    }

    /**
     * Creates an XA connection. See the JMS specification for details.
     */
    public WmClusterXAConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password,
            String accessLabelHint) throws JMSException
    {
        // Same as above, also forwarding the access label hint.
        super(factory, userName, password, accessLabelHint, true);
    }

}
