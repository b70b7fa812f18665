/*
 * Topic subscriber for a composite cluster session: the constructor passes the session, topic,
 * durable name, selector and noLocal flag to the composite consumer base. The getters return the
 * stored destination as a Topic and the noLocal flag.
 */
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmTopicSubscriber;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;

import javax.jms.JMSException;
import javax.jms.Topic;

public class WmCompositeTopicSubscriberImpl extends WmCompositeMessageConsumerImpl implements WmTopicSubscriber {
	
	public WmCompositeTopicSubscriberImpl(WmSessionImpl session, WmTopicImpl topic, String durableName, String selector, boolean noLocal) throws JMSException {
		// A durable name makes every sub-session create a durable subscriber under that name.
		super( session, topic, durableName, selector, noLocal );
	}

	public Topic getTopic() throws JMSException {
		return (Topic) getDestination();
	}

	public boolean getNoLocal() throws JMSException {
		// _noLocal is inherited from the base consumer and only read here.
		return _noLocal;
	}
}
