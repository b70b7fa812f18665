/*
 * An XA queue connection that extends the queue connection, not the XA connection. It forwards the
 * factory, credentials and optional access label hint to that base.
 */
package com.talrero.jms.impl;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;

/**
 * class implementation for XAQueueConnection.
 *
 */
public class WmXAQueueConnectionImpl extends WmQueueConnectionImpl implements XAQueueConnection {

    WmXAQueueConnectionImpl(final WmConnectionFactoryImpl factory, final String userName, final String password)
            throws JMSException {
        super(factory, userName, password);
    }

    WmXAQueueConnectionImpl(final WmConnectionFactoryImpl factory, final String userName, 
                     final String password, String accessLabelHint) throws JMSException {
        super(factory, userName, password, accessLabelHint);
    }
}
