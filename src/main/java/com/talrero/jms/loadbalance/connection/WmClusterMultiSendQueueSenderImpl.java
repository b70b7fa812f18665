/*
 * Sends each queue message to one queue sender per XA resource of the cluster session. Senders are
 * created in the constructor; creation failures are logged and skipped. Each send stamps one UUID,
 * sends first to a randomly picked primary with no pre-acknowledgement and then to every other
 * sender as tentative. The same message object goes to all of them. An exception on any sender is
 * rethrown at once, so later senders get nothing.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmQueueSenderImpl;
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
import javax.jms.Queue;
import javax.transaction.xa.XAResource;

public class WmClusterMultiSendQueueSenderImpl extends WmQueueSenderImpl
{	
	/**
	 * Only senders that were created successfully are stored, so indexes count successes, not XA
	 * resources.
	 */
	private Vector<WmQueueSenderImpl> senders;
	private WmClusterXASessionImpl clusterSession;
	/**
	 * The fixed seed gives every new instance the same sequence of primary indexes.
	 */
	protected Random random = new Random (149);
	
	protected WmClusterMultiSendQueueSenderImpl(WmClusterXASessionImpl session, WmQueueImpl destination)
    {
    	super(session, destination);
    	
    	clusterSession = session;
    	senders = new Vector<WmQueueSenderImpl>();
    	
    	// Unlike the general producer, this constructor declares no JMSException; per-resource
    	// failures are absorbed in the loop.
    	ArrayList<XAResource> xaResources = clusterSession.getCurrentMultiXAResources();
 		Iterator<XAResource> xaSessions = xaResources.iterator();
 		while (xaSessions.hasNext())
 		{
 			WmXASessionImpl xaResource =  (WmXASessionImpl)xaSessions.next();
 			try
 			{
 				senders.add((WmQueueSenderImpl)(xaResource.createSender(destination)));
 			}
 			catch (JMSException e) 
 			{
				if (_logApi)
					Log.logApi(" Cluster Multi Send Queue Sender creation error: " + e.getMessage());
			}
 		}
    }
	
	@Override
    public void send(Queue destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
	   	checkState();

		if (senders != null)
		{
			String uuid = UUID.randomUUID().toString();
			((WmMessageImpl) message).setUUID(uuid);
			
			// Must run after the UUID is set and before any send. An empty list makes nextInt(0)
			// throw IllegalArgumentException.
			int primary = getPrimaryBrokerForMultiSend();
			WmQueueSenderImpl producer;
			int count = 0;
			
			// The overridden nodes are written once, before the first send, so the primary and the
			// tentative copies all carry JMS_WMClusterNodes.
			String wmClusterNodes = clusterSession.getPolicyOverriddenNodes();
			if(wmClusterNodes!=null){
				message.setStringProperty("JMS_WMClusterNodes",wmClusterNodes);		
			}
			// publish to primary broker
			try
			{
				producer = senders.elementAt(primary);
				if (producer != null)
				{
					((WmMessageImpl)message).setPreAcknowledgement(null);
					// The hint is only filled when absent, so a caller-supplied hint is kept.
					if (((WmMessageImpl)message).getJMSMessageIDHint() == null)
						((WmMessageImpl)message).setJMSMessageIDHint(nextMessageIdentifier());
					
					// Without a queue argument, each sender falls back to the queue it was created
					// for.
					if (destination != null)
						producer.send(destination, message, deliveryMode, priority, timeToLive);
					else
						producer.send(message, deliveryMode, priority, timeToLive);
				}
			}
			catch (JMSException e)
			{
				if (_logApi)
					Log.logApi(" Cluster Multi Send Queue Sender publish error: " + e.getMessage());
				throw e;
			}
			
			// publish to non primary brokers
			Enumeration<WmQueueSenderImpl> enumeration = senders.elements();
			while (enumeration.hasMoreElements())
			{
				try
				{
					producer = enumeration.nextElement();
					
					// Skips the primary by index. For example, with primary 1 of senders 0, 1 and
					// 2, only 0 and 2 get tentative copies.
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
						Log.logApi(" Cluster Multi Send Queue Sender publish error: " + e.getMessage());
					
					throw e;
				} 
				
				// Counts every element, null or skipped, so it stays equal to the Vector index.
				count++;
			}
		}
	}
	
	@Override
    public void send(Message message) throws JMSException
    {
        // Uses persistent delivery, default priority and no expiry, with the sender's own queue.
        send(null, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 0);
    }
    
	@Override
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        send(null, message, deliveryMode, priority, timeToLive);
    }
	
	 @Override
	 public void send(Queue destination, Message message) throws JMSException
	 {
		send(destination, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 0);
	 }
	
	public int getPrimaryBrokerForMultiSend()
	{
		// Draws from the seeded generator over the current number of senders.
		return random.nextInt(senders.size());
	}

}
