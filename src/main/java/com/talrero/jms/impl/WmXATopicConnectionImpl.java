/*
 * Adds XA topic typing to a topic connection; both constructors pass their arguments straight to
 * the topic connection, the second with an access label hint.
 */
package com.talrero.jms.impl;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;

/**
 * Implements an XATopicConnection.
 */
public class WmXATopicConnectionImpl extends WmTopicConnectionImpl implements
        XATopicConnection {
    
    WmXATopicConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password) throws JMSException {
        super(factory, userName, password);
    }
    
    WmXATopicConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password, String accessLabelHint) throws JMSException{
    	super(factory, userName, password, accessLabelHint);
    }

}
