package com.talrero.jms.impl;

import com.talrero.jms.loadbalance.connection.WmClusterMessageConsumerImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionImpl;

import javax.jms.JMSException;

/**
 * A message received on one member of a cluster, copied so that the client sees one message type
 * whichever broker delivered it. The copy keeps the consumer of the sub-session that received it,
 * so explicit and negative acknowledgements and commits reach that broker, while acknowledge()
 * acknowledges the whole cluster session as JMS requires.
 */
public class WmClusterMessageImpl extends WmMessageImpl
{
	private WmClusterSessionImpl _clusterSession;

	/**
	 * @param msg : message received on a sub-session of the cluster session
	 * @param consumer : cluster consumer that received it, or null on the listener path
	 * @param session : cluster session whose sub-session received it
	 */
	public WmClusterMessageImpl(WmMessageImpl msg, WmClusterMessageConsumerImpl consumer,
		WmClusterSessionImpl session) throws JMSException
	{
		super(msg);
		_clusterSession = session;
		carryOver(msg, this);
	}

	public void acknowledge() throws JMSException
	{
		acknowledge(this, _clusterSession);
	}

	/**
	 * Copies the delivery state that the copy constructors leave out.
	 */
	static void carryOver(WmMessageImpl from, WmMessageImpl to)
	{
		to.setConsumer(from.getConsumer());
		to.setTransactionID(from.getTransactionID());
		to.setSubscriptionIDs(from.getSubscriptionIDs());
		to.setReceiveCount(from.getReceiveCount());
		to.setAcknowledged(from.isAcknowledged());
	}

	/**
	 * Acknowledges every sub-session of the cluster session, or, without one, the session of the
	 * consumer that received the message.
	 */
	static void acknowledge(WmMessageImpl message, WmClusterSessionImpl session) throws JMSException
	{
		if (session != null)
		{
			session.sessionAcknowledge();
		}
		else if (message.getConsumer() != null)
		{
			((WmSessionImpl) message.getConsumer().getSession()).sessionAcknowledge();
		}
	}
}
