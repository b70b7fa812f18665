/*
 * Wraps a client MessageListener for messages from a broker consumer. Each message is acknowledged
 * through the cluster consumer, rewrapped as the cluster message type matching its class with the
 * cluster consumer and session, its session is recorded as active, and the wrapper goes to the
 * client listener. With no client listener messages are dropped; with no cluster consumer the
 * acknowledgement and the session recording are skipped.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmBytesMessageImpl;
import com.talrero.jms.impl.WmClusterBytesMessageImpl;
import com.talrero.jms.impl.WmClusterMapMessageImpl;
import com.talrero.jms.impl.WmClusterMessageImpl;
import com.talrero.jms.impl.WmClusterObjectMessageImpl;
import com.talrero.jms.impl.WmClusterStreamMessageImpl;
import com.talrero.jms.impl.WmClusterTextMessageImpl;
import com.talrero.jms.impl.WmMapMessageImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmObjectMessageImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmStreamMessageImpl;
import com.talrero.jms.impl.WmTextMessageImpl;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class WmClusterMessageListener implements MessageListener
{

	private MessageListener clientListener = null;
	WmClusterSessionImpl _clusterSession = null;
	WmClusterMessageConsumerImpl _consumer = null;

	//constructor
	public WmClusterMessageListener(MessageListener listener,WmClusterMessageConsumerImpl _consumer,WmClusterSessionImpl _clusterSession)
	throws JMSException
	{
		clientListener = listener;
		this._clusterSession = _clusterSession;
		// A null consumer leaves the field null, so later steps test it.
		if(_consumer != null){
			this._consumer = _consumer;
		}
	}

	public void onMessage(Message msg)
	{
		WmMessageImpl message =  null;
		if(clientListener == null)
		{
			// Dropped before any acknowledgement.
			return;
		}
		// A JMSException from the acknowledgement or the wrapping is thrown on, so the broker
		// consumer handles it as it handles a failing client listener.
		try{
			if(msg != null ){
				if(_consumer != null){
					//call message ack.
					boolean isUUIDPresent = (((WmMessageImpl)msg).getUUID() != null);
					_consumer.messageAcknowledge((WmMessageImpl)msg,isUUIDPresent);
				}
				//create a clusterMessage object based on instance of the msg object.
				if(msg instanceof WmTextMessageImpl){
					message = new WmClusterTextMessageImpl((WmTextMessageImpl)msg,_consumer,_clusterSession);
				}else if(msg instanceof WmBytesMessageImpl){
					message = new WmClusterBytesMessageImpl((WmBytesMessageImpl)msg,_consumer,_clusterSession);
				}else if(msg instanceof WmMapMessageImpl){
					message = new WmClusterMapMessageImpl((WmMapMessageImpl)msg,_consumer,_clusterSession);
				}else if(msg instanceof WmObjectMessageImpl){
					message = new WmClusterObjectMessageImpl((WmObjectMessageImpl)msg,_consumer,_clusterSession);
				}else if(msg instanceof WmStreamMessageImpl){
					message = new WmClusterStreamMessageImpl((WmStreamMessageImpl)msg,_consumer,_clusterSession);
				}else{
					message = new WmClusterMessageImpl((WmMessageImpl)msg,_consumer,_clusterSession);
				}
				//call addActiveConsumerSession
				if(_consumer != null){
					// The session is read from the wrapper's consumer, not from the original
					// message.
					_consumer.addActiveConsumerSession((WmSessionImpl)message.getConsumer().getSession());
				}
				//pass the cluster message back to the client.
				clientListener.onMessage(message);
			}
		}catch(JMSException e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the listener the client set, not this wrapper.
	 */
	public MessageListener getClientListener()
	{
		return clientListener;
	}
}
