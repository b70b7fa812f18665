/*
 * Builds an XA topic connection over a composite cluster factory by reusing the composite topic
 * connection, whose constructors receive the factory, credentials and optional access label hint
 * plus a trailing true flag; nothing else is added.
 */
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.impl.WmConnectionFactoryImpl;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;

public class WmCompositeClusterXATopicConnectionImpl extends WmCompositeClusterTopicConnectionImpl implements XATopicConnection {
	
	public WmCompositeClusterXATopicConnectionImpl( WmConnectionFactoryImpl factory, String userName, String password) throws JMSException {
		super(factory, userName, password, true);	
	}

	public WmCompositeClusterXATopicConnectionImpl( WmConnectionFactoryImpl factory, String userName, String password, String accessLabelHint) throws JMSException {
		super(factory, userName, password, accessLabelHint, true );	
	}

}
