package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.impl.WmConnectionFactoryImpl;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;

/**
 * Composite cluster implementation of javax.jms.XAQueueConnection.
 *
 */
public class WmCompositeClusterXAQueueConnectionImpl extends WmCompositeClusterXAConnectionImpl 
implements XAQueueConnection
{

    /**
        * Constructor.
        * @param factory The ConnectionFactory used to create the connection.
        * @param userName The javax.jms.XAQueueConnectionFactory.createXAQueueConnection user name.
        * @param password The javax.jms.XAQueueConnectionFactory.createXAQueueConnection password.
        * @throws JMSException Generic JMSException.
        */
    public WmCompositeClusterXAQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password) throws javax.jms.JMSException {
        // All setup happens in WmCompositeClusterXAConnectionImpl, which fixes isXA to true.
        super(factory, userName, password);
    }

    /**
     * Constructor.
     * @param factory The ConnectionFactory used to create the connection.
     * @param userName The javax.jms.XAQueueConnectionFactory.createXAQueueConnection user name.
     * @param password The javax.jms.XAQueueConnectionFactory.createXAQueueConnection password.
     * @param accessLabelHint The access label under which to connect to webMethods.
     * @throws JMSException Thrown if an error occurs.
     */
    public WmCompositeClusterXAQueueConnectionImpl(WmConnectionFactoryImpl factory, String userName,
            String password, String accessLabelHint) throws javax.jms.JMSException {
        // Same as the other constructor, with accessLabelHint passed through unchanged.
        super(factory, userName, password, accessLabelHint);
    }


}
