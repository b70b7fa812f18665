/*
 * Presents a composite cluster connection as one XA session that owns one child cluster XA session
 * per child connection, keyed in map by cluster connection id. Publishing picks a child cluster
 * through the composite's round-robin and then stays on the broker session that child reports,
 * until a failed publish clears currentPublishXASession. With the cluster policy override enabled,
 * a single-message publish instead goes to the node named in the JMS_WMClusterNodes property.
 * getMultiXAResources gathers XA resources from several active composite factories for a multi
 * send, walking them from currIndex, which carries over between calls. run hands queued
 * asynchronous messages to the listener after marking the matching broker-level child session as
 * current, and consumer creation picks receivers or subscribers by destination type and
 * shared-state ordering.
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

public class WmCompositeClusterXASessionImpl extends WmClusterXASessionImpl
{
	/**
	 * Key into map of the child cluster chosen by the last round-robin pick in the non-override
	 * publish paths; when it is null those paths only log and return without publishing or
	 * throwing.
	 */
	protected String currentFactoryURL = null;
	/**
	 * Cluster-level XA session looked up in map for the current pick; whether a new pick is made
	 * depends on currentPublishXASession, the broker-level session the child reports, not on this
	 * field.
	 */
	protected XASession currentPublishClusterXASession = null;

	/**
	 * Position in the active composite factory list where the next getMultiXAResources round-robin
	 * starts; it can exceed the list size after factories drop out, which the loop handles by
	 * wrapping to 0.
	 */
	protected int currIndex = 0;

	/**
	 * Builds one child cluster XA session per child connection of the composite, so a session
	 * exists for every child before any publish or multi send.
	 */
	protected WmCompositeClusterXASessionImpl(WmCompositeClusterConnectionImpl connection,
        boolean transacted,
        int ackMode)
	throws JMSException
	{
		super(connection, transacted, ackMode);

		conn = connection;
	    
	    this._connection = connection;
	    this._transacted = transacted;
	    this._isXA = true;
	    this._acknowledgeMode = ackMode;

	    _logApi = Log.isApiLoggable();

	    // A fixed seed means every instance created with the same active factory count draws the
	    // same first currIndex.
	    this.random = new Random(149);

	    // map and subSessions are replaced with new empty collections here, so afterwards they
	    // hold only the child sessions created by the loop below.
	    map = new HashMap();

	    this.policy = connection.getConnectionFactory().getClusterPolicy();

	    subSessions = new Vector();

	    Iterator<WmConnectionImpl> connList = connection.getConnectionList();
	    JMSException jmse = null;
	    
	    // The first child connection that fails to create an XA session is reported to the
	    // exception listener and aborts the constructor; later connections are not tried.
	    while (connList.hasNext())
	    {
           try
           {
	          // This local conn shadows the field conn, which holds the composite connection.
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
	    
	    // The result is the first factory tried by the round-robin in getMultiXAResources. With no
	    // active composite connection factory the round-robin starts at 0.
	    int activeCount = connection.getConnectionStatus().getActiveCompositeCFs().size();
	    currIndex = activeCount > 0 ? random.nextInt(activeCount) : 0;
	    
	}
	
	/**
	 * Registers the child session in map under the child's cluster connection id, which the
	 * publish and multi-send paths look up, and in subSessions, which run walks; a repeated id
	 * replaces the map entry while the Vector gains another element.
	 */
	public WmSession createClusterSession(WmClusterConnectionImpl conn)
			throws JMSException 
	{
		WmClusterXASessionImpl xaSession = (WmClusterXASessionImpl) conn.createXASession();

		map.put(conn.getClusterConnectionId(), xaSession);
		subSessions.add(xaSession);
		
		return xaSession;
		
	}

	
	/*****
	 * Publishes a single message through one of the composite's cluster sessions,
	 * or to the node named in the message when the cluster policy override is enabled.
	 *  
	 */
	public void publish(WmMessageImpl message, int deliveryMode, boolean deliver) throws JMSException 
	{
		if(_logApi)
		{
	    	Log.logApi("---> Composite Cluster XASession.Batch publish()");       	
	  	}
		
		checkState();
        
		WmConnectionFactoryImpl factory = conn.getConnectionFactory();
        // With the override enabled the message is wrapped in a one-element array so it shares the
        // node-targeted path with batch publishes.
        if (factory.getClusterPolicyOverride())
        {
        	this.publishClusterPolicyOverride (new WmMessageImpl[]{message}, deliveryMode, deliver);
        }
        else
        {
        	// A new cluster is picked only when no broker-level session is selected, so after one
        	// successful publish later calls reuse the same child cluster until a failure clears
        	// the selection.
        	if(this.currentPublishXASession == null)
            {
        		currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
        		currentPublishClusterXASession = (XASession) map.get(currentFactoryURL);
            }
        	
        	
        	if(currentFactoryURL != null)
        	{
        		WmClusterXASessionImpl s = (WmClusterXASessionImpl)currentPublishClusterXASession;

        		if(_logApi)
        		{
        			Log.logApi("---> XA Composite Cluster Session.publish:  Publishing message "+message.getSequenceNumber() + " to factory:"+currentFactoryURL  );
        		}

        		// The picked URL has no entry in map, so publishing fails with 9019 carrying this
        		// message's ID.
        		if(s == null)
        		{
        			throw new JMSException(JMSResources.getMessage("10", "9019", new Object [] {message.getJMSMessageID()}));
        		}
        		try
        		{
		           	s.publish(message, deliveryMode, deliver);
		           	
		           	// select publish channel 
		           	currentPublishXASession = s.getCurrentPublishXASession();
		           	
        		}
        		catch(JMSException jmse)
        		{
        			Log.error( jmse.getMessage() );
        			jmse.printStackTrace();
        			// Clearing the selection forces a fresh round-robin pick on the next publish.
        			currentPublishXASession = null;
        			throw jmse;
        		}
        	}
        	else
        	{
        		if(_logApi)
        		{
        			Log.logApi("---> XA Composite Cluster Publish ...XA resource not selected for:" + currentBrokerURL);
        		}
        	}
        }

		if(_logApi)
    	{
	    	Log.logApi("<--- Composite Cluster XASession.publish()");       	
    	}
	}
	
	/**
	 * Only messages[0] is read for the target node and stamped with the chosen broker, so the
	 * array must hold at least one message; all messages go to one broker session.
	 */
	public void publishClusterPolicyOverride(WmMessageImpl[] messages, int deliveryMode, boolean deliver) throws JMSException
    { 
    	String brokerURL = null;
    	String wmClusterNodes = null;
    	String overridenBrokers[] = null;
    	
    	WmConnectionFactoryImpl factory = conn.getConnectionFactory();
    	wmClusterNodes = messages[0].getStringProperty("JMS_WMClusterNodes");
    	// An empty property counts as absent; split drops trailing empties, so "nodeA/" yields the
    	// single entry "nodeA".
    	if(wmClusterNodes != null && wmClusterNodes.length() > 0)
    	{
    		overridenBrokers = wmClusterNodes.split("/");
    	}
    	
    	if(overridenBrokers != null)
		{
	    	// Naming more than one node, as in "nodeA/nodeB", fails with 9041 because a plain
	    	// publish targets exactly one broker.
	    	if (overridenBrokers.length > 1 )
	    	{
	    		throw new JMSException(JMSResources.getMessage("10", "9041", new Object [] {factory.getClusterPolicyName()}));
	    	}
	    	else
	    	{
	    		brokerURL = overridenBrokers[0];
	    		// When a broker session is already selected, the node named in the message isn't
	    		// used to choose one and the existing session is reused.
	    		if(this.currentPublishXASession == null)
	    		{	
	    			currentBrokerURL = brokerURL;
	    			
	    			// Active factories are searched in list order and the first whose cluster
	    			// session has an active session for that broker wins; if none has one, the
	    			// selection stays null and 9042 is thrown below.
	    			Iterator<String> factoryURLsIterator  =  conn.getConnectionStatus().getActiveCompositeCFs().iterator();
	    			
	    			while (factoryURLsIterator.hasNext())
	    			{
	    				String childFactoryURL = factoryURLsIterator.next();
	    				currentPublishClusterXASession = (XASession) map.get(childFactoryURL);
	    				
	    				if(currentPublishClusterXASession != null)
	    				{
	    					currentPublishXASession = (WmXASessionImpl)((WmClusterXASessionImpl)currentPublishClusterXASession).getBrokerSessionIfActive(currentBrokerURL);
	    					if(currentPublishXASession != null)
	    					{
	    						break;
	    					}	
	    				}
	    			}
	    			
	    			
	    		}
	    	}
		}
		else
		{
	    		if(this.currentPublishXASession == null)
	    		{	
	    			// No node named: the composite picks a child cluster, then that child picks a
	    			// broker, and both the child connection and its session in map must exist for
	    			// a broker session to be selected.
	    			currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
	    			WmClusterConnectionImpl childConn = (currentFactoryURL == null) ? null : ((WmCompositeClusterConnectionImpl)conn).getConnection(currentFactoryURL);
	    			currentPublishClusterXASession = (XASession) map.get(currentFactoryURL);
	    			if(childConn != null && currentPublishClusterXASession != null)
	    			{
	    				currentBrokerURL = childConn.getNextBrokerToPublish();
	    				currentPublishXASession = (WmXASessionImpl )((WmClusterXASessionImpl)currentPublishClusterXASession).getBrokerSessionIfActive(currentBrokerURL);
	    			}
	    		}
		}
		
		
		if(currentPublishXASession != null)
        {
        	try
        	{
        		// The chosen broker URL overwrites the node property on the first message, so it
        		// records where the batch was actually sent.
        		messages[0].setStringProperty("JMS_WMClusterNodes", currentBrokerURL);
        		currentPublishXASession.publish(messages,deliveryMode, deliver);
        	}
        	catch(JMSException jmse)
    		{
    			Log.error( jmse.getMessage() );
    			jmse.printStackTrace();
    			// A failed publish drops the selection so the next call repeats the selection
    			// steps above.
    			currentPublishXASession = null;
    			
    			throw jmse;
    		}
        }
        else
        {
        	if(_logApi)
    		{
    			Log.logApi("---> XA Cluster Broker Publish ...XA resource not selected for:" + currentBrokerURL);
    		}
        	// Reached whenever no broker session could be selected, with the node property value
        	// in the error.
        	throw new JMSException(JMSResources.getMessage("10", "9042", new Object [] {messages[0].getStringProperty("JMS_WMClusterNodes")}));
        }
    }
	

	/***************
	 * Publishes a batch of messages through one of the composite's cluster sessions.
	 */
	public void publish(WmMessageImpl[] messages, int deliveryMode, boolean deliver) throws JMSException
	{
		if(_logApi)
		{
	    	Log.logApi("---> Composite Cluster XASession.Batch publish()");       	
		}
		
		if(this.currentPublishXASession == null)
        {
    		currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
    		currentPublishClusterXASession = (XASession) map.get(currentFactoryURL);
        }
    	
    	
    	if(currentFactoryURL != null)
    	{
    		WmClusterXASessionImpl s = (WmClusterXASessionImpl)currentPublishClusterXASession;

    		if(_logApi)
    		{
    			// The sequence numbers are joined only for the log line, e.g. "4,5,6,".
    			StringBuffer seqNo = new StringBuffer("");
    			for(int j=0; j<messages.length; j++)
    			{
    				seqNo.append(messages[j].getSequenceNumber());
    				seqNo.append(",");
    			}
    				
    			Log.logApi("---> XA Composite Cluster Session.publish:  Publishing message "+ seqNo + " to factory:"+currentFactoryURL  );
    		}

    		// The failure message lists every message ID joined with commas, e.g. "id1,id2,".
    		if(s == null)
    		{
    			StringBuffer jmsMessageIDs = new StringBuffer("");
       			for(int j=0; j<messages.length; j++)
    			{
       				jmsMessageIDs.append(messages[j].getJMSMessageID());
       				jmsMessageIDs.append(",");
    			}

       			throw new JMSException(JMSResources.getMessage("10", "9019", new Object [] {jmsMessageIDs.toString()}));
    		}
    		try
    		{
	           	s.publish(messages, deliveryMode, deliver);
	           	
	           	// select publish channel 
	           	currentPublishXASession = s.getCurrentPublishXASession();
	           	
    		}
    		catch(JMSException jmse)
    		{
    			Log.error( jmse.getMessage() );
    			jmse.printStackTrace();
    			currentPublishXASession = null;
    			throw jmse;
    		}
    	}
    	else
    	{
    		if(_logApi)
    		{
    			Log.logApi("---> XA Composite Cluster Publish ...XA resource not selected for:" + currentBrokerURL);
    		}
    	}
    		
		if(_logApi)
    	{
	    	Log.logApi("<--- Composite Cluster XASession. Batch publish()");       	
    	}
	}


	/**
	 * Tells whether enough active composite connection factories exist for a multi send.  
	 *  
	 * @return boolean, true if the number of multi send count is equal to or less than  the number of active connection factories. 
	 * @throws JMSException
	 */
	
	public boolean isMultiXAResourcesAvailable()
	throws JMSException
	{
		WmConnectionFactoryImpl _factory = conn.getConnectionFactory();
        int multiSendCount = _factory.getMultiSendCount();
        int factorySize = conn.getConnectionStatus().getActiveCompositeCFs().size();
        
        return ((multiSendCount <= factorySize) ? true : false);
	}
	
	
	/**
	 * Passing null means no nodes are named, so the resources come from the round-robin over
	 * factories.
	 */
	public ArrayList<XAResource> getMultiXAResources()
	throws JMSException
	{	
		return getMultiXAResources(null);		
	}
	
	/**
	 * Used to get a list of xaResources in which the publish is to happen.  
	 *  
	 * @param: String, a slash separated list of cluster nodes like 'node1/node2'
	 * @return ArrayList<XAResource>, a list of xaResources to publish to.
	 * @throws JMSException
	 */
	public ArrayList<XAResource> getMultiXAResources(String wmClusterNodes)
	throws JMSException
	{	
        WmConnectionFactoryImpl _factory = conn.getConnectionFactory();

        // Any cluster policy value other than 4 is rejected with 9038 before counts are checked.
        if(_factory.getClusterPolicy() != 4)
        {
            JMSException jmsEx = new JMSException(JMSResources.getMessage("10", "9038"));
            
        	throw jmsEx;
        }
        
        int multiSendCount = _factory.getMultiSendCount();
        int factorySize = conn.getConnectionStatus().getActiveCompositeCFs().size();
        
        if(multiSendCount < 1)
        {
        	throw new JMSException(JMSResources.getMessage("10", "9018"));
        }

        // E.g. a multi send count of 3 with only 2 active factories fails with 9039 before any
        // resource is gathered.
        if((multiSendCount > factorySize) || (factorySize < 1) )
        {
        	throw new JMSException(JMSResources.getMessage("10", "9039"));
        }

        ArrayList<XAResource> resources = new ArrayList(); 
        // check if cluster policy override is allowed
        String overridenBrokers[] = null;
        boolean fallBackToPolicy = true;
        // Reset before gathering, so a 9039 thrown later leaves it null while
        // currentMultiXAResources keeps the previous call's list.
        this.overriddenClusterNodes = null;
        
        // Named nodes take effect only when the factory allows the override and the string is
        // non-empty; otherwise the round-robin is used.
        if (_factory.getClusterPolicyOverride())
        {
        	if(wmClusterNodes != null && wmClusterNodes.length() > 0)
        	{
        		overridenBrokers = wmClusterNodes.split("/");
        		fallBackToPolicy = false;
        	}	
        }
        
        // For each named broker, every active factory whose cluster session has that broker active
        // contributes one resource; this branch doesn't compare the count with the multi send
        // count.
        if (!fallBackToPolicy)
        {
        	//overridden cluster policy
        	for(int j = 0; j < overridenBrokers.length; j++)
        	{
        		String brokerURL = overridenBrokers[j];
        		Iterator<String> iterFactories = conn.getConnectionStatus().getActiveCompositeCFs().iterator();
        		
        		while(iterFactories.hasNext())
        		{
        			String childFactoryURL = iterFactories.next();
        			WmClusterXASessionImpl clusterSession = (WmClusterXASessionImpl) map.get(childFactoryURL);
        			WmSessionImpl brokerSession = clusterSession.getBrokerSessionIfActive(brokerURL);
        	        if(brokerSession != null)
        	        {
        	        	resources.add((XAResource)brokerSession);
        	        }
        		}
        	}
        	
        	overriddenClusterNodes = wmClusterNodes;
        }
        else
        {
        	int activeCFCount = 0;
        	
        	// Example: 3 active factories, multi send count 2, currIndex 2: index 2 succeeds,
        	// currIndex wraps from 3 to 0, index 0 succeeds, the loop stops and the next call
        	// starts at 1.
        	for(int i=0; i<factorySize && activeCFCount < multiSendCount; i++)
        	{
        		// loop through the list of connection factories and collect the XaResources of each
        		if(currIndex >= factorySize)
        		{
        			currIndex = 0;
        		}
        		try
            	{
	        		String clusterConnectionId = conn.getConnectionStatus().getActiveCompositeCFs().get(currIndex);
	        	    WmClusterXASessionImpl clusterSession = (WmClusterXASessionImpl) map.get(clusterConnectionId);
	        	            	
	        	    List<XAResource> xaResources = clusterSession.getNextClusterXAResources();
	        	    
	        	    // A factory counts only if it returns resources, and it may return several, so
	        	    // resources can outnumber the multi send count.
	        	    if (xaResources != null && !xaResources.isEmpty())
	        	    {
	        	        resources.addAll(xaResources);
	        	        activeCFCount++;
	        	    }
            	}
        		catch (Exception e)
        		{
        		    // a factory that fails is skipped; the count check below reports a shortfall
        		}
        		// Advances even after a failed factory, so each call tries each factory at most
        		// once and the next call starts past the last one tried.
        		currIndex++;
        	}
        	
        	// E.g. 3 factories and count 2 with two of them failing leaves one contributor, so
        	// 9039 is thrown.
        	if (activeCFCount < multiSendCount)
        	{
        		throw new JMSException(JMSResources.getMessage("10", "9039"));
        	}
        	
        	// Each resource is cast to WmXASessionImpl, and the broker names are joined with
        	// slashes, e.g. "b1/b2", to record where the round-robin sent the multi send.
        	if(_factory.getClusterPolicyOverride())
        	{
        		StringBuffer clusterNodes = new StringBuffer();	
        		Iterator<XAResource> itrSessions =  resources.iterator();
        		
        		while(itrSessions.hasNext())
        		{
        			WmXASessionImpl xaResource = (WmXASessionImpl)itrSessions.next();
        			if(clusterNodes.length() > 0)
        			{
        				clusterNodes.append("/");
        			}
        			clusterNodes.append(xaResource.getBrokerName());        			
        		}
        		
        		overriddenClusterNodes = clusterNodes.toString();
        	}

        }
        
        // The stored list is replaced only when gathering completes without an exception.
        currentMultiXAResources.clear();
        currentMultiXAResources.addAll(resources);
		return resources;
	}	

	/**
	 * Send all messages that have arrived.
	 *
	 * @throws RuntimeException An exception occurred while executing
	 * an asynchronous message listener.
	 */
	public void run()
	{
	  try
	  {
	  	// The write lock taken here covers the state check and the listener check and is released
	  	// only by the outer finally.
	  	_lockManager.takeObjectWriteLock(this, 0);

	  	checkState();

	    // Without a listener the queue isn't drained and run fails through the catch below with
	    // 1218.
	    if (_messageListener == null)
	    {
	    	throw new JMSException(JMSResources.getMessage("10", "1218"));
	    }

	    while (!_messageQueue.isEmpty())
	    {
	      try
	      {
	      	// This per-message lock is paired with the release in the inner finally, which runs
	      	// before onMessage.
	      	_lockManager.takeObjectWriteLock(this, 0);
	        
	        _currentAsyncMessage = _messageQueue.remove();
	        if(_currentAsyncMessage != null)
	        {
	            // The delivering broker is read from the connection of the consumer's session and
	            // matched against broker names of the children.
	            String underlyingBrokerURL = ((WmSessionImpl)(_currentAsyncMessage.getConsumer().getSession())).getConnection().getBroker();
	            
	        	
	            for(WmSessionImpl s:subSessions)
	            {
	            	// Only sub-sessions that are WmClusterSessionImpl are visited, and their
	            	// broker-level children receive the message or null.
	            	if(s instanceof WmClusterSessionImpl)
	            	{
	            		Vector<WmSessionImpl> wmSessionsFromChild = (((WmClusterSessionImpl) s).getSubSessions());
	            		for(WmSessionImpl sessionFromChild: wmSessionsFromChild){
	            			if(sessionFromChild.getBrokerName().equals(underlyingBrokerURL))
	            			{
	    	            		// A transaction is attached only when an XA id is set; error codes
	    	            		// 4245, 4244 and 4246 are tolerated, any other aborts run through
	    	            		// the outer catch.
	    	            		if(_xid != null)
	    	                	{
	    	                		try 
	    	                		{
	    	                			_currentAsyncMessage.getConsumer().setTransactionID(_xid, _currentAsyncMessage.getTransactionID());
	    	                			_currentAsyncMessage.getConsumer().setTransactionTimeout(_currentAsyncMessage.getTransactionID(), _transactionTimeout); 
	    	                		}
	    	                		catch(JMSException ex) 
	    	                		{
	    	                			switch(ex.getErrorCode()) 
	    	                			{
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
	            			}
	            			else{
	            				// Each non-matching child gets null, so after the loop only
	            				// children whose broker name equals the delivering broker hold
	            				// this message as current.
	            				sessionFromChild.setCurrentAsynMessage(null);
	            			}
	            		}
	            	}
	            }
	        
	        }
	      }
	      finally
	      {
	      	_lockManager.releaseObjectWriteLock(this, 0);
	      }
	      
	      // A null removal skips the listener, and a RuntimeException from onMessage isn't caught
	      // here, so it leaves run after the outer finally.
	      if(_currentAsyncMessage != null)
	      {
	      	_messageListener.onMessage(_currentAsyncMessage);
	      }
	    }
	  }
	  catch (JMSException ex)
	  {
	  	Log.error("Session.run() exception", ex);
	  	if (ex.getLinkedException() != null)
	  	{
	  		Log.error("Session.run() linked exception", ex.getLinkedException());
	  	}
	    // Only the message text is carried; the linked exception is logged above but not attached
	    // to the RuntimeException.
	    throw new RuntimeException(ex.getMessage());
	  }
	  finally
	  {
	  	_lockManager.releaseObjectWriteLock(this, 0);
	  }
	}
	
	/**
	 * Under the write lock, validates the destination, picks the consumer type and registers it
	 * with this session before returning it.
	 */
	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
	    throws JMSException
	  {
	    MessageConsumer consumer = null;
	    try
	    {
	      _lockManager.takeObjectWriteLock(this, 0);

	      checkState();

	      // A null destination fails with 2213 and a foreign Destination type with 2214, both
	      // before logging.
	      if (destination == null)
	      {
	        throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
	      }
	      if (!(destination instanceof WmDestinationImpl))
	      {
	        throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
	      }
	      if (this._logApi)
	      {
	        Log.logApi("---> ClusterXASession.createConsumer(): destination=" + destination + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);
	      }
	      if ((destination instanceof WmQueueImpl))
	      {
	        consumer = new WmCompositeQueueReceiverImpl(this, (WmQueueImpl)destination, messageSelector);
	      }
	      else if ((destination instanceof WmTopicImpl))
	      {
	        // A shared-state topic with ordering value 2 gets a WmClusterSessionSubscriber; any
	        // other topic gets a composite subscriber.
	        if ((((WmTopicImpl)destination).getSharedState()) && (((WmTopicImpl)destination).getSharedStateOrdering() == 2))
	        {
	          consumer = new WmClusterSessionSubscriber(this, (WmTopicImpl)destination, null, messageSelector, noLocal);
	        }
	        else
	        {
	          consumer = new WmCompositeTopicSubscriberImpl(this, (WmTopicImpl)destination, null, messageSelector, noLocal);
	        }
	      }
	      else
	      {
	        throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
	      }
	      if (this._logApi) {
	        Log.logApi("<---Composite ClusterXASession.createConsumer()");
	      }
	      // Registration happens only after a consumer was built, so a rejected destination leaves
	      // nothing registered.
	      addMessageConsumer((WmMessageConsumerImpl)consumer);
	    }
	    finally
	    {
	      _lockManager.releaseObjectWriteLock(this, 0);
	    }
	    return consumer;
	  }
	/**
	 * Like createConsumer but for topics only, without checkState, passing name as the durable
	 * subscription name; the call is logged before the topic type is validated.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
    throws JMSException
  {
    TopicSubscriber subscriber = null;
    
    try
    {
      this._lockManager.takeObjectWriteLock(this, 0);
      
      if (_logApi) {
        Log.logApi("--->Composite ClusterXASession.createDurableSubscriber(): topic=" + topic + ", name=" + name + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);
      }
      if (!(topic instanceof WmTopicImpl))
      {
        throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", topic.getClass().getName()));
      }
      if ((((WmTopicImpl) topic).getSharedState()) && (((WmTopicImpl)topic).getSharedStateOrdering() == 2))
	    {
        subscriber = new WmClusterSessionSubscriber(this, (WmTopicImpl)topic, name, messageSelector, noLocal);
	    }
	    else
	    {
        subscriber = new  WmCompositeTopicSubscriberImpl(this, (WmTopicImpl)topic, name, messageSelector, noLocal);
	    }
      this.addMessageConsumer( (WmMessageConsumerImpl)subscriber);
      
      if (this._logApi) {
        Log.logApi("<--- Composite Cluster XA Session.createDurableSubscriber()");
      }
    }
    finally
    {
      _lockManager.releaseObjectWriteLock(this, 0);
    }
    return subscriber;
  }


}
