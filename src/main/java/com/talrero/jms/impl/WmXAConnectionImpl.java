/*
 * An XA connection that forwards the factory, credentials and optional access label hint to the
 * base connection. Its constructors are package-private, so only code in this package can create
 * one.
 */
package com.talrero.jms.impl;

import javax.jms.JMSException;
import javax.jms.XAConnection;

/**
 * class implementation for XAConnection.
 *
 */
public class WmXAConnectionImpl extends WmConnectionImpl implements XAConnection {

    WmXAConnectionImpl(final WmConnectionFactoryImpl factory, final String userName, final String password)
            throws JMSException {
        super(factory, userName, password);
    }

    WmXAConnectionImpl(final WmConnectionFactoryImpl factory, final String userName, final String password,
            String accessLabelHint) throws JMSException {
        super(factory, userName, password, accessLabelHint);
    }
}
