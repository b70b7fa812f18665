/*
 * Presents one JMS XA session over a cluster of brokers by opening one XA sub-session for each
 * active broker and sending JMS and XAResource calls on to them. The constructor fills subSessions
 * and the map keyed by broker URL. Publishing picks one broker session per transaction, from the
 * JMS_WMClusterNodes property or from the connection's next broker, and keeps it in
 * currentPublishXASession until the transaction ends. Multi-send instead hands out a rotating
 * window of XA resources. end, prepare, commit, rollback and forget split the sub-sessions into
 * those with work and the rest, call both groups, and rethrow the last failure, preferring the
 * active group. clearOnTransactionComplete resets the per-transaction choices.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmMessageProducerImpl;
import com.talrero.jms.impl.WmQueueBrowserImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.impl.WmXAException;
import com.talrero.jms.impl.WmXASessionImpl;
import com.talrero.jms.impl.WmXid;
import com.talrero.jms.loadbalance.policy.WmClusterJNDIPolicyManager;
import com.talrero.jms.loadbalance.policy.WmClusterMultiSendXA;
import com.talrero.jms.loadbalance.policy.WmClusterPolicy;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The session is its own XAResource, since getXAResource returns this, so transaction-manager
 * calls and JMS calls share the same state and the same object write lock.
 */
public class WmClusterXASessionImpl extends WmClusterSessionImpl implements XASession,
XAResource
{
    /**
     * Broker sub-session that receives every publish of the current transaction. Null means the
     * next publish chooses one. It is reset after a failed send and by clearOnTransactionComplete.
     */
    protected WmXASessionImpl currentPublishXASession = null;
    /**
     * Flat list of sub-sessions taken from broker groups, built lazily by getMultiXAResources. A
     * session appears once for each group that contains it.
     */
    protected ArrayList<XAResource> multiSendXAResources = null;
    /**
     * Snapshot of the active broker list as it was when multiSendXAResources was last built. It is
     * compared with the live list to decide whether to rebuild.
     */
    private CopyOnWriteArrayList<String> multiSendActiveBrokers = new CopyOnWriteArrayList<String>();
    /**
     * Set when the live active broker list no longer equals the snapshot, which forces
     * multiSendXAResources to be rebuilt.
     */
    boolean refreshNeeded = false;
    /**
     * Start position of the next multi-send window inside multiSendXAResources. It wraps to zero
     * at the end of the list.
     */
    int multiSendCurrentIndex = 0;
    /**
     * Slash-joined broker names of the last multi-send window, filled only when policy override is
     * enabled. It is set back to null at the start of every getMultiXAResources call.
     */
    protected String overriddenClusterNodes = null;
    /**
     * Copy of the window that getMultiXAResources returned last, exposed through
     * getCurrentMultiXAResources.
     */
    protected ArrayList<XAResource> currentMultiXAResources = new ArrayList<XAResource>();
    /**
     * Cleared by start. Set again only after commit or forget succeed, or after rollback finishes
     * its calls.
     */
    protected boolean _transactionComplete = false;
    /**
     * Only passes the connection to the superclass. No sub-sessions, map, message queue or policy
     * are set up here.
     */
    protected WmClusterXASessionImpl(WmConnectionImpl connection)
    {
        super(connection);
    }
    
    /**
     * Opens an XA sub-session on every broker the connection currently reports as active. Brokers
     * that fail with the tolerated error codes are marked inactive and skipped.
     */
    protected WmClusterXASessionImpl(WmClusterConnectionImpl connection, boolean transacted, int ackMode) throws JMSException
    {
        super(connection);
        
        conn = connection;
        _connection = connection;
        _transacted = transacted;
        _isXA = true;
        _logApi = Log.isApiLoggable();
        _acknowledgeMode = ackMode;
      
        // Because the seed is fixed, every session created this way gets the same random sequence.
        random = new Random(149);
        subSessions = new Vector();
        this.policy = connection.getConnectionFactory().getClusterPolicy();

        map = new HashMap();

        // A single queue backs the cluster consumer queue, and the inherited sharedReadWriteLock
        // guards it. The queue is started before any sub-session exists.
        LinkedBlockingQueue<WmMessageImpl> sharedQueue = new LinkedBlockingQueue<WmMessageImpl>();

        _messageQueue = new WmClusterConsumerQueueImpl(sharedQueue, sharedReadWriteLock);
        _messageQueue.start();
        
        JMSException jmse = null;
        String activeBrokerURL = null;
        
        Iterator<String> connList = connection.getConnectionStatus().getActiveBrokers().iterator();
        while (connList.hasNext())
        {
        	// Reset on each pass so that the catch block marks the broker of this pass and not a
        	// broker from an earlier one.
        	activeBrokerURL = null;
        	
        	try
        	{
        		activeBrokerURL = connList.next();
        		
        		// This local conn hides the field of the same name until the end of the try block.
        		WmConnectionImpl conn = connection.getWorker(activeBrokerURL);
                
                WmXASessionImpl xaSession = createXASession(conn, transacted, ackMode);
                // The session is recorded both in subSessions, which XA calls and close iterate,
                // and in map, which publish and getBrokerSessionIfActive use for lookup by URL.
                subSessions.add(xaSession);
                map.put(activeBrokerURL, xaSession);
            }
            catch (JMSException e)
            {
                // Errors with codes 4008, 4011 or 4001 mark this broker inactive and the loop goes
                // on. Only the last such error is kept, to be thrown later.
                if ("4008".equals(e.getErrorCode()) || "4011".equals(e.getErrorCode())
                        || "4001".equals(e.getErrorCode()))
                {
                    _connection.getConnectionStatus().setBrokerInActive(activeBrokerURL, true);
                    jmse = e;
                }
                else
                {
                	// Any other error closes every sub-session opened so far, ignoring close
                	// failures, and then rethrows. A partly built session is therefore not left
                	// with open sub-sessions.
                	for (WmSessionImpl created : subSessions) {
                		try{created.close();}catch(Exception ex){}
                	}
                	throw e;
                }
            }
        
        }
        
        // Construction fails only when no sub-session was created and at least one tolerated error
        // happened. With an empty active list the session is built with no sub-sessions and no
        // exception.
        if (subSessions.isEmpty() && jmse != null)
        {
            throw jmse;
        }
    }
    
    
    /**
     * Returns the live Vector and not a copy, so changes made by callers affect close and the XA
     * calls.
     */
    public Vector<WmSessionImpl> getSubSessions()
    {
    	return subSessions;
    }
    
    
    protected static WmXASessionImpl createXASession(WmConnectionImpl connection, boolean transacted, int ackMode)
    throws JMSException
    {
            return new WmXASessionImpl(connection, transacted, ackMode);
    }
    
   
    /**
     * The transaction manager receives this cluster session itself, so its calls reach the start,
     * end, prepare, commit and rollback methods below.
     */
    public XAResource getXAResource()
    {
        return this;
    }
    
    
    /**
     * Attempts to close every sub-session, keeping only the last failure. The session is marked
     * closed, cleared and removed from the connection before that failure is rethrown, so it ends
     * up closed even when a sub-session fails.
     */
    public void close() throws JMSException
    {
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            if (_logApi) Log.logApi("---> Cluster Session.close()");
            
            // An exception from a subsession's close is rethrown after the whole session is closed.
            JMSException closeException = null;
            Iterator<WmSessionImpl> sessions = subSessions.iterator();
            while (sessions.hasNext())
            {
                WmSessionImpl s = sessions.next();

                try
                {
                    s.close();
                }
                catch (JMSException e)
                {
                    closeException = e;
                }

            }
            // Set before the rethrow, so checkState rejects later use whatever happened to the
            // sub-sessions.
            _closed = true;

            if (_messageQueue != null)
                _messageQueue.clear();
            // Dropping the consumers also empties what getActiveXASessions and
            // clearOnTransactionComplete iterate.
            _messageConsumers.clear();
            ((WmClusterConnectionImpl)_connection).removeSession(this);
            if (closeException != null)
            {
                throw closeException;
            }
            
            if (_logApi) Log.logApi("<--- Clustser Session.close()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
    }

  
    /**
     * Chooses a cluster consumer by destination type. Queues get a cluster XA receiver. Topics
     * whose shared state is on and whose ordering value is 2 get WmClusterSessionSubscriber, and
     * every other topic gets WmClusterXATopicSubscriberImpl.
     */
    public MessageConsumer createConsumer(final Destination destination, final String messageSelector, final boolean noLocal) throws JMSException
    {
        MessageConsumer consumer = null;
            try
            {
                _lockManager.takeObjectWriteLock(this, 0);
                checkState();

                // Null and non-driver destinations are rejected before anything is logged or
                // created.
                if (destination == null)
                	throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
                if (!(destination instanceof WmDestinationImpl))
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
                    		destination.getClass().getName()));

                if (_logApi) Log.logApi("---> ClusterXASession.createConsumer(): destination=" + destination + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);

                if (destination instanceof WmQueueImpl)
                {
                    consumer = new WmClusterXAQueueReceiverImpl(this, (WmQueueImpl) destination, messageSelector);
                }
                else if (destination instanceof WmTopicImpl)
                {
                	if (((WmTopicImpl)destination).getSharedState())
               		{
   						if (((WmTopicImpl)destination).getSharedStateOrdering() == 2)
   						{
                			consumer = new WmClusterSessionSubscriber(this, (WmTopicImpl) destination, null, messageSelector, noLocal);
   						}
   						else
   						{
							//shared state, but not global_order
                			consumer = new WmClusterXATopicSubscriberImpl(this, (WmTopicImpl) destination, null, messageSelector, noLocal);

   						}
               		}
               		else
               		{
               			consumer = new WmClusterXATopicSubscriberImpl(this, (WmTopicImpl) destination, null, messageSelector, noLocal);
               		}

                    
                }
                else
                {
                    // Reached by a WmDestinationImpl that is neither a WmQueueImpl nor a
                    // WmTopicImpl.
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
                    		destination.getClass().getName()));
                }

                // Registration puts the consumer into _messageConsumers. That is where
                // getActiveXASessions looks for the sub-sessions that did work in a transaction.
                addMessageConsumer((WmMessageConsumerImpl) consumer);

                if (_logApi) Log.logApi("<--- ClusterXASession.createConsumer()");
            }
            finally
            {
                _lockManager.releaseObjectWriteLock(this, 0);
            }
            return consumer;
    }


   
    /**
     * Uses the same topic choice as createConsumer but passes the subscription name. It performs
     * no checkState call and no explicit null check of its own.
     */
    public TopicSubscriber createDurableSubscriber(final Topic topic, final String name, final String messageSelector, final boolean noLocal) throws JMSException
    {
        TopicSubscriber subscriber = null;
        {
            try
            {
                _lockManager.takeObjectWriteLock(this, 0);
                
                if (_logApi) Log.logApi("---> ClusterXASession.createDurableSubscriber(): topic=" + topic + ", name=" + name + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);

                if (!(topic instanceof WmTopicImpl))
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
                    		topic.getClass().getName()));
              
                // Ordering value 2 with shared state selects the session-level subscriber. Every
                // other shared or unshared topic uses the XA topic subscriber.
                if (((WmTopicImpl)topic).getSharedState())
           		{
					if (((WmTopicImpl)topic).getSharedStateOrdering() == 2)
					{
	                	subscriber = new WmClusterSessionSubscriber(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
					}
					else
					{
						//shared state, but not global_order
						subscriber = 	new WmClusterXATopicSubscriberImpl(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
					}
           		}
           		else
           		{
           			subscriber = 	new WmClusterXATopicSubscriberImpl(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
           		}

                // Registered like other consumers, so the durable subscriber's active sessions
                // count in transaction boundaries.
                addMessageConsumer((WmMessageConsumerImpl) subscriber);

                if (_logApi) Log.logApi("<--- Cluster XA Session.createDurableSubscriber()");
            }
            finally
            {
                _lockManager.releaseObjectWriteLock(this, 0);
            }
        }
        return subscriber;
    }
    
	/**
	 * Wraps the superclass browser creation in this session's write lock and API logging.
	 */
	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {
        QueueBrowser browser = null;
        {
            try
            {
                _lockManager.takeObjectWriteLock(this, 0);
        
                if (_logApi) Log.logApi("---> ClusterSession.createBrowser(): queue=" + queue + ", messageSelector=" + messageSelector);
                browser = super.createBrowser(queue, messageSelector);

                if (_logApi) Log.logApi("<--- ClusterSession.createQueueBrowser()");
            }
            finally
            {
                _lockManager.releaseObjectWriteLock(this, 0);
            }
        }
        return browser;
    }
    
    
	/**
     * create a broker browser from each of the subSessions.
     * 
     * @param queue
     * @param messageSelector
     * @return an array of WmQueueBrownserImpl's - 1 for each of the subSessions
     * @throws JMSException
     */
    public WmQueueBrowserImpl[] createSubBrowsers(final WmQueueImpl queue, String messageSelector)
	throws JMSException
    {
        WmQueueBrowserImpl[] browsers = null;
        
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);

            // The array has one slot per current sub-session. If any sub-session's createBrowser
            // throws, the exception propagates and no array is returned.
            browsers = new WmQueueBrowserImpl[subSessions.size()];
            int index = 0;
            Iterator<WmSessionImpl> sessionList = subSessions.iterator();

            while (sessionList.hasNext())
            {
            	// Each browser comes from one subsession's createBrowser, one per subsession.
               	browsers[index++] =  (WmQueueBrowserImpl)sessionList.next().createBrowser(queue,messageSelector);
            }
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        
        return browsers;
    }
    
    
    /**
     * Browser creation hook that returns a cluster browser bound to this session and not to a
     * single broker.
     */
    protected WmQueueBrowserImpl createQueueBrowserImpl(final WmQueueImpl queue,
	        							final String messageSelector) throws JMSException
    {
    	return new WmClusterQueueBrowserImpl(this, queue, messageSelector);
    }

    
    /**
     * Sub-session strings are joined with no separator, giving for example ClassName[AB] for
     * sub-sessions that print as A and B.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append('[');
        Iterator<WmSessionImpl> sessions = subSessions.iterator();
        while (sessions.hasNext())
        {
        	WmSessionImpl s = sessions.next();
            buf.append(s.toString());
        }
        buf.append(']');
        return buf.toString();
    }
	/**
	 * Always reports true after the state check, whatever transacted flag was passed to the
	 * constructor.
	 */
	public boolean getTransacted() throws JMSException
    {
        checkState();
        return true;
    }
    
    /**
     * Local commit always throws after the state check. Completion of an XA session goes through
     * the XAResource commit(Xid, boolean) below.
     */
    public void commit() throws JMSException
    {
        checkState();
        throw new TransactionInProgressException(JMSResources.getMessage("10", "1200"));
    }
    
    /**
     * Local rollback always throws for the same reason. Use rollback(Xid) instead.
     */
    public void rollback() throws JMSException
    {
        checkState();
        throw new TransactionInProgressException(JMSResources.getMessage("10", "1200"));
    }
 
    /**
     * Returns the stored sub-session only when the connection's broker cluster list contains the
     * URL. It returns null when the URL is absent, or when it is present but has no map entry.
     */
    public WmSessionImpl getBrokerSessionIfActive(String brokerURL)
    {
        if (conn.getBrokerCluster().contains(brokerURL))
        {
            return map.get(brokerURL);
        }
        
        return null;
    }
    
    
    /**
     * Sends one message through the transaction's publish session and chooses that session on the
     * first publish after a reset. With override enabled and JMS_WMClusterNodes set to "b1",
     * broker b1 is used. "b1/b2" is rejected, and a broker missing from the active list is
     * rejected too.
     */
    public void publish(WmMessageImpl message, int deliveryMode, boolean deliver) throws JMSException
    {
    	if (_logApi) Log.logApi("---> Composite Cluster Session.publish(): deliveryMode=" + deliveryMode 
        		+ ", sequenceNo=" + message.getSequenceNumber() + "\"" );
    	
    	checkState();
    	
    	boolean publishFailed = false;
        
        WmConnectionFactory factory = (WmConnectionFactory)conn.getConnectionFactory();            
        // Override brokers are checked against this broker cluster list, the same list that
        // getBrokerSessionIfActive consults.
        CopyOnWriteArrayList<String> activeBrokers = conn.getBrokerCluster();
        
        //wmClusterNodes allows client override of publish directive
        String wmClusterNodes = null;
        
        String[] overridenBrokers = null;
        boolean fallBackToPolicy = true;
        
        if (factory.getClusterPolicyOverride())
        {
        	try
        	{
        		// A failure to read the property is treated as if the property were not set, so
        		// publish falls back to the policy choice.
        		wmClusterNodes = message.getStringProperty("JMS_WMClusterNodes");
        	}
        	catch(JMSException e)
        	{
        		//do nothing
        	}
        	
        	if(wmClusterNodes != null && wmClusterNodes.length()>0)
        	{
        		// Splitting on "/" gives one array element per named broker. A single name yields
        		// an array of length one.
        		overridenBrokers = wmClusterNodes.split("/");
        		fallBackToPolicy = false;
        	}
        }
   
        if (!fallBackToPolicy)
        {
        	if(overridenBrokers != null && overridenBrokers.length > 1)
            {
        		//we do not support MULTISEND when MQ publish directive override is set,so overridenBrokers will always contain one broker
            	throw new JMSException(JMSResources.getMessage("10", "9041", new Object[]{factory.getClusterPolicyName()}));
            }
        	
        	//do once until the publish session is cleared
        	if(currentPublishXASession == null)
        	{
        		// Checked only while no publish session is chosen. Later publishes in the same
        		// transaction reuse that session even if their property names a different broker.
        		if(!activeBrokers.contains(overridenBrokers[0]))
            	{	//requested destination not available
            		throw new JMSException(JMSResources.getMessage("10", "9042", new Object[]{wmClusterNodes}));
            	}
            
            	currentBrokerURL = overridenBrokers[0];
            	// A URL that is active but has no map entry leaves the session null. That ends in
            	// the 9017 failure below and not in the 9042 one.
            	currentPublishXASession = (WmXASessionImpl)map.get(currentBrokerURL);
        	}
        	
        }
        else if (currentPublishXASession == null)
        {
        	// The connection's policy supplies the broker. A null URL marks the publish as failed
        	// without a lookup.
        	currentBrokerURL = ((WmClusterConnectionImpl) _connection).getNextBrokerToPublish();
        	
        	if (currentBrokerURL != null)
        	{
        		currentPublishXASession = (WmXASessionImpl)map.get(currentBrokerURL);
        	}
        	else
        	{
        		publishFailed = true;
        	}
        }
        
       
        if(factory.getClusterPolicyOverride())
       	{
       		// With override enabled, the message is stamped with the URL of the broker it is
       		// actually sent to, just before the send.
       		message.setStringProperty("JMS_WMClusterNodes", currentBrokerURL);
       	}
        
        if (currentPublishXASession != null)
        {
        	if (_logApi) Log.logApi("---> XA Cluster Session.publish:  Publishing message " + message.getSequenceNumber() + " to Broker:" +currentBrokerURL);
            
            try
    		{
            	// On failure the publish session is cleared, so the next publish chooses a broker
            	// again. The error is logged and rethrown to the caller.
            	currentPublishXASession.publish(message, deliveryMode, deliver);
    		}
    		catch (JMSException jmse)
    		{
    			//any exception for send, reset the currentPublishXASession to be null, 
    			//and also rethrow to inform the client
    			
    			Log.error(jmse.getMessage());
    			jmse.printStackTrace();
    			
    			currentPublishXASession = null;
    			
    			throw jmse;
    		}
        }
        else
        {
        	publishFailed =true;
        }
            
            
        // Reached when no broker or no session was found. The error carries the message's JMS
        // message ID.
        if (publishFailed)
        {
        	if (_logApi) Log.logApi("---> XA Cluster Broker Publish ...XA resource not selected for:" +currentBrokerURL);
            
            throw new JMSException(JMSResources.getMessage("10", "9017",  new Object[]{message.getJMSMessageID()} ));
        }
        
        if (_logApi) Log.logApi("<--- Cluster XASession.publish()");
        
    }
    

	/**
    *
    * @param messages
    * @throws JMSException
    * BatchSend per broker
    */
   public void publish(WmMessageImpl[] messages, int deliveryMode, boolean deliver) throws JMSException
   {
	   boolean publishFailed = false;
       // Built only for API logging. Sequence numbers 5 and 6 give "5,6," with a trailing comma.
       StringBuffer seqNo = new StringBuffer("");
       if (_logApi) 
       {
    	   if(messages != null)
    	   {
	    	    for(int j = 0; j < messages.length; j++) 
				{
					seqNo.append(messages[j].getSequenceNumber());
					seqNo.append(","); 
				}
    	   }
    	   Log.logApi("---> Composite Cluster Session.Batch publish(): deliveryMode=" + deliveryMode 
               		+ ", sequenceNo=" + seqNo + "\"" );
       }
       
       checkState();

       WmConnectionFactory factory = (WmConnectionFactory)conn.getConnectionFactory();
       CopyOnWriteArrayList<String> activeBrokers = conn.getBrokerCluster();
       
     //wmClusterNodes allows client override of publish directive
       String wmClusterNodes = null;
       
       String[] overridenBrokers = null;
       boolean fallBackToPolicy = true;
       
       if (factory.getClusterPolicyOverride())
       {
       	try
       	{
       		// Only the first message's property decides the target. The property of every other
       		// message is overwritten further down.
       		wmClusterNodes = messages[0].getStringProperty("JMS_WMClusterNodes");
       	}
       	catch(JMSException e)
       	{
       		//do nothing
       	}
       	
       	if(wmClusterNodes != null && wmClusterNodes.length()>0)
       	{
       		overridenBrokers = wmClusterNodes.split("/");
       		fallBackToPolicy = false;
       	}
       }
      
      
       if (!fallBackToPolicy)
       {
       	if(overridenBrokers != null && overridenBrokers.length > 1)
           {
        	//we do not support MULTISEND when menbers of object array of messages contains multiple 
        	//broker names in MQ publish directive override 
           	throw new JMSException(JMSResources.getMessage("10", "9041", new Object[]{factory.getClusterPolicyName()}));
           }
       	
       	//consider same logic to be applicable as that of normal flow
       	//after fixing the first one from overridenBrokers, use the currentBrokerURL for the rest
       	if(currentPublishXASession == null)
       	{
       		// As for a single publish, the active-list check applies only when no publish session
       		// is chosen for the current transaction.
       		if(!activeBrokers.contains(overridenBrokers[0]))
           	{	//requested destination not available
           		throw new JMSException(JMSResources.getMessage("10", "9042", new Object[]{wmClusterNodes}));
           	}
           
           	currentBrokerURL = overridenBrokers[0];
           	currentPublishXASession = (WmXASessionImpl)map.get(currentBrokerURL);
       	}
       }
       else if (currentPublishXASession == null)
       {
       	// With no override, the connection's policy chooses the broker once per transaction.
       	currentBrokerURL = ((WmClusterConnectionImpl) _connection).getNextBrokerToPublish();
       	
       	if (currentBrokerURL != null)
       	{
       		currentPublishXASession = (WmXASessionImpl)map.get(currentBrokerURL);
       	}
       	else
       	{
       		publishFailed = true;
       	}
       }
       
      
       if(factory.getClusterPolicyOverride())
       {
    	   // Every message in the batch is stamped with the chosen broker URL, not only the first
    	   // one.
    	   for(int j = 0; j < messages.length; j++) 
    	   {
    		   messages[j].setStringProperty("JMS_WMClusterNodes", currentBrokerURL);
			}
      		
       }
      
       
       
       if (currentPublishXASession != null)
       {
       	if (_logApi) Log.logApi("---> XA Cluster Session.publish:  Publishing message " + seqNo + " to Broker:" +currentBrokerURL);
           
           try
   		{
           	// On failure the publish session is cleared, so the next call chooses a broker again,
           	// and the error is rethrown.
           	currentPublishXASession.publish(messages, deliveryMode, deliver);
   		}
   		catch (JMSException jmse)
   		{
   			//any exception for send, reset the currentPublishXASession to be null, 
   			//and also rethrow to inform the client
   			
   			Log.error(jmse.getMessage());
   			jmse.printStackTrace();
   			
   			currentPublishXASession = null;
   			
   			throw jmse;
   		}
       }
       else
       {
       	publishFailed =true;
       }
           
           
       if (publishFailed)
       {
    	   // The message IDs are joined with commas, giving for example "ID:a,ID:b," for the 9017
    	   // error text.
    	   StringBuffer jmsMessageIDs = new StringBuffer("");
           
           if(messages != null)
           {
   	    	    for(int j = 0; j < messages.length; j++) 
   				{
   	    	    	jmsMessageIDs.append(messages[j].getJMSMessageID());
   	    	    	jmsMessageIDs.append(",");
   	    	    	
   				}
           }
           
           if (_logApi) Log.logApi("---> XA Cluster Broker Publish ...XA resource not selected for:" +currentBrokerURL);
           
           throw new JMSException(JMSResources.getMessage("10", "9017",  new Object[]{jmsMessageIDs.toString()} ));
       }
       
       if (_logApi) Log.logApi("<--- Cluster XASession.publish()");   
   }

    
     /**
      * Unconditionally replaces the publish session with the one for the connection's next broker.
      * It returns null when that broker has no map entry.
      */
     public WmXASessionImpl setCurrentPublishXASession() throws JMSException
    {
    	currentBrokerURL = ((WmClusterConnectionImpl) _connection).getNextBrokerToPublish();
    	currentPublishXASession = (WmXASessionImpl)map.get(currentBrokerURL);
        
        return currentPublishXASession;
    }
    
    /**
     * With cluster policy value 4 it returns the next multi-send window. Otherwise it returns a
     * list holding the next broker's session, or an empty list when that broker has no session.
     */
    public List<XAResource> getNextClusterXAResources() throws JMSException
    {
    	List<XAResource> xaResources = new ArrayList<XAResource>();
    	
    	if (conn.getConnectionFactory().getClusterPolicy() == 4)
    	{
    		xaResources.addAll(getMultiXAResources());
    	}
    	else
    	{
	    	String brokerURL = ((WmClusterConnectionImpl) _connection).getNextBrokerToPublish();
	    	XAResource xaSession = (XAResource) map.get(brokerURL);
	    	
	    	if (xaSession != null)
	    	{
	    		xaResources.add(xaSession);
	    	}
    	}
    	
    	return xaResources;
    }
    
    // Checks whether there are at least as many active brokers
    // as the configured multi-send count
    public boolean isMultiXAResourcesAvailable() throws JMSException
    {
    	boolean isAvailable = true;
    	WmConnectionFactoryImpl _factory = super.conn.getConnectionFactory();
        
        // With a multi-send count of 3 and two active brokers the result is false. With three or
        // more active brokers it is true.
        if (_factory.getMultiSendCount() > conn.getConnectionStatus().getActiveBrokers().size())
    	{
    		isAvailable = false;
    	}
    	
    	return isAvailable;
    }
    
    /**
     * Same as the one-argument form, with no broker override.
     */
    public ArrayList<XAResource> getMultiXAResources() throws JMSException
    {
    	return getMultiXAResources(null);
    }
    
    
    /**
     * Returns the next window of count XA resources from a lazily built list of broker groups.
     * When override is enabled and wmClusterNodes is given, that list is used as the only group.
     */
    public ArrayList<XAResource> getMultiXAResources(String wmClusterNodes) throws JMSException
    {
    	
    	String[] brokers = null;
    	int k = 0;
    	
    	WmConnectionFactoryImpl _factory = conn.getConnectionFactory();
        WmClusterJNDIPolicyManager manager = WmClusterJNDIPolicyManager.getPolicyManager();
    	WmClusterPolicy policy =  manager.getPolicy(_factory);
    	
    	ArrayList<XAResource> resources = new ArrayList<XAResource>();
    	WmXASessionImpl xaSession = null;
    	
    	// Cleared first, so a value from an earlier call is never reported after an early return
    	// or a call without override.
    	overriddenClusterNodes = null;
    	
    	// Returns null for any cluster policy value other than 4, before the count is checked.
    	if(_factory.getClusterPolicy() != 4)
    		return null;
        int count = _factory.getMultiSendCount();
        
    	// A multi-send count of zero or less is rejected with error 9018.
    	if(count < 1)
    	{
    		throw new JMSException(JMSResources.getMessage("10", "9018"));
    	}
    	// Uses the connection status's active brokers, which is a different list from the broker
    	// cluster list that publish checks.
    	CopyOnWriteArrayList<String> activeBrokers = conn.getConnectionStatus().getActiveBrokers();
    	
    	String[] overridenBrokers = null;
    	boolean fallBackToPolicy = true;
    	
    	if(_factory.getClusterPolicyOverride())
        {
         if(wmClusterNodes != null && wmClusterNodes.length()>0)
         {
         	overridenBrokers = wmClusterNodes.split("/");
         	fallBackToPolicy = false;
        	}
         
        }
         
    	// The comparison goes element by element in order, so the same brokers in a different
    	// order also trigger a rebuild.
    	if(!multiSendActiveBrokers.equals(activeBrokers))
		{
			refreshNeeded = true;
		}
		
		//build the complete list of xaresources once
    	//refresh happens when the activeList changes
    	if((null == multiSendXAResources)|| refreshNeeded)	
		{
    		multiSendXAResources = new ArrayList<XAResource>();	
    		brokers = new String[activeBrokers.size()];
    		
			for(k =0; k < activeBrokers.size(); k++)
				brokers[k] = activeBrokers.get(k);
			
			// Groups are added only when the policy object is a WmClusterMultiSendXA. With any
			// other policy the rebuilt list stays empty.
			if (policy instanceof WmClusterMultiSendXA)
			{
				ArrayList<String[]> al = null;
				
				if(!fallBackToPolicy)
	            {
					// The override must name exactly count brokers. With count 2, "b1/b2" is
					// accepted, while "b1" and "b1/b2/b3" are rejected with 9041.
					if(overridenBrokers != null && overridenBrokers.length!=count)
		            {
		            	throw new JMSException(JMSResources.getMessage("10", "9041", new Object[]{_factory.getClusterPolicyName()}));
		            }
					
	            	al = new ArrayList<String[]>();
	            	al.add(overridenBrokers);
	            }
				else if(al == null)
				{
					// Each element of the returned list is handled as one group of broker URLs,
					// built from the full active list and the count.
					al = (ArrayList) WmClusterMultiSendXA.getSubsets(brokers, brokers.length, count, null);
				}
			    
				for (int i=0;i<al.size();i++)
	        	{   		
	        		String[] s = al.get(i);
	        		
	        		for(int m =0; m <s.length; m++)
	        		{
			        		// A group member with no sub-session gets one created through its
			        		// worker. It is added to subSessions and map, so close and the XA
			        		// calls include it from then on.
			        		xaSession = (WmXASessionImpl) map.get(s[m]);
	        		
			        		if(xaSession == null)
			        		{
			        			WmClusterConnectionWorker worker = conn.getWorker(s[m]);
		                 
			        			if(worker == null)
			        			{
			        				// With no worker for the URL, the error names the override
			        				// list with commas in place of slashes, or names the single
			        				// URL when there is no override.
			        				throw new JMSException(JMSResources.getMessage("10", "9043", new Object[]{(wmClusterNodes != null ? wmClusterNodes.replaceAll("/", ",") : s[m])}));
			        			}
			        			
			        			xaSession = (WmXASessionImpl) worker.createXASession();
			        			subSessions.add(xaSession);
			        			map.put(s[m], xaSession);
			        		}
	        	
			        		// Members are appended group by group. The groups {b1,b2}, {b1,b3} and
			        		// {b2,b3} give the list b1,b2,b1,b3,b2,b3.
			        		multiSendXAResources.add(xaSession);
	        		}
				}
			
        	 }        
			
			// The snapshot is refreshed after a rebuild so that later calls compare against the
			// brokers this list was built from.
			multiSendActiveBrokers.clear();
			multiSendActiveBrokers.addAll(activeBrokers);
			
		 
        }
		
		//take the next 'count' resources from the current session index
        for(int j=0; j< count; j++)
        {
        	// The index advances by count on each call and wraps at the end of the list. With
        	// count 2, the first call returns entries 0 and 1, and the next returns entries 2 and 3.
        	if (multiSendCurrentIndex >= multiSendXAResources.size()) multiSendCurrentIndex = 0;
        	// A window can wrap around the end of the list. With five entries and count 2, the
        	// third call returns entries 4 and 0.
        	resources.add(multiSendXAResources.get(multiSendCurrentIndex));
        	multiSendCurrentIndex++;
        }
    
        // The last window is kept for getCurrentMultiXAResources and for the node string below.
        currentMultiXAResources.clear();
        currentMultiXAResources.addAll(resources);
        
    	// With override enabled, the window's broker names are joined with "/", giving for example
    	// "b1/b2", which is the separator the override input is split on.
    	if(_factory.getClusterPolicyOverride())
    	{
    		StringBuffer clusterNodes = new StringBuffer();
    		  		
            Iterator<XAResource> itrSessions = currentMultiXAResources.iterator();
    		
            while (itrSessions.hasNext()) 
            {
                WmXASessionImpl xaResource = (WmXASessionImpl) itrSessions.next();    
                
                if(clusterNodes.length()>0)
                {
                	clusterNodes.append("/");
                }
                clusterNodes.append(xaResource.getBrokerName());
            } 
    	
            overriddenClusterNodes = clusterNodes.toString();
    	}
    	
        return resources;
    	    	
    }
    
    /**
     * Returns the text before the first '@', so "name@host" gives "name". Input without '@' makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static String getBrokerNameString(String fullBrokerName)
    {
    	String brokerName = "";
    	brokerName = fullBrokerName.substring(0, fullBrokerName.indexOf('@'));
    	return brokerName;
    }
    
    public static String getHostString(String fullBrokerName)
    {
    	String hostString = "";
    	if(fullBrokerName.indexOf("@")>0)
    	{
    		hostString = fullBrokerName.substring(fullBrokerName.indexOf("@"));
    	}
    	return hostString;
    }
    
    
    /**
     * Builds the multi-send producer type that matches the destination. A null destination gives a
     * producer with no destination, and types other than queue or topic are rejected.
     */
    public MessageProducer createMultiSendProducer(final Destination destination)
	throws JMSException
    {
    	MessageProducer producer = null;
    	
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            checkState();
            checkCreateProducer(destination);
                        
            if (_logApi) Log.logApi("---> WmClusterXASessionImpl.createMultiSendProducer(): destination=" + destination);
            
            if (destination == null)
            {
                producer = new WmClusterMultiSendProducerImpl(this, null);
            }
    	    else if (destination instanceof WmQueueImpl)
            {
               producer = new WmClusterMultiSendQueueSenderImpl(this, (WmQueueImpl) destination); 
            }
            else if (destination instanceof WmTopicImpl)
            {
               producer = new WmClusterMultiSendTopicPublisherImpl(this, (WmTopicImpl) destination);
            }
            else
            {
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
                        destination.getClass().getName()));
            }
            
            // Registration keeps the producer in this session's producer list, like producers made
            // through the superclass.
            addMessageProducer((WmMessageProducerImpl) producer);
            
            if (_logApi) Log.logApi("<--- WmClusterXASessionImpl.createMultiSendProducer()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        
        return producer;
    }
    
    /**
     * Cluster or composite-cluster factories with policy value 4 get a multi-send producer, and
     * all others get the superclass producer. checkCreateProducer therefore runs again inside
     * createMultiSendProducer.
     */
    public MessageProducer createProducer(final Destination destination) throws JMSException
    {
        MessageProducer producer = null;
        
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            checkState();
            checkCreateProducer(destination);
            
            if (_logApi) Log.logApi("---> WmClusterXASessionImpl.createProducer(): destination=" + destination);
            
            WmConnectionFactoryImpl _factory = super.conn.getConnectionFactory();
            
            if ( (_factory.isClusterFactory()|| _factory.isCompositeClusterFactory()) &&  
            		_factory.getClusterPolicy() == 4 )
            {
            	producer = createMultiSendProducer(destination);
            }
            else
            {
            	producer = super.createProducer(destination);
            }
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        
        return producer;
    }
    
    /**
     * On cluster or composite-cluster factories with policy value 4 it returns a multi-send queue
     * sender, otherwise the superclass sender. The cast requires a driver WmQueueImpl.
     */
    public QueueSender createSender(Queue queue) throws JMSException
    {
        QueueSender sender = null;
        
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            checkState();
            checkCreateProducer(queue);
            if (_logApi) Log.logApi("---> WmClusterXASessionImpl.createSender(): queue=" + queue);
            
            WmConnectionFactoryImpl _factory = conn.getConnectionFactory();
            
            if ( (_factory.isClusterFactory()|| _factory.isCompositeClusterFactory()) &&
            		_factory.getClusterPolicy() == 4)
            {
            	sender = new WmClusterMultiSendQueueSenderImpl(this, (WmQueueImpl) queue);
                addMessageProducer((WmMessageProducerImpl) sender);
            }
            else
            {
            	sender = super.createSender(queue);
            }
            
            if (_logApi) Log.logApi("<--- WmClusterXASessionImpl.createSender()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        return sender;
    }
    
        
    /**
     * Mirrors createSender for topics. Policy value 4 on a cluster or composite-cluster factory
     * gives a multi-send publisher, and the cast requires a WmTopicImpl.
     */
    public TopicPublisher createPublisher(Topic topic) throws JMSException
    {
        TopicPublisher publisher = null;
        
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            checkState();
            checkCreateProducer(topic);
            if (_logApi) Log.logApi("---> WmClusterXASessionImpl.createPublisher(): topic=" + topic);
            WmConnectionFactoryImpl _factory = conn.getConnectionFactory();
            
            if ( (_factory.isClusterFactory()|| _factory.isCompositeClusterFactory()) &&
            		_factory.getClusterPolicy() == 4)
            {
            	publisher = new WmClusterMultiSendTopicPublisherImpl(this, (WmTopicImpl) topic);
                addMessageProducer((WmMessageProducerImpl) publisher);
            }
            else
            {
                publisher = super.createPublisher(topic);
            }
            
            if (_logApi) Log.logApi("<--- WmClusterXASessionImpl.createPublisher()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        return publisher;
    }
    
    /**
     * Starts the branch on every sub-session, including sessions that will do no work. A failing
     * sub-session does not stop the others, and the last failure is thrown after all have been
     * tried.
     */
    public void start(Xid xid, int flags) throws XAException
    {
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            checkStateXA();
                        
            // Cleared here, so isTransactionComplete stays false until commit, rollback or forget
            // finish.
            _transactionComplete = false;
            
            // The Xid is kept in the driver's own WmXid wrapper. end, commit and rollback set _xid
            // back to null.
            _xid = new WmXid(xid);
                        
            XAException xaex = null;
            if (_logApi) Log.logApi("---> Cluster XA Session.start()");

            Iterator<WmSessionImpl> sessions = subSessions.iterator();
            while (sessions.hasNext())
            {
                XAResource s = (XAResource) sessions.next();

                try
                {
                	s.start(xid, flags);
                }
                catch(XAException e)
                {
                	//we continue to the next set
                	xaex = e;
                }
            }
            
            if (xaex != null)
            {
            	throw xaex;
            }
            
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
    }
    
    
    /**
     * Ends the branch on sub-sessions with work first and then on the rest. Failures are collected
     * so that one bad broker does not stop the others. An active-group failure is thrown in
     * preference to any other.
     */
    public void end(Xid xid, int flags) throws XAException
    {
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            
            
            if (_logApi) Log.logApi("---> Cluster XA Session.end()");
            
            checkStateXA();

            
            // The active set is the union of the consumers' active sessions and the publish
            // session. The second set holds every other broker sub-session, so the two never
            // overlap.
            Set<WmSessionImpl> clusterSessions = getActiveXASessions();
			Set<WmSessionImpl> rollbackClusterSessions = getInActiveXASessions(clusterSessions);
			
           	XAException xaexActive = null;
          	XAException xaex = null;
          	// Without a message listener, the groups come from transaction work: sub-sessions with
          	// consumed or published work are active.
          	if (_messageListener == null)
            {
          		try
                {
                	Iterator<WmSessionImpl> sessions = clusterSessions.iterator();
                	while (sessions.hasNext())
                    {
                    	XAResource s = (XAResource) sessions.next();
                        
                    	try
                        {
                    		s.end(xid, flags);
                        }
                        catch(XAException ex)
                        {
                        	xaexActive = ex;
                        }
                    }
                	
                	Iterator<WmSessionImpl> sessions1 = rollbackClusterSessions.iterator();
                	while (sessions1.hasNext())
                    {
                    	XAResource s = (XAResource) sessions1.next();
                        
                    	try
                        {
                    		s.end(xid, flags);
                    		
                        }
                        catch(XAException ex)
                        {
                        	xaex = ex;
                        }
                    }
                	
                    if (_logApi) Log.logApi("<--- Clustser XA Session.end()");
                }
                finally
                {
                    // _xid is cleared even when a sub-session's end failed.
                    _xid = null;
                }
            }
            else
            {
            	//listener context: failures on the broker the async message came from are reported first
            	rollbackClusterSessions.addAll(clusterSessions);
            	try 
    			{
            		
            		// Stays null when no async message is being processed, and then every failure
            		// is counted in the other group.
            		WmConnectionImpl activeConnection = null;
            		
                	if(_currentAsyncMessage != null)
                	{
	                	WmMessageConsumerImpl messageConsumer = _currentAsyncMessage.getConsumer();
	                	WmSessionImpl session = (WmSessionImpl) messageConsumer.getSession();
	                	activeConnection = (WmConnectionImpl) session.getConnection();
                	}
                	
                	Iterator<WmSessionImpl> sessions = rollbackClusterSessions.iterator();
                	while (sessions.hasNext())
                    {
                    	XAResource s = (XAResource) sessions.next();
                        
                    	// A sub-session counts as active here when its connection's broker name
                    	// equals that of the connection that delivered the current async message.
                    	if(activeConnection!=null && ((WmConnectionImpl) ((WmSessionImpl) s).getConnection()).getBrokerName().equals(activeConnection.getBrokerName()))
                    	{
                    	 	try
                             {
                        		s.end(xid, flags);
                             }
                             catch(XAException e)
                             {
                             	xaexActive = e;
                             }
                    		
                    	}
                    	else
                    	{
                    		try
                            {
                        		s.end(xid, flags);
                            }
                            catch(XAException e)
                            {
                               	xaex = e;
                            }
                    	}
                    }
    			}
    			catch (JMSException e)
    			{
    				// Failures while resolving the message's consumer, session or connection
    				// surface as XAER_RMFAIL.
    				throw new WmXAException(XAException.XAER_RMFAIL, e);
    			} 
    			finally
        		{
    				 _xid = null;
        		}
            }
  
    		// When both groups failed, only the active-group failure reaches the caller.
    		if (xaexActive != null)
         	{
         		throw xaexActive;
         	}
         	
         	if (xaex != null)
         	{
         		throw xaex;
         	}
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
    }
    
    
    /**
     * Prepares every sub-session, active group first, and returns XA_OK whenever no sub-session
     * threw, including when there are no sub-sessions at all.
     */
    public int prepare(Xid xid) throws XAException
    {
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            if (_logApi) Log.logApi("---> Cluster XA Session.prepare()");
            checkStateXA();
            
            
            Set<WmSessionImpl> clusterSessions = getActiveXASessions();
			Set<WmSessionImpl> rollbackClusterSessions = getInActiveXASessions(clusterSessions);
			
           	XAException xaexActive = null;
          	XAException xaex = null;
          	
          	// With a listener the two groups are merged and later split again by the async
          	// message's broker, as in end.
          	if (_messageListener != null)
          	{
          		rollbackClusterSessions.addAll(clusterSessions);
          	}
          	if(_messageListener == null)
            {
          		Iterator<WmSessionImpl> sessions = clusterSessions.iterator();
              	while (sessions.hasNext())
                  {
                  	XAResource s = (XAResource) sessions.next();
                      
                  	try
                      {
                  		s.prepare(xid);
                      }
                      catch(XAException ex)
                      {
                      	xaexActive = ex;
                      	
                      }
                  }
              	
              	
              	// Inactive sub-sessions are prepared too, so every branch started in start is in
              	// the prepared state before commit.
              	Iterator<WmSessionImpl> sessions1 = rollbackClusterSessions.iterator();
              	while (sessions1.hasNext())
                  {
                  	XAResource s = (XAResource) sessions1.next();
                      
                  	try
                      {
                  		s.prepare(xid);
                      }
                      catch(XAException ex)
                      {
                      	xaex = ex;
                      	
                      }
                  }
              	
            }
          	else
          	{
          		try 
    			{
            		
            		WmConnectionImpl activeConnection = null;
            		
                	if(_currentAsyncMessage != null)
                	{
	                	WmMessageConsumerImpl messageConsumer = _currentAsyncMessage.getConsumer();
	                	WmSessionImpl session = (WmSessionImpl) messageConsumer.getSession();
	                	activeConnection = (WmConnectionImpl) session.getConnection();
                	}
                	
                	Iterator<WmSessionImpl> sessions = rollbackClusterSessions.iterator();
                	while (sessions.hasNext())
                    {
                    	XAResource s = (XAResource) sessions.next();
                        
                    	if(activeConnection!=null && ((WmConnectionImpl) ((WmSessionImpl) s).getConnection()).getBrokerName().equals(activeConnection.getBrokerName()))
                    	{
                    	 	try
                             {
                               s.prepare(xid);
                             }
                             catch(XAException e)
                             {
                             	xaexActive = e;
                             	
                             }
                    		
                    	}
                    	else
                    	{
                    		try
                            {
                        		s.prepare(xid);
                            }
                            catch(XAException e)
                            {
                            	xaex = e;
                            	
                            }
                    	}
                    }
    			}
    			catch (JMSException e)
    			{
    				// Lookup failures in the listener path become XAER_RMFAIL, and _xid is left as
    				// it is in this method.
    				throw new WmXAException(XAException.XAER_RMFAIL, e);
    			} 
    	      	
          	}
          	if (xaexActive != null)
          	{
          		throw xaexActive;
          	}
          	
          	if (xaex != null)
          	{
          		throw xaex;
          	}
          	
            if (_logApi) Log.logApi("<--- Clustser XA Session.prepare()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        return XA_OK;
    }
    
    
    /**
     * The flags argument is the one-phase flag. Without a listener, active sub-sessions are
     * committed. The rest are rolled back, except in two-phase commit with no active sessions,
     * where they are committed too.
     */
    public void commit(Xid xid, boolean flags) throws XAException
    {
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            if (_logApi) Log.logApi("---> Cluster XA Session.commit(): xid=" + xid);
            checkStateXA();
           	XAException xaex = null;          	
           	XAException xaexActive = null;
          	
          	Set<WmSessionImpl> clusterSessions = getActiveXASessions();
			Set<WmSessionImpl> rollbackClusterSessions = getInActiveXASessions(clusterSessions);
			
			
          	if(_messageListener == null)
            {
		        	try
		                {
		                	Iterator<WmSessionImpl> sessions = clusterSessions.iterator();
		                	while (sessions.hasNext())
		                    {
		                    	XAResource s = (XAResource) sessions.next();
		                        
		                    	try
		                        {
		                    		s.commit(xid, flags);
		                    		
		                        }
		                        catch(XAException ex)
		                        {
		                        	xaexActive = ex;
		                        	
		                        }
		                    }
		                	
		                	Iterator<WmSessionImpl> sessions1 = rollbackClusterSessions.iterator();
		                	while (sessions1.hasNext())
		                    {
		                    	XAResource s = (XAResource) sessions1.next();
		                        
		                    	
		                    	try
		                        {
		                    		// Example: a two-phase commit whose transaction used no
		                    		// consumer and no publish session commits every sub-session. A
		                    		// one-phase commit, or one with any active session, rolls the
		                    		// idle sub-sessions back.
		                    		if (!flags && clusterSessions.isEmpty())	
		                        	{
	                            		s.commit(xid, flags);
		                        	}
		                        	else
		                        	{
		                        		s.rollback(xid);
		                        	}
		                    	}
		                        catch(XAException ex)
		                        {
		                        	xaex = ex;
		                        	
		                        }
		                    }
		                	
		                }
		                finally
		                {
		                    _xid = null;
		                }
            }
          	else
          	{
          		// In listener context every sub-session is committed, and failures are sorted by
          		// whether the broker is the one the async message came from.
          		rollbackClusterSessions.addAll(clusterSessions);
          		try 
    			{
            		
            		WmConnectionImpl activeConnection = null;
            		
                	if(_currentAsyncMessage != null)
                	{
	                	WmMessageConsumerImpl messageConsumer = _currentAsyncMessage.getConsumer();
	                	WmSessionImpl session = (WmSessionImpl) messageConsumer.getSession();
	                	activeConnection = (WmConnectionImpl) session.getConnection();
                	}
                	
                	Iterator<WmSessionImpl> sessions = rollbackClusterSessions.iterator();
                	while (sessions.hasNext())
                    {
                    	XAResource s = (XAResource) sessions.next();
                        
                    	if(activeConnection!=null && ((WmConnectionImpl) ((WmSessionImpl) s).getConnection()).getBrokerName().equals(activeConnection.getBrokerName()))
                    	{
                    	 	try
                             {
                               s.commit(xid, flags);
                             }
                             catch(XAException e)
                             {
                             	xaexActive = e;
                             	
                             }
                    		
                    	}
                    	else
                    	{
                    		try
                            {
                        		s.commit(xid, flags);
                            }
                            catch(XAException e)
                            {
                            	xaex = e;
                            	
                            }
                    	}
                    }
    			}
    			catch (JMSException e)
    			{
    				//4243 - xid already exists
    				//4242 - unrecognized xid
    				if ("4243".equals(e.getErrorCode()) || "4242".equals(e.getErrorCode()))
    		        {
    					// These two broker codes mean the Xid is unknown to the broker, so the
    					// caller gets XAER_NOTA.
    					throw new WmXAException(XAException.XAER_NOTA, e);
    		        }
    				// Any other broker error is translated by throwXAException, which always
    				// throws.
    				throwXAException(e);
    			} 
    			finally
    			{
    				 _xid = null;

    			}
    
          	}
          	
          	// The cleanup below is skipped when any sub-session failed, so the publish session and
          	// the consumers' active sessions stay set.
          	if (xaexActive != null)
          	{
          		throw xaexActive;
          	}
          	
          	if (xaex != null)
          	{
          		throw xaex;
          	}
          	
            // Cleared only after a commit with no failures, so the next transaction chooses its
            // publish broker again.
            clearOnTransactionComplete();
            
            _currentAsyncMessage = null;
            _transactionComplete = true;
            
            if (_logApi) Log.logApi("<--- Clustser XA Session.commit()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
    }
    
    
    /**
     * Collects the sub-sessions that did work in the current transaction. Each registered consumer
     * must be a WmClusterMessageConsumerImpl for the cast to succeed.
     */
    private Set<WmSessionImpl> getActiveXASessions() 
    {
    	Set<WmSessionImpl> clusterSessions = new HashSet<WmSessionImpl>();
    	Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
        while (enumeration.hasMoreElements())
        {
            WmClusterMessageConsumerImpl consumer = (WmClusterMessageConsumerImpl) enumeration.nextElement();
            
            if (consumer != null)
            {
                clusterSessions.addAll(consumer.getActiveConsumerSessions());
            }
        }

        if (currentPublishXASession != null)
        {
        	// The publish session counts as active for the transaction once any publish chose it.
        	clusterSessions.add(currentPublishXASession);
        }
        
        return clusterSessions;
    }
    
    /**
     * Flattens nested cluster sessions by one level and removes the active ones. With subSessions
     * {A, C}, where C holds {C1, C2}, and active {A, C1}, the result is {C2}.
     */
    protected Set<WmSessionImpl> getInActiveXASessions(Set<WmSessionImpl> activeXASessions) {
		
		Vector<WmSessionImpl> brokerSessions = new Vector<WmSessionImpl>();
		
    	Iterator<WmSessionImpl> sessions = subSessions.iterator();
        while (sessions.hasNext())
        {
        	WmSessionImpl clusterSession = sessions.next();
        	
        	if (clusterSession instanceof WmClusterSessionImpl)
        	{
        		brokerSessions.addAll(((WmClusterSessionImpl)(clusterSession)).getSubSessions());
        	}
        	else
        	{
        		brokerSessions.add(clusterSession);
        	}
            
        }
        
        Set<WmSessionImpl> rollbackClusterSessions = new HashSet<WmSessionImpl>(brokerSessions);
        
        rollbackClusterSessions.removeAll(activeXASessions);
        
        return rollbackClusterSessions;
	}

	/**
	 * Called only after transaction completion. It forgets the publish session and asks each
	 * consumer to drop its active sessions, so the next transaction's groups start empty.
	 */
	public void clearOnTransactionComplete() 
    {
    	//reset the publish session and the consumers' active sessions
    	currentPublishXASession = null;
    	
        Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
        while (enumeration.hasMoreElements())
        {
            WmClusterMessageConsumerImpl consumer = (WmClusterMessageConsumerImpl) enumeration.nextElement();
            consumer.clearActiveConsumerSessions();
        }
       
    }

    
    /**
     * Rolls back active sub-sessions and then the rest. Without a listener, the state is reset and
     * the transaction marked complete after all calls, before any stored failure is thrown.
     */
    public void rollback(Xid xid) throws XAException
    {
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            if (_logApi) Log.logApi("---> Cluster XA Session.rollback(): xid=" + xid);
            checkStateXA();
            
            Set<WmSessionImpl> clusterSessions = getActiveXASessions();
			Set<WmSessionImpl> rollbackClusterSessions = getInActiveXASessions(clusterSessions);
			

           	XAException xaexActive = null;
          	XAException xaex = null;
          	
          	if(_messageListener == null)
            {
          		try
                {
                    Iterator<WmSessionImpl> sessions = clusterSessions.iterator();
                    while (sessions.hasNext())
                    {
                    	// The cast requires each active sub-session to be a WmXASessionImpl, both
                    	// here and for the inactive set.
                    	WmXASessionImpl s = (WmXASessionImpl) sessions.next();
                    	
                    	try
                        {
                    		s.rollback(xid);
                        }
                        catch(XAException ex)
                        {
                           	xaexActive = ex;
                        }
                    } 
                    
                	Iterator<WmSessionImpl> sessions1 = rollbackClusterSessions.iterator();
                	while (sessions1.hasNext())
                    {
                    	WmXASessionImpl s = (WmXASessionImpl) sessions1.next();
                        
                    	try
                        {
                    		s.rollback(xid);
                    		
                        }
                        catch(XAException ex)
                        {
                        	xaex = ex;
                        	
                        }
                    }

                    // Runs even when some sub-sessions failed, because those failures were caught
                    // one by one above.
                    clearOnTransactionComplete();
                    _transactionComplete = true;
                }
                finally
                {
                    _xid = null;
                }
            }
          	else
          	{
          		rollbackClusterSessions.addAll(clusterSessions);
          		try 
    			{
            		
            		WmConnectionImpl activeConnection = null;
            		
                	if(_currentAsyncMessage != null)
                	{
	                	WmMessageConsumerImpl messageConsumer = _currentAsyncMessage.getConsumer();
	                	WmSessionImpl session = (WmSessionImpl) messageConsumer.getSession();
	                	activeConnection = (WmConnectionImpl) session.getConnection();
                	}
                	
                	Iterator<WmSessionImpl> sessions = rollbackClusterSessions.iterator();
                	while (sessions.hasNext())
                    {
                    	XAResource s = (XAResource) sessions.next();
                        
                    	if(activeConnection!=null && ((WmConnectionImpl) ((WmSessionImpl) s).getConnection()).getBrokerName().equals(activeConnection.getBrokerName()))
                    	{
                    	 	try
                             {
                               s.rollback(xid);
                             }
                             catch(XAException e)
                             {
                             	xaexActive = e;
                             	
                             }
                    		
                    	}
                    	else
                    	{
                    		try
                            {
                        		s.rollback(xid);
                            }
                            catch(XAException e)
                            {
                            	xaex = e;
                            	
                            }
                    	}
                    }
    			}
    			catch (JMSException e)
    			{
    				// As in commit, these codes become XAER_NOTA, and any other broker error goes
    				// through throwXAException.
    				if ("4243".equals(e.getErrorCode()) || "4242".equals(e.getErrorCode()))
    		        {
    					throw new WmXAException(XAException.XAER_NOTA, e);
    		        }
    				throwXAException(e);
    				
    			} 
    			finally
    			{
    				 _xid = null;
    				 // In listener context the reset happens in finally, so it also runs when
    				 // resolving the async message's connection failed.
    				 clearOnTransactionComplete();
    				 _transactionComplete = true;
    				 _currentAsyncMessage = null;

    			}
    	      	
          	}
          	
          	if (xaexActive != null)
          	{
          		throw xaexActive;
          	}
          	
          	if (xaex != null)
          	{
          		throw xaex;
          	}
          	
            if (_logApi) Log.logApi("<--- Clustser XA Session.rollback()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
    }
        
    /**
     * True only for another cluster XA session built on the very same connection object. Plain
     * broker XA sessions are never the same resource manager.
     */
    public boolean isSameRM(XAResource xares) throws XAException
    {
        checkStateXA();
        if (!(xares instanceof WmClusterXASessionImpl))
        {
            return false;
        }
        return _connection == ((WmClusterXASessionImpl) xares)._connection;
    }
  
    public int getTransactionTimeout() throws XAException
    {
        // An unset timeout of zero is reported as 1800.
        return _transactionTimeout == 0 ? 1800 : _transactionTimeout;
    }
    
    /**
     * Accepts -1 and above and passes the value to every sub-session. If one sub-session throws,
     * the ones before it keep the new value and this session's value stays unchanged. It returns
     * true whatever the sub-sessions return.
     */
    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            if (_logApi) Log.logApi("--->Cluster XAResource.setTransactionTimeout(): seconds=" + seconds);
            // -1 passes this check, and only values below -1 raise XAER_INVAL.
            if (seconds < -1)
            {
                throw new WmXAException(XAException.XAER_INVAL);
            }
           
            Iterator<WmSessionImpl> sessions = subSessions.iterator();
            while (sessions.hasNext())
            {
                XAResource s = (XAResource) sessions.next();

                s.setTransactionTimeout(seconds);
            }
            
            _transactionTimeout = seconds;
            if (_logApi) Log.logApi("<--- Cluster XAResource.setTransactionTimeout()");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        return true;
    }
    
	/**
	 * Merges the in-doubt Xids of all sub-sessions into one set, so an Xid reported by several
	 * brokers appears once if the Xid implementations treat the reports as equal.
	 */
	public Xid[] recover(int flag) throws XAException
    {
		Xid[] x = new Xid[0];
		Set<Xid> xids = new HashSet<Xid>();
		
        try
        {
            _lockManager.takeObjectWriteLock(this, 0);
            if (_logApi) Log.logApi("---> Cluster XAResource.recover(): flag=" + flag);
            checkStateXA();

            Iterator<WmSessionImpl> sessions = subSessions.iterator();
            while (sessions.hasNext())
            {
                XAResource s = (XAResource) sessions.next();

                // A failure from any sub-session's recover ends the scan, and that exception
                // propagates.
                xids.addAll(Arrays.<Xid>asList(s.recover(flag)));
            }
            
            if (_logApi) Log.logApi("<--- Cluster XAResource.recover()");
       }
       finally
       {
           _lockManager.releaseObjectWriteLock(this, 0);
       }
       
       // Passing the empty array makes toArray allocate one of exactly the set's size.
       return xids.toArray(x);
    }
    
    /**
     * Forgets the Xid on active and then inactive sub-sessions. It marks the transaction complete
     * only when no sub-session failed.
     */
    public void forget(Xid xid) throws XAException
    {
        if (_logApi) Log.logApi("--->Cluster XAResource.forget(): xid=" + xid);
	    try
	    	{
	        _lockManager.takeObjectWriteLock(this, 0);
	        
	        checkStateXA();
	
	        Set<WmSessionImpl> clusterSessions = getActiveXASessions();
			Set<WmSessionImpl> rollbackClusterSessions = getInActiveXASessions(clusterSessions);
			
			XAException xaexActive = null;
			XAException xaex = null;
			
	        Iterator<WmSessionImpl> sessions = clusterSessions.iterator();
            while (sessions.hasNext())
            {
                WmXASessionImpl s = (WmXASessionImpl) sessions.next();
            	
            	try
                {
            		s.forget(xid);
                }
               catch(XAException ex)
                { 
            	  xaexActive = ex;
            		
            	}
            }
	            
            Iterator<WmSessionImpl> sessions1 = rollbackClusterSessions.iterator();
            while (sessions1.hasNext())
            {
                WmXASessionImpl s = (WmXASessionImpl) sessions1.next();
            	
            	try
                {
            		s.forget(xid);
                }
               catch(XAException ex)
                { 
            	  xaex = ex;
            		
            	}
            }
            
            if (xaexActive !=null)
	            {
            	throw xaexActive;	
	            }
	        if (xaex != null)
	        {
	        	throw xaex;
	        }
	
	        // Skipped after any failure, because the exception is thrown first.
	        clearOnTransactionComplete();
	        
		 	_transactionComplete = true;
		 	
		 	if (_logApi) Log.logApi("<---Cluster XAResource.forget()");
	    }
		finally
	    {
	        _lockManager.releaseObjectWriteLock(this, 0);
	    }
    }
    
    public WmXASessionImpl getCurrentPublishXASession()
    {
    	return currentPublishXASession;
    }
    
    /**
     * Accepts any WmSessionImpl, but the cast requires a WmXASessionImpl.
     */
    public void setCurrentPublishXASession(WmSessionImpl xaSession)
    {
    	currentPublishXASession = (WmXASessionImpl)xaSession;
    }
    
    /**
     * Returns the live list that getMultiXAResources refills on each call, not a copy.
     */
    public ArrayList<XAResource> getCurrentMultiXAResources()
    {
    	return currentMultiXAResources;
    }
    
    /**
     * Null unless policy override is enabled and the last getMultiXAResources call built a window.
     */
    protected String getPolicyOverriddenNodes()
    {
    	return overriddenClusterNodes;
    }
    
    /**
     * The session view is this same object.
     */
    public Session getSession() throws JMSException 
    {
    	return (Session) this;
    	
    }
    public boolean isTransactionComplete() 
    {
    	return _transactionComplete;
    }
    /**
     * Always throws. Each listed broker error code maps to its XAException code, and any other
     * code maps to XAER_RMFAIL.
     */
    private void throwXAException(JMSException cause) throws XAException
    {
    	if ("4243".equals(cause.getErrorCode()))
        {
            throw new WmXAException(XAException.XAER_DUPID, cause);
        }
		if ("4242".equals(cause.getErrorCode()))
        {
            throw new WmXAException(XAException.XAER_DUPID, cause);
        }
		if ("4245".equals(cause.getErrorCode()))
        {
            throw new WmXAException(XAException.XA_HEURCOM, cause);
        }
		if ("4244".equals(cause.getErrorCode()))
        {
            throw new WmXAException(XAException.XA_HEURRB, cause);
        }
		if ("4246".equals(cause.getErrorCode()))
        {
            throw new WmXAException(XAException.XA_RBTIMEOUT, cause);
        }
		if ("4236".equals(cause.getErrorCode()))
        {
            throw new WmXAException(XAException.XAER_NOTA, cause);
        }
		if ("4239".equals(cause.getErrorCode()))
        {
            throw new WmXAException(XAException.XAER_PROTO, cause);
        }
		throw new WmXAException(XAException.XAER_RMFAIL, cause);
    }
    
    /**
     * Lets XAResource methods reject use of a closed session with an XAException (XAER_RMFAIL)
     * instead of a JMSException.
     */
    private void checkStateXA() throws XAException
    {
    	try 
		{
			checkState();
		}
		catch (JMSException e) 
		{
			throw new WmXAException(XAException.XAER_RMFAIL, e);
		}
		return;
    }
}
