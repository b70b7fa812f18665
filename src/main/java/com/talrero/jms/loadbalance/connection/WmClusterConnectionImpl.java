/*
 * Presents several broker connections as one JMS connection. The constructor may first widen the
 * factory's broker list through discovery, then picks a cluster policy, sets per-broker weights
 * and starts one worker per broker on its own thread, failing unless at least one broker ends up
 * active. Publishing asks the policy for an index into the active-broker list held by the shared
 * connection status. Lifecycle calls (start, stop, client ID, listeners, ping, close) fan out to
 * the worker of each listed broker under the inherited lock manager. A daemon sweeper, started by
 * start, retries inactive brokers every 15 seconds and pings active ones on every fourth pass,
 * while an optional 1PC transaction log is opened by the constructor, written through synchronized
 * methods and shut by close.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmConnectionStatus;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;
import com.talrero.jms.loadbalance.policy.WmClusterJNDIPolicyManager;
import com.talrero.jms.loadbalance.policy.WmClusterPolicy;
import com.talrero.jms.log.Log;
import com.talrero.jms.notification.WmNotificationListener;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.JmsUtil;
import com.talrero.jms.util.SSLInfo;
import com.talrero.jms.util.WeightedRoundRobin;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

/**
 * Implementation of the generic cluster Connection interfaces.
 */
public class WmClusterConnectionImpl extends WmConnectionImpl implements WmClusterTrackable
{
  //Indicate whether connection is a channel in WmClusterConnection class in case of Multichannel connection.
	//If clusterConnection is a channel then parentCompositeClusterConnection refers to parent CompositeClusterConnnectionImpl 
	//otherwise it is null.
	private volatile WmCompositeClusterConnectionImpl parentCompositeClusterConnection = null;
	
	/**
	 * Maps each broker URL to its worker connection. createBrokerConnections replaces the whole
	 * map, and createBrokerConnectionWithException and the sweeper's createWorker add entries.
	 * Lookups return null for brokers that never got a worker.
	 */
	protected ConcurrentHashMap<String, WmConnectionImpl> connections;
	/**
	 * Holds the thread started for each worker, keyed by broker URL; entries are added only in
	 * createBrokerConnectionWithException.
	 */
	private ConcurrentHashMap<String, Thread> connectionThreads;
	/**
	 * Set only through setTracker with a non-null value and cleared by each effective start;
	 * setTrackerCategories does nothing while it is null.
	 */
	private WmClusterTracker tracker;
  /**
   * Chooses the publish broker index in getNextBrokerToPublish; obtained from getPolicy during
   * construction.
   */
  protected WmClusterPolicy policy;
  /**
   * Stays -1 after construction until getNextBrokerToPublish stores the policy's pick; volatile so
   * getCurrentBrokerIndex on another thread reads the latest index without a lock.
   */
  private volatile int currentBroker;
  /**
   * The sweeper task object is kept across start and stop cycles, while _sweeper below is the
   * thread running it, which start replaces only once the previous thread has ended.
   */
  private BrokerStatusSweeper sweeperThread = null;
  private Thread _sweeper = null;
  private CopyOnWriteArrayList<String> _weigthRRBrokers = new CopyOnWriteArrayList<String>();
  /**
   * Weight per broker key. Every broker in the factory list starts at 1, and under cluster policy
   * 3 the factory's weighted list overrides or adds entries, for example a configured weight of 3
   * for one broker.
   */
  private ConcurrentHashMap<String, Integer> weightedMap = new ConcurrentHashMap<String, Integer>();
 /**
  * Set in the finally block of close and tested by checkConnection; volatile so checkConnection,
  * which takes no lock, sees a close made on another thread.
  */
 private volatile boolean _clusterConnectionClosed = false;
 private String clusterConnectionId;
 
 /**
  * Kept here for getNotificationListener and pushed to the workers of active brokers by
  * setNotificationListener.
  */
 private WmNotificationListener _notificationListener;
 /**
  * 1PC transaction log sink: null when no log destination is configured or after close1PCLog,
  * otherwise a buffered file writer or a PrintWriter on standard output.
  */
 private Writer writer = null;
 /**
  * The multi-send index and seeder are read and written only through the synchronized accessors
  * below, which share this object's monitor with the 1PC log methods.
  */
 private int multisendBEBrIndex;
 private int[] multisendBEBrSeeder;
 
  /**
   * Marks this connection as a channel of a composite connection; once set,
   * invokeExceptionListener hands every exception to the parent instead of handling it here.
   */
  public void setParentConnection(WmCompositeClusterConnectionImpl parentConnection)
 	{
 		parentCompositeClusterConnection = parentConnection;
 	}
  

  /**
   * Leaves connections, policy, factory and connection status unset, so a subclass using it must
   * initialise them before any method here that reads them.
   */
  protected WmClusterConnectionImpl() {
	  
  }
  public synchronized int getMultiSendBEIndex() {

	  return multisendBEBrIndex;

	}
  public synchronized void setMultiSendBEIndex(int index) {

      multisendBEBrIndex = index;

    }
   
  /**
   * Returns the stored array itself, so changes a caller makes to its elements are seen by every
   * later caller.
   */
  public synchronized int[] getMultiSendBESeeder() {

	  return multisendBEBrSeeder;

	}
  public synchronized void setMultiSendBESeeder(int[] seeder) { 

      multisendBEBrSeeder = seeder;

    }
   
  
  



  /**
   * Delegates with no access label hint.
   */
  public WmClusterConnectionImpl(WmConnectionFactoryImpl factory, 
                           String username, String password, boolean isXA) throws JMSException
  {
    this(factory, username, password, null, isXA);
  }
  
  
  
  /**
   * Order matters here: the factory's broker list must be final before weights are set and workers
   * started, because initializeWeights and createBrokerConnections both read it. The 1PC log is
   * opened only after at least one broker is active, so a failed construction never opens it.
   */
  public WmClusterConnectionImpl(WmConnectionFactoryImpl factory, 
                           String username, String password, String accessLabelHint, boolean isXA) throws JMSException
  {
    _logApi = Log.isLoggable(6, Log.Level.DEBUG);

    _factory = factory;
    _username = username;
    _password = password;
    _accessLabelHint = accessLabelHint;
    _isXA = isXA;
    // _brokerURLs holds the factory list obtained before the discovery below; the catch block
    // hands it back to the factory if discovery fails.
    _brokerURLs = _factory.getBrokerCluster();
    _clientID = _factory.getClientID();
    connectionStatus = new WmConnectionStatus(this);
    
     // With include-all-brokers on, the configured URLs are used to discover every broker of the
     // named cluster and client group, and the result replaces the factory's list.
     if(_factory.getIncludeAllBrokers()){
      CopyOnWriteArrayList<String> clusterList = _factory.getBrokerCluster();
      if(clusterList!=null && clusterList.size()>0)
      {
        //get the broker(s) that are running in the input list URL's
        try{
            // The identity is the explicit user name or, failing that, the configured one; with
            // neither, the final else branch runs discovery without credentials.
            String dn = (username != null ? username : WmJMSConfig.getUsername()); 
            if(dn!=null){
              //SSL connection, check if the truststore is set or not
              
              SSLInfo sslinfo =new SSLInfo();
              // Each SSL setting prefers the factory's value and falls back to the global
              // configuration only when the factory's is null.
              sslinfo.setSSLKeystore(_factory.getSSLKeystore()!=null ? _factory.getSSLKeystore(): WmJMSConfig.getSSLKeystore());
              sslinfo.setSSLKeystoreType(_factory.getSSLKeystoreType()!=null ? _factory.getSSLKeystoreType(): WmJMSConfig.getSSLKeystoreType());
              sslinfo.setSSLTruststore(_factory.getSSLTruststore()!=null ? _factory.getSSLTruststore(): WmJMSConfig.getSSLTruststore());
              sslinfo.setSSLTruststoreType(_factory.getSSLTruststoreType()!=null ? _factory.getSSLTruststoreType(): WmJMSConfig.getSSLTruststoreType());
              sslinfo.setSSLEncrypted(_factory.getSSLEncrypted());
              
              
              // Chooses the discovery call. An explicit user name with no keystore means password
              // login, with the truststore added when one is set; a keystore, or only a configured
              // user name, sends the identity and password as SSL DN and password. Example: user
              // name given, keystore empty, truststore set gives the truststore variant.
              if(username!=null && (sslinfo.getSSLKeystore()==null || sslinfo.getSSLKeystore().length()==0) ){
                if((sslinfo.getSSLTruststore()!=null) && sslinfo.getSSLTruststore().length()>0){
                  //We have an option: use username/password and truststore to create connection.
                  
                  _factory.setBrokerCluster(JmsUtil.getAllBrokers(_factory.getClusterName(), _factory.getClientGroup(), clusterList, _logApi, username, password,sslinfo.getSSLTruststore(), _factory.getSSLEncrypted()));
                  
                
                }
                else
                {
                  //use username and password to create all connections
                  _factory.setBrokerCluster(JmsUtil.getAllBrokers(_factory.getClusterName(), _factory.getClientGroup(), clusterList, _logApi, username, password));
                  
                }
              }
              else
              {
                sslinfo.setSSLDN(dn);
                sslinfo.setSSLPassword((password!=null ? password : WmJMSConfig.getPassword()));;
                //SSL certificates are provided, use them.
                _factory.setBrokerCluster(JmsUtil.getAllBrokers(_factory.getClusterName(), _factory.getClientGroup(), clusterList, _logApi,sslinfo));
                
              }
            }
            else
             _factory.setBrokerCluster(JmsUtil.getAllBrokers(_factory.getClusterName(), _factory.getClientGroup(), clusterList, _logApi));
           
          }
          catch(JMSException e)
          {

            // Leaves the factory holding the URLs it had before discovery, then rethrows so this
            // constructor fails.
            _factory.setBrokerCluster((String[]) _brokerURLs.toArray(new String[0]));
            Log.error("Error getting the list of all Brokers, using list of Brokers from the Connection Factory. Message: "+e.getLocalizedMessage());
            throw e;
          }
      }
    }

 

    policy = getPolicy();

    // XA connections are refused under cluster policy 5 with error 9026, before any broker
    // connection is opened.
    if(_isXA && factory.getClusterPolicy() == 5)
    {
      throw new JMSException(JMSResources.getMessage("10","9026"),"9026");
    }

    // Weights are set before workers start; createWeightedRRList also runs checkConnection, which
    // passes here because the closed flag starts false.
    createWeightedRRList();
    // A random UUID prefixed with "ID:" identifies this connection.
    _uniqueID = "ID:" + java.util.UUID.randomUUID().toString();
    currentBroker = -1;
    // Each broker in the factory list gets a worker thread; failures come back as "URL - message"
    // strings and do not stop the loop.
    List<String> exceptionsInCreating = createBrokerConnections(_username, _password, _accessLabelHint, _isXA);
    //Check for at least one broker in ACTIVE List, if none is there, throw an exception
    if (connectionStatus.getActiveBrokers().size() == 0)
    {
      //If exceptionsInCreating List contains exceptions, then create a String with all those messages
      StringBuffer failedBrokers = new StringBuffer("");
      
      // Joins the failures with "; ". Two failed brokers give "url1 - msg1; url2 - msg2", which
      // becomes the detail of error 9003.
      for (int i=0; i < exceptionsInCreating.size(); i++)
      {
      	if (i > 0)
      	{
      		failedBrokers.append("; ");
      	}
        failedBrokers.append(exceptionsInCreating.get(i));
      }
      throw new JMSException(JMSResources.getMessage("10","9003", failedBrokers.toString()), "9003");
    }
    
    //open 1PC transaction logging
    open1PCLog();
  }
  
  /**
   * Replaces both maps with new empty ones, so a repeated call forgets earlier workers. Every
   * broker is attempted, and any exception, checked or not, becomes one message entry while the
   * loop goes on; an empty result means every worker was created.
   */
  private List<String> createBrokerConnections(String username, String password, String accessLabelHint, boolean isXA) throws JMSException
  {
    connections = new ConcurrentHashMap<String, WmConnectionImpl>();
    connectionThreads = new ConcurrentHashMap<String, Thread>();
    CopyOnWriteArrayList<String>  initialBrokers = _factory.getBrokerCluster();

    List<String> exceptionMessages = new ArrayList<String>();
    for(Iterator<String> brokerURLs = initialBrokers.iterator(); brokerURLs.hasNext(); )
    {
      String brokerURL = brokerURLs.next();
      try
      {
        createBrokerConnectionWithException(username, password, accessLabelHint, brokerURL, isXA);
      }
      catch(Exception e)
      {
        exceptionMessages.add(brokerURL + " - " + e.getLocalizedMessage());
      }
    }
    
    return exceptionMessages ;
  }
  
  /**
   * Overridable; the base version asks the shared JNDI policy manager for the policy that matches
   * the factory.
   */
  protected WmClusterPolicy getPolicy() throws JMSException
  {
  	WmClusterJNDIPolicyManager manager = WmClusterJNDIPolicyManager.getPolicyManager();
  	return manager.getPolicy(_factory);
  }
  
  /**
   * Same as createBrokerConnectionWithException, but any failure is logged and null is returned,
   * so callers must test the result.
   */
  private WmClusterConnectionWorker createBrokerConnection(String username, String password, String accessLabelHint, String brokerURL, boolean isXA) throws JMSException
  {
    WmClusterConnectionWorker worker = null;
    try
    {
    	worker = createBrokerConnectionWithException(username, password, accessLabelHint, brokerURL, isXA);
    }
    catch(Exception e)
    {
      Log.error("Exception while connecting to Broker:" + brokerURL + " . Exception message is:" + e.getLocalizedMessage());
    }
    return worker;
  }

  /**
   * Puts the worker in connections before its thread starts, then marks the broker active. Only a
   * JMSException, such as one from the worker's constructor, marks the broker inactive before
   * being rethrown; other exceptions pass straight through.
   */
  private WmClusterConnectionWorker createBrokerConnectionWithException(String username, String password, String accessLabelHint, String brokerURL, boolean isXA) throws JMSException
  {
    WmClusterConnectionWorker worker = null;
    try
    {
      worker = new WmClusterConnectionWorker(_factory, username, password, accessLabelHint, brokerURL);
      worker.setParentConnection(this);
      worker.setConnectionStatus(connectionStatus);
      worker._isXA = isXA;
      connections.put(brokerURL, worker);
      Thread connThread = new Thread(worker);
      connThread.start();
      connectionThreads.put(brokerURL, connThread);
      connectionStatus.setBrokerActive(brokerURL, false);
   
    }
    catch(JMSException e)
    {
      connectionStatus.setBrokerInActive(brokerURL, false);
      throw e;
    }

    return worker;
  }


  @Override
  public void setTrackerCategories(String[] enabledCategories) {
	  if (tracker != null) {
		  tracker.setTrackerCategories( enabledCategories);
	  }
  }
  
  /**
   * A null argument is ignored and the current tracker is kept.
   */
  @Override
  public void setTracker(WmClusterTracker tracker)
  {
	  if (tracker != null)
		  this.tracker = tracker;
  }
  
  /**
   * Seeds the shared active list from the factory's list the first time it is found null, so later
   * calls see those entries.
   */
  public CopyOnWriteArrayList<String> getBrokerCluster()
  {
	  if (connectionStatus.getActiveBrokers() == null) {
		  connectionStatus.setActiveBrokers(_factory.getBrokerCluster());
	  }
    return connectionStatus.getActiveBrokers();
  }
  
  /**
   * All configured brokers, active or not; close, markForClosure and invokeExceptionListener
   * iterate this list so the workers of inactive brokers are reached too.
   */
  public CopyOnWriteArrayList<String> getAllBrokersInCluster()
  {
    return _factory.getBrokerCluster();
  }

  private CopyOnWriteArrayList<String> getActiveBrokerURLs()
  {
    return getBrokerCluster();
  }
  
  /**
   * The policy is asked before the emptiness check, and its result is both stored and used as an
   * index into the active list, so it must fall inside that list. An empty active list gives error
   * 9015.
   */
  public String getNextBrokerToPublish() throws JMSException
  {
    checkConnection();
    currentBroker = policy.getNextPublishBroker(this);
    if (connectionStatus.getActiveBrokers().size() > 0)
    {
      return  connectionStatus.getActiveBrokers().get(currentBroker);
    } 
    else
    {
      throw new JMSException(JMSResources.getMessage("10","9015"), "9015");
    }
  }
  
  public int getCurrentBrokerIndex()
  {
    return currentBroker;
  }
  
  /**
   * Returns the worker of the policy's broker, creating one on demand when that broker has none
   * yet. createBrokerConnection returns null instead of throwing on a connect failure, so the
   * result can be null.
   */
  protected WmClusterConnectionWorker getNextWorker() throws JMSException
  {
    String nextBrokerURL = getNextBrokerToPublish();
    WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(nextBrokerURL);
  
    if (worker == null)
    {
      try
      {
        worker = createBrokerConnection(_username, _password, _accessLabelHint, nextBrokerURL, _isXA);
      }
      catch(JMSException e)
      {
        if (_logApi)
        {
          Log.logApi("---> Cluster Connection.getNextWorker(): " + e.getMessage());
        }
        // Falls back to whichever worker the map's iterator yields first; with no workers at all,
        // null is returned.
        Iterator<WmConnectionImpl> connIterator = connections.values().iterator();
        if (connIterator.hasNext())
        {
          worker = (WmClusterConnectionWorker)connIterator.next();  
        }
        else
        {
          if (_logApi)
          {
            Log.logApi("---> Cluster Connection.getNextWorker(): cannot find the next Broker.");
          }
          worker = null;
        }
      }
    }
    return worker;
  }
  
  public WmConnectionFactoryImpl getConnectionFactory()
  {
    return _factory;
  }
  
  /**
   * Get an iterator over the list of
   * Attached Connection Workers.
   */
  public Iterator<WmConnectionImpl> getConnectionList()
  {
    return connections.values().iterator();
}
  
  /**
   * Returns null for a URL that has no worker.
   */
  public WmClusterConnectionWorker getWorker(String brokerUrl)
  {
    return (WmClusterConnectionWorker) connections.get(brokerUrl);
  }


  /**
   * Holds the write lock for the whole update, so session creation, which takes the read lock,
   * cannot interleave. Checks run in order: closed, already set (1203), prohibited after first use
   * (1226), null (2000), blank (2001); a value of only spaces is rejected with 2001.
   */
  @Override
  public void setClientID(String clientID) throws JMSException
  {
    try
    {
      // Obtain write-lock for setClientID because the operation is locked too
      _lockManager.takeObjectWriteLock(this, 0);

      checkConnection();

      if (_clientID != null)
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1203"));

      if (_setClientIDProhibited) 
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1226"));
        
      if (clientID == null)
      {
        throw new InvalidClientIDException(JMSResources.getMessage("10","2000"));
      }
      else if (clientID.trim().length() == 0)
      {
        throw new InvalidClientIDException(JMSResources.getMessage("10","2001", "\"\""));
      }
        
      if (_logApi)
      {
        Log.logApi("---> ClusterConnection.setClientID(): clientID=" + clientID);
      }
    
      // Stored before propagation, so an exception from one worker still leaves the cluster's ID
      // set and skips the remaining brokers.
      _clientID = clientID;
      
      //pass the client ID on to the connection of every active broker
      
      Iterator<String> brokerURLs = getActiveBrokerURLs().iterator();
      while(brokerURLs.hasNext())
      {
        String brokerURL = brokerURLs.next();
        WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
        // A missing worker is created on the spot; if that fails the broker is skipped and never
        // receives the ID.
        if (worker == null)
        {
          worker = createBrokerConnection(_username, _password, _accessLabelHint, brokerURL, _isXA); 
        }
        if (worker != null)
        {
          worker.setClientID(_clientID);
        }
      }
    }
    finally
    {
      _lockManager.releaseObjectWriteLock(this, 0);
    }
  }
  
  /**
   * compareAndSet lets only one caller move the state from stopped to started; repeated or racing
   * calls skip the body and only log. Each active worker gets the current exception listener just
   * before it is started.
   */
  @Override
  public void start() throws JMSException
  {
    checkConnection();
    
    if (_logApi)
    {
      Log.logApi("---> Cluster Connection.start()");
    }

    boolean start = _started.compareAndSet(false, true);
    if (start)
    {
      try
      {
        _lockManager.takeObjectWriteLock(this, 0); 

        Iterator<String> brokerURLs = getActiveBrokerURLs().iterator();
        while(brokerURLs.hasNext())
        {
          String brokerURL = brokerURLs.next();
          WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
          //start the workers
          if(_exceptionListener!=null){
            worker.setExceptionListener(_exceptionListener);
          }
          worker.start();
            
        }
        
        //start the status tracker if needed
        tracker = null;
        // tracker was cleared just above, so a tracker set earlier is dropped on each effective
        // start. The sweeper thread is created as a daemon; later starts set its _keepRunning
        // flag again and start a new thread when the previous one has ended.
        if (sweeperThread == null)
        {
          sweeperThread = new BrokerStatusSweeper();
        }
        else
        {
          sweeperThread._keepRunning = true;
        }
        if (_sweeper == null || !_sweeper.isAlive())
        {
          //start up the thread that runs the status sweeper.
          _sweeper = new Thread(sweeperThread);
          _sweeper.setName("Broker Status Tracker");
          _sweeper.setDaemon(true);
          _sweeper.start();
        }
      }
      finally
      {
        _lockManager.releaseObjectWriteLock(this, 0);
      }
    }
    
    if (_logApi)
    {
      Log.logApi("<--- Cluster Connection.start()");
    }
  }

  /**
   * Only a move from started to stopped does work: each active broker's worker is stopped and the
   * sweeper is told to end at its next loop check, under the write lock.
   */
  @Override
  public void stop() throws JMSException
  {
    checkConnection();
    if (_logApi)
    {
      Log.logApi("---> Cluster Connection.stop()");
    }
    
    boolean stop = _started.compareAndSet(true, false);
    if (stop)
    {
      try
      {
        _lockManager.takeObjectWriteLock(this, 0); 

        CopyOnWriteArrayList<String> brokers = getActiveBrokerURLs();
        Iterator<String> brokerURLs = brokers.iterator();
        while(brokerURLs.hasNext())
        {
          String brokerURL = brokerURLs.next();
          WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
          if (worker != null)
          {
            worker.stop();
            if (sweeperThread != null)
            {
              sweeperThread._keepRunning = false;
            }
          }
        }
        //for all the brokers, check sessions live on that session and
        //stop them
        stopSessions();
      }
      finally
      {
        _lockManager.releaseObjectWriteLock(this, 0);
      }
    }
    
    if (_logApi)
    {
      Log.logApi("<--- Cluster Connection.stop()");
    }
    
  }
  
  

  
	/**
	 * A channel forwards to its composite parent and does nothing itself. Otherwise only the first
	 * exception is handled, except on a composite connection, which handles every one. For a plain
	 * non-XA connection that is not closing, every worker in the full cluster list is marked for
	 * closure; a failure at one worker is logged and the rest are still marked.
	 */
	@Override
	public void invokeExceptionListener(Exception exception)
	{

		if (parentCompositeClusterConnection != null)
		{
			parentCompositeClusterConnection.invokeExceptionListener(exception);
			return;
		}

		boolean firstTime = _exceptionListenerCalledOnce.compareAndSet(false, true);

		if ((firstTime) || (this instanceof WmCompositeClusterConnectionImpl))
		{
			try
			{
				_lockManager.takeObjectReadLock(this);

				if (!_isXA &&
					 !_closed &&
					 !_closeInProgress &&
					 !(this instanceof WmCompositeClusterConnectionImpl))
				{
					CopyOnWriteArrayList<String> brokers = getAllBrokersInCluster();
					Iterator<String> brokerURLs = brokers.iterator();

					while (brokerURLs.hasNext())
					{
						String brokerURL = brokerURLs.next();
						WmClusterConnectionWorker worker = (WmClusterConnectionWorker) connections.get(brokerURL);
						if (worker != null)
						{
							try
							{
								// The flag passed is true here, since the compareAndSet above has
								// already set it.
								worker.markForClosure(_exceptionListenerCalledOnce.get());
							} catch (Exception e)
							{
								Log.error("  markForClosure() Error:" + e.getMessage());
							}
						}
					}
				}
			} finally
			{
				_lockManager.releaseObjectReadLock(this);
			}
			// Runs after the read lock is released, so the listener is not called while this
			// connection's lock is held.
			super.invokeExceptionListener(exception);
		}
	}

  /**
   * Skipped for XA, closed or closing connections and when _protocolHandler is null. Otherwise the
   * flag goes to every worker in the full cluster list, and a worker's error is ignored so the
   * others are still marked.
   */
  @Override
  public void markForClosure(boolean exceptionOccurred)throws JMSException
  {
    try
    {
      _lockManager.takeObjectReadLock(this);
      
      if (!_isXA &&
          !_closed &&
          !_closeInProgress &&
          _protocolHandler!=null)
      {
       
        CopyOnWriteArrayList<String> brokers = getAllBrokersInCluster();
        Iterator<String> brokerURLs = brokers.iterator();
        
        while(brokerURLs.hasNext())
        {
          String brokerURL = brokerURLs.next();
          WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
          if (worker != null)
          {
            try
            {
              worker.markForClosure(exceptionOccurred);
            }
            catch(Exception e){
              // ignore while closing
              
            }
          }
        }
        
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
  }
  
  /**
   * Holds the write lock throughout, so no session creation or client ID change can overlap the
   * shutdown. Workers are closed first, then sessions, then the log and the sweeper.
   */
  @Override
  public void close() throws JMSException
  {
    try
    {
      _lockManager.takeObjectWriteLock(this, 0);

      if (_logApi)
      {
       Log.logApi("---> ClusterConnection.close(): Client ID" + _clientID);
      }

      try
      {
    	// Set first so the sweeper loop and markForClosure stop acting while workers are being
    	// closed.
    	_closeInProgress = true;
        JMSException jmsex = null;
        // Uses the full cluster list, not only the active brokers, so workers of brokers marked
        // inactive are closed as well.
        CopyOnWriteArrayList<String> brokers = getAllBrokersInCluster(); 
        Iterator<String> brokerURLs = brokers.iterator();
        while(brokerURLs.hasNext())
        {
          String brokerURL = brokerURLs.next();
          WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
          if (worker != null)
          {
            try
            {
              worker.closeConnection();
            }
            catch(Exception e)
            {
              Log.error("  ClusterConnection.close() Error:" + e.getMessage());
              // Only the last failure is kept, and it is logged rather than thrown, so close goes
              // on to closeSessions and completes.
              if (e instanceof JMSException)
                jmsex = (JMSException)e;
              else 
              {
                jmsex = new JMSException(e.getMessage());
                jmsex.setLinkedException(e);
              }
            }
          }
        }
        closeSessions();
        if (jmsex != null)
        {
          Log.error("<--- ClusterConnection.close(): Client ID" + _clientID + " with Exception: " + jmsex);
        }
      }
      catch(Exception ex)
      {
        // An unexpected exception from this block surfaces as a JMSException carrying only its
        // message; the finally block below still runs.
        throw new JMSException(ex.getMessage());
      }
      finally
      {
         //close 1PC transaction logging
    	_clusterConnectionClosed = true;
    	// The closed flag set just above makes checkConnection reject later calls; a failure while
    	// closing the log is only logged.
    	try
        {
    	 if (writer != null)
    	   close1PCLog();            
        }catch(Exception e)
        {
          Log.logApi("<--- ClusterConnection.close(): Client ID" + _clientID + " Exception while closing the 1PCLog Close()");
        }
        
        
         if(sweeperThread != null)
        {
        	// Clearing the flag ends the sweeper loop at its next check.
        	sweeperThread._keepRunning = false;
        }
    	_closeInProgress = false;

          if (_logApi)
          {
            Log.logApi("-->ClusterConnection.close(): Stop the Broker sweeper");
          }
          
          try
        {
          if( _sweeper != null)
          {
              // The interrupt wakes the sweeper from Thread.sleep, so it exits now instead of
              // after up to 15 seconds, or the initial minute.
              _sweeper.interrupt();
          
          }
        }catch(Exception e)
        {
          // do nothing 
        }
          
          if (_logApi)
          {
            Log.logApi("<--ClusterConnection.close(): Stop the Broker sweeper");
          }
    	  
      }
      if (_logApi)
       {
         Log.logApi("<--- ClusterConnection.close(): : Client ID" + _clientID);
       }
    }
    finally
    {
      // _closed is set even when closing failed, and close checks neither flag on entry, so a
      // second call repeats the whole sequence.
      _closed = true;
      _lockManager.releaseObjectWriteLock(this, 0);
    }
  }
  
  @Override
  protected void removeSession(WmSessionImpl session)
  {
    super.removeSession(session);
  }

  /**
   * Session creation takes only the read lock, so sessions can be created side by side but not
   * during setClientID or close; it also forbids any later setClientID. The session is registered
   * with this cluster connection.
   */
  @Override
  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    WmClusterSessionImpl clusterSession = null;

    try
    {
      _lockManager.takeObjectReadLock(this);

      checkConnection();

      if (_logApi)
      {
        Log.logApi("---> ClusterConnection.createSession(): transacted=" + transacted + 
                                                           ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");
      }
      
      _setClientIDProhibited = true;
      clusterSession = new WmClusterSessionImpl(this, transacted, false, acknowledgeMode);
      addSession(clusterSession);

      if (_logApi)
      {
        Log.logApi("<--- ClusterConnection.createSession()");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return clusterSession;
  }


  /**
   * XA variant: always transacted, with acknowledge mode 0.
   */
  @Override
  public XASession createXASession() throws JMSException
  {
    WmClusterXASessionImpl clusterXASession = null;

    try
    {
      _lockManager.takeObjectReadLock(this);

      checkConnection();

      if (_logApi)
      {
        Log.logApi("---> ClusterXAConnection.createXASession()");
      }
      
      _setClientIDProhibited = true;
      clusterXASession = new WmClusterXASessionImpl(this, true, 0);
      addSession(clusterXASession);

      if (_logApi)
      {
        Log.logApi("<--- ClusterXAConnection.createXASession()");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return clusterXASession;
  }
  
  /**
   * Creates an XA Session to the broker specified by the 
   * brokerURL
   */
  public XASession createXASession(String brokerURL) throws JMSException
  {
    XASession xasession = null;
    
    try
    {
      _lockManager.takeObjectReadLock(this);
      
      checkConnection();

      _setClientIDProhibited = true;

      if (_logApi)
      {
        Log.logApi("---> ClusterXAConnection.createXASession(" + brokerURL +")");
      }
      
      // Binds to one named broker: an unknown URL gives error 9044, and the session is registered
      // with that worker, not with this cluster connection.
      WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
      if (worker == null)
      {
        throw new JMSException(JMSResources.getMessage("10","9044", new Object[]{brokerURL}));
      }
      xasession = worker.createXASession();
      
      worker.addSession((WmSessionImpl)xasession);

      if (_logApi)
      {
        Log.logApi("<--- ClusterXAConnection.createXASession(" + brokerURL +")");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return xasession;
  }

  /**
   * Same locking and registration as createSession, producing a cluster topic session.
   */
  @Override
  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    TopicSession session = null;

    try
    {
      _lockManager.takeObjectReadLock(this);

      checkConnection();

      if (_logApi)
      {
        Log.logApi("---> ClusterTopicConnection.createTopicSession(): transacted=" + transacted +
                                                            ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");
      }
      
      
      _setClientIDProhibited = true;
      session = new WmClusterTopicSessionImpl(this, transacted, false, acknowledgeMode);
      addSession((WmSessionImpl)session);
      
      if (_logApi)
      {
        Log.logApi("<--- ClusterTopicConnection.createTopicSession()");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return session;
  }

  /**
   * XA topic variant: always transacted, with acknowledge mode 0.
   */
  @Override
  public XATopicSession createXATopicSession() throws JMSException
  {
    XATopicSession session = null;

    try
    {
      _lockManager.takeObjectReadLock(this);

      checkConnection();

      if (_logApi)
      {
        Log.logApi("---> ClusterXATopicConnection.createXATopicSession()");
      }
      
      _setClientIDProhibited = true;
      session = new WmClusterXATopicSessionImpl(this, true, 0);
      addSession((WmSessionImpl)session);
      
      if (_logApi)
      {
        Log.logApi("<--- ClusterXATopicConnection.createXATopicSession()");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return session;
  }
  
  /**
   * Creates an XA Topic Session to the broker specified by the 
   * brokerURL
   * @param brokerURL
   * @return
   * @throws JMSException
   */
  public XATopicSession createXATopicSession(String brokerURL) throws JMSException
  {
    XATopicSession xasession = null;
    
    try
    {
      _lockManager.takeObjectReadLock(this);
      
      checkConnection();

      _setClientIDProhibited = true;

      if (_logApi)
      {
        Log.logApi("---> ClusterXATopicConnection.createXATopicSession(" + brokerURL + ")");
      }
      
      // Same per-broker lookup, 9044 error and worker registration as createXASession with a
      // broker URL, producing a topic session.
      WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
      if (worker == null)
      {
        throw new JMSException(JMSResources.getMessage("10","9044", new Object[]{brokerURL}));
      }
      xasession = worker.createXATopicSession();
      
      worker.addSession((WmSessionImpl)xasession);

      if (_logApi)
      {
        Log.logApi("<--- ClusterXATopicConnection.createXATopicSession(" + brokerURL + ")");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return xasession;
  }
  
  /**
   * Same locking and registration as createSession, producing a cluster queue session.
   */
  @Override
  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    QueueSession session = null;

    try
    {
      _lockManager.takeObjectReadLock(this);

      checkConnection();

      if (_logApi)
      {
        Log.logApi("---> ClusterQueueConnection.createQueueSession(): transacted=" + transacted +
                                                            ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");
      }
      
      _setClientIDProhibited = true;
      session = new WmClusterQueueSessionImpl(this, transacted, false, acknowledgeMode);
      addSession((WmSessionImpl)session);
      
      if (_logApi)
      {
        Log.logApi("<--- ClusterQueueConnection.createQueueSession()");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return session;
  }

  /**
   * XA queue variant: always transacted, with acknowledge mode 0.
   */
  @Override
  public XAQueueSession createXAQueueSession() throws JMSException
  {
    XAQueueSession session = null;

    try
    {
      _lockManager.takeObjectReadLock(this);

      checkConnection();

      if (_logApi)
      {
        Log.logApi("---> ClusterXAQueueConnection.createXAQueueSession()");
      }
      
      _setClientIDProhibited = true;
      session = new WmClusterXAQueueSessionImpl(this, true, 0);
      addSession((WmSessionImpl)session);

      if (_logApi)
      {
        Log.logApi("<--- ClusterXAQueueConnection.createXAQueueSession()");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return session;
  }
  
  /**
   * Creates an XA Queue Session to the broker specified by the 
   * brokerURL
   * @param brokerURL
   * @return
   * @throws JMSException
   */
  public XAQueueSession createXAQueueSession(String brokerURL) throws JMSException
  {
    XAQueueSession xasession = null;
    
    try
    {
      _lockManager.takeObjectReadLock(this);
      
      checkConnection();

      _setClientIDProhibited = true;

      if (_logApi)
      {
        Log.logApi("---> ClusterXAQueueConnection.createXAQueueSession(" + brokerURL + ")");
      }
      
      // Same per-broker lookup, 9044 error and worker registration as createXASession with a
      // broker URL, producing a queue session.
      WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
      if (worker == null)
      {
        throw new JMSException(JMSResources.getMessage("10","9044", new Object[]{brokerURL}));
      }
      xasession = worker.createXAQueueSession();
      
      worker.addSession((WmSessionImpl)xasession);

      if (_logApi)
      {
        Log.logApi("<--- ClusterXAQueueConnection.createXAQueueSession(" + brokerURL + ")");
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    return xasession;
  }

  /**
   * Pings the worker of each active broker and succeeds if any one answers. Only when all fail is
   * the last error passed to the exception listener and then thrown; with no active workers
   * nothing is pinged and nothing is thrown.
   */
  @Override
  public void ping() throws JMSException
  {
    try
    {
      _lockManager.takeObjectReadLock(this);
      
      checkState();
      boolean atleastOnePingSuccessful = false;
 
      JMSException je = null;

      Iterator<String> brokerURLs = getActiveBrokerURLs().iterator();
      while(brokerURLs.hasNext())
      {
        String brokerURL = brokerURLs.next();
        WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
        if (worker != null)
        {
          try
          {
            worker.ping();
            atleastOnePingSuccessful = true;
          }
          catch(JMSException e)
          {
            je = e;
          }
        }
      }
      if ((!atleastOnePingSuccessful) && (je != null))
      {
       
      invokeExceptionListener(je);
      
      throw je;
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
  }
  
  /**
   * Succeeds if any active broker accepts the destination; the last error is thrown only when none
   * did. A temporary topic is first registered with each worker, whatever the outcome of the
   * check.
   */
  @Override
  public void canPublish(Destination destination) throws JMSException
  {
    boolean status = false;
    JMSException jmse = null;
    
    Iterator<String> brokerURLs = connectionStatus.getActiveBrokers().iterator();
    
    while(brokerURLs.hasNext())
    {
      String brokerURL = brokerURLs.next();
      WmClusterConnectionWorker conn = (WmClusterConnectionWorker)connections.get(brokerURL);
      
      if (conn != null)
      {
        if (destination instanceof TemporaryTopic) 
        {
          conn.addTemporaryDestination((WmDestinationImpl)destination);
        }
        try
        {
          // The iterator walks a snapshot of the copy-on-write list, so the broker is checked
          // again against the current list in case it went inactive meanwhile.
          if (connectionStatus.getActiveBrokers().contains(brokerURL)) 
          { 
            conn.canPublish(destination);
            status = true;
          }
        }
        catch(JMSException ex)
        {
          jmse = ex;
        }
      }
    }
    
    //if the broker threw an exception during canPublish, throw it if all the brokers failed
    
    if ((jmse != null) && (!status))
    {
      throw jmse;
    }
  }
  
  /**
   * Returns the first URL of the list captured at construction, not the broker currently chosen
   * for publishing.
   */
  @Override
  public String getBroker()
  {
    return (String) _brokerURLs.get(0);
  }

/**
 * Resets every factory broker to weight 1, then, only under cluster policy 3, applies the
 * factory's weighted list, with a null weight counting as 1. Example: brokers A and B, list
 * entries A weight 3 and B weight null, give A=3 and B=1.
 */
public void createWeightedRRList() throws JMSException {
  int defaultWeigth = 1;	
  checkConnection();
  initializeWeights();
  if (_factory.getClusterPolicy() == 3) {
    CopyOnWriteArrayList<WeightedRoundRobin> weightedList = _factory.getWeightedRoundRobinList();
    if ((weightedList != null && weightedList.size()>0)) {
      Iterator<WeightedRoundRobin>weigthsList = weightedList.iterator();
      while (weigthsList.hasNext()) {
        int weight ;
        WeightedRoundRobin weigthRR = weigthsList.next();
        if(null == weigthRR.getWeight())
        	weight = defaultWeigth;
        else
        	weight = weigthRR.getWeight();
        
        String brokerName = weigthRR.getBrokerName();
        weightedMap.put(brokerName, weight);
      }
    }
  }
}

/**
 * Every broker in the factory list gets weight 1; entries already in the map for other keys are
 * not removed.
 */
private void initializeWeights() {
  CopyOnWriteArrayList<String>  initialBrokers = _factory.getBrokerCluster();

  for(Iterator<String> brokerURLs = initialBrokers.iterator(); brokerURLs.hasNext(); )
  {
    String brokerURL = brokerURLs.next();
    weightedMap.put(brokerURL, 1);
  
  }
  
}

public CopyOnWriteArrayList<String> getWeigthRRBrokers() {
  return _weigthRRBrokers;
}
  

  /**
   * Background task that tries to reconnect inactive brokers on every pass and pings active ones
   * once a minute. It reads the connection's flags without locking, which is why _keepRunning,
   * _closed and _closeInProgress must be visible across threads.
   */
  class BrokerStatusSweeper implements Runnable
  {
    /**
     * Pause between passes, in milliseconds.
     */
    private static final long DEFAULT_POLL_INTERVAL = 15000;

    private long _interval = 0;
    /**
     * Volatile because stop and close clear it from other threads.
     */
    public volatile boolean _keepRunning = true;

    BrokerStatusSweeper()
    {
      _interval = DEFAULT_POLL_INTERVAL;
    }

    @Override
    public void run()
    {
      // An interrupt during the initial one-minute wait clears _keepRunning, so the loop below
      // never runs.
      try
      {
        // Sleep one minute before running the first sweep
        Thread.sleep(60000);
      }
      catch(Exception e)
      {
        _keepRunning = false;
      }

      try
      {
    	int counter=0;
    	
        // Each pass checks the connection's own close flags too, so close ends the loop even if
        // the flag was not cleared.
        while (_keepRunning && !_closeInProgress && !_closed)
        {
          counter++;

          if (_logApi)
          {
        	  Log.logApi("Running Broker Sweeper... ClientID:" + _clientID);
        	  Log.logApi("<--- Cluster BrokerStatusSweeper.run() : ClientID:" + _clientID + "  Active Broker count=" + connectionStatus.getActiveBrokers().size() + " Active Brokers:" + connectionStatus.getActiveBrokers());
          }

          //Try checking the failed brokers for activation
          Iterator<String> brokerListIter = connectionStatus.getInActiveBrokers().iterator();
          
          // Each inactive broker gets a fresh worker attempt on every pass.
          while(brokerListIter.hasNext())
          {
        	String brokerURL = brokerListIter.next();

	        WmClusterConnectionWorker worker = null;
  
	        try 
	        {
				// A failed attempt is dropped silently and retried on the next pass.
				worker = createWorker(brokerURL);  
			} catch (Exception e) 
			{  
 
			}

            if(worker==null)
            {
            	continue;
            }
    
	        JMSException exception = new JMSException("New broker has come up on URL "+ brokerURL);
          
 
	        // A created worker is reported as an exception with a "New broker has come up"
	        // message; on a plain connection this reaches the listener only if no exception was
	        // handled before.
	        invokeExceptionListener(exception);
          
            
          }
          
          // With a 15-second interval the counter reaches 4 on every fourth pass, about once a
          // minute plus the time each pass takes.
          if (counter == 4)   //pings after a minute for each broker.
          {
        	  Iterator<String> brokerList = connectionStatus.getActiveBrokers().iterator();
            while(brokerList.hasNext())
            {
              String brokerURL = brokerList.next();
              WmClusterConnectionWorker worker = (WmClusterConnectionWorker)connections.get(brokerURL);
        
              try
              {

				// Error 4001 is retried up to the keep-alive attempt count, sleeping the
				// keep-alive interval in seconds times 1000 between tries; other errors fail at
				// once. Example: 3 attempts and an interval of 5 give two 5000 ms waits before the
				// third 4001 is thrown.
				int maxAttempts = WmJMSConfig.getKeepAliveAttempts();
				long keepAliveInterval = WmJMSConfig.getKeepAliveInterval() * 1000;

				for (int i = 0; i < maxAttempts; i++)
				{
					try
					{
						worker.ping();
						break;
					} catch (JMSException e)
					{
						if ("4001".equals(e.getErrorCode()))
						{
							if (i + 1 >= maxAttempts)
							{
								throw e;
							}
							Thread.sleep(keepAliveInterval);

						}
					
						else
							throw e;
					}
				}

			} 
			catch (JMSException e)
			{
				// A broker that still fails its pings is reported through the exception listener,
				// and the sweep continues with the next broker.
				invokeExceptionListener(e);
			}
        }
        
           // Reset so the next ping round comes four passes later.
           counter=0; //reset it to zero at 1 minutes.        
      }
      
         Thread.sleep(_interval);
        
        }
      }
      catch (Exception e)
      {
        // An interrupt, as sent by close, ends the sweeper quietly; any other exception is printed
        // to standard output and also ends it.
        if (!(e instanceof InterruptedException))
        {
          System.out.println("*********************Important exception in status tracker **********************************");
          e.printStackTrace();
          System.out.println("*********************Important exception in status tracker **********************************");
        }
        _keepRunning = false;
      }
    }
    
   
    /**
     * Builds a worker for a broker and puts it in connections, replacing any earlier worker for
     * that URL, and copies the client ID, exception listener and parent onto it. An
     * IllegalStateException from setClientID is ignored, and other JMSExceptions reach the
     * sweeper, which also ignores them.
     */
    private WmClusterConnectionWorker createWorker(String brokerURL) throws JMSException
    {
      if (_logApi)
      {
          Log.logApi("---> Cluster BrokerStatusSweeper.createWorker() : Info: creating the Connection worker thread for broker:" + brokerURL);
      }

      WmClusterConnectionWorker worker = null;
    
      worker = new WmClusterConnectionWorker(_factory, _username, _password, _accessLabelHint, brokerURL);
      if (worker != null)
      {
        if (_logApi)
        {
            Log.logApi("Broker sweeper: Cluster BrokerStatusSweeper.run() : ClientID:" + _clientID + "  Info: created the Connection worker thread for broker:" + brokerURL);
        }
        try 
        {
          worker.setConnectionStatus(connectionStatus);
          if (_clientID != null)
          {
            worker.setClientID(_clientID);
          }
        }catch(javax.jms.IllegalStateException e)
        {
          // ignore the setClientID on ILS as it may not be set yet
        }
        worker.setExceptionListener(_exceptionListener);
        worker.setParentConnection(WmClusterConnectionImpl.this);
        connections.put(brokerURL, worker);
      }
      if (_logApi)
      {
        Log.logApi("<--- Cluster BrokerStatusSweeper.createWorker() : Info: created the Connection worker thread for broker:" + brokerURL);
      }
      return worker;
    }
  }
  
  
  /**
   * Returns the live map, so callers see and may change the weights this connection holds.
   */
  public ConcurrentHashMap<String, Integer> getWeightedMap() {
	  return weightedMap;
	}
  
  /**
   * Checks only this class's own closed flag, set by close; ping and the connection consumers use
   * the inherited checkState instead.
   */
  private void checkConnection() throws JMSException
  {
    //if the connection is closed, throw an exception
    if (_clusterConnectionClosed)
    {
      throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1204"));
    }
  }
  
  public String getClusterConnectionId() {
      return clusterConnectionId;
  }
  public void setClusterConnectionId(String clusterConnectionId) {
      this.clusterConnectionId=clusterConnectionId;
  }
  
  /**
   * Unlike the non-durable variants, this one holds the write lock. Only the provider's own topic
   * class is accepted (2214 names the rejected class), and a null or empty subscription name gives
   * 1201.
   */
  @Override
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
    ConnectionConsumer consumer = null;
    
    try
    {
      _lockManager.takeObjectWriteLock(this, 0);
      
      checkState();
      _setClientIDProhibited = true;
      
      if ((topic instanceof WmTopicImpl) == false)
      {
        throw new InvalidDestinationException(JMSResources.getMessage("10","2214", topic.getClass().getName()));
      }
      
      if (subscriptionName == null || subscriptionName.length() == 0)
      {
        throw new JMSException(JMSResources.getMessage("10","1201"));
      }
  
      
      if (_logApi)
      {
        Log.logApi(
          "---> Connection.createDurableConnectionConsumer():" + 
          " topic=" + topic +
          ", subscriptionName=" + subscriptionName +
          ", messageSelector=\"" + messageSelector + "\"" +
          ", sessionPool=" + sessionPool.getClass().getName() +
          ", maxMessages=" + maxMessages);
      }
  
      consumer = new WmClusterConnectionConsumerImpl(this, topic, subscriptionName, messageSelector, sessionPool, maxMessages);
      
  
      if (_logApi)
      {
        Log.logApi("<--- Connection.createDurableConnectionConsumer()");
      }
    }
    finally
    {
      _lockManager.releaseObjectWriteLock(this, 0);
    }
  
    return consumer;
  }
  
  @Override
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool,
        int maxMessages) throws JMSException {
        // Inherited behaviour, unchanged.
        ConnectionConsumer theConnectionConsumer = super.createConnectionConsumer(queue, messageSelector, sessionPool,
            maxMessages);
        return theConnectionConsumer;
    }

  @Override
    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool,
        int maxMessages) throws JMSException {
        // Inherited behaviour, unchanged.
        ConnectionConsumer theConnectionConsumer = super.createConnectionConsumer(topic, messageSelector, sessionPool,
            maxMessages);
        return theConnectionConsumer;
    }
  
  /**
   * Takes no lock. Only the provider's own destination classes are accepted, with error 2214
   * naming the rejected class, and the consumer is built over this cluster connection.
   */
  @Override
  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
    checkState();
    
    _setClientIDProhibited = true;
    
    if ((destination instanceof WmDestinationImpl) == false)
    {
      throw new InvalidDestinationException(JMSResources.getMessage("10","2214", destination.getClass().getName()));
    }
    if (_logApi)
    {
      Log.logApi(
        "---> Connection.createConnectionConsumer():" + 
        " destination=" + destination +
        ", messageSelector=\"" + messageSelector + "\"" +
        ", sessionPool=" + sessionPool.getClass().getName() +
        ", maxMessages=" + maxMessages);
    }
    
    ConnectionConsumer consumer = new WmClusterConnectionConsumerImpl(this, destination, messageSelector, sessionPool, maxMessages);
    if (_logApi)
    {
      Log.logApi("<--- Connection.createConnectionConsumer()");
    }
    
    return consumer;
  }
   
  @Override
  public WmNotificationListener getNotificationListener() throws JMSException
  {
    checkConnection();
    
    // Even reading the listener forbids a later setClientID, as the other getters below do too.
    _setClientIDProhibited = true;
    
    return _notificationListener;
  }

  /**
   * Stores the listener, then passes it to the workers of currently active brokers; a null
   * listener is passed on the same way.
   */
  @Override
  public void setNotificationListener(WmNotificationListener listener) throws JMSException
  {
    checkConnection();
    
    if (_logApi)
    {
      Log.logApi(
        "---> ClusterConnection.setNotificationListener(): listener=" + 
        (listener != null ? listener.getClass().getName() : "null"));
    }
    
    _setClientIDProhibited = true;
    
    _notificationListener = listener;
    
   Iterator<String> brokerList = connectionStatus.getActiveBrokers().iterator();
    while(brokerList.hasNext())
    {
      WmClusterConnectionWorker worker = null;
      String brokerURL = brokerList.next();
      worker = (WmClusterConnectionWorker)connections.get(brokerURL);
      
      if(worker!= null)
        worker.setNotificationListener(listener);
    }
    
    if (_logApi)
    {
      Log.logApi("<--- ClusterConnection.setNotificationListener()");
    }
  }
  
  @Override
  public ConnectionMetaData getMetaData() throws JMSException
  {
    checkConnection();
    
    _setClientIDProhibited = true;
    
    return super.getMetaData();
  }
  
  @Override
  public ExceptionListener getExceptionListener() throws JMSException
  {
    checkConnection();
    
    _setClientIDProhibited = true;
    
    return _exceptionListener;
  }
  
  /**
   * Only workers of currently active brokers get the listener now; start gives it to active
   * workers again, and createWorker gives it to workers the sweeper creates.
   */
  @Override
  public void setExceptionListener(ExceptionListener listener) throws JMSException
  {
    checkConnection();
    if (_logApi)
    {
      Log.logApi(
        "---> ClusterConnection.setExceptionListener(): listener=" + 
        (listener != null ? listener.getClass().getName() : "null"));
    }
    
    _setClientIDProhibited = true;
    _exceptionListener = listener;
    
    Iterator<String> brokerList = connectionStatus.getActiveBrokers().iterator();
    while(brokerList.hasNext())
    {
      WmClusterConnectionWorker worker = null;
      String brokerURL = brokerList.next();
      worker = (WmClusterConnectionWorker)connections.get(brokerURL);
      
      if(worker!=null)
        worker.setExceptionListener(listener);
    }
    
    if (_logApi)
    {
      Log.logApi("<--- ClusterConnection.setExceptionListener()");
    }
  }
  
  /**
   * Never returns a value for a cluster connection: after the closed check it throws error 9014,
   * and the read lock is released in the finally block.
   */
  @Override
  public int getPublishProcessState() throws JMSException
  {
    try
    {
      _lockManager.takeObjectReadLock(this);
      checkConnection();
      throw new JMSException(JMSResources.getMessage("10","9014"));

    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
  }

  /**
   * With a configured destination, the file name is that prefix plus the current day as
   * year-month-day plus ".txt", opened for appending. An IOException switches the log to a
   * PrintWriter on standard output; with no destination the writer stays null and logging does
   * nothing.
   */
  public synchronized void open1PCLog() {
	  String filename = WmJMSConfig.getJMSCluster1PCTxLogDestination();
	  if(filename != null)
	  {
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		  String updatedfileName = filename.concat(sdf.format(new Date())).concat(".txt");
		  
		  try {
			writer = new BufferedWriter(new FileWriter(updatedfileName, true));
		} catch (IOException ex) {
			if (_logApi) {
				Log.logApi(JMSResources.getMessage("10", "9040", new Object[] { filename }));
			}
			writer = new PrintWriter(System.out);
		}
	  }
   }
  
/**
 * Writes the message as given, with no line ending added, and flushes at once; errors go to
 * standard error, not to the caller.
 */
public synchronized void write1PCLog(String message) {
		try {
			if(writer != null)
			{
				writer.write(message);
				writer.flush();
			}

		} catch (IOException ex) {
			System.err.println("Cannot write to 1PC Transaction log file: " + ex);
		}
	}

public synchronized void close1PCLog() {
		try {
			if(writer != null)
			{
				writer.flush();
				// the standard output fallback is a PrintWriter and stays open
				if (!(writer instanceof PrintWriter))
					writer.close();
				// Cleared so later writes are dropped and a second close does nothing.
				writer =null;
			}

		} catch (IOException ex) {
			System.err.println("IOException: Cannot close the 1PC Transaction log file: " + ex);
		}
	}

    /**
     * Pattern used by now() for date and time stamps.
     */
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    /**
     * Builds a new formatter on each call, since SimpleDateFormat instances are not thread-safe to
     * share.
     */
    static String now() {
	Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	return sdf.format(cal.getTime());
   
	}

/**
 * Returns null when no log is open.
 */
public Writer getWriter() {
	return writer;
}

}
