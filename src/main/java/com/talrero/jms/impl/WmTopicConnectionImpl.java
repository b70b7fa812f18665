/*
 * A topic connection that only forwards the factory, the user name, the password and, optionally,
 * an access label hint to the base connection constructor. All behavior comes from the base
 * connection class.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmTopicConnection;

import javax.jms.JMSException;

public class WmTopicConnectionImpl extends WmConnectionImpl implements WmTopicConnection {
    // Constructors used by subclasses
    
    protected WmTopicConnectionImpl(final WmConnectionFactoryImpl factory, 
                           final String userName, 
                           final String password) throws JMSException {
        super(factory, userName, password);
    }
    
    protected WmTopicConnectionImpl(final WmConnectionFactoryImpl factory, 
                           final String userName, 
                           final String password, 
                           String accessLabelHint) throws JMSException {
        super(factory, userName, password, accessLabelHint);
    }
}
