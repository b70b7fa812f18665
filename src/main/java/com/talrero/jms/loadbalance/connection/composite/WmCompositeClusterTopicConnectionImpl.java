package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmTopicConnection;
import com.talrero.jms.impl.WmConnectionFactoryImpl;

import javax.jms.JMSException;

/**
 * Composite cluster implementation of javax.jms.TopicConnection.
 *
 */
public class WmCompositeClusterTopicConnectionImpl extends WmCompositeClusterConnectionImpl implements WmTopicConnection {

    /**
     * Constructor.
     * @param factory The connection factory used to create the connection.
     * @param userName The javax.jms.ConnectionFactory.createTopicConnection user name.
     * @param password The javax.jms.ConnectionFactory.createTopicConnection password.
     * @param isXA true for an XA connection; otherwise false.
     * @throws JMSException Thrown if an error occurs.
     */
    public WmCompositeClusterTopicConnectionImpl(WmConnectionFactoryImpl factory, String userName,
            String password,boolean isXA) throws javax.jms.JMSException {
        // All setup happens in the superclass. isXA is passed through as given.
        super(factory, userName, password, isXA);  
    }

    /**
     * Constructor.
     * @param factory The connection factory used to create the connection.
     * @param userName The javax.jms.ConnectionFactory.createTopicConnection user name.
     * @param password The javax.jms.ConnectionFactory.createTopicConnection password.
     * @param accessLabelHint The access label under which to connect to webMethods.
     * @param isXA true for an XA connection; otherwise false.
     * @throws JMSException Thrown if an error occurs.
     */
    public WmCompositeClusterTopicConnectionImpl(WmConnectionFactoryImpl factory, String userName,
        String password, String accessLabelHint,boolean isXA) throws javax.jms.JMSException {
        // Same as the other constructor, with accessLabelHint passed through unchanged.
        super(factory, userName,password, accessLabelHint, isXA); 
    }


}
