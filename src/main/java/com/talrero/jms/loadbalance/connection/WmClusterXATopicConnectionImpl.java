package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmConnectionFactoryImpl;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;

/**
 * @see javax.jms.XATopicConnection
 *
 */
public class WmClusterXATopicConnectionImpl extends WmClusterTopicConnectionImpl implements XATopicConnection
{
    /**
     * Creates an XA connection. See the JMS specification for details.
     */
    public WmClusterXATopicConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password)
            throws JMSException
    {
        // Always passes isXA as true to the topic connection, so every instance is XA.
        super(factory, userName, password, true);
    }

    /**
     * Creates an XA connection. See the JMS specification for details.
     */
    public WmClusterXATopicConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password,
            String accessLabelHint) throws JMSException
    {
        // Same as above, also forwarding the access label hint.
        super(factory, userName, password, accessLabelHint, true);
    }
}
