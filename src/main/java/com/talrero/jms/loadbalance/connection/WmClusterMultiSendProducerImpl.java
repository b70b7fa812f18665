/*
 * Fans each outgoing message out to one producer per XA resource of the cluster session. The
 * constructor builds that producer list once. Every send then picks a random primary, sends to it
 * with no pre-acknowledgement, and afterwards passes the same message object, marked tentative, to
 * each other producer. A UUID is stamped on the message once per call, so every copy handed out in
 * that call carries it. A send failure is logged and rethrown, which stops the remaining sends.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmMessageProducerImpl;
import com.talrero.jms.impl.WmXASessionImpl;
import com.talrero.jms.log.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.transaction.xa.XAResource;

public class WmClusterMultiSendProducerImpl extends WmMessageProducerImpl
{
	protected boolean _logApi;

	/**
	 * Holds one producer for each XA resource whose createProducer succeeded, so an index here
	 * need not match the position in the resource list.
	 */
	private Vector<WmMessageProducerImpl> senders;
	
	public WmClusterXASessionImpl _clusterSession;
	public WmDestinationImpl _destination;

	/**
	 * The seed comes from the clock, so the sequence of primaries differs between instances.
	 */
	protected Random random = new Random (System.currentTimeMillis());
		
	protected WmClusterMultiSendProducerImpl(WmClusterXASessionImpl session, WmDestinationImpl destination) throws JMSException
	{
		super(session);
		this._clusterSession = session;
		this._destination = destination;
		this._logApi = Log.isApiLoggable();
		this.senders = new Vector<WmMessageProducerImpl>();
		
		// Creation failures are only logged; a resource that fails is left out instead of failing
		// the constructor.
		ArrayList<XAResource> xaResources = _clusterSession.getCurrentMultiXAResources();
		Iterator<XAResource> xaSessions = xaResources.iterator();
		while (xaSessions.hasNext())
		{
			WmXASessionImpl xaResource =  (WmXASessionImpl)xaSessions.next();
			try
			{
				senders.add((WmMessageProducerImpl)(xaResource.createProducer(destination)));
			}
			catch (JMSException e)
			{
				if (_logApi)
					Log.logApi(" Cluster MultiSend Producer sender creation error: " + e.getMessage());
			}
		}
	}
	
	@Override
    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
	   	checkState();

		if (senders != null)
		{
			String uuid = UUID.randomUUID().toString();
			((WmMessageImpl) message).setUUID(uuid);
			
			// With an empty list, nextInt(0) throws IllegalArgumentException before anything is
			// sent.
			int primary = getPrimaryBrokerForMultiSend();
			
			WmMessageProducerImpl producer;
			// When set, the overridden node list travels with every copy as the JMS_WMClusterNodes
			// string property.
			String wmClusterNodes = _clusterSession.getPolicyOverriddenNodes();
			int count = 0;
			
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
					// The ID hint is assigned once here and reused by the tentative copies as long
					// as it stays set.
					if (((WmMessageImpl)message).getJMSMessageIDHint() == null)
						((WmMessageImpl)message).setJMSMessageIDHint(nextMessageIdentifier());
					
					// A null destination makes the producer use its own destination.
					if (destination != null)
						producer.send(destination, message, deliveryMode, priority, timeToLive);
					else
						producer.send(message, deliveryMode, priority, timeToLive);
				}
			}
			catch (JMSException e)
			{
				if (_logApi)
					Log.logApi(" Cluster MultiSend Producer publish error: " + e.getMessage());
				throw e;
			}
			
			// publish to tentative brokers
			Enumeration<WmMessageProducerImpl> enumeration = senders.elements();
			while (enumeration.hasMoreElements())
			{
				try
				{
					producer = enumeration.nextElement();
					// count follows the Vector index, null slots included, so it equals primary
					// only for the producer already used above.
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
						Log.logApi(" Cluster MultiSend Producer publish error: " + e.getMessage());
					throw e;
				}
				// This runs for every element, null or skipped, to keep count aligned with the
				// index.
				count++;
			}
		}
	}
	
	public int getPrimaryBrokerForMultiSend()
	{
		// Returns a uniform index in [0, size). With three producers, any of 0, 1 or 2 can become
		// primary.
		return random.nextInt(senders.size());
	}
	
	@Override
    public void send(Message message) throws JMSException
    {
        // Defaults are persistent delivery, default priority and a time-to-live of 0, which in JMS
        // means no expiry.
        send(null, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 0);
    }
    
	@Override
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        send(null, message, deliveryMode, priority, timeToLive);
    }
	
	 @Override
	 public void send(Destination destination, Message message) throws JMSException
	 {
		send(destination, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, 0);
	 }

}
