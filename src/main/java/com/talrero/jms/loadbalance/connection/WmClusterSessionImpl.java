package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmQueueBrowserImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmSessionQueue;
import com.talrero.jms.impl.WmTemporaryQueueImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.impl.WmXASessionImpl;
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
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.transaction.xa.XAResource;

	/**
	 * Joint session over the sessions of all brokers in a cluster connection.
	 * It delegates all actions to the brokers' session objects and merges all received messages into one
	 * shared message queue in the joint session.
	 */
public class WmClusterSessionImpl extends WmSessionImpl {
	/**
	 * Pre-acknowledgement value set on messages once the first broker in a multi-send has accepted
	 * them.
	 */
	public static final String TENTATIVE = "tentative";

	/** One sub session per active broker of the cluster connection. */
	protected Vector<WmSessionImpl> subSessions;			

	/** The map. */
	protected HashMap<String, WmSessionImpl> map= null;

	/** The cluster connection. */
	protected WmClusterConnectionImpl conn=null;

	/** The policy. */
	protected int policy;  

	/** The brokerurls. */
	ArrayList<String> brokerurls = new ArrayList<String>();

	/** The random. */
	protected Random random = null;

	/** The current broker url. */
	protected String currentBrokerURL = null;
	
	/** The list of sessions (sub-session) which have active consumers on current broker */
	protected Set<WmSessionImpl> activeSubSessions = new HashSet<WmSessionImpl>();

	/** The shared read write lock. */
	protected ReentrantReadWriteLock sharedReadWriteLock = new ReentrantReadWriteLock(true);

	/**
	 * Backing queue of the joint session queue; every sub session delivers into it.
	 */
	protected LinkedBlockingQueue<WmMessageImpl> sharedQueue = null;

	/**
	 * State words written to the 1PC log during commit, each followed by the transaction ID and
	 * broker name.
	 */
	public static final String PREPARING = "PREPARING";
	public static final String PREPARED = "PREPARED";
	public static final String COMMITING = "COMMITING";
	public static final String COMMITED = "COMMITED";

	/**
     * Instantiates a new WmClusterSessionImpl session from XASession.
     *
     * @param connection the connection
     */
    protected WmClusterSessionImpl(WmConnectionImpl connection) {
        super(connection);
        _sessionDispatcher = new SessionDispatcher(this);
    }

	/**
	 * Instantiates a new WmClusterSessionImpl.
	 *
	 * @param connection the connection
	 * @param transacted the transacted
	 * @param isXA the l is XA
	 * @param acknowledgeMode the acknowledge mode
	 * @throws JMSException the JMS exception
	 */
	protected WmClusterSessionImpl(WmClusterConnectionImpl connection, boolean transacted, boolean isXA, int acknowledgeMode)
	throws JMSException
	{
		super(connection); // connection will actually be used when creating message consumers and producers
		if( !transacted )
		{
			if( !validAcknowledgeMode(acknowledgeMode) )
			{
				throw new JMSException(JMSResources.getMessage("10", "1219", String.valueOf(acknowledgeMode) ));
			}
		}
		this.conn = connection;
		this._sessionDispatcher = new SessionDispatcher(this);
		_connection = connection;
		_transacted = transacted;
		_isXA = isXA;
		_acknowledgeMode = acknowledgeMode;
		_logApi = Log.isApiLoggable();

		// With a fixed seed, the seeder shuffle repeats the same sequence in every session.
		random = new Random(149);
		policy = connection.getConnectionFactory().getClusterPolicy();   // gets the ClusterPolicy

		subSessions = new Vector<WmSessionImpl>();
		map = new HashMap<String, WmSessionImpl>();
		sharedQueue = new LinkedBlockingQueue<WmMessageImpl>();
		// Every sub session is given this queue in createSubSession, so messages from all brokers
		// land in sharedQueue. The read/write lock is the one recover takes.
		_messageQueue = new WmClusterSessionQueueImpl(sharedQueue, sharedReadWriteLock);

		JMSException jmse = null;
		String activeBrokerURL = null;
		Iterator<String> connList=connection.getConnectionStatus().getActiveBrokers().iterator();
		while(connList.hasNext()){
			try {
				activeBrokerURL = connList.next();

				// Skips brokers marked inactive while earlier sub sessions were being created.
				if(_connection.getConnectionStatus().getActiveBrokers().contains(activeBrokerURL)) {
					WmConnectionImpl conn=connection.getWorker(activeBrokerURL);
					createSubSession(conn);
				}

			} catch ( JMSException e) {
				// Brokers that cannot be reached are marked inactive; any other error is rethrown
				if( "4008".equals(e.getErrorCode())   || "4011".equals(e.getErrorCode()) || "4001".equals(e.getErrorCode())) 
				{
					// The broker is marked inactive and the loop goes on. The error is kept and
					// thrown only if no sub session could be created.
					_connection.getConnectionStatus().setBrokerInActive(activeBrokerURL ,true);
					jmse = e;
				} else {
					for (WmSessionImpl created : subSessions) {
						try{created.close();}catch(Exception ex){}
					}
					throw e;
				}
			}
		}

		// Started after the sub sessions exist, so that start() reaches all of them.
		if( _connection.isStarted()) {
			start();
		}

		if( subSessions.isEmpty() && ( jmse != null ) )
		{
			throw jmse;
		}   
	}

	/**
	 * Creates the sub session.
	 *
	 * @param conn the conn
	 * @return the WmSessionImpl
	 * @throws JMSException the JMS exception
	 */
	public WmSessionImpl createSubSession(WmConnectionImpl conn)
	throws JMSException{
		if( _logApi) {
			Log.logApi("<--- WmClusterSessionImpl.createSubSession()");
		}
		WmSessionImpl s=null;
		// An XA joint session needs XA sub sessions. Otherwise the joint session's transacted and
		// acknowledge settings are passed on.
		if( this instanceof WmClusterXASessionImpl ) {
			s=( WmXASessionImpl ) conn.createXASession();
		}
		 else {
			s=(WmSessionImpl) conn.createSession(_transacted, _acknowledgeMode);
		}
		// The sub session delivers into the joint session's queue instead of its own.
		s.setMessageQueue(_messageQueue);
		subSessions.add(s);
		brokerurls.add(s.getBrokerName());
		// Sub sessions are keyed by broker name. Publish, commit and getBrokerSessionIfActive look
		// them up here.
		map.put(s.getBrokerName(), s);
		if( _logApi)
		{
			Log.logApi("---> WmClusterSessionImpl.createSubSession()");
		}
		return s;
	}


	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#start()
	 * 1.Start shared message queue 
	 * 2.Start all sub sessions
	 * 3.Start all consumers */
	@Override
	public void start() throws JMSException {  
		// The order is: shared queue, then the sub sessions feeding it, then the consumers.
		_messageQueue.start();
		Iterator<WmSessionImpl> sessions=subSessions.iterator();
		while(sessions.hasNext()){
			WmSessionImpl s=sessions.next();
			s.start();
		}
        synchronized (_messageConsumers) {
			Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();

            while (enumeration.hasMoreElements()) {
                WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration.nextElement();
                consumer.start();
            }
        }
	}


	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#stop()
	 * 1.Stop shared message queue 
	 * 2.Stop all consumers */
	@Override
	public void stop() throws JMSException { 

		// Sub sessions keep running. Only the shared queue and the joint consumers are stopped.
		_messageQueue.stop(false);
		
		// Stop all consumers
		synchronized(_messageConsumers) {
			Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
			while (enumeration.hasMoreElements()) {
				WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration.nextElement();
				consumer.stop();
			}
		}
	}	

	/**
	 * Gets the sub sessions.
	 *
	 * @return the sub sessions
	 */
	public Vector<WmSessionImpl> getSubSessions() {
		return subSessions;
	}

	/**
	 * Gets the broker URL used by the current transaction.
	 *
	 * @return the current broker url
	 */
	public String getCurrentBrokerURL() {
		return currentBrokerURL;
	}

	/**
	 * Sets the broker URL used by the current transaction.
	 *
	 * @param brokerUrl the broker url
	 */
	public void setCurrentBrokerURL(String brokerUrl) {
		currentBrokerURL = brokerUrl;
	}  

	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#close()
	 * 1)Close all relevant sub sessions
	 * 2)Shutdown all created-consumers, producers in joint session
	 * 3)Remove the session from connection 
	 */
	@Override
	public void close() throws JMSException {
		try
		{
			_lockManager.takeObjectWriteLock(this, 0);    

			if( _logApi)
			{
				Log.logApi("---> ClusterSession.close()");
			}
			Iterator<WmSessionImpl> sessions=subSessions.iterator();
			while(sessions.hasNext()){
				WmSessionImpl s=sessions.next();
				// A failing sub session must not keep the others or the joint session open, so its
				// error is dropped.
				try{s.close();}catch(Exception e){}
			}
			closeMessageConsumers();
			closeMessageProducers();
			_messageQueue.clear();
			_messageConsumers.clear();
	    	_sessionSubscriberMessageConsumers.clear();
			_messageProducers.clear();
			((WmClusterConnectionImpl) _connection).removeSession(this);

			// Once this is set, checkState fails on every later call.
			_closed = true;
		}
		finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
			if( _logApi)
			{
				Log.logApi("<--- ClusterSession.close()");
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#setMessageQueue(com.talrero.jms.impl.WmSessionQueue)
	 * Sets the message queue of the joint session and of all sub sessions */
	@Override
	public void setMessageQueue(WmSessionQueue queue) {          
		_messageQueue = queue;
		Iterator<WmSessionImpl> iter = subSessions.iterator();
		while(iter.hasNext()) {
			WmSessionImpl session = iter.next();
			session.setMessageQueue(queue);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#removeMessageConsumer(com.talrero.jms.impl.WmMessageConsumerImpl)
	 * Super call */
	@Override
	public void removeMessageConsumer(WmMessageConsumerImpl messageConsumer) {
		super.removeMessageConsumer(messageConsumer);
	}

	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#removeSessionSubscriberMessageConsumer(com.talrero.jms.WmMessageConsumer)
	 * Super call */
	@Override
	public void removeSessionSubscriberMessageConsumer(WmMessageConsumer messageConsumer) {
		super.removeSessionSubscriberMessageConsumer(messageConsumer);
	}      

	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#commit() 
	 * Without a message listener, the sub sessions with active messages are prepared and then
	 * committed (logged to the 1PC log when a writer exists); the other sub sessions are committed
	 * ignoring errors. With a message listener, the sub session of the current message is committed
	 * together with its consumer, the others ignoring errors.
	 */
	@Override
	public void commit() throws JMSException {    
		try
		{
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			if( _logApi)
			{
				Log.logApi("---> Cluster Session.commit()");
			}

			if( ! getTransacted())
			{
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1206"));
			}
			if( _messageListener == null ) {
				// The transaction covers the sub sessions whose consumers hold active messages,
				// plus the broker pinned by publishing. All other sub sessions get a commit whose
				// errors are ignored.
				Set<WmSessionImpl> clusterSessions = getActiveSubSessions();
				Set<WmSessionImpl> rollbackClusterSessions= new HashSet<WmSessionImpl>(subSessions);
				rollbackClusterSessions.removeAll(clusterSessions);

				// write the start of the 1PC log
				if( ((WmClusterConnectionImpl) _connection).getWriter() != null ) {
					String now=WmClusterConnectionImpl.now();
					((WmClusterConnectionImpl) _connection).write1PCLog(now+" \n");
				}

				// There are two passes. Every involved sub session is prepared before any is
				// committed, so a failed prepare throws before anything is committed. When a
				// writer exists, each step is logged with its transaction ID and broker name. The
				// order across sub sessions is the HashSet's and is not fixed.
				Iterator<WmSessionImpl> sessions=clusterSessions.iterator();
				while(sessions.hasNext()){
					WmSessionImpl s=sessions.next();
					long transactionId = s.get_transactionID();
					if( ((WmClusterConnectionImpl) _connection).getWriter() != null 
					) { ((WmClusterConnectionImpl) _connection).write1PCLog(PREPARING+" "+ transactionId+ " "+s.getBrokerName()+"\n");
					}
					s.prepare(s.get_transactionID(), true);
					if( ((WmClusterConnectionImpl) _connection).getWriter() != null 
					) { ((WmClusterConnectionImpl) _connection).write1PCLog("PREPARED"+" "+ transactionId+ " "+s.getBrokerName()+"\n");
					}
				}

				Iterator<WmSessionImpl> sessions1=clusterSessions.iterator();
				while(sessions1.hasNext()){
					WmSessionImpl s=sessions1.next();
					long transactionId = s.get_transactionID();
					if( ((WmClusterConnectionImpl) _connection).getWriter() != null ) {
						((WmClusterConnectionImpl) _connection).write1PCLog(COMMITING+" "+ transactionId+ " "+s.getBrokerName()+"\n");
					}
					s.commit();
					if( ((WmClusterConnectionImpl) _connection).getWriter() != null ) {
						((WmClusterConnectionImpl) _connection).write1PCLog(COMMITED+" "+ transactionId+ " "+s.getBrokerName()+"\n");
					}
				}

				((WmClusterConnectionImpl) _connection).write1PCLog("\n");
				Iterator<WmSessionImpl> sessions2=rollbackClusterSessions.iterator();
				while(sessions2.hasNext()){
					WmSessionImpl s=sessions2.next();
					try{s.commit();}catch(Exception e){}
				}
			} else { // session has a message listener
				// With a listener, only the broker of the message being delivered lets errors
				// propagate. Its consumer is committed with that message's transaction ID before
				// its sub session.
				WmConnectionImpl activeConnection = (_currentAsyncMessage == null) ? null : (WmConnectionImpl) ((WmSessionImpl)_currentAsyncMessage.getConsumer().getSession()).getConnection();
				Iterator<WmSessionImpl> sessions = subSessions.iterator();
				while(sessions.hasNext()) {
					WmSessionImpl s = sessions.next();
					if((activeConnection != null) && ((WmConnectionImpl)s.getConnection()).getBrokerName().equals(activeConnection.getBrokerName())) {
						_currentAsyncMessage.getConsumer().commit(_currentAsyncMessage.getTransactionID());    
						s.commit();
					} else {
						try{s.commit();}catch(Exception e){}
					}
				}
			}
			// Unpins the publishing broker and clears the consumers' active session lists before
			// the next transaction.
			clearOnTransactionComplete();
			if( _logApi)
			{
				Log.logApi("<--- Cluster Session.commit()");
			}
		}
		finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#recover()
	 * Recovers every sub session that holds one of the joint session's consumers,
	 * under the shared write lock.
	 */
	@Override
	public void recover() throws JMSException {
		try
		{
			_lockManager.takeObjectReadLock(this);

			checkState();
			if( _logApi)
			{
				Log.logApi("---> Cluster Session.recover()");
			}
			if( getTransacted())
			{
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1207"));
			}

			long currentTID = Thread.currentThread().getId();
			boolean recoverFromDispatcher =false;
			// Collect the sub sessions of all underlying consumers
			Set<WmSessionImpl> clusterSessions = new HashSet<WmSessionImpl>();
			// Each sub session that holds an underlying consumer is recovered once.
			Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
			while ( enumeration.hasMoreElements() ) {
				WmClusterMessageConsumerImpl consumer = (WmClusterMessageConsumerImpl) enumeration.nextElement();
				for (WmMessageConsumerImpl  cons : consumer._consumers){
					clusterSessions.add((WmSessionImpl) cons.getSession());
				}
			}

			// A recover called from inside the listener runs on the dispatcher thread, and the sub
			// sessions are told so.
			recoverFromDispatcher = (currentTID == this.getSessionDispatcherThreadID());				
			try {
				// The same lock is handed to the shared queue in the constructor. Holding its
				// write lock keeps other holders of that lock out while the sub sessions recover.
				sharedReadWriteLock.writeLock().lock();
				for (WmSessionImpl session : clusterSessions) {
					session.recoverInternal(recoverFromDispatcher);
				}
			} finally {
				sharedReadWriteLock.writeLock().unlock();
			}
			if( _logApi)
			{
				Log.logApi("<--- Cluster XAResource.recover()");
			}
		}
		finally
		{
			_lockManager.releaseObjectReadLock(this);
		}
	}

	/**
	 * Rollback.
	 *
	 * @throws JMSException the JMS exception
	 */
	@Override
	public void rollback() throws JMSException {
		try
		{
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			if( _logApi)
			{
				Log.logApi("---> Cluster Session.rollback()");
			}
			if( ! getTransacted())
			{
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1206"));
			}
			if( _messageListener == null ) {       
				Set<WmSessionImpl> clusterSessions = getActiveSubSessions();
				Set<WmSessionImpl> rollbackClusterSessions= new HashSet<WmSessionImpl>(subSessions);
				rollbackClusterSessions.removeAll(clusterSessions);

				// As in commit, the sub sessions are prepared first and then rolled back. Sub
				// sessions outside the transaction are rolled back with errors ignored.
				Iterator<WmSessionImpl> sessions=clusterSessions.iterator();
				while(sessions.hasNext()){
					WmSessionImpl s=sessions.next();
					s.prepare(s.get_transactionID(), true);
				}

				Iterator<WmSessionImpl> sessions1=clusterSessions.iterator();
				while(sessions1.hasNext()){
					WmSessionImpl s=sessions1.next();
					s.rollback();
				}

				Iterator<WmSessionImpl> sessions2=rollbackClusterSessions.iterator();
				while(sessions2.hasNext()){
					WmSessionImpl s=sessions2.next();
					try{s.rollback();}catch(Exception e){}
				}
			} else {
				// With a listener, only the broker of the current message lets errors propagate.
				// Its consumer rolls back that message's transaction first.
				WmConnectionImpl activeConnection = (_currentAsyncMessage == null) ? null : (WmConnectionImpl) ((WmSessionImpl)_currentAsyncMessage.getConsumer().getSession()).getConnection();
				Iterator<WmSessionImpl> sessionsIter = subSessions.iterator();
				while(sessionsIter.hasNext()) {
					WmSessionImpl clusterSubsession = sessionsIter.next();
					if((activeConnection != null) && ((WmConnectionImpl)clusterSubsession.getConnection()).getBrokerName().equals(activeConnection.getBrokerName())) {
						_currentAsyncMessage.getConsumer().rollback(_currentAsyncMessage.getTransactionID());    
						clusterSubsession.rollback();
					} else {
						try{
							clusterSubsession.rollback();
						}catch(Exception e){}
					}
				}
			}
			clearOnTransactionComplete();
			if( _logApi)
			{
				Log.logApi("<--- Cluster Session.rollback()");
			}
		}
		finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
		}
    }

	/**
	 * 1. runs through each active ClusterConsumer looking for sessions which has active messages. (transaction context) 
     * 2. also adds the sub session of the current broker, if any
	 *
	 * @return the active sub sessions
	 */
	private Set<WmSessionImpl> getActiveSubSessions() {
		Set<WmSessionImpl> clusterSessions = new HashSet<WmSessionImpl>();
		Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
		while ( enumeration.hasMoreElements() ) {
			WmClusterMessageConsumerImpl consumer = (WmClusterMessageConsumerImpl) enumeration.nextElement();
			clusterSessions.addAll(consumer.getActiveConsumerSessions());
		}
        // The broker pinned by a transacted publish belongs to the transaction even when no
        // message was consumed from it.
        if(currentBrokerURL != null ) {
			clusterSessions.add(map.get(currentBrokerURL));
		}	
		return clusterSessions;
	}

	/**
	 * Once transaction completes, reset the current broker url and also the list of sessions having active messages in the cluster transaction.
	 */
	public void clearOnTransactionComplete() {
		currentBrokerURL = null;
		Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
		while ( enumeration.hasMoreElements() ) {
			WmClusterMessageConsumerImpl consumer = (WmClusterMessageConsumerImpl) enumeration.nextElement();
			consumer.clearActiveConsumerSessions();
		}
	}

	/**
	 * Create consumer with specific destination.
	 *
	 * @param destination the destination
	 * @param messageSelector the message selector
	 * @param noLocal t the no local
	 * @return the message consumer
	 * @throws JMSException the JMS exception
	 */
	@Override
	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
	throws JMSException 
	{
		MessageConsumer consumer=null;  
		try 
		{
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			if( destination == null)
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
			}
			else if( !( destination instanceof WmDestinationImpl) )
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName() ));
			}
			if( _logApi)
			{
				Log.logApi("---> ClusterSession.createConsumer(): destination=" + destination + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);
			}

			// Make sure to create proper consumer
			if( destination instanceof WmQueueImpl)
			{
				consumer = new WmClusterQueueReceiverImpl(this, (WmQueueImpl) destination, messageSelector);
			}
			else if( destination instanceof WmTopicImpl )
			{
			   // Shared-state topics with ordering 2 use a session subscriber
				if ( ((WmTopicImpl)destination).getSharedState() && (( WmTopicImpl) destination).getSharedStateOrdering() == 2) {
					consumer = new WmClusterSessionSubscriber(this, (WmTopicImpl) destination, null, messageSelector, noLocal);
				} else {
					consumer = new WmClusterTopicSubscriberImpl(this, (WmTopicImpl) destination, null, messageSelector, noLocal);
				}
			}
			else
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName() ));
			}
			if( _logApi)
			{
				Log.logApi("<--- ClusterSession.createConsumer()");
			}
			// Session subscribers are tracked apart from ordinary consumers.
			if (!(consumer instanceof WmClusterSessionSubscriber)) {
				addMessageConsumer((WmMessageConsumerImpl) consumer);
			} else {
				addSessionSubscriberMessageConsumer( (WmMessageConsumer) consumer);
			}                   
		} finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		return consumer;
	}

	/**
	 * Creates the durable subscriber.
	 *
	 * @param topic the topic
	 * @param name the name
	 * @param messageSelector the message selector
	 * @param noLocal the no local
	 * @return the topic subscriber
	 * @throws JMSException the JMS exception
	 */
	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) 
	throws JMSException 
	{  
		TopicSubscriber subscriber=null;
		try
		{
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			checkCreateDurableConsumer(topic);
			if( _logApi)
			{
				Log.logApi("---> ClusterSession.createDurableSubscriber(): topic=" + topic + ", name=" + name + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);
			} 
			if( !( topic instanceof WmTopicImpl) )
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", topic.getClass().getName() ));
			}
			// Shared-state topics with ordering 2 use a session subscriber
			if ( ((WmTopicImpl) topic).getSharedState() && ((WmTopicImpl) topic).getSharedStateOrdering() == 2  ){
				subscriber = new WmClusterSessionSubscriber(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
			} else {
				subscriber = new WmClusterTopicSubscriberImpl(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
			}     

			// Add each durable subscriber to list of subscribers for this session
			if (!(subscriber instanceof WmClusterSessionSubscriber))	{
				addMessageConsumer((WmMessageConsumerImpl) subscriber);		
			} 
			else {
				addSessionSubscriberMessageConsumer((WmMessageConsumer) subscriber);
			}
		}
		finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
			if( _logApi)
			{
				Log.logApi("<--- ClusterSession.createDurableSubscriber(): topic=" + topic + ", name=" + name + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);
			}
		}
		return subscriber;
	}

	/**
	 * Creates the browser.
	 *
	 * @param queue the queue
	 * @param messageSelector the message selector
	 * @return the queue browser
	 * @throws JMSException the JMS exception
	 */
	@Override
	public QueueBrowser createBrowser(Queue queue, String messageSelector) 
	throws JMSException 
	{
	    QueueBrowser browser=null;
		try
	    {
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			checkCreateConsumer(queue);
			if( _logApi)
			{
				Log.logApi("---> ClusterSession.createBrowser(): queue=" + queue + ", messageSelector=" + messageSelector);
			}

			if( !( queue instanceof WmQueueImpl) )
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", queue.getClass().getName() ));
			}
			browser =  createQueueBrowserImpl((WmQueueImpl) queue, messageSelector);
			if( _logApi) {
				Log.logApi("<--- ClusterSession.createQueueBrowser()");
			}
	    }
	    finally
	    {
	      _lockManager.releaseObjectWriteLock(this, 0);
	    }
		return browser;  
	} 

	/**
	 * Creates the queue browser impl.
	 *
	 * @param queue the queue
	 * @param messageSelector the message selector
	 * @throws JMSException the JMS exception
	 */
	@Override
	protected WmQueueBrowserImpl createQueueBrowserImpl(WmQueueImpl queue, String messageSelector) throws JMSException {
	      checkState();
	      return new WmClusterQueueBrowserImpl(this, queue, messageSelector);
	}

	/**
	 * Creates the temporary queue.
	 *
	 * @return the temporary queue
	 * @throws JMSException the JMS exception
	 */
	@Override
	public TemporaryQueue createTemporaryQueue()
	throws JMSException
	{
		Destination destination=null;
		try
		{
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			String clientID = _connection.getClientID();

			String queuename = getTemporaryQueueName( clientID );
			destination=createTemporaryQueue(queuename);
		}
		finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		return ( TemporaryQueue ) destination;
	}

	/**
	 * Creates the temporary queue.
	 *
	 * @param queueName the queue name
	 * @return the temporary queue
	 * @throws JMSException the JMS exception
	 */
	@Override
	public TemporaryQueue createTemporaryQueue(String queueName) 
	throws JMSException
	{
		Destination destination=null;
		checkState();

		destination = WmDestinationImpl.createDestination(queueName);
		( (WmTemporaryQueueImpl) destination).setConnection(_connection);
		_connection.addTemporaryDestination((WmDestinationImpl) destination);
		if( _logApi)
		{
		Log.logApi("---> Cluster Session.createTemporaryQueue(): " + queueName);
		}
		// One temporary queue with the same name is created on every sub session and attached to
		// the joint destination.
		Iterator<WmSessionImpl> ses=subSessions.iterator();
		while(ses.hasNext()){
			WmTemporaryQueueImpl tq=(WmTemporaryQueueImpl) ses.next().createTemporaryQueue(queueName);
			( (WmTemporaryQueueImpl) destination).addTemporaryQueue(tq);
		}
		if( _logApi)
		{
			Log.logApi("<--- Cluster Session.createTemporaryQueue()");
		}
		return ( TemporaryQueue ) destination;
	}

	/**
	 * Creates the temporary topic.
	 *
	 * @return the temporary topic
	 * @throws JMSException the JMS exception
	 */
	@Override
	public TemporaryTopic createTemporaryTopic()
	throws JMSException
	{
		Destination destination=null;
		try
		{
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
		
			String clientID = _connection.getClientID();
			String topicname = getTemporaryTopicName( clientID );
			if( _logApi)
			{
				Log.logApi("---> Cluster Session.createTemporaryTopic(): " + topicname);
			}
			destination = WmDestinationImpl.createDestination(topicname);
			createTemporaryTopic(destination);
			if( _logApi)
			{
				Log.logApi("<--- Cluster Session.createTemporaryTopic()");
			}
		}
		finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		return ( TemporaryTopic ) destination;
	}

	/**
	 * Adds the temporary topic destination to this session's connection and to the
	 * connection of every sub session.
	 *
	 * @param destination the destination
	 * @return the temporary topic
	 * @throws JMSException the JMS exception
	 */
	public TemporaryTopic createTemporaryTopic(Destination destination)
	throws JMSException {
		// The same destination object is registered on this connection and on each sub session's
		// connection. Nothing is created on the brokers here.
		_connection.addTemporaryDestination((WmDestinationImpl) destination);
		Iterator<WmSessionImpl> ses=subSessions.iterator();
		while(ses.hasNext()){
			((WmConnectionImpl)ses.next().getConnection()).addTemporaryDestination((WmDestinationImpl) destination);
		}
		if( _logApi)
		{
			Log.logApi("<--- Cluster Session.createTemporaryTopic(destination)");
		}
		return ( TemporaryTopic ) destination;
	} 

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(getClass().getName());

		buf.append('[');

		{
			Iterator<WmSessionImpl> sessions=subSessions.iterator();
			while(sessions.hasNext()){
				WmSessionImpl s=sessions.next();
				buf.append(s.toString());
			}
		}
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Publish.
	 *
	 * @param message the message
	 * @param deliveryMode the delivery mode
	 * @param deliver the deliver
	 * @throws JMSException the JMS exception
	 */
	@Override
	public void publish(WmMessageImpl message, int deliveryMode, boolean deliver)throws JMSException{
		publish( new WmMessageImpl[]{message}, deliveryMode, deliver);
	}

	/**
	 * Publishes the messages through the worker of the given broker. When not transacted and
	 * fallBackToPolicy is set, a failed publish is retried on other brokers.
	 */
	public void publishToWorker(WmMessageImpl[] messages, int deliveryMode, boolean deliver,String brokerURL, boolean overrideClusterPolicy,boolean fallBackToPolicy)throws JMSException
	{			
		StringBuffer seqNo=new StringBuffer("");
		if( _logApi) {
			for( int j=0; j<messages.length; j++) {
				seqNo.append(messages[j].getSequenceNumber());
				seqNo.append(",");
			}
		}
		WmConnectionFactory _factory=conn.getConnectionFactory();  
		int activeBrokersSize = conn.getConnectionStatus().getActiveBrokers().size();
		long transactionID=0L;
		WmSessionImpl s=map.get(brokerURL);
		if( s != null) {
            // This is the transaction ID of this broker's sub session, or 0 when the broker has
            // none.
            transactionID = s.get_transactionID();
		}  
		if( _logApi) {
			Log.logApi("---> Cluster Session.publish(): transactionID="+ transactionID+", sequenceNo="+ seqNo + " to Broker:"+brokerURL);
   		}  

        WmClusterConnectionWorker worker = conn.getWorker(brokerURL);
        if (worker == null) {
        	if (_logApi) {
    			Log.logApi("---> Cluster Broker Publish " + "...broker worker is null for:" + brokerURL);
    		} 
        	throw new JMSException(JMSResources.getMessage("10", "9015", new Object[]{brokerURL+". Worker is Null."}));
        }
		if(getTransacted()){
			try {
				worker.publish(transactionID, messages, deliveryMode, deliver, true);
			} catch (JMSException jmse) {
					Log.error(jmse.getMessage());
					// A failed transacted publish drops the pinned broker, so the next publish of
					// the transaction picks one again. There is no retry here.
					currentBrokerURL = null;
					throw jmse ;
			}
		} else {
			if (fallBackToPolicy) {
				JMSException jmse = null;
				int publishAttempts = 0;
				// Each attempt may go to a different broker. There are at most as many attempts as
				// there were active brokers on entry.
				while (publishAttempts < activeBrokersSize) {
					try {
						publishAttempts++;
						worker.publish(transactionID, messages, deliveryMode, deliver, true);
						return;
					} catch (JMSException e) {
						jmse = e;

						// Sequence numbers are collected here only when API logging was off above,
						// so the retry log line has them.
						if (seqNo.length() == 0) {
							for (int j = 0; j < messages.length; j++) {
								seqNo.append(messages[j].getSequenceNumber());
								seqNo.append(",");
							}
						}

						if (_logApi) {
							Log.logApi("---> Cluster Session.publish(): "+ "transactionID="+ transactionID 
									   +", sequenceNo="+ seqNo + "\""
									   +" Exception:"+ e.getMessage());
						}

						if (publishAttempts == activeBrokersSize) {
							throw jmse;

						} else {							
							// If the destination is invalid, do not try the other brokers
							if ( e instanceof InvalidDestinationException) {
							   throw e;
							}

							// Check to prevent sending the message to the same broker. 10 Tries
							String newBrokerURL = conn.getNextBrokerToPublish();
							int tries = 0;
							// The comparison is against the broker first requested, not the last
							// one tried.
							while (newBrokerURL.equals(brokerURL) && tries++ < 10) {
								newBrokerURL = conn.getNextBrokerToPublish();
								if (_logApi) {
									Log.logApi("Tries:" + tries + " brokerUrl:" + brokerURL
											+ " newBrokerUrl:" + newBrokerURL);
								}
							}
							if (_logApi) {
								Log.logApi("Policy:" + _factory.getClusterPolicy()
										+ " brokerUrl:" + brokerURL
										+ " newBrokerUrl:" + newBrokerURL);
							}
							worker = conn.getWorker(newBrokerURL);

							// Only the first message's JMS_WMClusterNodes is moved to the new
							// broker.
							if (overrideClusterPolicy) {
								messages[0].setStringProperty(
										"JMS_WMClusterNodes", newBrokerURL);
							}
							continue;
						}
					}
				}
			} else {
				try {
					worker.publish(transactionID, messages, deliveryMode, deliver, true);
				} catch (JMSException jmse) {
					Log.error(jmse.getMessage());
					throw jmse ;
				}
			}
		}
	}
	
	/**
     * Get remaining list of brokers to publish.
     * 
     * @return the remaining list of brokers to publish
     * @throws JMSException the jMS exception
     */
	public List<String> getRemainingBrokersToPublish() throws JMSException {
		List<String> brokers = new ArrayList<String>();
		// Under policy 5, this returns the brokers the rotation would pick next, without advancing
		// it. Otherwise it returns one next broker from the connection.
		if( conn.getConnectionFactory().getClusterPolicy() == 5){
			List<WmClusterConnectionWorker> remaining  = getMSBEWorkersFromRemaining(conn.getConnectionFactory().getMultiSendCount());
			for (WmClusterConnectionWorker worker : remaining) {
				brokers.add(worker.getBroker());
			}
		} else {
			brokers.add(conn.getNextBrokerToPublish()); 
		}
		
		return brokers;
	}
	

	/**
	 *  Get list of brokers to publish.
	 * 
	 * @return the list of brokers to publish
	 * @throws JMSException the jMS exception
	 */
	public List<String> getNextBrokerToPublish() throws JMSException {
		List<String> brokerURLS = new ArrayList<String>();
		
		// Under policy 5, this advances the shared rotation. Otherwise it returns one broker
		// chosen by the connection.
		if( conn.getConnectionFactory().getClusterPolicy() == 5){
			WmClusterConnectionWorker[] workers = getMSBEWorkers(conn.getConnectionFactory().getMultiSendCount());
			for (int i = 0; i < workers.length; i++) {
				brokerURLS.add(workers[i].getBroker());
			}
		} else {
			brokerURLS.add(conn.getNextBrokerToPublish());
		}
		
		return brokerURLS;
	}
	
	/* (non-Javadoc)
	 * @see com.talrero.jms.impl.WmSessionImpl#publish(com.talrero.jms.impl.WmMessageImpl[], int, boolean)
	 */
	@Override
	public void publish(WmMessageImpl[] messages, int deliveryMode, boolean deliver)throws JMSException{
		checkState();
		long transactionID=0L;
		WmConnectionFactory _factory=conn.getConnectionFactory();   
		CopyOnWriteArrayList<String> activeBrokers = conn.getBrokerCluster();
		
		// if no brokers are active then fail the publish
		if(activeBrokers.isEmpty()){
			StringBuffer jmsMessageIDs = new StringBuffer("");

			for (int j = 0; j < messages.length; j++) {
				if(j>0){
					jmsMessageIDs.append(",");
				}
				jmsMessageIDs.append(messages[j].getJMSMessageID());
			}
			throw new JMSException(JMSResources.getMessage("10", "9015", new Object[]{jmsMessageIDs.toString()}));
		}
		
   	    // Handle the cluster policy override and JMS_WMClusterNodes
        String wmClusterNodes = null;
        String brokerURL = null;
        String[] overridenBrokers = null;
        boolean fallBackToPolicy = true;
        boolean policyOverride = _factory.getClusterPolicyOverride();

		// Only the first message's JMS_WMClusterNodes is read, and it applies to the whole batch.
		// A non-empty value turns off fallback to the cluster policy.
		if(policyOverride) {
			wmClusterNodes = messages[0].getStringProperty("JMS_WMClusterNodes");
            if (wmClusterNodes != null && wmClusterNodes.length() > 0) {
            	overridenBrokers = wmClusterNodes.split("/");
            	fallBackToPolicy = false;
            }
		}
        
		if (_factory.getClusterPolicy() == 5) {
			multiSendBestEffort(transactionID, messages, deliveryMode, deliver, overridenBrokers, fallBackToPolicy);
		} else {
			
			if (!fallBackToPolicy) {
				// Outside policy 5, the override may name only one broker.
				if (overridenBrokers != null && overridenBrokers.length > 1) {
					throw new JMSException(JMSResources.getMessage("10", "9041", new Object[]{_factory.getClusterPolicyName()}));
				}

				brokerURL = overridenBrokers[0];
				
				// The named broker must be active now; there is no fallback to another one.
				if (!activeBrokers.contains(brokerURL)) {
					throw new JMSException(JMSResources.getMessage("10", "9042", new Object[]{wmClusterNodes}));
				}

				// In a transaction, the first chosen broker is pinned in currentBrokerURL. Every
				// publish of the transaction then goes to that broker until commit or rollback
				// clears it. A later override naming another broker does not move the pin.
				if (getTransacted()) {
					if (currentBrokerURL == null) {
						currentBrokerURL = overridenBrokers[0];
					}
					brokerURL = currentBrokerURL;
				}
			}else {
				if (getTransacted()) {
					if (currentBrokerURL == null) {
						currentBrokerURL = conn.getNextBrokerToPublish();
					}
					brokerURL = currentBrokerURL;
				} else {
					brokerURL = conn.getNextBrokerToPublish();
				}
			}
			
			// With override enabled, every message records the broker actually used.
			if (policyOverride) {
				for (int j = 0; j < messages.length; j++) {
					messages[j].setStringProperty("JMS_WMClusterNodes",brokerURL);
				}
			}

            // If the connection offers no broker, the publish fails and the error lists the
            // message IDs.
            if (brokerURL == null) {
                StringBuffer jmsMessageIDs = new StringBuffer("");
                for (int j = 0; j < messages.length; j++) {
                    if(j>0){
                        jmsMessageIDs.append(",");
                    }

                    jmsMessageIDs.append(messages[j].getJMSMessageID());
                }
                throw new JMSException(JMSResources.getMessage("10", "9015", new Object[]{jmsMessageIDs.toString()}));
            }
            
            publishToWorker(messages, deliveryMode, deliver,
					brokerURL, policyOverride, fallBackToPolicy);
            
		}

		if( _logApi) {
			Log.logApi("<--- Cluster Connection.publish()");
		}
	}
	
	/**
	 * Initialize multi send best effort broker seeder.
	 * 
	 * @param size the size
	 * @return the int[]
	 */
	protected int[] initMultiSendBestEffortSeeder(int size) {
		// Builds a permutation of 0..size-1 by drawing from a shrinking list. While more than two
		// entries remain, the draw is nextInt(last index), so the last entry is skipped. With two
		// left, the second is always taken. For size 3, the first draw takes 0 or 1 from [0,1,2],
		// then index 1 of the two left, then the rest, giving for example [1,2,0]. The result is
		// stored on the connection with its index reset to 0, so every session of that connection
		// walks one shared rotation.
		int[] multisendBEBrSeeder = new int[size];
		List<Integer> list = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++) {
			list.add(i);
		}
		for (int i = 0; i < size; i++) {
			int j = list.size() - 1;
			if (j > 1) {
				j = random.nextInt(j);
			}
			multisendBEBrSeeder[i] = list.remove(j);
		}
		conn.setMultiSendBESeeder(multisendBEBrSeeder);
		conn.setMultiSendBEIndex(0);
		return multisendBEBrSeeder;
	}
    
	/**
	 * Gets the multi send best effort workers.
	 * 
	 * @param numberOfBrokers the number of brokers
	 * @return the multi send best effort workers
	 */
	private WmClusterConnectionWorker[] getMSBEWorkers(int numberOfBrokers) {
		
		CopyOnWriteArrayList<String> activeBrokers = conn.getBrokerCluster();
		final int size = activeBrokers.size();
		if (size <= 0) {
			return new WmClusterConnectionWorker[0];
		}
		
	   // A non-positive send count means every active broker.
	   if (numberOfBrokers <= 0)
		    numberOfBrokers = size;
		WmClusterConnectionWorker[] workers = new WmClusterConnectionWorker[Math.min(numberOfBrokers, size)];
	    // Only a subset is wanted. The method takes numberOfBrokers entries from the shared
	    // seeder, starting at the stored index and wrapping to 0. Example: 5 active brokers, count
	    // 2, seeder [3,0,4,1,2], index 4. This picks active brokers 2 and 3 and leaves the index
	    // at 1 for the next publish.
	    if (numberOfBrokers > 0 && size > numberOfBrokers) {
			int[] multisendBEBrSeeder = conn.getMultiSendBESeeder();
			// The seeder is rebuilt whenever the number of active brokers differs from its length,
			// since its entries are positions in the active broker list.
			if (multisendBEBrSeeder == null
					|| multisendBEBrSeeder.length != size) {
				multisendBEBrSeeder = initMultiSendBestEffortSeeder(size);
			}

			int multisendBEBrIndex = conn.getMultiSendBEIndex();
			for (int i = 0; i < numberOfBrokers; i++) {
				if (multisendBEBrIndex >= multisendBEBrSeeder.length) {
					multisendBEBrIndex = 0;
				}
				String brokerUrl = activeBrokers.get(multisendBEBrSeeder[multisendBEBrIndex++]);
				if (brokerUrl != null) {
					WmClusterConnectionWorker worker = conn.getWorker(brokerUrl);
					if (worker != null) {
						workers[i] = worker;
					} else {
						// With no worker for this broker, the same slot is filled again from the
						// next seeder entry.
						i--;
					}
				} else {
					i--;
				}
			} 
	    
			conn.setMultiSendBEIndex(multisendBEBrIndex);
			
			// select first worker in list with rotation.
			if (size%numberOfBrokers == 0) {
				selectPrimaryWithRotation(workers);
			}
		} else {		
			// The send count covers all brokers, so every active broker is used in list order,
			// with the first slot rotated.
			int i = 0;
			for (String brokerURL: activeBrokers) {
				workers[i++] = conn.getWorker(brokerURL);
			}
			// select first worker in list with rotation.
			selectPrimaryWithRotation(workers);
		}

	    return workers;
	}

	/** The last msbe primary broker index. */
	private int lastMSBEPrimaryBrokerIndex = 0;

	/**
	 * Select first worker in list with rotation.
	 * 
	 * @param arr the workers
	 */
	protected void selectPrimaryWithRotation(Object[] arr) {
		// Swaps the element at the rotating index into slot 0, then advances the index. For a
		// 3-element array, successive calls put original elements 0, 1, 2, 0, ... first. The index
		// belongs to this session and resets when it reaches the array length, so arrays of
		// different lengths share it.
		int idx1 = 0;
		if (lastMSBEPrimaryBrokerIndex >= arr.length) {
			lastMSBEPrimaryBrokerIndex = 0;
		}
		if (idx1 != lastMSBEPrimaryBrokerIndex) {
			Object d = arr[idx1];
			arr[idx1] = arr[lastMSBEPrimaryBrokerIndex];
			arr[lastMSBEPrimaryBrokerIndex] = d;
		}
		lastMSBEPrimaryBrokerIndex++;
	}

	/**
	 * Gets the MSBE workers from remaining.
	 * 
	 * @param numberOfBrokers the number of brokers
	 * @return the MSBE workers from remaining
	 */
	private List<WmClusterConnectionWorker> getMSBEWorkersFromRemaining(int numberOfBrokers){
		List<WmClusterConnectionWorker> workers = new ArrayList<WmClusterConnectionWorker>();
		CopyOnWriteArrayList<String> activeBrokers = conn.getBrokerCluster();
		if (numberOfBrokers >= activeBrokers.size()){
			return workers;
		}
		// Continues the seeder walk from the stored index without storing the new position, so it
		// yields the brokers the next getMSBEWorkers call would pick. It relies on a seeder
		// already built by getMSBEWorkers. It is empty when the send count covers all active
		// brokers, since those were all tried already.
		int multisendBEBrIndex = conn.getMultiSendBEIndex();
		int[] multisendBEBrSeeder = conn.getMultiSendBESeeder();
		int index = multisendBEBrIndex;
		for (int i = 0; i < numberOfBrokers; i++) {
			if (index >= multisendBEBrSeeder.length) {
				index = 0;
			}
			workers.add(conn.getWorker(activeBrokers.get(multisendBEBrSeeder[index++])));
			// stop once the seeder has wrapped around to the start index
			if (index == multisendBEBrIndex) {
				break;
			}
		}
		return workers;
	}
	
	   /**
   	 * Multi send best effort. 
     */
	private void multiSendBestEffort(long transactionID,
			WmMessageImpl[] messages, int deliveryMode, boolean deliver,
			String[] overrideBrokers, boolean fallBackToPolicy) throws JMSException {

		// Cluster policy 5 sends to several brokers and is refused in a transacted session.
		if (getTransacted()
				&& conn.getConnectionFactory().getClusterPolicy() == 5) {
			throw new JMSException(
					JMSResources.getMessage("10", "9004"));
		}

		checkState();
		WmConnectionFactoryImpl _factory = conn.getConnectionFactory();

		// Each message gets one UUID before any broker is tried, so all brokers receive copies
		// with the same UUID. The pre-acknowledgement is cleared so that only the first successful
		// publish sets it.
		for (WmMessageImpl oneMessage : messages) {
			String uuid = UUID.randomUUID().toString();
			oneMessage.setUUID(uuid);
			oneMessage.setPreAcknowledgement(null);
		}

		WmClusterConnectionWorker[] workers = null;
		int multiSendBrokerCount = _factory.getMultiSendCount();
		boolean policyOverride = _factory.getClusterPolicyOverride();
		
		// An explicit JMS_WMClusterNodes list is used as given, restricted to active brokers, and
		// never falls back to the policy. If none of the named brokers is active, the publish
		// fails.
		if (!fallBackToPolicy) {
			if (overrideBrokers != null) {
				List<WmClusterConnectionWorker> workerList = new ArrayList<WmClusterConnectionWorker>();
				CopyOnWriteArrayList<String> activeBrokers = conn.getBrokerCluster();
				for (int j = 0; j < overrideBrokers.length; j++) {
					if (activeBrokers.contains(overrideBrokers[j])) {
						workerList.add(conn.getWorker(overrideBrokers[j]));
					}
				}
				workers = workerList.toArray(new WmClusterConnectionWorker[workerList.size()]);
				if (workers == null || workers.length == 0) {
					throw new JMSException(JMSResources.getMessage("10", "9042", new Object[]{Arrays.toString(overrideBrokers)}));
				}
			} else {
				workers = new WmClusterConnectionWorker[0];
			}
		} else {
			workers = getMSBEWorkers(multiSendBrokerCount);
			// With override enabled, the chosen brokers are written back into JMS_WMClusterNodes
			// as a slash-separated list.
			if (policyOverride) {
				setClusterOverrideMessageProperty(workers, messages);
			}
		}

		boolean publishStatus = false;
		Exception multiSendEx = null;
		// One broker failing does not stop the others. Only the last exception is kept.
		for (int workerIndex = 0; workerIndex < workers.length; workerIndex++) {
			try {
				publishStatus = multiSendBestEffortPublishInternal(messages,
						transactionID, deliveryMode, deliver, publishStatus,
						workers[workerIndex]);
			} catch (Exception jmse) {
				multiSendEx = jmse;
				if (_logApi) {
					Log.logApi("<--- Exception during ClusterSession.multiSend():"
							+ jmse.getLocalizedMessage());
				}
			}
		}

		// Falling back to the next brokers of the rotation happens only when no broker took the
		// messages, a send count is set and no explicit broker list was given.
		if (!publishStatus && multiSendBrokerCount > 0 && fallBackToPolicy) {
			List<WmClusterConnectionWorker> remaining = getMSBEWorkersFromRemaining(multiSendBrokerCount);
			WmClusterConnectionWorker[] remainingArray = remaining.toArray(new WmClusterConnectionWorker[remaining.size()]);
			if (policyOverride) {
				setClusterOverrideMessageProperty(remainingArray, messages);
			}
			for (int i = 0; i < remainingArray.length; i++) {
				try {
					publishStatus = multiSendBestEffortPublishInternal(
							messages, transactionID, deliveryMode, deliver,
							publishStatus, remainingArray[i]);
				} catch (Exception jmse) {
					multiSendEx = jmse;
					if (_logApi) {
						Log.logApi("<--- Exception during ClusterSession.multiSend():"
								+ jmse.getLocalizedMessage());
					}
				}
			}
		}

		if (!publishStatus) {
			StringBuffer jmsMessageIDs = new StringBuffer("");
			boolean isFirst = true;
			for (WmMessageImpl oneMessage : messages) {
				if (isFirst) {
					isFirst = false;
				} else {
					jmsMessageIDs.append(",");
				}
				jmsMessageIDs.append(oneMessage.getJMSMessageID());
			}

			String message = JMSResources.getMessage("10", "9016", new Object[]{jmsMessageIDs.toString()});

			// The class of the last failure picks the exception type, while the text lists every
			// JMS message ID.
			if (multiSendEx != null) {
				if (multiSendEx instanceof InvalidDestinationException) {
					throw new InvalidDestinationException(message);
				} else if (multiSendEx instanceof UnsupportedOperationException) {
					throw new UnsupportedOperationException(message);
				} else if (multiSendEx instanceof JMSSecurityException) {
					throw new JMSSecurityException(message);
				} else if (multiSendEx instanceof MessageFormatException) {
					throw new MessageFormatException(message);
				}
			}
			throw new JMSException(message);
		}

	}

	private void setClusterOverrideMessageProperty(
			WmClusterConnectionWorker[] workers, WmMessageImpl[] messages) {
		// A broker whose name can't be read is left out of the list. A message whose property
		// can't be set keeps its old value.
		if (workers != null) {
			StringBuffer clusterNodes = new StringBuffer();
			for (int workerIndex = 0; workerIndex < workers.length; workerIndex++) {
				try {
					String broker = workers[workerIndex].getBroker();
					if (clusterNodes.length() > 0) {
						clusterNodes.append("/");
					}
					clusterNodes.append(broker);
				} catch (JMSException e) {
				}
			}
			String clusterNodesString = clusterNodes.toString();
			for (WmMessageImpl oneMessage : messages) {
				try {
					oneMessage.setStringProperty("JMS_WMClusterNodes",clusterNodesString);
				} catch (JMSException e) {
				}
			}	
		}
	}

	private boolean multiSendBestEffortPublishInternal(
			WmMessageImpl[] messages, long transactionID, int deliveryMode,
			boolean deliver, boolean publishStatus,
			WmClusterConnectionWorker worker2) throws JMSException {
		// The first broker to accept the messages is published with true and sets publishStatus;
		// every later broker is published with false. After that first success, each message is
		// marked TENTATIVE, so the copies sent to the remaining brokers carry it.
		if (publishStatus) {
			worker2.publish(transactionID, messages, deliveryMode, deliver, false);
		} else {
			worker2.publish(transactionID, messages, deliveryMode, deliver, true);
			publishStatus = true;
			for (WmMessageImpl oneMessage : messages) {
				oneMessage.setPreAcknowledgement(TENTATIVE);
			}
		}
		return publishStatus;
	}

	/* (non-Javadoc)
	 * Acknowledges the messages of all sub sessions.
	 */
	@Override
	public void sessionAcknowledge() throws JMSException
	{       
		sessionAcknowledge(false);
	}

	public void sessionAcknowledge(boolean preAck) throws JMSException
	{
		try
		{
			_lockManager.takeObjectReadLock(this);

			checkState();
			boolean status = false;
			String exceptionMessage = null;
			Vector<WmMessageConsumer> messageConsumers = null; 
			// This acts only for a non-transacted session in CLIENT_ACKNOWLEDGE mode (2). In any
			// other mode the call does nothing.
			if( !getTransacted() && _acknowledgeMode == Session.CLIENT_ACKNOWLEDGE)
			{
				// Inside a listener, the sub session owning this dispatcher thread acknowledges
				// first. The loop below then acknowledges every sub session, that one included.
				for (WmSessionImpl session:subSessions) { 
					long tid = session.getSessionDispatcherThreadID();
					if (tid > 0 && Thread.currentThread().getId() == tid) {
						session.sessionAcknowledge();
						break;
					}   
				}
				Iterator<WmSessionImpl> sessions = subSessions.iterator();
				while(sessions.hasNext()){
					WmSessionImpl s=sessions.next();
					try{
					   s.sessionAcknowledge();
					} catch (JMSException ex) {
						// A failing sub session is skipped. Its error text is kept for the final
						// exception only for these codes.
						if ( "4008".equals(ex.getErrorCode()) || "4011".equals(ex.getErrorCode())) {
							exceptionMessage = ex.getLocalizedMessage();
							Log.logApi(JMSResources.getMessage("10", "9031", new Object[]{exceptionMessage})); 
						}
						continue;
					}

					messageConsumers = s.getMessageConsumers();
					WmMessageConsumerImpl[] consumers= new WmMessageConsumerImpl[messageConsumers.size()];
					consumers= messageConsumers.toArray(consumers);
					for( int i=0; i< consumers.length; i++) {
						try {
							if (preAck)
								consumers[i].preAckClientList();
							// Success needs at least one sub session that acknowledged and has a
							// consumer. With none, the call fails with the last kept error text.
							status = true;
						} catch (JMSException ex) {
							if ("4008".equals(ex.getErrorCode()) || "4011".equals(ex.getErrorCode())) {
								exceptionMessage = ex.getLocalizedMessage();
								Log.logApi(JMSResources.getMessage("10", "9031", new Object[]{exceptionMessage}));
							}
						}
					}
				} 
				if (! status) {
					throw new JMSException(JMSResources.getMessage("10", "9032", new Object[]{exceptionMessage}));
				}
				return;
			}   
		}
		finally	
		{
			_lockManager.releaseObjectReadLock(this);
		}   
	}

	/**
	 * Invokes unsubscribe on all sub sessions.
	 *
	 * @param name - subscriber name
	 * @throws JMSException the JMS exception
	 */
	@Override
	public void unsubscribe(String name) throws JMSException {
		unsubscribe(name, false);   
	}

	/**
	 * @param name - subscriber name
	 * @param offlineMode - offline mode / not
	 * @throws JMSException the JMS exception
	 */
	@Override
	public void unsubscribe(String name, boolean offlineMode) throws JMSException {
		try
		{
			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			boolean status = false;
			String exceptionMessage = null;
			if( _logApi)
			{
				Log.logApi("---> WmClusterSession.unsubscribe(): name=" + name );
			}

			if( name == null)
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2212", "null" ));
			}
			WmSessionImpl session = null;
			Iterator<WmSessionImpl> sessionList = getSubSessions().iterator();
			// Unsubscribes on every broker. The call succeeds if any one broker does, and
			// otherwise fails with the last error.
			while ( sessionList.hasNext() ) {
				try {
					session = sessionList.next();
					session.unsubscribe(name, offlineMode);
					status = true;
				}  catch ( JMSException ex ) {
					exceptionMessage = ex.getLocalizedMessage();
					Log.logApi( JMSResources.getMessage("10", "9029", new Object[]{name, brokerName, ex.getLocalizedMessage()} )) ;
				}
			}
			if (! status) {
				throw new JMSException(JMSResources.getMessage("10", "9030", new Object[]{name, exceptionMessage}));
			}

			if( _logApi)
			{
				Log.logApi("<--- WmClusterSession.unsubscribe()");
			}
		}
		finally
		{
			_lockManager.releaseObjectWriteLock(this, 0);
		}
	}

	/**
	 * Creates the durable subscriber.
	 *
	 * @param topic the topic
	 * @param name the name
	 * @return the topic subscriber
	 * @throws JMSException the JMS exception
	 */
	@Override
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
	throws JMSException
	{
		return createDurableSubscriber ( topic, name, null, false );
	}

	/* (non-Javadoc) checks that the joint session is not closed
	 */
	@Override
	public void checkState() throws JMSException{
		// Only the joint session's own closed flag is checked, not the sub sessions'.
		if(_closed){
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1205"));
		}
	}

	/**
	 * Creates the receiver.
	 *
	 * @param queue the queue
	 * @return the queue receiver
	 * @throws JMSException the JMS exception
	 */
	@Override
	public QueueReceiver createReceiver(Queue queue) throws JMSException{
		return (QueueReceiver) createConsumer(queue, null, false);
	}

	/**
	 * Creates the receiver.
	 *
	 * @param queue the queue
	 * @param messageSelector the message selector
	 * @return the queue receiver
	 * @throws JMSException the JMS exception
	 */
	@Override
	public QueueReceiver createReceiver(Queue queue, String messageSelector)
	throws JMSException {
		return (QueueReceiver) createConsumer(queue, messageSelector, false);
	}

	/**
	 * Creates the browser.
	 *
	 * @param queue the queue
	 * @return the queue browser
	 * @throws JMSException the JMS exception
	 */
	@Override
	public QueueBrowser createBrowser(Queue queue) throws JMSException{
		return createBrowser(queue,null);
	}

	/**
	 * Check create durable consumer.
	 *
	 * @param destination the destination
	 * @throws JMSException the JMS exception
	 */
	@Override
	protected void checkCreateDurableConsumer(Destination destination)
	throws JMSException
	{
		if ( destination == null )
		{
			throw new InvalidDestinationException ( JMSResources.getMessage ( "10", "2213" ) );
		}
		else if( ! ( destination instanceof WmDestinationImpl ) )
		{
			throw new InvalidDestinationException ( JMSResources.getMessage ( "10", "2214", destination.getClass().getName() ) );
		}

		WmDestinationImpl wmdestination = ( WmDestinationImpl ) destination;

		if ( wmdestination.getName() == null )
		{
			throw new InvalidDestinationException ( JMSResources.getMessage ( "10", "2213" ) );
		}

		if ( wmdestination instanceof WmTemporaryDestination )
		{
			throw new InvalidDestinationException ( JMSResources.getMessage ( "10", "2216", wmdestination.getName() ) );
		}

		if ( _connection.getClientID() == null )
		{
			throw new JMSException ( JMSResources.getMessage ( "10", "1202" ) );
		}
	}

	/**
	 * Creates the consumer.
	 *
	 * @param destination the destination
	 * @return the message consumer
	 * @throws JMSException the JMS exception
	 */
	@Override
	public MessageConsumer createConsumer(Destination destination) throws JMSException{
		return createConsumer(destination, null, false);
	}

	/**
	 * Creates the consumer.
	 *
	 * @param destination the destination
	 * @param messageSelector the message selector
	 * @return the message consumer
	 * @throws JMSException the JMS exception
	 */
	@Override
	public MessageConsumer createConsumer(Destination destination, String messageSelector)
	throws JMSException{
		return createConsumer(destination, messageSelector, false);
	}

	/**
	 * Creates the subscriber.
	 *
	 * @param topic the topic
	 * @return the topic subscriber
	 * @throws JMSException the JMS exception
	 */
	@Override
	public TopicSubscriber createSubscriber(Topic topic) 
	throws JMSException {
		return (TopicSubscriber)createConsumer(topic, null, false);
	}

	/**
	 * Creates the subscriber.
	 *
	 * @param topic the topic
	 * @param messageSelector the message selector
	 * @param nolocal the nolocal
	 * @return the topic subscriber
	 * @throws JMSException the JMS exception
	 */
	@Override
	public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean nolocal) 
	throws JMSException {
		return (TopicSubscriber)createConsumer(topic, messageSelector, nolocal);
	}

	/* (non-Javadoc) no diff from session.getTransacted
	 */
	@Override
	public boolean getTransacted() throws JMSException{
		checkState();
		return _transacted;
	}

	/**
	 * Checks if is XA.
	 *
	 * @return true, if is XA
	 * @throws JMSException the JMS exception
	 */
	public boolean isXA() throws JMSException{
		checkState();
		return _isXA;
	}

	/* (non-Javadoc) super call
	 * @see com.talrero.jms.impl.WmSessionImpl#addMessageConsumer(com.talrero.jms.impl.WmMessageConsumerImpl)
	 */
	@Override
	public void addMessageConsumer(WmMessageConsumerImpl messageConsumer) {
		super.addMessageConsumer(messageConsumer);
	} 

	/**
	 * Adds the session subscriber message consumer.
	 *
	 * @param messageConsumer the message consumer
	 */
	@Override
	public void addSessionSubscriberMessageConsumer(WmMessageConsumer messageConsumer) {
		super.addSessionSubscriberMessageConsumer(messageConsumer);
	}    

	/**
	 * Sets the message listener.
	 *
	 * @param listener the new message listener
	 * @throws JMSException the JMS exception
	 */
	@Override
	public void setMessageListener(javax.jms.MessageListener listener) 
	throws JMSException {
		checkState();

		// The session must not have any existing consumers when a listener is
		// established.
		if ((listener != null) && getSubSessions().get(0).getMessageConsumers().size() > 0)
		{
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1209"));
		} 
		_messageListener = listener;

		// Every sub session gets the same listener.
		Vector<WmSessionImpl> subsessions = getSubSessions();
		Iterator<WmSessionImpl> subsessionsIter = subsessions.iterator();
		while (subsessionsIter.hasNext()) {
			WmSessionImpl subSession = subsessionsIter.next();
			subSession.setMessageListener(listener);
		}

		if( _logApi)
		{
			Log.logApi("---> WmClusterSession.setMessageListener(): listener=" + ( listener != null ? listener.getClass().getName() : "null"));
		}    
	}

	/**
	 * Dispatches the queued messages to the message listener, marking the
	 * sub session of each message's broker as the one holding the current message.
	 */
	@Override
	public void run() { 
		try {
			checkState();
			if( _messageListener == null )
			{
				throw new JMSException(JMSResources.getMessage("10", "1218"));
			}

			while (!_messageQueue.isEmpty())
			{
				try
				{  
					_lockManager.takeObjectWriteLock(this, 0);
					// Under the write lock, this takes the next message and marks only the sub
					// session of its broker as holding it, clearing the others. This lets commit
					// and rollback find the broker of the current message.
					if((_currentAsyncMessage = _messageQueue.remove()) != null)
					{     
						String underlyingBrokerURL = ((WmSessionImpl)_currentAsyncMessage.getConsumer().getSession()).getConnection().getBroker();
						for(WmSessionImpl session: subSessions) {
							if(session.getBrokerName().equals(underlyingBrokerURL)) {
								// For an XA session with an Xid, the message's transaction is
								// bound to that Xid and timeout. These three error codes are
								// tolerated; any other ends dispatch.
								if(this instanceof XAResource) {
									if (_xid != null) {
											try {
												_currentAsyncMessage.getConsumer().setTransactionID(_xid,_currentAsyncMessage.getTransactionID());
											    _currentAsyncMessage.getConsumer().setTransactionTimeout(_currentAsyncMessage.getTransactionID(),_transactionTimeout);
											} catch ( JMSException ex ) {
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
								}
								session.setCurrentAsynMessage(_currentAsyncMessage);
							} else {
							  session.setCurrentAsynMessage(null);
							}
						}
					}
				}
				finally
				{
					_lockManager.releaseObjectWriteLock(this, 0);
				}
				// The listener runs after the write lock is released.
				if(_currentAsyncMessage != null) {
					_messageListener.onMessage(_currentAsyncMessage);
				}

			}
		}
		catch( JMSException ex )
		{
			Log.error("Session.run() exception", ex);
			if( ex.getLinkedException() != null )
			{
				Log.error("Session.run() linked exception", ex.getLinkedException());
			}
			// run() can't throw checked exceptions, so the failure is rethrown unchecked.
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Gets the message listener.
	 *
	 * @return the message listener
	 * @throws JMSException the JMS exception
	 */
	@Override
	public MessageListener getMessageListener() throws JMSException {
		checkState();
		return _messageListener;
	}

	/**
	 * Creates the queue.
	 *
	 * @param queueName the queue name
	 * @return the queue
	 * @throws JMSException the JMS exception
	 */
	@Override
	public Queue createQueue(String queueName) throws JMSException{
		checkState();
		Queue queue = null;
		if (queueName == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		if (_logApi) {
			Log.logApi("---> ClusterSession.createQueue(): queueName=" + queueName);
		}
		WmSessionImpl session = null;
		// The queue is created on every sub session. The last one is returned, or null if there
		// are none.
		Iterator<WmSessionImpl> sessionList = getSubSessions().iterator();
		while (sessionList.hasNext()) {
			session = sessionList.next();
			queue = session.createQueue(queueName); 
		}        

		if (_logApi) {
			Log.logApi("<--- WmClusterSession.createQueue()");
		}
		
		return queue;
	}

	/**
	 * Creates the topic.
	 *
	 * @param topicName the topic name
	 * @return the topic
	 * @throws JMSException the JMS exception
	 */
	@Override
	public Topic createTopic(String topicName) throws JMSException{
		checkState();
		Topic topic = null;
		if (topicName == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		if (_logApi) {
			Log.logApi("---> ClusterSession.createTopic(): topicName=" + topicName);
		}
		
		WmSessionImpl session = null;
		// The topic is created on every sub session. The last one is returned, or null if there
		// are none.
		Iterator<WmSessionImpl> sessionList = getSubSessions().iterator();
		while (sessionList.hasNext()) {
			session = sessionList.next();
			topic = session.createTopic(topicName); 
		}

		if (_logApi) {
			Log.logApi("<--- ClusterSession.createTopic()");
		}
		
		return topic;
	}

	/**
	 * Gets the broker session if active.
	 *
	 * @param brokerURL the broker url
	 * @return the broker session if active
	 */
	public WmSessionImpl getBrokerSessionIfActive(String brokerURL){
		// Returns null when the broker is not in the active cluster list or has no sub session.
		if(conn.getBrokerCluster().contains(brokerURL)){
			return map.get(brokerURL);
		}
		return null;
	}

	/**
	 * Adds the message to queue.
	 *
	 * @param message the message
	 */
	@Override
	public void addMessageToQueue(WmMessageImpl message) {
		_messageQueue.add(message);
	}  

	/**
	 * Adds the to sub sessions.
	 *
	 * @param session the session
	 */
	public void addToSubSessions(WmSessionImpl session) {
		subSessions.add( session);
	}

	/**
	 * Log active cluster sessions.
	 */
	public void logActiveClusterSessions() {
		Log.info("---> Cluster broker Sessions active");
		StringBuffer sessionBrokers = new StringBuffer();
		WmSessionImpl session = null;
		Iterator<WmSessionImpl> sessionList = getSubSessions().iterator();
		while (sessionList.hasNext()) {
			session = sessionList.next();
			try {
				sessionBrokers.append((session.getBrokerName()));
			} catch (JMSException e) {
				e.printStackTrace();
			}
			sessionBrokers.append(" , ");
		}

		Log.info(" :  "+sessionBrokers.toString());
	}
}
