/*
 * Implements an XA session over a composite connection factory, holding one child cluster XA
 * session per child cluster connection, keyed by that connection's cluster id. Publishes ask the
 * composite connection for the next cluster, then reuse the broker XA session the child reports
 * until a publish fails, which clears it so the next call reselects. With policy override, the
 * JMS_WMClusterNodes property names the broker, and getMultiXAResources gathers XA resources
 * across children for multi-send transactions. run routes each queued message to the child session
 * on its source broker before calling the listener.
 */
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmSession;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.impl.WmXASessionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionSubscriber;
import com.talrero.jms.loadbalance.connection.WmClusterXASessionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/*
 * This class currently implements only one type of vendor specific load balancing policy
 * i.e Round Robin across the cluster.
 */
public class WmCompositeClusterXASessionImpl extends WmClusterXASessionImpl {

	/**
	 * Cluster id of the child chosen by the last round-robin selection; a null value makes the
	 * non-override publish paths log and return without sending.
	 */
	protected String currentFactoryURL = null;
	/**
	 * Child cluster XA session looked up in map for currentFactoryURL; it is null when the id has
	 * no entry, which the publish paths report as error 9019.
	 */
	protected XASession currentPublishClusterXASession = null;
	/**
	 * Moved forward once per candidate in getMultiXAResources and wrapped to 0 once it reaches the
	 * active count, so successive calls continue where the last one stopped.
	 */
	protected int currIndex = 0; //Keeps track of the random round robin start 
	
	protected WmCompositeClusterXASessionImpl(WmCompositeClusterConnectionImpl connection, boolean transacted, int ackMode) throws JMSException {
		super(connection, transacted, ackMode);
		// conn is the field the methods below cast to the composite connection to reach its
		// factory, connection status and round-robin choices.
		this.conn = connection;
		_connection = connection;
		_transacted = transacted;
		_isXA = true;
		_acknowledgeMode = ackMode;
		_logApi = Log.isApiLoggable();

		// Each session gets its own unseeded generator, so sessions over the same number of
		// active composite factories start at different positions.
		random = new Random();

		// Keyed by each child's cluster connection id; createClusterSession fills it and the
		// subSessions list together.
		map = new HashMap();
		policy = ((WmCompositeClusterConnectionImpl)connection).getConnectionFactory().getClusterPolicy();

		subSessions = new Vector();

		JMSException jmse = null;
		// Each child connection gets one child XA session; the first failure goes to the
		// connection's exception listener and is rethrown, so later children get no session and
		// construction fails.
		java.util.Iterator connList = ((WmCompositeClusterConnectionImpl)connection).getConnectionList();
		while (connList.hasNext()) 
		{
			try
			{
				WmClusterConnectionImpl conn = (WmClusterConnectionImpl)connList.next();
				createClusterSession(conn);
			}
			catch(JMSException e)
			{
				_connection.invokeExceptionListener(e);
				jmse = e;
				throw jmse;
			}
		}
		
		//Get a random index from where we start the RoundRobin Policy
		int activeCount = ((WmCompositeClusterConnectionImpl)connection).getConnectionStatus().getActiveCompositeCFs().size();
		// The start lies in [0, activeCount): with 3 active factories it is 0, 1 or 2. The zero
		// check is needed because Random.nextInt(0) throws IllegalArgumentException.
		this.currIndex = activeCount > 0 ? random.nextInt(activeCount) : 0;
	}

	/**
	 * Creates the child's XA session, registers it under the child's cluster id and in
	 * subSessions, and returns it. A repeated id replaces the map entry while subSessions keeps
	 * both sessions.
	 */
	public WmSession createClusterSession(WmClusterConnectionImpl conn) throws JMSException {

		WmClusterXASessionImpl xaSession = (WmClusterXASessionImpl)conn.createXASession();
		map.put((String)conn.getClusterConnectionId(), (WmSession)xaSession);
		subSessions.add(xaSession);

		return xaSession;
	}
	
	public void publish(com.talrero.jms.impl.WmMessageImpl msg, int deliveryMode, boolean disableMessageID) throws JMSException
	{
		if (_logApi)
			Log.logApi("---> Composite Cluster XASession.Batch publish()");

		// The single-message publish checks session state first; the batch publish below does not.
		checkState();

		//Get the policy
		WmConnectionFactoryImpl factory = ((WmCompositeClusterConnectionImpl)conn).getConnectionFactory();
		// With override on, the message is wrapped in a one-element array because the override
		// path reads the routing property from messages[0] only.
		if(factory.getClusterPolicyOverride())
		{
			WmMessageImpl[] messages = new WmMessageImpl[1];
			messages[0] = msg;
			publishClusterPolicyOverride(messages, deliveryMode, disableMessageID);			
		}
		else
		{
			// A broker session kept from an earlier publish skips reselection, so consecutive
			// publishes stay on the same child until one fails.
			if(currentPublishXASession == null)
			{
				//Round Robin publish
				currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
				currentPublishClusterXASession = (XASession)map.get(currentFactoryURL);
			}

			// A null factory id only logs; the message is not sent and no exception is thrown.
			if(currentFactoryURL != null)
			{
				WmClusterXASessionImpl s = (WmClusterXASessionImpl)currentPublishClusterXASession;
				if (_logApi)
					Log.logApi("---> XA Composite Cluster Session.publish:  Publishing message " + msg.getSequenceNumber() + " to factory:" + currentFactoryURL);

				// The id had no child session in map, so the publish fails with error 9019 naming
				// the message ID.
				if(s == null)
				{
					JMSException jmsEx = null;
					jmsEx = new JMSException(JMSResources.getMessage("10", "9019", new Object[] {(String)msg.getJMSMessageID()}));
					throw jmsEx;

				}
				else
				{

					try
					{
						s.publish(msg, deliveryMode, disableMessageID );
						// Keep the broker session the child used so the next publish reuses it
						// instead of asking for another cluster.
						currentPublishXASession = ((WmClusterXASessionImpl)s).getCurrentPublishXASession();
					}
					catch(javax.jms.JMSException jmse)
					{
						Log.error(jmse.getMessage());
						jmse.printStackTrace();

						// Clearing the kept session on failure makes the next publish ask the
						// connection for another cluster.
						currentPublishXASession = null;
						throw jmse;
					}					
				}

			}
			else
			{
				if (_logApi)
					Log.logApi("---> XA Composite Cluster Publish ...XA resource not selected for:" + currentBrokerURL);
			}
		}

		if (_logApi)
			Log.logApi("<--- Composite Cluster XASession.publish()");
	}
	
	/**
	 * This method overrides the vendor specific load balancing policy for XA clusters
	 * with user specified list of balancing hosts. If user has overridden for a particular
	 * connection then the user specified routing host is used; only one host is allowed.
	 * If the user specified host has no active session an exception is thrown.
	 * We can assume that there is only one message in the array.
	 */
	public void publishClusterPolicyOverride(WmMessageImpl[] messages, int deliveryMode, boolean disableMessageID) throws JMSException  
	{    

		String brokerURL = null;
		String wmClusterNodes = null;
		String [] overridenBrokers = null;

		//Get the policy
		WmConnectionFactoryImpl factory = ((WmCompositeClusterConnectionImpl)conn).getConnectionFactory();

		//Get the list of brokers from the first message and see if it is null.
		//If its null select the list of active XA session from the composite
		 wmClusterNodes = messages[0].getStringProperty("JMS_WMClusterNodes");
		 // An empty property counts as absent and leads to the round-robin branch.
		 if(wmClusterNodes != null && wmClusterNodes.length() > 0)
		 {
			 overridenBrokers =  wmClusterNodes.split( "/");
		 }

		 if(overridenBrokers != null)
		 {
			 // Only one broker may be named: "b1/b2" splits into two entries and fails with 9041,
			 // which carries the policy name.
			 if(overridenBrokers.length > 1 )
			 {
					//Round Robin publish for Cluster Policy Override is allowed to one host.
					JMSException jmsEx = null;
					jmsEx = new JMSException(JMSResources.getMessage("10", "9041", new Object[] {factory.getClusterPolicyName()}));
					throw jmsEx;

			 }

			//User overrides routing and the broker can be in any of the cluster connections.
			brokerURL = overridenBrokers[0];
			// A broker session kept from an earlier publish is used without a new lookup.
			if( currentPublishXASession == null)
			{
				//Get the list of active cluster sessions from the composite and loop until a currentPublishSession is found.
				//The current session is checked for an active broker for the message publish. 
				this.currentBrokerURL = brokerURL;

				Iterator<String> itr = this.conn.getConnectionStatus().getActiveCompositeCFs().iterator();
				// Active composite factories are tried in list order, and the loop stops at the
				// first child that reports an active session on the named broker.
				while(itr.hasNext() && this.currentPublishXASession == null )
				{
					String factoryURL = itr.next();
					this.currentPublishClusterXASession = (XASession)this.map.get(factoryURL);
					if(this.currentPublishClusterXASession != null)
					{
						this.currentPublishXASession = (WmXASessionImpl)((WmClusterXASessionImpl)this.currentPublishClusterXASession).getBrokerSessionIfActive(this.currentBrokerURL);
					}
				}

			}		
		 }
		 else
		 {
			//User does not override routing
			if( currentPublishXASession == null)
			{
				//Round Robin publish across all cluster connections
				this.currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();	 				 
				// A null cluster id skips the connection lookup, leaving childConn null so no
				// broker is chosen.
				WmClusterConnectionImpl childConn = this.currentFactoryURL == null ? null : ((WmCompositeClusterConnectionImpl)conn).getConnection(currentFactoryURL);
				this.currentPublishClusterXASession = (XASession)map.get(currentFactoryURL);

				// Both are needed: the child connection picks the next broker, and the child XA
				// session supplies that broker's session only if it is active.
				if (childConn != null && this.currentPublishClusterXASession != null)
				{
					// Fall back to the default policy and let the child connection do the broker round robin
					this.currentBrokerURL = childConn.getNextBrokerToPublish();
					this.currentPublishXASession = (WmXASessionImpl)((WmClusterXASessionImpl)this.currentPublishClusterXASession).getBrokerSessionIfActive(this.currentBrokerURL);
				}
			}
		 }

		if(this.currentPublishXASession != null)
		{	
			// The property is rewritten to the broker actually used, replacing any value the
			// caller set, before the array is sent on that broker's XA session.
			try
			{
				//Set the cluster nodes in the message for consolidation later.
				//We can assume that there is only one message in the array 
				messages[0].setStringProperty("JMS_WMClusterNodes", this.currentBrokerURL);
				this.currentPublishXASession.publish(messages, deliveryMode, disableMessageID );
			}
			catch(javax.jms.JMSException jmse)
			{
				Log.error(jmse.getMessage());
				jmse.printStackTrace();

				currentPublishXASession = null;
				throw jmse;
			}
		}
		else
		{
			if (_logApi)
				Log.logApi("---> XA Cluster Broker Publish ...XA resource not selected for:" + currentBrokerURL);
			
			JMSException jmsEx = null;
			// Nothing was selected, so the call fails with 9042 naming the broker list the message
			// carried, unchanged because no property was written on this path.
			jmsEx = new JMSException(JMSResources.getMessage("10", "9042", new Object[] {messages[0].getStringProperty("JMS_WMClusterNodes")}));
			throw jmsEx;
		
		}
	}


	/**
	 * Batch form of the round-robin path of publish: it neither checks session state nor honours
	 * policy override, and sends the whole array through one child.
	 */
	public void publish(WmMessageImpl[] messages, int deliveryMode, boolean disableMessageID) throws JMSException
	{
		if (_logApi)
			Log.logApi("---> Composite Cluster XASession.Batch publish()");
		
        if(currentPublishXASession == null)
        {
    		//Round Robin publish
        	currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
        	currentPublishClusterXASession = (XASession)map.get(currentFactoryURL);
        }
		
		if(currentFactoryURL != null)
		{	
			WmClusterXASessionImpl s = (WmClusterXASessionImpl)currentPublishClusterXASession;
		    if (_logApi)
			{	
				// Sequence numbers are joined with a trailing comma, so messages 5 and 6 log as
				// "5,6,".
				StringBuffer seqNo = new StringBuffer("");
				for(int j=0; j<messages.length; j++)
				{	
					seqNo.append(messages[j].getSequenceNumber());
					seqNo.append(",");
				}
				Log.logApi("---> XA Composite Cluster Session.publish:  Publishing message " + seqNo + " to factory:" + currentFactoryURL);
			}
            if(s == null)
            {   
            	JMSException jmsEx = null;
		    	// Error 9019 lists every message ID the same way, each followed by a comma.
		    	StringBuffer jmsMessageIDs = new StringBuffer("");
				for(int j=0; j<messages.length; j++)
				{	
					jmsMessageIDs.append((String)messages[j].getJMSMessageID());
					jmsMessageIDs.append(",");
				}
		    	jmsEx = new JMSException(JMSResources.getMessage("10", "9019", new Object[] {jmsMessageIDs.toString()}));
		  	  	throw jmsEx;
            	
            }
            else
            {   	       
	            try
		        {   	         	         	         		            
		            s.publish(messages, deliveryMode, disableMessageID );
	            	currentPublishXASession = ((WmClusterXASessionImpl)s).getCurrentPublishXASession();     	
	            }
	            catch(javax.jms.JMSException jmse)
	            {
	     	    	Log.error(jmse.getMessage());
	       		    jmse.printStackTrace();
	       		    
					// As in the single publish, a failure clears the kept session so the next
					// batch picks another cluster.
					currentPublishXASession = null;
					throw jmse;
	            }	
            }
            
		}
		else
		{
			// A null factory id only logs here as well; the batch is not sent.
			if (_logApi)
				Log.logApi("---> XA Composite Cluster Publish ...XA resource not selected for:" + currentBrokerURL);
		}		

		if (_logApi)
			Log.logApi("<--- Composite Cluster XASession. Batch publish()");
	}

	/**
	 * True when the multi-send count does not exceed the active composite factory count: count 2
	 * with 3 active gives true, count 4 with 3 active gives false.
	 */
	public boolean isMultiXAResourcesAvailable() throws JMSException{

		boolean isAvailable = false;

		WmConnectionFactoryImpl _factory = ((WmCompositeClusterConnectionImpl)conn).getConnectionFactory();
	
		if((_factory.getMultiSendCount()) <= (((WmCompositeClusterConnectionImpl)conn).getConnectionStatus().getActiveCompositeCFs().size()))
		{
				isAvailable = true;
		}
	
		return isAvailable;
	}
	
	public ArrayList<XAResource> getMultiXAResources() throws JMSException{

		// With no node list, an enabled override still falls back to round robin below.
		return getMultiXAResources(null);
	}

	public ArrayList<XAResource> getMultiXAResources(String wmClusterNodes) throws JMSException {

		WmConnectionFactoryImpl _factory = ((WmCompositeClusterConnectionImpl)this.conn).getConnectionFactory();
		JMSException jmsEx = null;
		// Only cluster policy value 4 supports multiple XA resources; any other value fails with
		// 9038.
		if(_factory.getClusterPolicy() != 4)
		{
			//Error ... Not a valid policy for multiple XAResource retreival
			jmsEx = new JMSException(JMSResources.getMessage("10", "9038"));
			throw jmsEx;
		}

		int count = _factory.getMultiSendCount();
		int size = ((WmCompositeClusterConnectionImpl)this.conn).getConnectionStatus().getActiveCompositeCFs().size();

		// A count below 1 fails with 9018; a count above the active factory count, or no active
		// factory, fails with 9039.
		if(count < 1)
		{	
			jmsEx = new JMSException(JMSResources.getMessage("10", "9018"));
			throw jmsEx;
		}
		else
		{
			if( (count > size ) || (size < 1))
			{
				//Not enough connections to send on this composite CF so throw exception.
				jmsEx = new JMSException(JMSResources.getMessage("10", "9039"));
				throw jmsEx;
			}
		}
       
		ArrayList<XAResource> resources = new ArrayList<XAResource>();
		String brokerURL = null;	
		String [] overridenBrokers = null;		
		WmClusterXASessionImpl clusterSession = null;
		WmSessionImpl brokerSession = null;
		// Stays true unless override is on and a non-empty node list was given.
		boolean fallBackToPolicy = true;
		
		//Reset override nodes
		this.overriddenClusterNodes = null;
		
		if(_factory.getClusterPolicyOverride())
		{
			 if(wmClusterNodes != null && wmClusterNodes.length() > 0)
			 {
				 overridenBrokers =  wmClusterNodes.split( "/");
				 fallBackToPolicy = false;
			 }		
		}

		if(!fallBackToPolicy)
		{
			// Every named broker is checked in every active child, so a broker active in two
			// children adds two resources; the multi-send count is not checked against this list.
			for(int j=0; j < overridenBrokers.length; j++)
			{
				brokerURL = overridenBrokers[j];
				Iterator<String> itr = this.conn.getConnectionStatus().getActiveCompositeCFs().iterator();
				while(itr.hasNext())
				{
					String factoryURL = itr.next();
            		clusterSession = (WmClusterXASessionImpl)this.map.get(factoryURL);
   	
            		brokerSession = (WmSessionImpl)clusterSession.getBrokerSessionIfActive(brokerURL);
            		if(brokerSession != null)
					{
						resources.add((XAResource)brokerSession);
					}
					
				}
			}
			// The caller's node string is recorded unchanged as the override for this transaction.
			this.overriddenClusterNodes = wmClusterNodes;
		} 
		else
		{
			// Each active factory is visited at most once, starting at currIndex and wrapping,
			// until count children have contributed. With 3 active, currIndex 2 and count 2,
			// positions 2 and 0 are used and currIndex ends at 1 for the next call.
			int activeCFCount = 0; 
			
			//Round Robin for all the active jms connections. Internally individual policy can be enforced.
			for(int i=0; i < size && activeCFCount < count; i++) {
				
				if(this.currIndex >= size ){
		    		this.currIndex = 0;		  
		    	}
				String clusterConnectionId = "";
				List<XAResource> xaResources = null;
				// A child that throws is skipped, but its position is still passed, so it uses up
				// one of the size visits without raising activeCFCount.
				try {
					clusterConnectionId = (String)this.conn.getConnectionStatus().getActiveCompositeCFs().get(this.currIndex);
            		clusterSession = (WmClusterXASessionImpl)this.map.get(clusterConnectionId);			    			 
		    	
            		xaResources = clusterSession.getNextClusterXAResources();						
					if(xaResources != null && !xaResources.isEmpty()){
						resources.addAll(xaResources);
						//Cluster has xaresources
						activeCFCount++;
					}
				}catch(Exception e) {
					//Child connection could be in a bad shape; skip it
				}
	    		this.currIndex++;
		    }  
			
			// Fewer contributing children than the multi-send count fails with 9039 after the
			// resources were gathered.
			if(activeCFCount < count){
				//Not enough connections to send on this composite CF so throw exception.
				jmsEx = new JMSException(JMSResources.getMessage("10", "9039"));
				throw jmsEx;
			}

		
			//Set the overriden cluster nodes
			if(_factory.getClusterPolicyOverride()) {
				// With override on but no node list, the broker names of the chosen resources are
				// joined with "/", for example "b1/b3", and stored as the override; each resource
				// is cast to WmXASessionImpl for its name.
				StringBuffer clusterNodes = new StringBuffer();
				WmXASessionImpl xaResource = null;
				Iterator<XAResource> itrSessions = resources.iterator();
				while(itrSessions.hasNext()){
					xaResource = (WmXASessionImpl) itrSessions.next();
					if(clusterNodes.length() > 0) {
						clusterNodes.append("/");
					}
					clusterNodes.append(xaResource.getBrokerName());
				}
				this.overriddenClusterNodes = clusterNodes.toString();
			}
		} 
		
		/*
		 * Maintain the current transaction's xa resources for the composite session.
		 */
		currentMultiXAResources.clear();
		// The same list is returned and copied into currentMultiXAResources, replacing the
		// previous transaction's set.
		currentMultiXAResources.addAll(resources);

		return resources;
	}

	public void run() {
		try {
			// This outer lock stays held for the whole drain, including listener calls; the
			// finally at the end releases it.
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();

			// Delivery without a listener fails with 1218, which reaches the caller as a
			// RuntimeException.
			if (_messageListener == null) {
				throw new JMSException(JMSResources.getMessage("10", "1218"));
			}

			while (!_messageQueue.isEmpty()) {
				try {
					_lockManager.takeObjectWriteLock(this, 0);

					_currentAsyncMessage = _messageQueue.remove();
					if (_currentAsyncMessage != null) {
						
						// The broker of the consumer's session connection decides which child
						// session receives the message.
						String underlyingBrokerURL = ((WmSessionImpl)_currentAsyncMessage.getConsumer().getSession()).getConnection().getBroker();
	
						Iterator itr = subSessions.iterator();
						while (itr.hasNext()) {
							WmSessionImpl session = (WmSessionImpl)itr.next();
							// Only sub-sessions that are WmClusterSessionImpl are walked; in each,
							// the child on the matching broker gets the message as its current
							// async message and every other child is set to null.
							if (session instanceof WmClusterSessionImpl) {
								Vector wmSessionsFromChild = ((WmClusterSessionImpl)session).getSubSessions();
								Iterator itrSessionsFromChild = wmSessionsFromChild.iterator();
								while(itrSessionsFromChild.hasNext()) {
									WmSessionImpl sessionFromChild = (WmSessionImpl)itrSessionsFromChild.next();
									if (sessionFromChild.getBrokerName().equals(underlyingBrokerURL)) {
										// Under an XA transaction the consumer is bound to the xid
										// and given the session's timeout; errors 4244, 4245 and
										// 4246 are ignored and any other ends the drain.
										if (_xid != null) {
											try {
												_currentAsyncMessage.getConsumer().setTransactionID(_xid, _currentAsyncMessage.getTransactionID());
												_currentAsyncMessage.getConsumer().setTransactionTimeout(_currentAsyncMessage.getTransactionID(),_transactionTimeout);
											}
											catch (JMSException ex) {
												switch (ex.getErrorCode()) {
													case "4245":
													case "4244":
													case "4246":
														break;
													default:
														throw ex;
												}
											}
										}
										sessionFromChild.setCurrentAsynMessage(_currentAsyncMessage);
									} else {
										sessionFromChild.setCurrentAsynMessage(null);
									}
								}
							}
						}
						
					}
				} finally {
					// Releases the per-message lock before the listener runs; the outer lock is
					// still held.
					_lockManager.releaseObjectWriteLock(this, 0);
				}

				if (_currentAsyncMessage != null) {
					_messageListener.onMessage(_currentAsyncMessage);
				}
			}
		} catch (JMSException ex) {
			Log.error("Session.run() exception", ex);
			if (ex.getLinkedException() != null) {
				Log.error("Session.run() linked exception", ex.getLinkedException());
			}
			// Only the message text is kept in the RuntimeException; the cause and linked
			// exception appear only in the log.
			throw new RuntimeException(ex.getMessage());
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		MessageConsumer consumer = null;

		try {
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();

			// Null fails with 2213, and a Destination not of class WmDestinationImpl fails with
			// 2214 naming its class.
			if (destination == null) {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
			}

			if (!(destination instanceof WmDestinationImpl)) {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
			}

			if (_logApi) {
				Log.logApi("---> ClusterXASession.createConsumer(): destination=" + destination + ", messageSelector=\""
						+ messageSelector + "\", noLocal=" + noLocal);
			}

			if (destination instanceof WmQueueImpl) {
				consumer = new WmCompositeQueueReceiverImpl(this, (WmQueueImpl) destination, messageSelector);
			}
			else if (destination instanceof WmTopicImpl) {
				// Shared-state topics with ordering value 2 get a cluster session subscriber,
				// other topics a composite subscriber, and queues a composite receiver.
				if ( ((WmTopicImpl)destination).getSharedState() && ((WmTopicImpl)destination).getSharedStateOrdering() == 2) {
					consumer = new WmClusterSessionSubscriber(this, (WmTopicImpl) destination, null, messageSelector, noLocal);
				} 
				else {
					consumer = new WmCompositeTopicSubscriberImpl(this, (WmTopicImpl) destination, null, messageSelector, noLocal);
				}
			}
			else {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
			}

			if (_logApi) {
				Log.logApi("<---Composite ClusterXASession.createConsumer()");
			}

			// The consumer is registered with this session before the lock is released.
			addMessageConsumer((WmMessageConsumerImpl)consumer);

		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}

		return consumer;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName,
			String messageSelector, boolean noLocal) throws JMSException {

		TopicSubscriber subscriber = null;

		try {
			_lockManager.takeObjectWriteLock(this, 0);
			
			if (_logApi) {
				Log.logApi("--->Composite ClusterXASession.createDurableSubscriber(): topic=" + topic + ", name=" + subscriptionName
						+ ", messageSelector=\"" + messageSelector + "\", noLocal=" + noLocal);
			}

			// Unlike createConsumer, there is no state check or null check; a topic that is not a
			// WmTopicImpl fails with 2214.
			if (!(topic instanceof WmTopicImpl)) {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", topic.getClass().getName()));
			}

			// Same subscriber choice as createConsumer, with the subscription name passed through.
			if (((WmTopicImpl)topic).getSharedState() && ((WmTopicImpl)topic).getSharedStateOrdering() == 2) {
				subscriber = new WmClusterSessionSubscriber(this, (WmTopicImpl) topic, subscriptionName, messageSelector, noLocal);
			}
			else {
				subscriber = new WmCompositeTopicSubscriberImpl(this, (WmTopicImpl) topic, subscriptionName, messageSelector, noLocal);
			}
			addMessageConsumer((WmMessageConsumerImpl)subscriber);

			if (_logApi)
				Log.logApi("<--- Composite Cluster XA Session.createDurableSubscriber()");

		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}

		return subscriber;
	}	
}
