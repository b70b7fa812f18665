package com.talrero.jms.impl;

import com.talrero.jms.loadbalance.connection.WmClusterMessageConsumerImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionImpl;

import javax.jms.JMSException;

/**
 * The BytesMessage form of a message received on one member of a cluster.
 * @see com.talrero.jms.impl.WmClusterMessageImpl
 */
public class WmClusterBytesMessageImpl extends WmBytesMessageImpl
{
	private WmClusterSessionImpl _clusterSession;

	public WmClusterBytesMessageImpl(WmBytesMessageImpl msg, WmClusterMessageConsumerImpl consumer,
		WmClusterSessionImpl session) throws JMSException
	{
		super(msg);
		_clusterSession = session;
		WmClusterMessageImpl.carryOver(msg, this);
	}

	public void acknowledge() throws JMSException
	{
		WmClusterMessageImpl.acknowledge(this, _clusterSession);
	}
}
