/*
 * Spreads one JMS session across several cluster connections, each with its own child cluster
 * session, and makes them behave as a single session. The constructor creates one child per
 * connection, records it in map under the connection's cluster id and in subSessions, and gives
 * every child the same message queue, so run() drains messages from all brokers in one place.
 * Publishing goes to one of three targets: one child picked by the connection's rotation, an
 * explicit broker named in the JMS_WMClusterNodes property, or several children at once on the
 * multi-send path. A transacted session pins its first choice in currentFactoryURL and
 * currentBrokerURL until commit or rollback. Commit and rollback fan out to the broker-level
 * sessions under the children, then reset that pin through clearOnTransactionComplete.
 */
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmDestination;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmSession;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTemporaryQueueImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterMessageConsumerImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionQueueImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionSubscriber;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.transaction.xa.XAResource;

/**
 * WmCompositeClusterSessionImpl, implements the WmClusterSession.
 * 
 */
public class WmCompositeClusterSessionImpl extends WmClusterSessionImpl {
	/**
	 * Map key of the child cluster session a transacted session stays on for the whole
	 * transaction. It is set on the first publish of a transaction and reused until
	 * clearOnTransactionComplete nulls it. getActiveSubSessions also reads it, so the publishing
	 * broker session is prepared and committed along with the consumers' sessions.
	 */
	protected String currentFactoryURL = null;
	
	/**
	 * One unbounded queue for the whole composite session. It is wrapped by _messageQueue and then
	 * assigned to every child in createClusterSession, so deliveries from any broker land here and
	 * run() drains them in arrival order.
	 */
	LinkedBlockingQueue<WmMessageImpl> sharedQueue = null;
	
	/**
	 * A non-transacted session must pass validAcknowledgeMode, otherwise construction fails with
	 * the rejected mode in the message. For a transacted session the mode is not checked.
	 */
	protected WmCompositeClusterSessionImpl(WmCompositeClusterConnectionImpl connection, boolean transacted, boolean isXA, int acknowledgeMode) throws JMSException {
		super(connection);

		if(!transacted && !validAcknowledgeMode(acknowledgeMode))
			throw new JMSException(JMSResources.getMessage("10", "1219", String.valueOf(acknowledgeMode)));

		// conn and _connection refer to the same composite connection. Later code casts conn to
		// WmCompositeClusterConnectionImpl for cluster rotation and to reach the connection
		// status.
		conn = connection;
		_connection = connection;
		_transacted = transacted;
		_isXA = isXA;
		_acknowledgeMode = acknowledgeMode;

		_logApi = Log.isApiLoggable();
		random = new Random(149);

		// The policy is copied once here. The publish methods read the factory's policy again on
		// every call, so routing follows the factory and not this copy.
		policy = connection.getConnectionFactory().getClusterPolicy();
		subSessions = new Vector<WmSessionImpl>();
		map = new HashMap<String, WmSessionImpl>();
		
		//create same sharedQueue for all subsessions
		this.sharedQueue = new LinkedBlockingQueue<WmMessageImpl>();
		
		//set sharedQueue to all subSessionQueue
		this._messageQueue = new WmClusterSessionQueueImpl(this.sharedQueue, this.sharedReadWriteLock);

		JMSException jmse = null;
		// The shared queue must exist before this loop, because each createClusterSession call
		// hands _messageQueue to the new child. The first child that fails is reported to the
		// connection's exception listener and rethrown, which ends construction.
		Iterator<WmConnectionImpl> connList = connection.getConnectionList();
		while (connList.hasNext()) {
			try {

				WmClusterConnectionImpl conn = (WmClusterConnectionImpl) connList.next();
				createClusterSession(conn);
			} catch (JMSException e) {

				_connection.invokeExceptionListener(e);
				jmse = e;
				throw jmse;
			}
		}

		// A session created on a connection that is already started is started right away, so it
		// begins delivering without a separate start call.
		if (_connection.isStarted())
			start();
	}


	/**
	 * A null connection is logged and returns null, with nothing added to map or subSessions.
	 */
	public WmSession createClusterSession(WmClusterConnectionImpl conn) throws JMSException {
		if(null == conn) {
			if(_logApi)
				Log.logApi("---> WmCompositeClusterSession.createClusterSession for cluster connection ...connection is null");
			return null;
		}
		if(_logApi)
			Log.logApi("---> WmCompositeClusterSession.createClusterSession for cluster connection with active brokers" + conn.getBrokerCluster());
		
 		// The child session takes this session's transacted flag and acknowledge mode. The cast
 		// requires the child connection to return a WmClusterSessionImpl.
 		WmClusterSessionImpl clusterSession = (WmClusterSessionImpl) conn.createSession(_transacted, _acknowledgeMode);
 		
 		//assign shared SessionQueue to subSession
 		clusterSession.setMessageQueue(this._messageQueue);

 		// The key is the cluster connection id, which the publish paths look up with URLs from
 		// getNextClusterToPublish and the active composite list. A second session for the same id
 		// replaces the map entry, while subSessions keeps both.
 		map.put(conn.getClusterConnectionId(), clusterSession);
		subSessions.add(clusterSession);
		
		if(_logApi) {
			Log.logApi("---> WmCompositeClusterSession.createClusterSession ");
			logActiveClusterSessions();
		}
		return clusterSession;
	}

	/**
	 * Brings a connection that joins after construction up to the same state as the existing
	 * children. The child session has to be created first, and only then are the existing
	 * consumers, temporary queues and temporary topics replayed onto it.
	 */
	public void addClusterSession(WmClusterConnectionImpl conn) throws JMSException {
		if(_logApi)
			Log.logApi("---> WmCompositeClusterSession.addClusterSession() ");
		WmSession clusterSession = createClusterSession(conn);
		addClusterSessionConsumers(clusterSession);
		addTemporaryQueue(clusterSession);
		addTemporaryTopic(clusterSession);
	}

	/**
	 * Flattens two levels into one list: every broker-level session of every child cluster
	 * session, in subSessions order. The Vector is new, so adding to or removing from it leaves
	 * subSessions unchanged.
	 */
	public Vector<WmSessionImpl> getBrokerSessions() {
		Vector<WmSessionImpl> brokerSessions = new Vector<WmSessionImpl>();
		Iterator<WmSessionImpl> sessions = subSessions.iterator();
		while (sessions.hasNext()) {
			WmClusterSessionImpl clusterSession = (WmClusterSessionImpl) sessions.next();
			brokerSessions.addAll(clusterSession.getSubSessions());
		}
		return brokerSessions;
	}
	
	/**
	 * Puts the message straight onto the shared queue, the same one run() drains.
	 */
	public void addMessageToQueue(WmMessageImpl message) {
		this._messageQueue.add(message);
	}
	
	/**
	 * Publish a message to the specified delivery mode and deliver modes.
	 * 
	 * @param message The <CODE>WmMessage</CODE> to send.
	 * @param deliveryMode The delivery mode to use.
	 * @param deliver Indicates whether the message must be delivered to its
	 * destination or stored in transactional storage for later delivery.
	 * @exception JMSException If unable to send message due to internal error.
	 */
	
	public void publish(WmMessageImpl message, int deliveryMode, boolean deliver) throws JMSException {
		// Routing is checked in a fixed order: the factory's policy-override flag first, then
		// policy value 5 (the multi-send path), and only then normal single-cluster publishing.
		if (_logApi)
			Log.logApi("---> Composite Cluster Session.publish(): deliveryMode=" + deliveryMode + ", sequenceNo=" + message.getSequenceNumber() + "\"");
		
		checkState();
		
		WmConnectionFactoryImpl factory = conn.getConnectionFactory();
		if(factory.getClusterPolicyOverride()) {
			publishClusterPolicyOverride(new WmMessageImpl[]{message}, deliveryMode, deliver) ;
		}
		else if(conn.getConnectionFactory().getClusterPolicy() == 5)	{
			//Publish using MultiSend BestEffort Policy
			multiSendBestEffort(new WmMessageImpl[] { message}, deliveryMode, deliver);
		} else {
			// Transacted: the first publish of a transaction picks a cluster and stores it in
			// currentFactoryURL, and every later publish reuses it until the transaction
			// completes. Non-transacted: each call asks the connection for the next cluster, so
			// three publishes may go to three different clusters.
			String factoryURL = currentFactoryURL ;
			if(_transacted) {
				if(currentFactoryURL == null) {
					currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
					factoryURL = currentFactoryURL;
				}
			}
			else {
				factoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish() ;
			}
			// When the connection returns no cluster, nothing is published and no exception is
			// raised.
			if(factoryURL != null)
				pubishToFactory(new WmMessageImpl[] { message}, deliveryMode, deliver, factoryURL);
		}	
	}

	/**
	 * Chooses a broker either from the JMS_WMClusterNodes property of the first message or from
	 * rotation. The property is split on "/", so "b1/b2" gives two broker URLs, while an absent or
	 * empty value leaves overridenBrokers null.
	 */
	public void publishClusterPolicyOverride(WmMessageImpl[] messages, int deliveryMode, boolean deliver) throws JMSException {

		String brokerURL=null;
		String wmClusterNodes=null;
		String []overridenBrokers=null;
		WmClusterSessionImpl clusterSession=null;
		WmConnectionFactoryImpl factory = conn.getConnectionFactory();			

		// If reading the property throws, the error is dropped and the property is treated as
		// absent.
		try {
			wmClusterNodes = messages[0].getStringProperty("JMS_WMClusterNodes");
		} catch (JMSException e) {

		}

		if(wmClusterNodes != null && wmClusterNodes.length() >0) {
			overridenBrokers = wmClusterNodes.split("/");
		}

		// The multi-send policy takes the whole list, or null, and has its own count rule, so this
		// method ends here for that policy.
		if(factory.getClusterPolicy() == 5){
			multiSendBEClusterPolicyOverride(messages, deliveryMode, deliver, overridenBrokers);
			return ;
		}
		if(overridenBrokers != null){
			// Every other policy accepts exactly one named broker. A list like "b1/b2" fails with
			// the policy name in the message.
			if(overridenBrokers.length > 1){
				throw new JMSException(JMSResources.getMessage("10", "9041", new Object[] {factory.getClusterPolicyName()}));
			}
			brokerURL = overridenBrokers[0];
			/*
 			* Exception is thrown when the expected broker is down.
 			*/
			if(getTransacted()){
				if(currentBrokerURL == null)     {
					currentBrokerURL = overridenBrokers[0];
				}
				brokerURL = currentBrokerURL;
			} else {
				brokerURL = overridenBrokers[0];
			}


			// Scans the active composite factories in list order for a child with a live session
			// on that broker. The first match gets the message, with the property rewritten to the
			// broker actually used, and the method returns.
			for (String childFactoryURL: conn.getConnectionStatus().getActiveCompositeCFs()) {
				clusterSession = (WmClusterSessionImpl) map.get(childFactoryURL);
				if (clusterSession != null ){
					if(clusterSession.getBrokerSessionIfActive(brokerURL) !=null) {
						messages[0].setStringProperty("JMS_WMClusterNodes", brokerURL);
						clusterSession.publishToWorker(messages, deliveryMode, deliver, brokerURL, true, false);
						return ;
					}			
				} 
			}
			// No active child holds a session on the requested broker, so the error reports the
			// property value the caller asked for.
			throw new JMSException(JMSResources.getMessage("10", "9042", new Object[] {messages[0].getStringProperty("JMS_WMClusterNodes")}));
		}

		String factoryURL = currentFactoryURL ;
		brokerURL = currentBrokerURL;
		// The condition reduces to "not transacted, or no cluster pinned yet". Only then are a new
		// cluster and that cluster's next broker chosen; otherwise the pinned pair from
		// currentFactoryURL and currentBrokerURL is reused.
		if(!_transacted || (_transacted && currentFactoryURL == null)){
			factoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
			WmClusterConnectionImpl childConn = ((WmCompositeClusterConnectionImpl)conn).getConnection(factoryURL);
			brokerURL = childConn.getNextBrokerToPublish();
		}
		// The first transacted publish pins both the cluster and the broker, so the rest of the
		// transaction targets the same broker.
		if (_transacted && currentFactoryURL == null) { 
			currentFactoryURL = factoryURL;
			currentBrokerURL = brokerURL;
		}	
		// A null broker means nothing is published and no exception is raised.
		if(brokerURL != null)
			pubishToPolicyOverridenFactory(messages, deliveryMode, deliver, factoryURL, brokerURL);	
	}


	/**
	 * Multi-send with explicit brokers, or with brokers picked from several children. Transacted
	 * sessions are rejected before anything is sent.
	 */
	public void multiSendBEClusterPolicyOverride(WmMessageImpl[] messages, int deliveryMode, boolean deliver, String []overridenBrokers) throws JMSException {

		WmConnectionFactoryImpl factory = conn.getConnectionFactory();			
		if(factory.getClusterPolicy() == 5
			&& getTransacted()){
			throw new JMSException(JMSResources.getMessage("10", "9004"));
		}

		// Every message in the batch shares one UUID, unlike multiSendBestEffort, which gives each
		// message its own. Pre-acknowledgement is reset to null and becomes "tentative" only after
		// the first successful send.
		String uuid = UUID.randomUUID().toString();
 		for(WmMessageImpl oneMessage : messages ) {
	 	   	oneMessage.setUUID(uuid);
	 	   	oneMessage.setPreAcknowledgement(null);
 		}
 		boolean publishStatus=false;


		int multiSendCount = factory.getMultiSendCount();
		String brokerURL=null;
		WmClusterSessionImpl clusterSession=null;
		if(overridenBrokers != null) {
			// The named brokers must match the multi-send count exactly: a count of 2 with
			// "b1/b2/b3" is rejected.
			if(overridenBrokers.length != multiSendCount) {
				throw new JMSException(JMSResources.getMessage("10", "9041", new Object[] {factory.getClusterPolicyName()}));
			}
			// Each named broker is offered to every active child that has a live session on it.
			// publishStatus is passed through each call, so it turns true on the first success and
			// stays true.
			for(int j=0;j<overridenBrokers.length;j++) {
				brokerURL= overridenBrokers[j];
				for (String childFactoryURL1: conn.getConnectionStatus().getActiveCompositeCFs()) {
					clusterSession = (WmClusterSessionImpl) map.get(childFactoryURL1);
					if ( null != clusterSession && clusterSession.getBrokerSessionIfActive(brokerURL) !=null)
						publishStatus = multiSendBEInternalClusterPolicyOverride( messages,  deliveryMode,  deliver,  publishStatus, false, brokerURL, clusterSession);
				}	
			}
		}
		else{
			// Without a named list, getMSBEFactories selects the children, and each child supplies
			// the brokers it would publish to next. The combined list feeds the node property, and
			// the per-child map drives the actual sends.
			WmClusterSessionImpl msbeSessions[];
			msbeSessions = getMSBEFactories(multiSendCount);
			Map <WmSession, List <String>> clusterSessionBrokerMap = new HashMap<WmSession, List <String>> ();
			List <String> brokerURLs = new ArrayList<String>();
			List <String> sessionBrokerURLs = null;
			for(int i = 0; i < msbeSessions.length; i++) {
				clusterSession = msbeSessions[i];
				sessionBrokerURLs = clusterSession.getNextBrokerToPublish();
				brokerURLs.addAll(sessionBrokerURLs);
				clusterSessionBrokerMap.put(clusterSession, sessionBrokerURLs);
			}
			publishStatus = publishToMultiSendBEBroker(messages, deliveryMode, deliver, brokerURLs, clusterSessionBrokerMap);
			// If no broker accepted the messages, a second round uses each child's remaining
			// brokers, with the list and the map rebuilt from scratch.
			if(!publishStatus) {
				brokerURLs.clear();
				clusterSessionBrokerMap.clear();
				for(int i = 0; i < msbeSessions.length; i++) {
					clusterSession = msbeSessions[i];
					sessionBrokerURLs = clusterSession.getRemainingBrokersToPublish();
					brokerURLs.addAll(sessionBrokerURLs);
					clusterSessionBrokerMap.put(clusterSession, sessionBrokerURLs);
				}
				publishStatus = publishToMultiSendBEBroker(messages, deliveryMode, deliver, brokerURLs, clusterSessionBrokerMap);	
			}
		}
		// When no send succeeded, the error lists every JMS message id followed by a comma, for
		// example "ID:a,ID:b,".
		if(!publishStatus) {
			StringBuffer jmsMessageIDs = new StringBuffer("");
	 		for(WmMessageImpl oneMessage : messages ) {
	 			jmsMessageIDs.append(oneMessage.getJMSMessageID());
	 			jmsMessageIDs.append(",");
	 		}
			throw new JMSException(JMSResources.getMessage("10", "9016", new Object[] {jmsMessageIDs.toString()}));
		}
 	}

 	/**
 	 * Joins all chosen brokers with "/" into JMS_WMClusterNodes on the first message, so [b1, b2,
 	 * b3] becomes "b1/b2/b3". It then publishes to each broker of each child. The children are
 	 * taken in HashMap key order, which is unspecified.
 	 */
 	private boolean publishToMultiSendBEBroker(WmMessageImpl[] messages, int deliveryMode, boolean deliver, List <String> brokerURLs, Map<WmSession, List<String>> clusterSessionBrokerMap) throws JMSException {
 		//Constructing WM_CLUSTER_NODES property from the brokerURLs obtained.
		StringBuffer clusterNodes = new StringBuffer();
		for(String currBrokerURL: brokerURLs) {
			if(clusterNodes.length() > 0) {
				clusterNodes.append("/");
			}
			clusterNodes.append(currBrokerURL);
		}
		messages[0].setStringProperty("JMS_WMClusterNodes", clusterNodes.toString());
		
		List <String> sessionBrokerURLs = null;
		boolean publishStatus = false;
		WmClusterSessionImpl clusterSession = null;
		for (Iterator clusterSessions = clusterSessionBrokerMap.keySet().iterator(); clusterSessions.hasNext();) {
			clusterSession = (WmClusterSessionImpl)clusterSessions.next();
			sessionBrokerURLs = clusterSessionBrokerMap.get(clusterSession);
			for(String currBrokerURL: sessionBrokerURLs ) {
				publishStatus = multiSendBEInternalClusterPolicyOverride( messages,  deliveryMode,  deliver,  publishStatus, false, currBrokerURL, clusterSession);
				int urlIndex = 0;
				// While nothing has succeeded yet, a failure drops the head of the node list and
				// appends the failed broker: with "b1/b2", a failure on b1 gives "b2/b1". A list
				// with no "/" is left as it is, and after the first success the property no longer
				// changes.
				if(!publishStatus &&
						(urlIndex = clusterNodes.indexOf("/")) != -1) {
					clusterNodes.delete(0, urlIndex + 1);
					clusterNodes.append("/");
					clusterNodes.append(currBrokerURL);
					messages[0].setStringProperty("JMS_WMClusterNodes", clusterNodes.toString());
				}
			}
		}
		// The result is true if any send in the loop succeeded, because a true status is carried
		// forward through every later call.
		return publishStatus;
 	}

	/**
	 * Publish messages to the specified delivery mode and deliver modes.
	 * 
	 * @param message The <CODE>WmMessage</CODE> to send.
	 * @param deliveryMode The delivery mode to use.
	 * @param deliver Indicates whether the messages must be delivered to their
	 * destinations or stored in transactional storage for later delivery.
	 * @exception JMSException If unable to send messages due to internal error.
	 */
	
	public void publish(WmMessageImpl[] messages, int deliveryMode, boolean deliver) throws JMSException {
		// Same routing as the single-message publish. When API logging is on, the sequence numbers
		// are joined with commas for the log line, and a null array logs an empty list.
		checkState();
		
		if (_logApi) {
			StringBuffer seqNo = new StringBuffer("") ;
			if(messages != null) {
				for(int j =0 ; j < messages.length; j++) {
					seqNo.append(messages[j].getSequenceNumber());
					seqNo.append(",") ;
				}
			}
			
			Log.logApi("---> Composite Cluster Session.publish(): deliveryMode=" + deliveryMode + ", sequenceNo=" + seqNo + "\"");
		}


		WmConnectionFactoryImpl factory = conn.getConnectionFactory();			
		if(factory.getClusterPolicyOverride()) {
			publishClusterPolicyOverride(messages, deliveryMode, deliver) ;
		}

		//Publish using MultiSend BestEffort Policy
		else if(conn.getConnectionFactory().getClusterPolicy() == 5)	{
			multiSendBestEffort(messages, deliveryMode, deliver);
		} else {

			// Same pinning rule as the single-message publish: one cluster per transaction, a
			// fresh rotation choice per call otherwise.
			String factoryURL = currentFactoryURL ;
			if(_transacted) {
				if(currentFactoryURL == null) {
					currentFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
					factoryURL = currentFactoryURL;
				}
			}
			else {
				factoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
			}
			if(factoryURL != null)
				pubishToFactory(messages ,deliveryMode, deliver, factoryURL );
		}
		
	}

	/**
	 * Publishes to the child stored under factoryURL. A transacted session makes exactly one
	 * attempt, so a failure goes straight to the caller. A non-transacted session fails over to
	 * other clusters, making at most as many attempts as there are active composite factories.
	 */
	private void pubishToFactory(WmMessageImpl[] messages, int deliveryMode, boolean deliver ,String factoryURL ) throws JMSException {
		WmClusterSessionImpl s =(WmClusterSessionImpl)map.get(factoryURL); 
		if(_transacted) {

			try {		
				// A single-element array uses the single-message publish overload of the child.
				if(messages.length ==1)
					s.publish(messages[0], deliveryMode , deliver) ;
				else
					s.publish(messages, deliveryMode , deliver) ;

				// Records the broker the child actually used, so getActiveSubSessions can add that
				// broker session to the commit or rollback.
				currentBrokerURL = s.getCurrentBrokerURL();
			}
			catch(JMSException e) {
				throw e ;
			}
		} else {
			// With N active factories the loop tries up to N times. With N = 3: A fails, B fails,
			// C fails, and the third failure is thrown. With N = 0 the loop never runs, and
			// nothing is published or thrown.
			int activeSessionCount = conn.getConnectionStatus().getActiveCompositeCFs().size();
			boolean publishStatus = false ;
			JMSException jmse =null ;
			int publishAttempts = 0 ;
			while(publishAttempts < activeSessionCount && !publishStatus) {
				try {
					publishAttempts ++ ;
					if(messages.length ==1)
						s.publish(messages[0], deliveryMode, deliver) ;
					else
						s.publish(messages, deliveryMode, deliver) ;
					publishStatus = true ;
				}
				catch(JMSException e) {
					jmse = e ;
					if(_logApi)
						Log.logApi("Composite Cluster publish failure. publish attempts:" + publishAttempts);
					// The last allowed attempt rethrows its own failure instead of picking another
					// cluster.
					if(publishAttempts == activeSessionCount)
						throw jmse;
					//get the next cluster factory URL and try again
					String newFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
					int tries = 0 ;
					// Asks the rotation again, up to 10 more times, for a URL different from the
					// one passed in. If all of them match, the next attempt goes back to the same
					// cluster.
					while (newFactoryURL.equals( factoryURL) && tries++ < 10) {
						newFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish() ;
						if(_logApi)
							Log.logApi("Tries:"+tries+" brokerFactoryURL:"+factoryURL+" newBrokerUrl:" +newFactoryURL);
					} 	
					if(_logApi)
						Log.logApi("Policy:"+conn.getConnectionFactory().getClusterPolicy()+" FactoryUrl:" + factoryURL + " newFactoryURL:"+newFactoryURL);
					s =(WmClusterSessionImpl)map.get(newFactoryURL);	
				}
			}
		}

		if(_logApi)
			Log.logApi("<---Composite Cluster Session.publish()");
	}

	/**
	 * Same retry shape as pubishToFactory, but each attempt sends to an explicit broker through
	 * publishToWorker. The broker is written into JMS_WMClusterNodes before each send, so the
	 * property always names the broker being tried.
	 */
	private void pubishToPolicyOverridenFactory(WmMessageImpl[] messages, int deliveryMode, boolean deliver, String factoryURL, String brokerURL) throws JMSException {

		WmClusterSessionImpl clusterSession = (WmClusterSessionImpl)map.get(factoryURL); 
		if(_transacted) {
			try {		
				messages[0].setStringProperty("JMS_WMClusterNodes", brokerURL);
				clusterSession.publishToWorker(messages, deliveryMode, deliver, brokerURL, true, true);	
				// Only after a successful transacted send does the child record this broker as
				// current, which getActiveSubSessions later reads.
				clusterSession.setCurrentBrokerURL(brokerURL);		
			}
			catch(JMSException e) {		
				throw e ;
			}
		} else {
			int activeSessionCount = conn.getConnectionStatus().getActiveCompositeCFs().size();
			boolean publishStatus = false ;
			JMSException jmse =null ;
			int publishAttempts = 0 ;
			while(publishAttempts < activeSessionCount && !publishStatus) {
				try {
					publishAttempts ++ ;
					messages[0].setStringProperty("JMS_WMClusterNodes", brokerURL);
					clusterSession.publishToWorker(messages, deliveryMode, deliver, brokerURL, true, true);
					publishStatus = true ;
				}
				catch(JMSException e) {
					jmse = e ;
					if(_logApi)
						Log.logApi("Composite Cluster publish failure. publish attempts:" + publishAttempts);
					if(publishAttempts == activeSessionCount)
						throw jmse;
					//get the next cluster factory URL and try again
					String newFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish();
					int tries = 0 ;
					while (newFactoryURL.equals( factoryURL) && tries++ < 10) {
						newFactoryURL = ((WmCompositeClusterConnectionImpl)conn).getNextClusterToPublish() ;
						if(_logApi)
							Log.logApi("Tries:"+tries+" brokerFactoryURL:"+factoryURL+" newBrokerUrl:" +newFactoryURL);
					} 	
					if(_logApi)
						Log.logApi("Policy:"+conn.getConnectionFactory().getClusterPolicy()+" FactoryUrl:" + factoryURL + " newFactoryURL:"+newFactoryURL);
					// On failover both the cluster and the broker change: the new cluster's next
					// broker replaces the one that failed.
					clusterSession = (WmClusterSessionImpl)map.get(newFactoryURL);
					WmClusterConnectionImpl childConn = ((WmCompositeClusterConnectionImpl)conn).getConnection(newFactoryURL);
					brokerURL = childConn.getNextBrokerToPublish();
				}
			}
		}
		if(_logApi)
			Log.logApi("<---Composite Cluster Session.publish()");

	}


	/**
	 * Sized once, when the class loads, to the processor count reported at that time.
	 */
	private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors(); // 1 thread per core
	private ThreadPoolExecutor executor ;


	/**
	 * Picks the children for one multi-send round from the active composite factories. An empty
	 * active list gives an empty array. A count of zero or less, or a count at or above the number
	 * of active factories, selects every active child in list order. Otherwise the choice rotates
	 * through a seeder array, starting at an index kept on the connection.
	 */
	private WmClusterSessionImpl []getMSBEFactories(int multiSendCount) {
		CopyOnWriteArrayList<String> compositeCFs = conn.getConnectionStatus().getActiveCompositeCFs();
		int size = compositeCFs.size() ;
		if(size <= 0) 
			return new  WmClusterSessionImpl[0] ;
		WmClusterSessionImpl factories[] = null ;
		if( multiSendCount <= 0) {
			factories = new  WmClusterSessionImpl[size] ;
		} else {
			factories = new  WmClusterSessionImpl[Math.min(multiSendCount , size)] ;
		}

		if(multiSendCount > 0  &&  size > multiSendCount )   {
			int multisendBEBrSeeder[] = conn.getMultiSendBESeeder();
			// A missing seeder, or one whose length no longer matches the active count, is rebuilt
			// for the current size.
			if(multisendBEBrSeeder == null || multisendBEBrSeeder.length != size) {
				multisendBEBrSeeder = initMultiSendBestEffortSeeder(size);
			}

			int multisendBEBrIndex = conn.getMultiSendBEIndex();
			for(int i=0 ;i < multiSendCount ; i++) {
				// The index wraps to 0, and the final value is saved on the connection, so calls
				// alternate. With 4 factories and a count of 2, one call takes seeder[0] and
				// seeder[1], and the next takes seeder[2] and seeder[3].
				if(multisendBEBrIndex >= multisendBEBrSeeder.length)
					multisendBEBrIndex =0 ;
				String key = compositeCFs.get(multisendBEBrSeeder[multisendBEBrIndex++]);
				if(key  !=null) {
					WmSessionImpl session = map.get(key);
					// A slot with no usable cluster session is filled by the next seeder entry:
					// the loop counter steps back, so the slot is tried again.
					if(session !=null && session instanceof WmClusterSessionImpl ) {
						factories[i] = (WmClusterSessionImpl)session ;
					} else // no usable session for this factory, retry this slot with the next seeder entry
					{ i-- ;}
				}
				else {
					i-- ;
				}
			}
			conn.setMultiSendBEIndex(multisendBEBrIndex);
			// In the rotating branch, selectPrimaryWithRotation runs only when the active count
			// divides evenly by the multi-send count, for example 4 and 2 but not 5 and 2.
			if(size % multiSendCount == 0) {
				selectPrimaryWithRotation(factories);
			}
			return factories ;
		}
		//if multiSendCount <= 0 OR  Number of Composite CFs <= Multisend value
		int i =0 ;
		// Fallback for a non-positive count or too few factories: every active child goes in, in
		// list order.
		for(String cfURL : compositeCFs) {
			factories[i++] = (WmClusterSessionImpl) (map.get(cfURL));
		}
		//Set the primary Worker broker for the selected factories.
		selectPrimaryWithRotation(factories);
		return factories ;

	}




	/**
	 * Picks up to multiSendCount further children, continuing the seeder rotation from the index
	 * getMSBEFactories saved. It stops early if the index wraps back to where it started. The
	 * result is empty when the count covers all active factories, and the saved index is not
	 * advanced here.
	 */
	private List<WmClusterSessionImpl> getMSBEFactoriesFromRemaining(int multiSendCount) {
		List<WmClusterSessionImpl> workers = new ArrayList<WmClusterSessionImpl> ();
		CopyOnWriteArrayList<String> compositeCFs = conn.getConnectionStatus().getActiveCompositeCFs();
		if(multiSendCount >= compositeCFs.size())
			return workers ;
		int multisendBEBrIndex = conn.getMultiSendBEIndex();
		int multisendBEBrSeeder[] = conn.getMultiSendBESeeder();
		int index = multisendBEBrIndex ;
		for(int i =0 ;i < multiSendCount; i++) {
			if(index >= multisendBEBrSeeder.length)
				index  =0 ;
			workers.add ((WmClusterSessionImpl) map.get(compositeCFs.get(multisendBEBrSeeder[index++])));
			if(index == multisendBEBrIndex )
				break;
		}
		return workers;		
	}
	/**
	 * Wraps one child publish as a Callable that hands back the JMSException instead of throwing
	 * it, and returns null on success. The failure log line is written whether or not API logging
	 * is enabled.
	 */
	class CallablePublisher implements Callable< Exception > {
		
		private WmClusterSessionImpl factory ;
		private WmMessageImpl[] messages;
		private int deliveryMode;
		private boolean deliver;
		
		public CallablePublisher(WmClusterSessionImpl factory, 
								WmMessageImpl[] messages, 
								int deliveryMode, final boolean deliver) {
			
			this.factory =factory ;
			this.messages = messages;
			this.deliveryMode = deliveryMode;
			this.deliver = deliver;	
		}
		
		public Exception call () throws Exception {
			Exception e =null;
			try {
				if(messages.length ==1)
					factory.publish(messages[0], deliveryMode, deliver) ;
				else
					factory.publish(messages, deliveryMode, deliver)  ;
			}
			catch ( final JMSException e1) {
				e = e1 ;
				String url = getCFConnectionURL(factory);
				Log.logApi("<--- Exception during Cluster Connection.multiSend() from Connection Factory :"+ url + " :" + e1.getLocalizedMessage());
			}
			return e ;
		}	
	}
	
	/**
	 * Best-effort multi-send: the same messages are published in turn to each selected child. A
	 * failure on one child is logged and skipped. Only when every child fails is an error thrown.
	 */
	private void multiSendBestEffort(WmMessageImpl[] messages, int deliveryMode, boolean deliver) throws JMSException {

		WmConnectionFactoryImpl factory = conn.getConnectionFactory();			
		if(factory.getClusterPolicy() == 5
			&& getTransacted()){
			throw new JMSException(JMSResources.getMessage("10", "9004"));
		}

		boolean publishStatus = false;
		// Each message gets its own UUID here. Pre-acknowledgement is cleared first, so
		// "tentative" is set only if some send succeeds.
		for(WmMessageImpl oneMessage : messages ) {
 	   		String uuid = UUID.randomUUID().toString();
	 	   	oneMessage.setUUID(uuid);
	 	   	oneMessage.setPreAcknowledgement(null);
 		}


		int multiSendCount = factory.getMultiSendCount();
		WmClusterSessionImpl factories[] = getMSBEFactories(multiSendCount);

		// The pool is created once, on the first multi-send call, and kept in the field
		// afterwards. It has a fixed size and an unbounded work queue.
		if(executor == null)
			executor = new ThreadPoolExecutor (THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
			
		for(int idx = 0 ;idx<factories.length; idx++ ) {
			
			publishStatus = multiSendBestEffortPublishInternal( messages,  deliveryMode,  deliver,  publishStatus, factories[idx]);
		}
		// Only when none of the first selection succeeded, and the count is positive, are the
		// remaining children from the seeder rotation tried.
		if(!publishStatus && multiSendCount > 0 ) {
			List<WmClusterSessionImpl> remaining = getMSBEFactoriesFromRemaining(multiSendCount);
			for(WmClusterSessionImpl clusterSession : remaining) {
				publishStatus = multiSendBestEffortPublishInternal( messages,  deliveryMode,  deliver,  publishStatus, clusterSession);
			}
		}
	
		if(!publishStatus) {
			StringBuffer jmsMessageIDs = new StringBuffer("");
	 		for(WmMessageImpl oneMessage : messages ) {
	 			jmsMessageIDs.append(oneMessage.getJMSMessageID());
	 			jmsMessageIDs.append(",");
	 		}
			throw new JMSException(JMSResources.getMessage("10", "9016", new Object[] {jmsMessageIDs.toString()}));
		}

	}

	/**
	 * Sends to one child and returns the running success flag. A true input stays true even if
	 * this send fails. The first success sets every message to "tentative" pre-acknowledgement.
	 * Example: A fails (false), B succeeds (true, messages tentative), then C sends with the flag
	 * already true. Any exception is caught and logged only when API logging is on.
	 */
	private boolean multiSendBestEffortPublishInternal(	WmMessageImpl[] messages, 
													int deliveryMode, 
													boolean deliver, 
													boolean publishStatus, 
													WmClusterSessionImpl cf) {
		try {
			if(publishStatus) {
				if(messages.length ==1)
					cf.publish(messages[0], deliveryMode, deliver) ;
				else
					cf.publish(messages, deliveryMode, deliver)  ;
			}
			else {		
				if(messages.length == 1)
					cf.publish(messages[0], deliveryMode, deliver) ;
				else
					cf.publish(messages, deliveryMode, deliver) ;
				publishStatus = true;
				for(WmMessageImpl oneMessage : messages ) {
	 	   			oneMessage.setPreAcknowledgement("tentative");
 				}
			}
		}
		catch ( final Exception jmse) {
			if(_logApi) {
				String url = getCFConnectionURL(cf);
				Log.logApi("<--- Exception during Cluster Connection.multiSend() from Connection Factory :"+ url + " :" + jmse.getLocalizedMessage());
			}
		}
		
		return publishStatus;
	}



	/**
	 * Same running-flag rule as multiSendBestEffortPublishInternal, but the send goes to the named
	 * broker through publishToWorker. fallBackToPolicy is passed through unchanged.
	 */
	private boolean multiSendBEInternalClusterPolicyOverride(	WmMessageImpl[] messages, 
		int deliveryMode, 
		boolean deliver, 
		boolean publishStatus,
		boolean fallBackToPolicy,
		String brokerURL,
		WmClusterSessionImpl cf) {
		try {


			if(publishStatus) {
				cf.publishToWorker(messages, deliveryMode, deliver, brokerURL, true, fallBackToPolicy);
			}
			else {		
				cf.publishToWorker(messages, deliveryMode, deliver, brokerURL, true, fallBackToPolicy);
				publishStatus = true;
				for(WmMessageImpl oneMessage : messages ) {
	 	   			oneMessage.setPreAcknowledgement("tentative");
	 			}
			}
		}

		catch ( final Exception jmse) {
			if(_logApi) {
				String url = getCFConnectionURL(cf);
				Log.logApi("<--- Exception during Cluster Connection.multiSend() from Connection Factory :"+ url + " :" + jmse.getLocalizedMessage());
			}
		}
		return publishStatus;
	}
	
	
	/**
	 * Reverse lookup of a child's map key, used only for log lines. containsValue matches with
	 * equals, while the scan matches by identity, and the result is null when nothing matches.
	 */
	private String getCFConnectionURL ( WmClusterSessionImpl cf) {
		String url = null ;
		if(map.containsValue(cf) ) {
			Iterator<Map.Entry<String, WmSessionImpl>> iterator= map.entrySet().iterator();
			for(; iterator.hasNext();) {
				Map.Entry<String, WmSessionImpl> entry = iterator.next() ;
				if(entry.getValue() == cf) {
					url = entry.getKey() ;
					break ;
				}
			}
		}
		
		return url ;	
	}

	/**
	 * Close the existing Cluster Sessions.
	 *
	 * @exception JMSException if close fails due to internal error.
	 */
	
	public void close() throws JMSException {
		// Consumers and producers are closed and their collections cleared before super.close, all
		// under the write lock. The finally releases the lock even if a close step throws.
		try  {
			_lockManager.takeObjectWriteLock(this, 0) ;
			if(_logApi)
				Log.logApi("--->Composite Cluster Session.close()");

			closeMessageConsumers();

			closeMessageProducers();

			_messageConsumers.clear();
			_messageProducers.clear();
			_sessionSubscriberMessageConsumers.clear();

			super.close();

			if(_logApi)
				Log.logApi("<--- Composite Cluster Session.close()");
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);	
		}

	}

	public void removeMessageConsumer(WmMessageConsumerImpl messageConsumer) {
		super.removeMessageConsumer(messageConsumer);
	}

	/**
	 * Create a message consumer. If the specified destination is a queue, then
	 * a queue receiver is created and returned. If the specified destination
	 * is a topic, then a topic subscriber is created and returned.
	 *
	 * @param destination A <CODE>javax.jms.Destination</CODE> instance.
	 * @param messageSelector An SQL selector.
	 * @param noLocal Passed on to the topic subscriber.
	 * @return The MessageConsumer instance.
	 * @exception JMSException If policies are not satisfied.
	 * @exception InvalidDestinationException If the destination is neither a
	 * queue nor a topic.
	 */
	
	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		// Queues get a composite queue receiver. Topics with shared state and ordering value 2 get
		// a WmClusterSessionSubscriber, and all other topics get a composite topic subscriber. Any
		// other destination type fails with its class name. The new consumer joins
		// _messageConsumers, which addClusterSessionConsumers and the transaction methods walk
		// later.
		MessageConsumer consumer = null;
		try  {

			_lockManager.takeObjectWriteLock(this, 0) ;
			checkState();
			checkCreateConsumer(destination);
			if(_logApi)
				Log.logApi("---> Composite ClusterSession.createConsumer(): destination=" + destination + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);


			if(destination instanceof WmQueueImpl) {
				consumer = new WmCompositeQueueReceiverImpl(this, (WmQueueImpl)destination, messageSelector);
			}
			else if(destination instanceof WmTopicImpl) {
				if(((WmTopicImpl)destination).getSharedState() && ((WmTopicImpl)destination).getSharedStateOrdering() == 2) {
					consumer = new WmClusterSessionSubscriber(this,  (WmTopicImpl)destination, null, messageSelector, noLocal);
				}
				else {
					consumer = new WmCompositeTopicSubscriberImpl(this,  (WmTopicImpl)destination, null, messageSelector, noLocal);
				}	
			}
			else {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
			}

			if(_logApi)
				Log.logApi("<---Composite ClusterSession.createConsumer()");

			_messageConsumers.add((WmMessageConsumerImpl)consumer);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}

		return consumer;
	}

	/**
	 * Dispatch all of the asynchronous messages received by the client.
	 *
	 * @exception RuntimeException If any <CODE>JMSException</CODE> occurs while
	 *    operations are performed in run().
	 */
	public void run() {

		// Drains the shared queue while it is not empty, after checking that a listener is set;
		// without one the error is rethrown as a RuntimeException. Each message is taken under the
		// write lock and bound to the broker session that delivered it. The lock is released
		// before onMessage is called. Any JMSException is logged, with its linked exception if
		// present, and rethrown as a RuntimeException carrying only the message text.
		try {
			checkState();
			if (_messageListener == null) {
				throw new JMSException(JMSResources.getMessage("10", "1218"));
			}

			while (!_messageQueue.isEmpty()) {
				try {
					_lockManager.takeObjectWriteLock(this, 0);

					if((_currentAsyncMessage = _messageQueue.remove()) != null) {

						// XA binding happens only when this object is also an XAResource and a
						// transaction id is set. The consumer is then tied to that transaction and
						// given the session's timeout.
						boolean isXA = (this instanceof XAResource);
						if (isXA && _xid!=null) {
							try {

								_currentAsyncMessage.getConsumer().setTransactionID(_xid, _currentAsyncMessage.getTransactionID());
								_currentAsyncMessage.getConsumer().setTransactionTimeout(_currentAsyncMessage.getTransactionID(), _transactionTimeout);
							} catch(JMSException ex) {

								// The three listed error codes are ignored, so the message is
								// still delivered. Any other code stops the drain.
								String code = ex.getErrorCode();
								//ignore these transaction association error codes
								switch (code) {
									case "4245":
									case "4244":
									case "4246":
										break;
									default:
										throw ex;

								}
							}
						}

						// The broker of the consumer's session decides which broker session owns
						// the message. Only the session whose broker name matches gets it as its
						// current async message, and every other broker session is cleared. commit
						// and rollback rely on this to pick the broker whose consumer transaction
						// must be ended.
						String underlyingBrokerURL = ((WmSessionImpl)_currentAsyncMessage.getConsumer().getSession()).getConnection().getBroker();

						for(WmSessionImpl session : subSessions ) {
							if(session instanceof WmClusterSessionImpl) {
								Vector<WmSessionImpl> wmSessionsFromChild = ((WmClusterSessionImpl)session).getSubSessions();

								for(WmSessionImpl sessionFromChild : wmSessionsFromChild) {
									if(sessionFromChild.getBrokerName().equals(underlyingBrokerURL)) {
										sessionFromChild.setCurrentAsynMessage(_currentAsyncMessage);
									} else {
										sessionFromChild.setCurrentAsynMessage(null);
									}
								}	
							}
						}
					}
				}
				finally {
					_lockManager.releaseObjectWriteLock(this, 0);
				}						

				// A message removed as null is skipped, and the loop continues while the queue
				// still has entries.
				if(_currentAsyncMessage != null) {
					_messageListener.onMessage(_currentAsyncMessage);
				}	
			}	
		} catch (JMSException ex) {
			Log.error("Session.run() exception", ex);
			if (ex.getLinkedException()!=null)
				Log.error("Session.run() linked exception", ex.getLinkedException());				
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Create a durable subscriber to a topic. This is used to create a durable
	 * subscription, which allows messages to continue to be placed in a queue
	 * even if the subscriber client is disconnected.
	 *
	 * @param topic A topic to subscribe to.
	 * @param name A unique identifier for the durable subscription.
	 * @param messageSelector An SQL selector.
	 * @param noLocal Passed on to the topic subscriber.
	 * @return The subscriber instance.
	 * @exception JMSException If topic is invalid.
	 */
	
	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {

		// Chooses the subscriber type by the same shared-state rule as createConsumer. Topics that
		// are not WmTopicImpl are rejected. The exit log sits in the finally, so it is written
		// even when creation fails.
		TopicSubscriber subscriber = null;

		try  {

			_lockManager.takeObjectWriteLock(this, 0) ;
			checkState();
			checkCreateDurableConsumer(topic);
			if(_logApi)
				Log.logApi("---> Composite ClusterSession.createDurableSubscriber(): topic=" + topic + ", name=" + name + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);

			if(topic instanceof WmTopicImpl) {
				if(((WmTopicImpl)topic).getSharedState() && ((WmTopicImpl)topic).getSharedStateOrdering() == 2)
					subscriber = new WmClusterSessionSubscriber(this, (WmTopicImpl)topic, name, messageSelector, noLocal);
				else
					subscriber = new WmCompositeTopicSubscriberImpl (this,  (WmTopicImpl)topic, name, messageSelector, noLocal) ;
			}
			else {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", topic.getClass().getName()));
			}        

			_messageConsumers.add((WmMessageConsumerImpl)subscriber);
		}  
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if(_logApi)
				Log.logApi("<--- Composite ClusterSession.createDurableSubscriber(): topic=" + topic + ", name=" + name + ", messageSelector=\"" + messageSelector + "\"" + ", noLocal=" + noLocal);
		}

		return subscriber;
	}

	protected void addClusterSessionConsumers(WmSession childClusterSession) throws JMSException {

		// The new child receives a consumer for every existing composite consumer, while the
		// consumer list is locked against changes. Every entry must be a
		// WmCompositeMessageConsumerImpl.
		synchronized(_messageConsumers) {
			Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
			while (enumeration.hasMoreElements()) {
				WmCompositeMessageConsumerImpl compositeConsumer = (WmCompositeMessageConsumerImpl)(enumeration.nextElement());
				compositeConsumer.addConsumer(childClusterSession);
			}
		}
	}


	/**
	 * For each temporary queue the connection holds, a queue with the same name is created on the
	 * new child and attached to the composite temporary queue.
	 */
	protected TemporaryQueue addTemporaryQueue(WmSession childClusterSession) throws JMSException {
		WmDestination destination = null;
		checkState();
		if(_logApi)
			Log.logApi("---> Composite Cluster Session.addTemporaryQueue(): ");

		JMSException jmsex = null;
		boolean throwJMSEx = true;
		Enumeration enumeration = _connection.getTemporaryDestinations().elements();
		while(enumeration.hasMoreElements()) {

			destination = (WmDestination)enumeration.nextElement();
			if (destination != null) {
				String eventType = destination.getEventType();

				TemporaryQueue tq = null;
				try {
					if(eventType.equals("JMS::Temporary::Queue")) {

						tq = ((WmClusterSessionImpl)childClusterSession).createTemporaryQueue(destination.getName());

						((WmTemporaryQueueImpl)destination).addTemporaryQueue((WmTemporaryQueueImpl)tq);
						throwJMSEx = false;
					}				
				}
				catch(JMSException e) {

					if(_logApi)
						Log.logApi("<--- Composite Cluster Session.addTemporaryQueue() : Could not add the Temporary desination. Exception:"+e.getMessage());
					jmsex = e;
				}
			}
		}

		// One success cancels the error. The last failure is thrown only if no queue was added and
		// at least one attempt failed, so one success and one failure raise nothing.
		if(throwJMSEx && jmsex != null)	
			throw jmsex;

		if(_logApi)
			Log.logApi("<--- Cluster Session.createTemporaryQueue()");

		// Returns the last destination enumerated if it is a temporary queue, otherwise null.
		return (destination instanceof TemporaryQueue) ? (TemporaryQueue)destination : null;
	}

	protected TemporaryQueue addTemporaryTopic(WmSession childClusterSession) throws JMSException {
		WmDestination destination = null;
		checkState();
		if(_logApi)
			Log.logApi("--->Composite Cluster Session.addTemporaryTopic: ");

		Enumeration enumeration = _connection.getTemporaryDestinations().elements();
		while(enumeration.hasMoreElements()) {
			destination = (WmDestination)enumeration.nextElement();
			if (destination != null) {
				String eventType = destination.getEventType();
				// Each temporary topic on the connection triggers a no-argument
				// createTemporaryTopic on the child, and the result is not kept. Failures
				// propagate at once.
				if(eventType.equals("JMS::Temporary::Topic")) {
					((WmClusterSessionImpl)childClusterSession).createTemporaryTopic();
				}				
			}
		}    

		if(_logApi)
			Log.logApi("<--- Composite Cluster Session.addTemporaryTopic()");

		return (destination instanceof TemporaryQueue) ? (TemporaryQueue)destination : null;
	}

	/**
	 * Return the class name of this WmCompositeClusterSession followed by its
	 * sub-sessions.
	 *
	 * @return The string form of this WmCompositeClusterSession.
	 */
	public String toString() {
		// Writes the class name, then each child's own string form inside brackets, with no
		// separator between children.
		StringBuffer buf = new StringBuffer(getClass().getName());
		buf.append('[');

		Iterator<WmSessionImpl> sessions = subSessions.iterator();
		while (sessions.hasNext()) {
			WmSessionImpl s = sessions.next();
			buf.append(s.toString());
		}
		buf.append(']');
		return buf.toString();
	}

	/**
	 * Acknowledges all messages consumed by the session by acknowledging them
	 * on every cluster sub-session.
	 *
	 * @param preAck If true, uses preAck mode.
	 *
	 * @see #recover()
	 *
	 * @exception JMSException If the JMS connection fails to acknowledge
	 * message(s) due to some internal error.
	 *
	 */

	public void sessionAcknowledge(boolean preAck) throws JMSException {

		// Under the read lock, each child acknowledges with the same preAck flag. The first
		// exception stops the rest.
		try  {

			_lockManager.takeObjectReadLock(this) ;
			checkState();

			if(_logApi)
				Log.logApi("---> Composite Cluster Session.close()");

			Iterator<WmSessionImpl> sessions = subSessions.iterator();
			while (sessions.hasNext()) {
				WmClusterSessionImpl s = (WmClusterSessionImpl) sessions.next();
				s.sessionAcknowledge(preAck);
			}
			if(_logApi)
				Log.logApi("<--- Composite Clustser Session.close()");

		}
		finally {
			_lockManager.releaseObjectReadLock(this) ;			
		}
	}
	/**
	 * Create a temporary queue on every cluster sub-session.
	 *
	 * @return A newly created temporary queue.
	 * @exception JMSException If the temporary queue cannot be created.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {

		// The composite queue is named from the client id and registered on the connection before
		// the children create their queues. A child added later through addClusterSession
		// therefore finds it among the temporary destinations. Each child then creates a queue of
		// the same name, which is attached to the composite one.
		Destination destination = null;

		try {

			_lockManager.takeObjectWriteLock(this, 0) ;
			checkState();
			//get the temporary queue Name
			String clientID = _connection.getClientID();

			String queueName =  getTemporaryQueueName(clientID);
			//create the destination
			destination = WmDestinationImpl.createDestination(queueName);
			//set connection
			((WmTemporaryQueueImpl)destination).setConnection(_connection);
			//add temporary destination to the connection

			_connection.addTemporaryDestination((WmDestinationImpl)destination);

			if(_logApi)
				Log.logApi("---> Composite Cluster Session.createTemporaryQueue(): " + queueName);

			Iterator<WmSessionImpl>  ses = subSessions.iterator();
			while(ses.hasNext()) {
				WmTemporaryQueueImpl tq = (WmTemporaryQueueImpl)ses.next().createTemporaryQueue(queueName);
				((WmTemporaryQueueImpl)destination).addTemporaryQueue(tq);
			}
			if(_logApi)
				Log.logApi("<--- Composite Cluster Session.createTemporaryQueue()");
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}

		return (TemporaryQueue)destination;
	}

	/**
	 * Create a temporary topic on every cluster sub-session.
	 *
	 * @return A newly created TemporaryTopic.
	 * @exception JMSException If the temporary topic cannot be created.
	 */
	public TemporaryTopic createTemporaryTopic() throws JMSException {

		Destination destination = null;

		try {

			_lockManager.takeObjectWriteLock(this, 0) ;
			checkState();
			//get the temporary topic Name
			String clientID = _connection.getClientID();
			String topicname =  getTemporaryTopicName(clientID);
			//create the destination
			destination = WmDestinationImpl.createDestination(topicname);
			// When no destination is created, nothing is registered and null is returned.
			if(destination !=null) {
				//add temporary destination to the connection
				_connection.addTemporaryDestination((WmDestinationImpl)destination);

				if(_logApi)
					Log.logApi("---> Composite Cluster Session.createTemporaryTopic(): " + topicname);

				Iterator<WmSessionImpl>  ses = subSessions.iterator();
				while(ses.hasNext()) {
					((WmClusterSessionImpl)ses.next()).createTemporaryTopic(destination);
				}
			}

			if(_logApi)
				Log.logApi("<--- Composite Cluster Session.createTemporaryTopic()");

		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}

		return (TemporaryTopic) destination;
	}

	/**
	 * Commit all consumer and broker activity for all associated sessions.
	 * This is only valid for transacted sessions. This method works for
	 * sessions operating synchronously or asynchronously.
	 */
	public void commit() throws JMSException {

		// Allowed only on transacted sessions. Without a listener, the active broker sessions are
		// all prepared first and only then committed, for example prepare A, prepare B, commit A,
		// commit B. A failure in either loop propagates and skips clearOnTransactionComplete, so
		// the pins survive. Broker sessions with no activity are committed afterwards, with their
		// errors ignored.
		try {
			_lockManager.takeObjectWriteLock(this, 0) ;
			checkState();
			if (_logApi)
				Log.logApi("---> Composite Cluster Session.commit()");
			if (!getTransacted())
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1206"));
			if (_messageListener == null) {
				Set<WmSessionImpl> clusterSessions = getActiveSubSessions();
				Set<WmSessionImpl> rollbackClusterSessions =getInActiveSubSessions(clusterSessions);
				
				Iterator<WmSessionImpl> sessions = clusterSessions.iterator();
				while (sessions.hasNext()) { 	//Preparing Transaction for all Subsessions
					WmSessionImpl s = sessions.next();
					s.prepare(s.get_transactionID(), true);
				}
				sessions = clusterSessions.iterator();
				while (sessions.hasNext()) {	//Committing Transaction for all Subsessions
					WmSessionImpl s = sessions.next();
					s.commit();
				}
				//Committing Subsessions where there are no active consumers, ignoring failures.
				sessions = rollbackClusterSessions.iterator();
				while (sessions.hasNext()) {
					WmSessionImpl s = sessions.next();
					try
					{
						s.commit();
					} catch (Exception ignore){}

				}
			} else {
				// With a listener, the broker session that delivered the current async message
				// commits the consumer's transaction and then the session. Every other broker
				// session commits with errors ignored. When there is no current async message,
				// every broker session takes the error-ignoring path.
				WmConnectionImpl activeConnection = (_currentAsyncMessage == null ? null: (WmConnectionImpl)((WmSessionImpl)_currentAsyncMessage.getConsumer().getSession()).getConnection());
				Iterator<WmSessionImpl> sessionsIter = subSessions.iterator(); //Commiting Transaction for the MessageConsumer and followed by the session.
				while(sessionsIter.hasNext()) {
					WmSessionImpl subSession = sessionsIter.next();
					if(subSession instanceof WmClusterSessionImpl) {
						Vector<WmSessionImpl> clusterSubSessions = ((WmClusterSessionImpl)subSession).getSubSessions();
						Iterator<WmSessionImpl> clustersessions = clusterSubSessions.iterator();
						while (clustersessions.hasNext()) {
							WmSessionImpl clusterSubsession = clustersessions.next();
							/*
							 * Commit the consumer transaction for the active broker Connection
							 */
							if(activeConnection != null && ((WmConnectionImpl)clusterSubsession.getConnection()).getBrokerName().equals(
									activeConnection.getBrokerName())) {
								_currentAsyncMessage.getConsumer().commit(_currentAsyncMessage.getTransactionID());
								clusterSubsession.commit(); 
							} else {
								try
								{
									clusterSubsession.commit();
								} catch (Exception ignore){}
							}
						}
					}
				}
			}
			// Reached only after a successful commit: it clears the pinned cluster and broker, the
			// consumers' active sessions and each child's transaction state.
			clearOnTransactionComplete();
			if (_logApi)
				Log.logApi("<--- Composite Cluster Session.commit()");
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}
	}

	/**
	 * Rollback all consumer and broker activity for all associated sessions.
	 * This is only valid for transacted sessions. This method works for
	 * sessions operating synchronously or asynchronously.
	 */
	public void rollback() throws JMSException {

		// Mirrors commit: transacted sessions only, and without a listener the active broker
		// sessions are prepared before any of them is rolled back. Inactive broker sessions roll
		// back with errors ignored. With a listener, only the broker that delivered the current
		// async message also rolls back the consumer's transaction.
		try {
			_lockManager.takeObjectWriteLock(this, 0) ;
			checkState();
			if (_logApi)
				Log.logApi("---> Composite Cluster Session.commit()");
			if (!getTransacted())
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1206"));
			if (_messageListener == null) {
				Set<WmSessionImpl> clusterSessions = getActiveSubSessions();
				Set<WmSessionImpl> rollbackClusterSessions =getInActiveSubSessions(clusterSessions);
				Iterator<WmSessionImpl> sessions = clusterSessions.iterator();
				while (sessions.hasNext()) { 	//Preparing Transaction for all Subsessions
					WmSessionImpl s = sessions.next();
					s.prepare(s.get_transactionID(), true);
				}
				//Rolling back the subSessions transactions
				sessions = clusterSessions.iterator();
				while (sessions.hasNext()) {
					WmSessionImpl s = sessions.next();
					s.rollback();
				}
				//Rolling back Subsessions which do not have any active consumers, ignoring failures.
				sessions = rollbackClusterSessions.iterator();
				while (sessions.hasNext()) {
					WmSessionImpl s = sessions.next();
					try
					{
						s.rollback();
					} catch (Exception ignore){}

				}
			} else {

				//Rolling back the MessageConsumer and followed by the session for AsyncConsumers
				WmConnectionImpl activeConnection = (_currentAsyncMessage == null ? null: (WmConnectionImpl)((WmSessionImpl)_currentAsyncMessage.getConsumer().getSession()).getConnection());
				Iterator<WmSessionImpl> sessionsIter = subSessions.iterator();
				while(sessionsIter.hasNext()) {
					WmSessionImpl subSession = sessionsIter.next();
					if(subSession instanceof WmClusterSessionImpl) {
						Vector<WmSessionImpl> clusterSubSessions = ((WmClusterSessionImpl)subSession).getSubSessions();
						Iterator<WmSessionImpl> clustersessions = clusterSubSessions.iterator();
						while (clustersessions.hasNext()) {
							WmSessionImpl clusterSubsession = clustersessions.next();
							/*
							 * Roll back the consumer transaction for the active broker Connection
							 */
							if(activeConnection != null && ((WmConnectionImpl)clusterSubsession.getConnection()).getBrokerName().equals(
									activeConnection.getBrokerName())) {
								_currentAsyncMessage.getConsumer().rollback(_currentAsyncMessage.getTransactionID());
								clusterSubsession.rollback(); 
							} else {
								try
								{									
									clusterSubsession.rollback();
								} catch (Exception ignore){}
							}
						}
					}
				}
			}
			// Reached only when rollback succeeds, resetting the same per-transaction state as
			// commit.
			clearOnTransactionComplete();
			if (_logApi)
				Log.logApi("<--- Composite Cluster Session.commit()");
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}

	}

	/**
	 * The active set is every broker session on which a consumer received messages during the
	 * transaction, plus the broker session the pinned cluster published through. A HashSet
	 * collapses duplicates. Each consumer must be a WmClusterMessageConsumerImpl.
	 */
	protected Set<WmSessionImpl> getActiveSubSessions() {
		Set<WmSessionImpl> clusterSessions = new HashSet<WmSessionImpl>(); 
		Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
		while(enumeration.hasMoreElements()){
			WmClusterMessageConsumerImpl consumer = (WmClusterMessageConsumerImpl)enumeration.nextElement();
			clusterSessions.addAll(consumer.getActiveConsumerSessions());
		}

		if(currentFactoryURL != null) {
			WmClusterSessionImpl clusterSession = (WmClusterSessionImpl)map.get(currentFactoryURL);
			if(clusterSession !=null ) {
				clusterSessions.add(clusterSession.getBrokerSessionIfActive(clusterSession.getCurrentBrokerURL()));
			}
		}

		return clusterSessions;
	}


	/**
	 * Every broker session of every child, minus the active set. These are the sessions commit and
	 * rollback finish with errors ignored.
	 */
	protected Set<WmSessionImpl> getInActiveSubSessions(Set<WmSessionImpl> activeSubSessions) {
		Vector<WmSessionImpl> brokerSessions = new Vector<WmSessionImpl>();
		Iterator<WmSessionImpl> sessions = subSessions.iterator();
		while (sessions.hasNext()) {
			WmClusterSessionImpl clusterSession = (WmClusterSessionImpl) sessions.next();
			brokerSessions.addAll(clusterSession.getSubSessions());
		}
		Set<WmSessionImpl> rollbackClusterSessions = new HashSet<WmSessionImpl> (brokerSessions);
		rollbackClusterSessions.removeAll(activeSubSessions);
		return rollbackClusterSessions;
	}

	/**
	 * Resets both pins, each consumer's active-session record and each child's own transaction
	 * state. It walks map values, not subSessions.
	 */
	public void clearOnTransactionComplete() {
		currentFactoryURL = null;  
		currentBrokerURL = null;
		Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
		while(enumeration.hasMoreElements()){
			WmClusterMessageConsumerImpl consumer = (WmClusterMessageConsumerImpl)enumeration.nextElement();
			consumer.clearActiveConsumerSessions();
		}
		//clear Child Sessions 
		Iterator<WmSessionImpl> iter = map.values().iterator();
		while(iter.hasNext()) {
			((WmClusterSessionImpl)iter.next()).clearOnTransactionComplete();
		}
	}
	
	/**
	 * Non-transacted sessions only. Under the read lock, each child recovers in turn, and the
	 * first failure stops the rest.
	 */
	public void recover() throws JMSException {
		
		try {
			_lockManager.takeObjectReadLock(this) ;
			checkState();
			if(_logApi)
				Log.logApi("---> Composite Cluster Session.recover() ");
			if (getTransacted())
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1207"));
			Iterator<WmSessionImpl> sessions = subSessions.iterator();
			while (sessions.hasNext()) {
				WmSession clusterSession = (WmClusterSessionImpl) sessions.next();
				clusterSession.recover();
			}
		}
		finally {
			_lockManager.releaseObjectReadLock(this) ;
		}
	}
	
	/**
	 * Logs a header at info level regardless of the API logging flag, then lets each child log its
	 * own active sessions.
	 */
	public void logActiveClusterSessions() {
		Log.info("---> Composite Active Cluster Sessions ");
		WmClusterSessionImpl session = null;
		Iterator<WmSessionImpl> sessionList = getSubSessions().iterator();
		while(sessionList.hasNext()) {
			session = (WmClusterSessionImpl)sessionList.next();
			session.logActiveClusterSessions();
		}
		
	}
	

}
