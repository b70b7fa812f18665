/*
 * Topic subscriber for a cluster session: the constructor hands the session, topic, durable name,
 * selector and noLocal flag to the cluster consumer base, and the getters read them back.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmTopicSubscriber;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;

import javax.jms.JMSException;
import javax.jms.Topic;

public class WmClusterTopicSubscriberImpl
	extends
		WmClusterMessageConsumerImpl
	implements
		WmTopicSubscriber
{
	public WmClusterTopicSubscriberImpl(
		WmSessionImpl session,
		WmTopicImpl topic,
		String durableName,
		String selector,
		boolean noLocal) throws JMSException
	{
		super(session, topic, durableName, selector, noLocal);
	}
	
	public Topic getTopic() throws JMSException
	{	
		// The cast holds because the constructor accepts only a WmTopicImpl destination.
		return (Topic)getDestination();
	}

	public boolean getNoLocal() throws JMSException
	{
		// _noLocal is inherited from the base consumer and only read here.
		return _noLocal;
	}
}
