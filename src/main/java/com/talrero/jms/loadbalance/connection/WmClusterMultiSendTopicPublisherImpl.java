/*
 * Publishes each topic message through one publisher per XA resource of the cluster session.
 * Publishers are built once in the constructor, and failed creations are logged and omitted. Every
 * publish stamps a fresh UUID on the message, then sends to a randomly chosen primary with no
 * pre-acknowledgement and to the rest with "tentative". Sub-publishers are driven through send,
 * not publish. The first failure is logged and rethrown, ending the fan-out.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.impl.WmTopicPublisherImpl;
import com.talrero.jms.impl.WmXASessionImpl;
import com.talrero.jms.log.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.transaction.xa.XAResource;

public class WmClusterMultiSendTopicPublisherImpl extends WmTopicPublisherImpl
{	
	/**
	 * Holds the publishers that were created successfully; its size bounds the primary index.
	 */
	private Vector<WmTopicPublisherImpl> publishers;
	/**
	 * The fixed seed makes every instance pick the same sequence of primaries.
	 */
	protected Random random = new Random (149);
	private WmClusterXASessionImpl clusterSession;
	
	protected WmClusterMultiSendTopicPublisherImpl(WmClusterXASessionImpl session, WmTopicImpl destination) throws JMSException
    {
    	super(session, destination);
    	this.clusterSession = session;
    	this.publishers = new Vector<WmTopicPublisherImpl>();
    	
    	// Publishers are created in the order of the resource list the session returns.
    	ArrayList<XAResource> xaResources = clusterSession.getCurrentMultiXAResources();
 		Iterator<XAResource> xaSessions = xaResources.iterator();
 		while (xaSessions.hasNext())
 		{
 			WmXASessionImpl xaResource =  (WmXASessionImpl)xaSessions.next();
 			try
 			{
 				publishers.add((WmTopicPublisherImpl)(xaResource.createPublisher(destination)));
 			}
 			catch (JMSException e) 
 			{
				if (_logApi)
					Log.logApi(" Cluster MultiSend Topic Publisher creation error: " + e.getMessage());
			}
 			
 		}
    }
	
	@Override
    public void publish(Topic destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
	   	checkState();

		if (publishers != null)
		{
			String uuid = UUID.randomUUID().toString();
			((WmMessageImpl) message).setUUID(uuid);
			
			// The index is drawn before any send so the tentative loop can skip it. No publishers
			// means nextInt(0) throws IllegalArgumentException.
			int primary = getPrimaryBrokerForMultiSend();
			WmTopicPublisherImpl producer;
			int count = 0;
			
			
			// The node override is copied onto the message, so every publisher sends the same
			// property value.
			String wmClusterNodes = clusterSession.getPolicyOverriddenNodes();
			if(wmClusterNodes!=null){
				message.setStringProperty("JMS_WMClusterNodes",wmClusterNodes);		
			}
			
			// publish to primary broker
			try
			{
				producer = publishers.elementAt(primary);
				if (producer != null)
				{
					((WmMessageImpl)message).setPreAcknowledgement(null);
					// The first send fixes the hint; the tentative copies reuse it while it stays
					// set.
					if (((WmMessageImpl)message).getJMSMessageIDHint() == null)
						((WmMessageImpl)message).setJMSMessageIDHint(nextMessageIdentifier());
					
					// A null topic sends to each publisher's own topic.
					if (destination != null)
						producer.send(destination, message, deliveryMode, priority, timeToLive);
					else
						producer.send(message, deliveryMode, priority, timeToLive);
				}
			}
			catch (JMSException e)
			{
				if (_logApi)
					Log.logApi(" Cluster MultiSend Topic Publisher publish error: " + e.getMessage());
				throw e;
			}
			
			// publish to non primary brokers
			Enumeration<WmTopicPublisherImpl> enumeration = publishers.elements();
			while (enumeration.hasMoreElements())
			{
				try
				{
					producer = enumeration.nextElement();
					// The comparison is by position, so a null at the primary index means no copy
					// goes out as primary.
					if (producer != null && count != primary)
					{
						
						((WmMessageImpl)message).setPreAcknowledgement("tentative");
						
						if (((WmMessageImpl)message).getJMSMessageIDHint() == null)
							((WmMessageImpl)message).setJMSMessageIDHint(nextMessageIdentifier());
						
						if (destination != null)
							producer.send(destination, message, deliveryMode, priority, timeToLive);
						else
							producer.send(message, deliveryMode, priority, timeToLive);
					}
				}
				catch (JMSException e)
				{
					if (_logApi)
						Log.logApi(" Cluster MultiSend Topic Publisher publish error: " + e.getMessage());
					
					throw e;
				}
				// Runs for every element to keep count equal to the element's index.
				count++;
			}
		}
	}
	
	public int getPrimaryBrokerForMultiSend()
	{
		// Returns an index in [0, size), for example 0 to 3 with four publishers.
		return random.nextInt(publishers.size());
	}
	
	@Override
    public void publish(Message message) throws JMSException
    {
		// Uses persistent delivery, default priority and no expiry on the publisher's own topic.
		publish(null, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 0);
    }
    
	@Override
    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
		publish(null, message, deliveryMode, priority, timeToLive);
    }
	
	@Override
	public void publish(Topic topic, Message message) throws JMSException
	{
		publish(topic, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 0);
	}
}
