package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmConnectionStatus;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionWorker;
import com.talrero.jms.loadbalance.connection.WmClusterTrackable;
import com.talrero.jms.loadbalance.connection.WmClusterTracker;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.Iterator;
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
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

/**
 * One connection spanning several child cluster factories. Each child factory gets its own cluster
 * connection, keyed by a string id ("0", "1", ...) that follows the factory's position in the
 * composite factory's list. connectionStatus tracks which ids are active. While the connection is
 * started, a daemon sweeper retries the inactive ones.
 */
public class WmCompositeClusterConnectionImpl extends WmClusterConnectionImpl implements WmClusterTrackable {
    /**
     * Holds only children whose connection was created. A child factory that failed is missing
     * here but still present in _compositeChildFactoryIdMap.
     */
    protected ConcurrentHashMap<String, WmConnectionImpl> 	_compositeChildClusterConnections = new ConcurrentHashMap<String, WmConnectionImpl>();
    /**
     * Has an entry for every child factory that was tried, whatever the outcome, so the sweeper
     * can re-create failed connections by id.
     */
    protected ConcurrentHashMap<String, WmConnectionFactoryImpl> 	_compositeChildFactoryIdMap = new ConcurrentHashMap<String, WmConnectionFactoryImpl>();
    /**
     * Index into the active composite CF list chosen by the last getNextClusterToPublish call. It
     * is -1 until the first publish.
     */
    protected int 											currentCF;
    /**
     * Volatile, so checkConnection on other threads sees a close without taking the lock.
     */
    private volatile boolean  				_clusterConnectionClosed = false;
    
    //  The following are for tracking broker connection unavailability scenario
    private WmCompositeClusterConnectionImpl.BrokerStatusSweeper    sweeperThread = null;
    /**
     * Created on the first start. Later starts reuse the same Runnable and create another thread
     * only if the previous one has exited.
     */
    private Thread              					            _sweeper = null;

	/**
	 * Constructor for the WmCompositeClusterConnectionImpl class
	 * 
	 * @param   factory             WmConnectionFactory for the cluster 
	 * @param   username            user name
	 * @param   password            password
	 * @param   isXA                boolean indicator - true means XA Connection
	 */
    public WmCompositeClusterConnectionImpl(WmConnectionFactoryImpl factory, String username, String password, 
    									boolean isXA) throws JMSException {
    	// Same as the full constructor with no access label hint.
    	this(factory, username, password, null, isXA);
    }
    
    public WmCompositeClusterConnectionImpl(WmConnectionFactoryImpl factory, String username, String password, 
    									String accessLabelHint, boolean isXA) throws JMSException {
    	_logApi = Log.isApiLoggable();
    	
    	if (_logApi) {
            Log.debug("-->WmCompositeClusterConnectionImpl() : " + 
            			"username = " + username + 
            			" password = " + "*******" + 
            			" accessLabelHint = " + accessLabelHint +
            			" isXA =" + isXA +
            			" clientID = " + factory.getClientID());
    	}

    	// initialize connection variables
    	_factory = factory;
    	_username = username;
    	_password = password;
    	_accessLabelHint = accessLabelHint;
    	_isXA = isXA;
    	policy = this.getPolicy();
    	// -1 means no publish cluster has been chosen yet.
    	currentCF = -1;
    	_clientID = _factory.getClientID();
    	
    	// Must exist before createClusterConnections, which records each child's active or
    	// inactive state in it.
    	connectionStatus = new WmConnectionStatus(this);
    	// Runs after _isXA is assigned because the XA check reads that field. It fails before any
    	// child connection is opened.
    	validateConnection(factory);
    	
    	// Assign a unique identifier
        _uniqueID = "ID:" + UUID.randomUUID().toString();
    	
        // create connection for each child cluster factory
        createClusterConnections(username, password, accessLabelHint, isXA);
        
        if (_logApi) {
            Log.debug("<--WmCompositeClusterConnectionImpl()");
        }

    }

    /**
     * Checks only the composite factory's own policy. Child factory policies are checked in
     * createClusterConnections. The local variable hides the policy field.
     */
    private void validateConnection(WmConnectionFactoryImpl factory) throws JMSException {
    	int policy = factory.getClusterPolicy();
    	
    	// policy 5 is not supported for XA connections; policies 3 and 6 are not supported at all
		if(this._isXA && (policy == 5)){
			// The code "9026" is also passed as the vendor error code, unlike the exception built
			// below.
			throw new JMSException(JMSResources.getMessage("10", "9026"), "9026");
		} else if (policy == 6 || policy == 3) {
			throw new JMSException(JMSResources.getMessage("10", "9036", new Object[] {factory.getClusterPolicyName()}));
		}
    	
    }
    
    /**
     * The id counter advances for every child factory, including ones whose connection fails, so
     * id "2" always means the third factory in the list. Construction stops at the first child
     * that uses policy 4.
     */
    protected void createClusterConnections(String username, String password, String accessLabelHint, boolean isXA) throws JMSException {
    	
    	CopyOnWriteArrayList<WmConnectionFactory> connFactoryList = null;
    	
		//get the list of composite cluster factories for this composite factory
		connFactoryList = _factory.getCompositeChildConnFactories();
		if(_logApi) {
			if (connFactoryList != null)
				Log.debug("WmCompositeClusterConnectionImpl.createClusterConnections()." +
					" Composite factory list:" + connFactoryList.size());
			else
				Log.debug("WmCompositeClusterConnectionImpl.createClusterConnections()." +
						" Composite factory list is null");
		}
		
		//loop thru the child cluster factories and create a connection for each one
		//after creating a connection for an active factory, add it to active connection map
		String clientID = _factory.getClientID();
		// Incremented before the try block, so a failed creation still uses up its id and later
		// ids stay aligned with list positions.
		int counter = 0;
		WmClusterConnectionImpl childConn = null;
		
		StringBuffer errorMsg = new StringBuffer("");
		// Counts failures only, so the error text numbers failing clusters, not factory positions.
		// Example: factory 0 connects, factories 1 and 2 fail; the message reads "Cluster 1==>...
		// Cluster 2==>...", and those labels refer to ids 1 and 2.
		int i = 0;
		
		if(connFactoryList != null)
		{
			Iterator<WmConnectionFactory> clusterConnFactories = connFactoryList.iterator();
			while(clusterConnFactories.hasNext()){
				WmConnectionFactoryImpl childClusterConnFactory = (WmConnectionFactoryImpl)clusterConnFactories.next();
				//reject child factories using cluster policy 4
				if(childClusterConnFactory.getClusterPolicy() == 4) {
					Iterator<WmConnectionImpl> createdConnections = _compositeChildClusterConnections.values().iterator();
					while(createdConnections.hasNext()) {
						try {
							createdConnections.next().close();
						} catch(Exception closeEx) {
							// ignored, continue with the remaining child connections
						}
					}
					throw new JMSException(JMSResources.getMessage("10", "9037", new Object[] {childClusterConnFactory.getClusterPolicyName()}));
				}
				
				// The composite's client ID is written onto the shared child factory, so the child
				// connection is created with the same client ID.
				if (clientID != null ) childClusterConnFactory.setClientID(clientID);
				String connectionId = String.valueOf(counter++);
				try {
					if(childClusterConnFactory != null) {
						// The factory is registered before createConnection is called, so the
						// sweeper can find and retry it even when creation throws.
						_compositeChildFactoryIdMap.put(connectionId, childClusterConnFactory);
						// Only JMSException is caught below. Any other exception, including a
						// failed cast, ends construction.
						childConn = (WmClusterConnectionImpl)childClusterConnFactory.createConnection(username, password, accessLabelHint);
						if(childConn != null){
							//Add the connection to the hashmap if the connection is active
							childConn.getConnectionStatus().setClusterConnectionId(connectionId);
							// The child records its id in both its status and itself before it is
							// linked to this parent and becomes visible in the map.
							childConn.setClusterConnectionId(connectionId);
							connectionStatus.setCompositeCFActive(connectionId,false);
							childConn.getConnectionStatus().setParentConnectionStatus(connectionStatus);
							childConn.setParentConnection(this); 
							_compositeChildClusterConnections.put(connectionId, childConn);
						}else {
							//if connection could not be established for a given cluster, we should initialize the status of the composite factory.
							//If the broker is not available from the start, we do not consider the cluster as active connection	
							connectionStatus.setCompositeCFInActive(connectionId,false);
						}
					}
				} catch(JMSException e) {
					
					i++;
					Log.error(e.getMessage());
					//Collect the broker errors together and throw them out
					errorMsg.append("Cluster ").append(i).append("==>").append(e.getMessage()).append(" ");
					//We should initialize the status of the composite factory.
					//If the broker is not available from the start, we do not consider the cluster as active connection
					connectionStatus.setCompositeCFInActive(connectionId,false);
				}
			}
		}
		
		if (_logApi) {
            Log.debug("WmCompositeClusterConnectionImpl().createClusterConnections()." +
            		"Active Broker list:" + connectionStatus.getActiveCompositeCFs().size());
		}
		
		// At least one child must have been marked active. Otherwise every collected failure
		// message goes into the exception and the connection is never usable.
		if(connectionStatus.getActiveCompositeCFs().size() == 0 ) {
			//throw exception, no broker is active. Dont start this cluster
			throw new JMSException(JMSResources.getMessage("10", "9035", errorMsg));
		}
		
        if (_logApi) {
            Log.debug("<--WmCompositeClusterConnectionImpl().createClusterConnections()");
        }
    	
    }
    
    /**
     * Returns an iterator over the child cluster connections
     * @return iterator over the child cluster connections
     */
    public Iterator<WmConnectionImpl> getConnectionList() {
        // Weakly consistent iterator over the children. It never throws
        // ConcurrentModificationException.
        return _compositeChildClusterConnections.values().iterator();
    }

    /**
     * Returns the child cluster connection with the given id
     * @return the child cluster connection, or null if there is none
     */
    public WmClusterConnectionImpl getConnection(String connectionId) {
        // Returns null for an id whose connection was never created.
        return (WmClusterConnectionImpl)_compositeChildClusterConnections.get(connectionId);
    }
    
    /**
     * Starts (or restarts, if previously stopped) message delivery on
     * all the cluster connections
     *
     * @exception JMSException Due to some JMS internal error
     */

    public void start() throws JMSException {
        // Rejects calls after close. The compareAndSet below makes a second start a no-op.
        checkConnection();
        if (_logApi) {
            Log.logApi("---> Composite Cluster Connection.start()");
        }

        // start message delivery only if connection's not already started
        boolean start = _started.compareAndSet(false, true);
        
        // start message delivery only if it's not started
        if (start) {
            try {
                // Start delivery on each child connection
                _lockManager.takeObjectWriteLock(this, 0);
                
                Iterator<WmConnectionImpl> compositeClusterConnections = _compositeChildClusterConnections.values().iterator();
                while(compositeClusterConnections.hasNext()) {
                	WmClusterConnectionImpl childclusterConnection = (WmClusterConnectionImpl)compositeClusterConnections.next();
                	childclusterConnection.start();
                }
                
	        	// A daemon thread, so it does not keep the JVM alive. On a restart the run flag is
	        	// set back to true, and a new thread is started if the previous one has exited.
	        	if (sweeperThread==null) {
	        		sweeperThread = new WmCompositeClusterConnectionImpl.BrokerStatusSweeper();
	        	} else {
	        		sweeperThread._keepRunning = true;
	        	}
	        	if (_sweeper == null || !_sweeper.isAlive()) {
	        		_sweeper = new Thread(sweeperThread);
	        		_sweeper.setName("Composite Cluster Status Tracker");
	                _sweeper.setDaemon(true);
	                _sweeper.start();
	        	}
            }finally {
                _lockManager.releaseObjectWriteLock(this, 0);
            }
        } 

        if (_logApi) {
            Log.logApi("<---Composite Cluster Connection.start()");
        }
    }
    
    /**
     * Stops message delivery on all the child cluster connections and
     * stops the status sweeper.
     *
     * @exception JMSException Due to some JMS internal error
     */

    public void stop() throws JMSException {
        checkConnection();
        if (_logApi) {
            Log.logApi("---> Composite Cluster Connection.stop()");
        }

        // Stop message delivery only if connection's already started
        boolean stop = _started.compareAndSet(true, false);
                
        if (stop) {
            try {
                _lockManager.takeObjectWriteLock(this, 0);
                
                Iterator<WmConnectionImpl> compositeClusterConnections = _compositeChildClusterConnections.values().iterator();
                while(compositeClusterConnections.hasNext()) {
                	WmClusterConnectionImpl childclusterConnection = (WmClusterConnectionImpl)compositeClusterConnections.next();
                	childclusterConnection.stop();
                }
		        // The sweeper is only flagged here, not interrupted, so it finishes its current
		        // sleep before checking the flag.
		        if ( sweeperThread != null ) {
		        	sweeperThread._keepRunning = false;
		        }
            }finally {
                _lockManager.releaseObjectWriteLock(this, 0);
            }
        }
        
        if (_logApi) {
            Log.logApi("<--- Composite Cluster Connection.stop()");
        }


    }
    
   
    
    /**
     * Invoke the application ExceptionListener for the connection
     *
     * @param exception Exception raised
     */
    public void invokeExceptionListener(Exception exception) {
    	
        // invoke the exception listener only if it was never called before
        // on this connection

        boolean isFirst = _exceptionListenerCalledOnce.compareAndSet(false, true);
        // Only the first call proceeds. Later failures neither mark children again nor reach the
        // listener.
        if (isFirst) {
        	
        	try {
        		_lockManager.takeObjectReadLock(this);
        		
        		// Children are marked for closure only on a non-XA connection that is not closed
        		// or closing.
        		if(!_isXA && !_closed && !_closeInProgress){
        			Iterator<WmConnectionImpl> compositeClusterConnections = _compositeChildClusterConnections.values().iterator();
        			while(compositeClusterConnections.hasNext()) {
        				WmClusterConnectionImpl childclusterConnection = (WmClusterConnectionImpl)compositeClusterConnections.next();
                    	try {
                    		// The value passed is always true here, since the flag was just set
                    		// above.
                    		childclusterConnection.markForClosure(_exceptionListenerCalledOnce.get());
                    	} catch(Exception e) {
                    		// ignored, continue with the remaining child connections
                    	}
                	}
        		}
        	} finally {
        		_lockManager.releaseObjectReadLock(this);
        	}
         		
            // Called after the read lock is released, so a listener that closes the connection
            // cannot block on this connection's lock.
            super.invokeExceptionListener(exception);
        }
    
    }
    
    /**
     * Closes the child cluster connections and the sessions of this connection,
     * and stops the status sweeper.
     *
     * @exception JMSException Due to some JMS internal error
     */

    public void close() throws JMSException {
    	// The write lock excludes session creation, start and stop for the whole close.
    	try {
    		_lockManager.takeObjectWriteLock(this, 0);
    		if (_logApi) {
                Log.logApi("---> Composite Cluster Connection.close()");
    		}
            try {
            	
            	// Children are closed before this connection's own sessions.
            	Iterator<WmConnectionImpl> compositeClusterConnections = _compositeChildClusterConnections.values().iterator();
				while( compositeClusterConnections.hasNext() ) {
            		WmClusterConnectionImpl childclusterConnection = (WmClusterConnectionImpl)compositeClusterConnections.next();
            		childclusterConnection.close();
            	}
            	
                // close the sessions of this connection
                closeSessions();
                
                if (_logApi) {
                    Log.logApi("<--- Composite Cluster Connection.close()");
        		}
            	
            } catch (JMSException e) {
            	// Rethrown as is. The finally blocks still stop the sweeper and mark the
            	// connection closed.
            	throw e;
            	
            } finally {
                // stop old status tracker thread
                try {
                    // Runs even when closing a child throws. The interrupt wakes the sweeper from
                    // its sleep, and run() treats that as a silent exit.
                    if ( sweeperThread != null )
                        sweeperThread._keepRunning = false;
                    if ( _sweeper != null )
                        _sweeper.interrupt();
                } catch( Exception e ) {
                    // ignored
                }
                
                if (_logApi) {
                    Log.logApi("<--Composite ClusterConnection.close(): Stop the Broker sweeper");
                }
            }
        } finally {
        	// Set in the outer finally, so the connection counts as closed even if closing a child
        	// failed.
        	_clusterConnectionClosed = true;
        	_closed = true;
        	_lockManager.releaseObjectWriteLock(this, 0);
        }
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        Session session = null;
        try {
            // A read lock, so several sessions can be created at once while start, stop and close
            // are held off.
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            if (_logApi) {
                Log.logApi("---> Composite ClusterConnection.createSession()" +
                ": transacted=" + transacted +
                ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");
            }
            // Once any session exists, setClientID is rejected with message 1226.
            _setClientIDProhibited = true;

            session = new WmCompositeClusterSessionImpl(this, transacted, false, acknowledgeMode);
        
            addSession((WmSessionImpl)session);
            if (_logApi) {
                Log.logApi("<--- Composite ClusterConnection.createSession()");
            }
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return session;
    }
    
    private void checkConnection() throws JMSException {
		if(_clusterConnectionClosed || _closed) {
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1204"));
		}		
	}

    /**
     * Create an XA Session on this composite connection.
     * 
     * @return javax.jms.XASession The session that was created
     * @throws JMSException
     */

    public XASession createXASession() throws JMSException {
        XASession session = null;
        
        try {
            _lockManager.takeObjectReadLock(this);
            checkState();
            if (_logApi) {
                Log.logApi("---> Composite Cluster Connection.createXASession()");
            }
            _setClientIDProhibited = true;

            session = new WmCompositeClusterXASessionImpl(this, true, 0);
        
            addSession((WmSessionImpl)session);
    
            if (_logApi) {
                Log.logApi("<--- Composite Cluster Connection.createXASession()");
            }
            
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        return session;
    }
    
    /**
     * Create an XA Session on the worker for the given broker URL.
     * 
     * @return javax.jms.XASession The session that was created
     * @throws JMSException
     */

    public XASession createXASession(String brokerURL) throws JMSException {
        // Every child cluster that has a worker for brokerURL gets a session created and
        // registered. The value returned is the last one created, or null when no child has such a
        // worker.
        XASession xasession = null;
        
        try {
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            _setClientIDProhibited = true;
            if (_logApi) {
                Log.logApi("---> CompositeClusterXAConnection.createXASession(" + brokerURL + ")" );
            }
            
            // The map's iterator is weakly consistent, so children added or removed during the
            // loop may or may not be visited.
            Iterator<WmConnectionImpl> childClusterList = _compositeChildClusterConnections.values().iterator();
            while(childClusterList.hasNext()) {
            	WmClusterConnectionImpl childClusterConn = (WmClusterConnectionImpl)childClusterList.next();
            	if(childClusterConn != null) {
            		WmClusterConnectionWorker worker = childClusterConn.getWorker(brokerURL);
	            	if (worker != null) {
	            		xasession = worker.createXASession();
	            		worker.addSession((WmSessionImpl) xasession);
	            	}
            	}
            }
            
            if (_logApi) {
                Log.logApi("<--- CompositeClusterXAConnection.createXASession(" + brokerURL + ") = " + xasession);
            }
            
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return xasession;
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        
    	TopicSession session = null;
        try {
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            
            if (_logApi) {
                Log.logApi("---> CompositeClusterConnection.createTopicSession()" +
                ": transacted=" + transacted +
                ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");
            }
            
            _setClientIDProhibited = true;
            
            session = new WmCompositeClusterTopicSessionImpl(this, transacted, false, acknowledgeMode);
            
            addSession((WmSessionImpl)session);

            if (_logApi) {
                Log.logApi("<--- CompositeClusterConnection.createTopicSession()");
            }
            
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return session;
    }

    public XATopicSession createXATopicSession() throws JMSException {
        
    	XATopicSession session = null;
        try {
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            if (_logApi) {
                Log.logApi("---> CompositeClusterConnection.createXATopicSession()");
            }
            _setClientIDProhibited = true;

            session = new WmCompositeClusterXATopicSessionImpl(this, true, 0);
            
            addSession((WmSessionImpl)session);

            if (_logApi) {
                Log.logApi("<--- CompositeClusterConnection.createXATopicSession()");
            }
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return session;
    }

    public XATopicSession createXATopicSession(String brokerURL) throws JMSException {
        XATopicSession xasession = null;
        
        try {
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            _setClientIDProhibited = true;
            if (_logApi) {
                Log.logApi("---> CompositeClusterXATopicConnection.createXATopicSession(" + brokerURL + ")" );
            }
            Iterator<WmConnectionImpl> childClusterList = _compositeChildClusterConnections.values().iterator();
            while(childClusterList.hasNext()) {
            	WmClusterConnectionImpl childClusterConn = (WmClusterConnectionImpl)childClusterList.next();
            	if(childClusterConn != null) {
            		WmClusterConnectionWorker worker = childClusterConn.getWorker(brokerURL);
	            	if (worker != null) {
	            		xasession = worker.createXATopicSession();
	            		worker.addSession((WmSessionImpl) xasession);
	            	}
            	}
            }
            
            if (_logApi) {
                Log.logApi("<--- CompositeClusterXATopicConnection.createXATopicSession(" + brokerURL + ") = " + xasession);
            }
            
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return xasession;
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        QueueSession session = null;
        
        try {
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            if (_logApi) {
                Log.logApi("---> CompositeClusterConnection.createQueueSession()" +
                ": transacted=" + transacted +
                ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");
            }
            
            _setClientIDProhibited = true;
            
            session = new WmCompositeClusterQueueSessionImpl(this, transacted, false, acknowledgeMode);
            
            addSession((WmSessionImpl)session);

            if (_logApi) {
                Log.logApi("<--- CompositeClusterConnection.createQueueSession()");
            }
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return session;
    }

    public XAQueueSession createXAQueueSession() throws JMSException {
        
    	XAQueueSession session = null;
        try {
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            if (_logApi) {
                Log.logApi("---> CompositeClusterConnection.createXAQueueSession()");
            }
            _setClientIDProhibited = true;

            session = new WmCompositeClusterXAQueueSessionImpl(this, true, 0);
            
            addSession((WmSessionImpl)session);

            if (_logApi) {
                Log.logApi("<--- CompositeClusterConnection.createXAQueueSession()");
            }
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return session;
    }

    public XAQueueSession createXAQueueSession(String brokerURL) throws JMSException {
        XAQueueSession xasession = null;
        
        try {
            _lockManager.takeObjectReadLock(this);
            checkConnection();
            _setClientIDProhibited = true;
            if (_logApi) {
                Log.logApi("---> CompositeClusterXAQueueConnection.createXAQueueSession(" + brokerURL + ")" );
            }
            Iterator<WmConnectionImpl> childClusterList = _compositeChildClusterConnections.values().iterator();
            while(childClusterList.hasNext()) {
            	WmClusterConnectionImpl childClusterConn = (WmClusterConnectionImpl)childClusterList.next();
            	if(childClusterConn != null) {
            		WmClusterConnectionWorker worker = childClusterConn.getWorker(brokerURL);
	            	if (worker != null) {
	            		xasession = worker.createXAQueueSession();
	            		worker.addSession((WmSessionImpl) xasession);
	            	}
            	}
            }
            
            if (_logApi) {
                Log.logApi("<--- CompositeClusterXAQueueConnection.createXAQueueSession(" + brokerURL + ") = " + xasession);
            }
            
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
        
        return xasession;
    }
    
	/**
	 * Create a new durable connection consumer for this connection.  
	 *
	 * @param topic The topic for consuming messages
	 * @param subscriptionName Name to uniquely identify durable subscription
	 * @param messageSelector To filter out messages 
	 * @param sessionPool Pool of session to get the server session
	 * @param maxMessages Maximum number of messages into the server session
	 * @return ConnectionConsumer
	 *
	 * @throws JMSException
	 */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector,
    		ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        ConnectionConsumer consumer = null;
        
        try {
            // Uses the write lock, unlike session creation, so consumer creation never runs at the
            // same time as session creation.
            _lockManager.takeObjectWriteLock(this, 0);
            checkState();
            _setClientIDProhibited = true;
        
            // Only this library's topic type is accepted. Others fail with
            // InvalidDestinationException (2214).
            if (!(topic instanceof WmTopicImpl)) {
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", topic.getClass().getName()));
            }
        
            // A durable subscription needs a non-empty name. Whitespace is not trimmed here.
            if (subscriptionName == null || subscriptionName.length() == 0) {
                throw new JMSException(JMSResources.getMessage("10", "1201"));
            }

            if (_logApi) {
                Log.logApi("---> Connection.createDurableConnectionConsumer()" +
                ": topic=" + topic + 
                ", subscriptionName=" + subscriptionName + 
                ", messageSelector=\"" + messageSelector + "\"" +
                ", sessionPool=" + sessionPool.getClass().getName() + 
                ", maxMessages=" + maxMessages);
            }
            
            consumer = new WmCompositeClusterConnectionConsumerImpl(this, topic, subscriptionName, messageSelector, sessionPool, maxMessages);

            if (_logApi) {
                Log.logApi("<--- Connection.createDurableConnectionConsumer()");
            }
            
        } finally {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        
        return consumer;
    }

	/**
	 * Delegates to the base class.
	 * Create a connection consumer for this connection (optional operation).
	 * 
	 * <P>This is an expert facility not used by ordinary JMS clients.
	 *
	 * @param queue The queue for consuming messages
	 * @param messageSelector To filter out messages 
	 * @param sessionPool Pool of session to get the server session
	 * @param maxMessages Maximum number of messages into the server session
	 * @return ConnectionConsumer
	 *
	 * @throws JMSException
	 */
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
                    ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return super.createConnectionConsumer(queue,messageSelector, sessionPool, maxMessages);
    }

	/**
	 * Delegates to the base class.
	 * Create a connection consumer for this connection (optional operation).
	 * 
	 * <P>This is an expert facility not used by ordinary JMS clients.
	 *
	 * @param topic The topic for consuming messages
	 * @param messageSelector To filter out messages 
	 * @param sessionPool Pool of session to get the server session
	 * @param maxMessages Maximum number of messages into the server session
	 * @return ConnectionConsumer
	 *
	 * @throws JMSException
	 */
    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector,
                    ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return super.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    }

	/**
	 * Create a connection consumer for this connection (optional operation).
	 * 
	 * <P>This is an expert facility not used by ordinary JMS clients.
	 *
	 * @param destination The destination for consuming messages
	 * @param messageSelector To filter out messages 
	 * @param sessionPool Pool of session to get the server session
	 * @param maxMessages Maximum number of messages into the server session
	 * @return ConnectionConsumer
	 *
	 * @throws JMSException
	 */
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
        ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        ConnectionConsumer consumer = null;
        
        try {
            _lockManager.takeObjectWriteLock(this, 0);
            checkState();
            _setClientIDProhibited = true;
            
            // Only this library's destination type is accepted. Others fail with
            // InvalidDestinationException (2214).
            if (!(destination instanceof WmDestinationImpl)) {
                throw new InvalidDestinationException (JMSResources.getMessage("10", "2214", destination.getClass().getName()));
            }

            if (_logApi) {
                Log.logApi("---> Connection.createConnectionConsumer()" +
                ": destination=" + destination + 
                ", messageSelector=\"" + messageSelector + "\"" +
                ", sessionPool=" + sessionPool.getClass().getName() + 
                ", maxMessages=" + maxMessages);
            }
            
            consumer = new WmCompositeClusterConnectionConsumerImpl(this, destination, messageSelector, sessionPool, maxMessages);
            
            if (_logApi) {
                Log.logApi("<--- Connection.createConnectionConsumer()");
            }
        } finally {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        
        return consumer;
    }

    
	/**
	 * Removes the session from the list of active sessions of this connection.
	 *
	 * @param session WmSessionImpl
	 */
    protected void removeSession(WmSessionImpl session){
    	super.removeSession(session);
    }
    
    /**
     * Returns the next cluster to publish.
     * 
     * @return String the cluster to publish the message to.
     */

    public String getNextClusterToPublish() {
    	
    	// The policy returns an index into the active composite CF list, not into the child map.
    	// The id stored at that index is returned and currentCF keeps the index.
    	currentCF = policy.getNextPublishCluster(this);
    	String nextClusterId = connectionStatus.getActiveCompositeCFs().get(currentCF);
    	
        if (_logApi) {
            Log.logApi("--->CompositeClusterConnection.getNextClusterToPublish() Cluster Factory id : " + nextClusterId);
        }
        
        return nextClusterId;
        
    }
    
    public  int getCurrentBrokerIndex(){
    	return currentCF;
    }
    
    /**
     * Returns the same value as getCurrentBrokerIndex, an index into the composite CF list rather
     * than a broker list.
     */
    public int getCurrentCompositeCFIndex() {
    	//Composite CF list and broker list are different in case of composite factory. So cannot use the broker index
    	return currentCF;
    }
    
    public CopyOnWriteArrayList<String> getCompositeCFs() {
    	// When no active list exists yet, it is seeded from the factory's composite cluster CF
    	// list.
    	if(connectionStatus.getActiveCompositeCFs() == null)
    	{
    		//initial case
    		connectionStatus.setActiveCompositeCFs(_factory.getCompositeClusterCF());
    	}
    	
    	return connectionStatus.getActiveCompositeCFs();
    }
    
        /**
	 * canPublish
	 *
	 * Determine if a destination can be published to in this cluster.
	 *
	 * @param destination The destination
	 * @exception JMSException
	 */
	public void canPublish(Destination destination) throws JMSException{
		
		// Succeeds if any child accepts the destination. Each child that rejects it is marked
		// inactive. The last failure is rethrown only when no child succeeded. Example: with three
		// children where only child 1 throws, the call returns normally and id "1" becomes
		// inactive. With no children at all, it also returns normally.
		JMSException excp = null;
		boolean success = false;
			
		Iterator<String> connectionKeyIter = _compositeChildClusterConnections.keySet().iterator();
		while (connectionKeyIter.hasNext()) {
			String inactiveConnectionKey = null;
			try {
				String key = connectionKeyIter.next();
				WmClusterConnectionImpl conn = (WmClusterConnectionImpl)_compositeChildClusterConnections.get(key);
	
				if ( conn != null ) {
					// Recorded before canPublish, so the catch block marks the child that actually
					// failed.
					inactiveConnectionKey = key;
					conn.canPublish(destination);
					success = true;
				}
			}
			catch(JMSException e) {
				excp = e;
				connectionStatus.setCompositeCFInActive(inactiveConnectionKey,true);				
			}
		}
		
		if(!success && excp != null){
			throw excp;
		}

	}
	
	/**
	 * Intentionally empty. Tracker settings have no effect on a composite connection.
	 */
	public void setTracker(WmClusterTracker tracker) {
		
	}

	public void setTrackerCategories(String[] enabledCategories) {
		
	}
	
	/**
	 * The checks run in this order: closed, already set, prohibited, null, blank. If the factory
	 * supplied a client ID, _clientID is already non-null, so this always fails with 1203.
	 */
	@Override
	public void setClientID(String clientID) throws JMSException{
		try {
            _lockManager.takeObjectWriteLock(this, 0);
            
            // check connection's state
            checkConnection();
            
            
            // a connection is allowed to set its clientID only once
            if (_clientID != null) {
                throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1203"));
            }

            // check whether set clientID operation is prohibited on this connection
            if (_setClientIDProhibited) {
                throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1226"));
            }

            // check the specified new clientID
            if (clientID == null) {
                throw new InvalidClientIDException(JMSResources.getMessage("10", "2000"));
            }
            // A whitespace-only ID is rejected like an empty one.
            if (clientID.trim().length() == 0) {
                throw new InvalidClientIDException(JMSResources.getMessage("10", "2001", "\"\""));
            }
        
            // print api log message
            if (_logApi) {
                Log.logApi("---> Composite ClusterConnection.setClientID(): clientID=" + clientID);
            }
            
            // Stored on the composite first, then pushed to every child connection in the map.
            _clientID = clientID;
            
            Iterator<WmConnectionImpl> compositeClusterConnections = _compositeChildClusterConnections.values().iterator();
            while(compositeClusterConnections.hasNext()) {
            	WmClusterConnectionImpl childclusterConnection = (WmClusterConnectionImpl)compositeClusterConnections.next();
            	childclusterConnection.setClientID(clientID);
            }
		} finally {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException {
		checkConnection(); // connection must be open

        // In JMS a client ID may only be set before any other action on the connection, so even
        // this getter blocks setClientID afterwards.
        _setClientIDProhibited = true;

        return super.getMetaData();
	}
	
	@Override
	public void setExceptionListener(ExceptionListener listener) throws JMSException{
		try {
            _lockManager.takeObjectWriteLock(this, 0);
            
            checkConnection(); // connection must be open
            
            if (_logApi) {
                Log.logApi("--->CompositeClusterConnection.setExceptionListener()" +
                ": listener=" + 
                (listener != null ? listener.getClass().getName() : "null"));
            }
            
            _setClientIDProhibited = true;
             
            // Stored locally and on every child, so failures in any child reach the same listener.
            this._exceptionListener = listener;
            Iterator<WmConnectionImpl> compositeClusterConnections = _compositeChildClusterConnections.values().iterator();
            while(compositeClusterConnections.hasNext()) {
            	WmClusterConnectionImpl childclusterConnection = (WmClusterConnectionImpl)compositeClusterConnections.next();
            	childclusterConnection.setExceptionListener(listener);
            }
            
            if (_logApi) {
                Log.logApi("<--- CompositeClusterConnection.setExceptionListener()");
            }
		} finally {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
	}
	
	@Override
	public ExceptionListener getExceptionListener() throws JMSException{
		checkConnection(); // connection must be open

        // Like getMetaData, reading the listener also counts as an action that blocks setClientID.
        _setClientIDProhibited = true;
	
		return _exceptionListener;
	}
	
	@Override
	public String getBroker()
	{
		
		String brokerStr = null;
    	
    	// Returns the first broker of the last child factory in the list, or null when the list is
    	// empty.
    	CopyOnWriteArrayList<WmConnectionFactory> connFactoryList = _factory.getCompositeChildConnFactories();
		
		Iterator<WmConnectionFactory> clusterConnFactories = connFactoryList.iterator();
		// returns the first broker of the last child cluster factory
		while(clusterConnFactories.hasNext()){
			WmConnectionFactoryImpl childClusterConnFactory = (WmConnectionFactoryImpl)clusterConnFactories.next();
			brokerStr = childClusterConnFactory.getBrokerCluster().get(0);
		}
		
		return brokerStr;
	}
    
    /**
     * The BrokerStatusSweeper keeps checking to see if the connections
     * are in-active and if they are, try to activate them
     */
    class BrokerStatusSweeper implements Runnable{
        
        /**
         * Read once per cycle, so clearing it takes effect only after the current sleep unless the
         * thread is interrupted.
         */
        public volatile boolean _keepRunning = true;
        
        /**
         * The configured delay is in seconds. For example, 5 becomes 5000 ms. The int product
         * overflows above 2,147,483 seconds.
         */
        private int                   _reconnectDelay = (WmJMSConfig.getReconnectDelay() * 1000);
        
        public void run() {
            try {
                while(_keepRunning) {                
                    if (_logApi) {
                        Log.logApi("<--- Composite Cluster BrokerStatusSweeper.run() : Info: refreshing the active cluster factory list.");
                    }
				
                    WmConnectionFactoryImpl childClusterConnFactory = null;
                    String connectionId = null;
                    WmClusterConnectionImpl childConn = null;
                    // Each cycle walks the inactive ids. A missing child connection is re-created
                    // from the saved factory. An existing one is simply marked active again.
                    Iterator<String> cfIdList = connectionStatus.getInActiveCompositeCFs().iterator();
                    while(cfIdList.hasNext()) {
                    	connectionId = cfIdList.next();
                    	childClusterConnFactory = _compositeChildFactoryIdMap.get(connectionId);
                    	
                    	childConn = (WmClusterConnectionImpl) _compositeChildClusterConnections.get(connectionId);
                        
                        if ( childConn == null ) {
			
                                try {
                                    if (_logApi) {
                                        Log.info("--->Composite BSW : Attempting to create connection for cluster factory" + childClusterConnFactory.getBrokerCluster());
                                    }
                                    // A successful retry marks the id active. A JMSException
                                    // leaves it inactive until the next cycle.
                                    childConn = (WmClusterConnectionImpl) childClusterConnFactory.createConnection(_username, _password, _accessLabelHint);

                                    if ( childConn != null ) {
                                        childConn.getConnectionStatus().setClusterConnectionId(connectionId);
                                        childConn.setClusterConnectionId(connectionId);
                                        childConn.getConnectionStatus().setParentConnectionStatus(connectionStatus);
                                        childConn.setParentConnection(WmCompositeClusterConnectionImpl.this);
                                        _compositeChildClusterConnections.put(connectionId, childConn);
                                        if (_started.get()) {
                                            childConn.start();
                                        }
                                        connectionStatus.setCompositeCFActive(connectionId, true);    
                                    } 
                                }
                                catch(JMSException jmse) {
                                    // The connection is still failing
                                	if (_logApi) {
                                		Log.debug("<--- Composite Cluster BrokerStatusSweeper.run() : Info: could not create the Connection for cluster factory:" + childClusterConnFactory);
                                	}
                                    
                                }
                            
                        } else {
                            // Set the broker status to active
                            connectionStatus.setCompositeCFActive(connectionId, true);
                            if (_logApi) {
                            	Log.logApi("<--- Composite Cluster BrokerStatusSweeper.run() : Cluster factory :" + connectionId + " is already active");
                            }
                        }
                    }
                
                    // Reconnect Schedule parameter in milliSeconds    
                    Thread.sleep( _reconnectDelay );
                
                } // keep running
            } catch( Exception e ) {
                // An interrupt from close is the normal way out and is not logged. Any other
                // exception ends the sweeper for good after printing the stack trace.
                if ( !( e instanceof InterruptedException) ) {
                    System.out.println("*********************Important exception in status tracker **********************************");
                    e.printStackTrace();
                    System.out.println("*********************Important exception in status tracker **********************************");
                }
            }
            
            
        }
        
    }
    
}
