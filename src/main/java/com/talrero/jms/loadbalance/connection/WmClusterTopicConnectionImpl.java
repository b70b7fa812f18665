/*
 * Topic connection to a cluster whose two constructors pass their arguments unchanged to the
 * cluster connection base, the second also passing an access label hint. The isXA flag comes from
 * the caller, so an XA subclass can pass true through these constructors.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmTopicConnection;
import com.talrero.jms.impl.WmConnectionFactoryImpl;

import javax.jms.JMSException;

/**
 * @see javax.jms.TopicConnection
 */
public class WmClusterTopicConnectionImpl extends WmClusterConnectionImpl implements WmTopicConnection
{

    /**
     * Create a topic connection.
     */
    public WmClusterTopicConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password, boolean isXA)
            throws JMSException
    {
        super(factory, userName, password, isXA);
    }

    /**
     * Create a topic connection.
     */
    public WmClusterTopicConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password,
            String accessLabelHint, boolean isXA) throws JMSException
    {
        super(factory, userName, password, accessLabelHint, isXA);
    }
}
