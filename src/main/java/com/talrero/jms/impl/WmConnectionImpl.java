/*
 * Implements a JMS connection to a broker over a binary protocol handler, covering plain, topic,
 * queue and XA sessions. Construction checks the credentials, builds the SSL settings, connects to
 * the single broker URL or to the first reachable one in a cluster list, registers the connection
 * to get a broker session ID, and starts a keep-alive thread. Sessions, connection consumers and
 * temporary destinations are tracked in vectors so that start, stop and close can reach every one
 * of them. The keep-alive thread's ping failures pass through invokeExceptionListener to a
 * separate task thread, which notifies the listener and then calls close(). The lock manager's
 * read lock guards ordinary calls and its write lock guards client ID changes, start, stop,
 * consumer creation and close.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmConnection;
import com.talrero.jms.WmDestination;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.WmMarshalIn;
import com.talrero.jms.marshal.WmMarshalOut;
import com.talrero.jms.marshal.WmMessageFactory;
import com.talrero.jms.notification.WmNotification;
import com.talrero.jms.notification.WmNotificationListener;
import com.talrero.jms.protocol.BinaryProtocolHandler;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.protocol.ProtocolHandler;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.SSLInfo;
import com.talrero.locks.Node;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionFactory;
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
 * The _lockManager used throughout is not declared here, so it comes from the Node superclass.
 * Read locks let ordinary calls run concurrently with each other, while write locks keep
 * setClientID, start, stop, consumer creation and close apart from all of them.
 */
public class WmConnectionImpl extends Node implements WmConnection
{
	/**
	 * When this is set, invokeExceptionListener forwards every failure to this parent and does
	 * nothing locally. The field is volatile because the keep-alive thread reads it.
	 */
	private volatile WmClusterConnectionImpl parentClusterConnection = null;

	/**
	 * The cluster connection calls this to take over exception reporting for this member
	 * connection.
	 */
	public void setParentConnection(WmClusterConnectionImpl parentConnection)
	{
	parentClusterConnection = parentConnection;
	}
    // Possible values of the autoReconnect variable
    protected final static int RECONNECT = 0;  // Reconnect
    /**
     * With NO_RECONNECT, initializeReceiver and initializeSubscriber pass false as the reconnect
     * flag and rethrow an InvalidDestinationException.
     */
    protected final static int NO_RECONNECT = 1;  // Do not reconnect
    /**
     * With AUTO_RECONNECT, the first attempt also passes false, but an InvalidDestinationException
     * leads to a second attempt. For a durable subscriber or a non-default queue, that attempt
     * passes true as the reconnect flag. RECONNECT passes true on the first attempt and is never
     * retried.
     */
    protected final static int AUTO_RECONNECT = 2;  // Reconnect of durable, otherwise no

    protected WmConnectionFactoryImpl _factory;
    protected ProtocolHandler _protocolHandler;
    /**
     * start() and stop() flip this with compareAndSet. Of several racing callers, only one runs
     * the session start or stop loop, and repeated start() or stop() calls do nothing.
     */
    protected volatile AtomicBoolean _started = new AtomicBoolean(false);
    /**
     * Once true, checkState rejects almost every public call. Nothing sets it back to false.
     */
    protected volatile boolean _closed;
    /**
     * This is true only while close() tears down sessions and consumers. It suppresses
     * notifications and the exception listener task, and it stops markForClosure from running.
     * checkState does not look at it.
     */
    protected volatile boolean _closeInProgress; // To cater to close invoked exception listener thread.

    /**
     * JMS allows a client ID to be set only before the connection is used. Every session creation,
     * getter, listener setter, start and stop sets this flag, and setClientID fails once it is
     * set.
     */
    protected volatile boolean _setClientIDProhibited;
    protected boolean _logApi;
    protected String _username;
    protected String _password;
    private String _sslKeystore;
    private String _sslTruststore;
    /**
     * This value is passed unchanged to the broker in each initializeConnection call.
     */
    protected String _accessLabelHint;
    /**
     * initConnection overwrites this default with the factory's setting before the SSLInfo is
     * built.
     */
    private boolean _sslEncrypted = true;

    protected volatile ExceptionListener _exceptionListener;
    private volatile WmNotificationListener _notificationListener;
    protected volatile String _clientID;
    /**
     * The vector is guarded by its own monitor. The start, stop, close and lookup loops hold that
     * monitor while they walk it.
     */
    protected Vector<Session> _sessions = new Vector<Session>();
    private Vector<WmConnectionConsumerImpl> _connectionConsumers = new Vector<WmConnectionConsumerImpl>();
    /**
     * Temporary destinations registered by addTemporaryDestination. close() deletes them all and
     * then empties the vector.
     */
    private Vector _temporaryDestinations = new Vector();
    protected String _uniqueID;
    /**
     * The broker session ID returned by initializeConnection. Connection-level protocol calls such
     * as transactions, publish and keep-alive pass it, and setClientID replaces it.
     */
    private int _sessionID;

    // binary support
    private WmMarshalOut _marshalOut;
    private Object _marshalOutUserData;
    private WmMarshalIn _marshalIn;
    private Object _marshalInUserData;
    private WmMessageFactory _messageFactory;

    // clustering support
    protected List _brokerURLs;
    private String _brokerListOrder;
    public boolean _isXA = false;
    public boolean _isXACloseCalled = false;
    /**
     * When false, close() returns as soon as it has logged, leaving the protocol handler, sessions
     * and keep-alive untouched.
     */
    protected volatile boolean _closeClusterConnection = true;
    public boolean isSSLEnabled = false;
    /**
     * A plain holder that this class only stores and returns through setConnectionStatus and
     * getConnectionStatus.
     */
    protected WmConnectionStatus connectionStatus = null;
    /**
     * brokerName and brokerUrl are filled lazily by getBrokerName and getBroker, then reused for
     * the life of the connection.
     */
    private String brokerName = null;
    private String brokerUrl = null;
    /**
     * The current keep-alive helper. initKeepAliveThread replaces it after each
     * (re)initialisation, and close() stops it and clears it.
     */
    private ConnectionKeepAlive keepAliveObj = null;
	/**
	 * For a plain connection, this flag lets only the first invokeExceptionListener call through.
	 * close() passes its value to markForClosure, which tells the handler whether a failure was
	 * already reported.
	 */
	protected volatile AtomicBoolean _exceptionListenerCalledOnce = new AtomicBoolean(false);

	/**
	 * This holds only the thread started last; earlier task threads are not tracked.
	 */
	private Thread  exceptionListenerThread = null;

	
    /**
     * Delegates to the full constructor with no access label hint.
     */
    protected WmConnectionImpl(WmConnectionFactoryImpl factory, String username, String password)
        throws JMSException
    {
        this(factory, username, password, null);
    }

    /**
     * Builds and connects the connection in one step. Any connect or registration failure surfaces
     * as a JMSException from the constructor.
     */
    protected WmConnectionImpl(WmConnectionFactoryImpl factory, String username, String password, String accessLabelHint)
        throws JMSException
    {
    	// Node is given null, so this connection has no parent node.
    	super(null);

        // Username and password must be given together or not at all. When both are null, the
        // configured defaults are used instead, so new WmConnectionImpl(f, null, null) picks up
        // WmJMSConfig's credentials.
        if ( username == null && password != null )
        {
            throw new JMSException(JMSResources.getMessage("10","5101"),"5101");
        }
        else if ( username != null && password == null )
        {
            throw new JMSException(JMSResources.getMessage("10","5102"),"5102");
        }

        _factory = factory;
        _username = (username != null ? username : WmJMSConfig.getUsername());
        _password = (password != null ? password : WmJMSConfig.getPassword());
        _accessLabelHint = accessLabelHint;
        // The broker URL list must be available before initConnection, because connect() reads it.
        _brokerURLs = _factory.getBrokerURLs();

        // The argument true is passed, but the body of initConnection below never reads it.
        initConnection(true);
    }

    /**
     * Leaves every field at its default and connects nothing. Whoever uses this constructor has to
     * set _factory and _brokerURLs before initConnection can run.
     */
    protected WmConnectionImpl()
    {
    	super(null);
    }

    /**
     * Copies the factory settings, fills in SSL defaults from WmJMSConfig, creates the binary
     * protocol handler and connects. It must run after _factory, _username, _password and
     * _brokerURLs are set.
     */
    protected void initConnection(boolean enableCluster)
        throws JMSException
    {
        _clientID = _factory.getClientID();

        _sslKeystore = _factory.getSSLKeystore();
        _sslTruststore = _factory.getSSLTruststore();

        _brokerListOrder = _factory.getBrokerListOrder();

        _sslEncrypted = _factory.getSSLEncrypted();
        // inherit binary marshal classes
        _marshalOut = _factory.getMarshalOut();
        // The user data objects and the message factory are copied only when the matching marshal
        // object exists. The message factory goes with the inbound marshaller.
        if (_marshalOut != null)
            _marshalOutUserData = _factory._marshalOutUserData;
        _marshalIn = _factory.getMarshalIn();
        if (_marshalIn != null)
        {
            _marshalInUserData = _factory._marshalInUserData;
            _messageFactory = _factory._messageFactory;
        }

        // Get log api callback status
        _logApi = Log.isApiLoggable();

        try
        {
        	SSLInfo sslinfo = new SSLInfo();

            // The configured keystore is used only when a username is present and either no
            // username is configured or it equals the configured one. A caller with a different
            // user therefore never gets the configured keystore. The truststore fallback on the
            // next lines applies in every case, because it is not nested under this condition.
            if (_username != null && (WmJMSConfig.getUsername() == null || _username.equals(WmJMSConfig.getUsername())))
                if (_sslKeystore == null)
                    _sslKeystore = WmJMSConfig.getSSLKeystore();
            if (_sslTruststore == null)
                _sslTruststore = WmJMSConfig.getSSLTruststore();

            // The username and password become the SSL DN and keystore password only when a
            // keystore is known. Without a keystore, initializeConnection sends them as login
            // credentials instead, so they fill one of the two roles and never both.
            if (_username != null && _password != null && _sslKeystore != null)
        	{
            	sslinfo.setSSLDN(_username);
            	sslinfo.setSSLPassword(_password);
            	sslinfo.setSSLKeystore(_sslKeystore);
        	}
            sslinfo.setSSLEncrypted(_sslEncrypted);
            sslinfo.setSSLTruststore(_sslTruststore);
            if (WmJMSConfig.getSSLCipherSuites() != null)
            	sslinfo.setSSLCipherSuites(WmJMSConfig.getSSLCipherSuites());

            // Connect to the broker
            _protocolHandler = new BinaryProtocolHandler(this, sslinfo);

            connect();
            // The unique ID depends on the session ID that connect() just obtained, so this line
            // must follow connect().
            _uniqueID = "ID:" + _protocolHandler.getUniqueID(_sessionID);
        }
        catch (JMSException ex)
        {
            // Any failure disconnects and drops the handler before rethrowing, so a failed
            // constructor leaves no open broker link.
            if (_protocolHandler != null)
            {
                _protocolHandler.disconnect();
                _protocolHandler = null;
            }

            throw ex;
        }
    }

    /**
     * Connect to one broker in a list of brokers.
     */
    private void connect()
        throws JMSException
    {
        // The same list object the factory returned, which is shuffled below for RANDOM ordering.
        final List urls = _brokerURLs;

        // Every path out of this method is logged: normal return at the end, and the all-failed
        // case just before its throw.
        Log.debug(6, "---> WmConnectionImpl.connect()");
        // No clustering, simple connection
        if (urls.size() == 1)
        {
            // With a single URL there is no retry, and a failure here propagates straight to
            // initConnection.
            _protocolHandler.connect((BrokerURL) urls.get(0));

            // Initialize the connection
            _sessionID = initializeConnection(_clientID);

            initKeepAliveThread();
        }
        // Multiple clustered brokers, connect to the list
        else
        {
        	// One entry is collected per failed broker, in the order the brokers were tried.
        	final List<Exception> connectExceptions = new ArrayList<Exception>();
            boolean connected = false;

            // Randomize the list
            if (_brokerListOrder.equalsIgnoreCase("RANDOM"))
                Collections.shuffle(urls);

            // Try to connect to one broker in the list
            for (int i = 0; i < urls.size(); i++)
            {
                final BrokerURL url = (BrokerURL)urls.get(i);
                Log.info("Attempting connection to \""+url+"\"");

                try
                {
                    // Try to connect to the broker
                    _protocolHandler.connect(url);

                    // Initialize the connection
                    _sessionID = initializeConnection(_clientID);
                    connected = true;
                    initKeepAliveThread();
                    // The first broker that both connects and registers wins, and the remaining
                    // URLs are not tried.
                    break;
                }
                catch (JMSException ex)
                {
                    Log.info("Failed to connect to \""+url+"\"", ex);
                    // Only JMSException is caught, so any other exception ends the loop and
                    // propagates unchanged.
                    connectExceptions.add(ex);
                }
            }

            if (!connected)
            {
                // The message embeds the factory's full broker list, not only the brokers that
                // were tried.
                final JMSException jmsEx = new JMSException(JMSResources.getMessage("10","4013", _factory.getBrokerList()));

                // The linked exception has no trace of its own. It prints every collected failure,
                // so if three brokers fail, printStackTrace writes three traces in the order they
                // were tried.
                jmsEx.setLinkedException(new Exception()
                {
					private static final long serialVersionUID = 3776760568598450460L;
				
					List<Exception> exceptionList = connectExceptions;

					public void printStackTrace(PrintStream s)
                    {
                        final Iterator<Exception> iter = exceptionList.iterator();

                        while (iter.hasNext())
                            iter.next().printStackTrace(s);
                    }

                    public void printStackTrace(PrintWriter s)
                    {
                        final Iterator<Exception> iter = exceptionList.iterator();

                        while (iter.hasNext())
                            iter.next().printStackTrace(s);
                    }
                });

                Log.debug(6, "<--- WmConnectionImpl.connect()", jmsEx);
                throw jmsEx;
            }
        }

        Log.debug(6, "<--- WmConnectionImpl.connect()");
    }

    /**
     * All six session factories follow the same order: check for closure, take the read lock,
     * block later setClientID calls, build the session and register it in _sessions for start,
     * stop and close. The read lock lets sessions be created concurrently while close() or
     * setClientID, which hold the write lock, wait.
     */
    public Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.createSession(): transacted="+transacted+", acknowledgeMode=\""+acknowledgeModeToString(acknowledgeMode)+"\"");

        Session session = null;
        try
        {
            _lockManager.takeObjectReadLock(this);

            _setClientIDProhibited = true;
            // The third constructor argument is false here and in the other non-XA factories. The
            // XA factories use a different constructor shape: always transacted, acknowledge mode
            // 0.
            session = new WmSessionImpl(this, transacted, false, acknowledgeMode);
            addSession((WmSessionImpl)session);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        if (_logApi)
            Log.logApi("<--- Connection.createSession()");

        return session;
    }

    /**
     * XA sessions are created transacted with acknowledge mode 0 and are registered the same way
     * as plain sessions.
     */
    public XASession createXASession()
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> XAConnection.createXASession()");

        XASession session = null;
        try
        {
            _lockManager.takeObjectReadLock(this);

            _setClientIDProhibited = true;
            session = new WmXASessionImpl(this, true, 0);
            addSession((WmSessionImpl)session);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        if (_logApi)
            Log.logApi("<--- XAConnection.createXASession()");

        return session;
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> TopicConnection.createTopicSession(): transacted="+transacted+", acknowledgeMode=\""+acknowledgeModeToString(acknowledgeMode)+"\"");

        TopicSession session = null;
        try
        {
            _lockManager.takeObjectReadLock(this);

            _setClientIDProhibited = true;
            session = new WmTopicSessionImpl(this, transacted, false, acknowledgeMode);
            addSession((WmSessionImpl)session);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        if (_logApi)
            Log.logApi("<--- TopicConnection.createTopicSession()");

        return session;
    }

    public XATopicSession createXATopicSession()
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> XATopicConnection.createXATopicSession()");

        XATopicSession session = null;
        try
        {
            _lockManager.takeObjectReadLock(this);

            _setClientIDProhibited = true;
            session = new WmXATopicSessionImpl(this, true, 0);
            addSession((WmSessionImpl)session);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        if (_logApi)
            Log.logApi("<--- XATopicConnection.createXATopicSession()");

        return session;
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> QueueConnection.createQueueSession(): transacted="+transacted+", acknowledgeMode=\""+acknowledgeModeToString(acknowledgeMode)+"\"");

        QueueSession session = null;
        try
        {
            _lockManager.takeObjectReadLock(this);

            _setClientIDProhibited = true;
            session = new WmQueueSessionImpl(this, transacted, false, acknowledgeMode);
            addSession((WmSessionImpl)session);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        if (_logApi)
            Log.logApi("<--- QueueConnection.createQueueSession()");

        return session;
    }

    public XAQueueSession createXAQueueSession()
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> XAQueueConnection.createXAQueueSession()");

        XAQueueSession session = null;
        try
        {
            _lockManager.takeObjectReadLock(this);

            _setClientIDProhibited = true;
            session = new WmXAQueueSessionImpl(this, true, 0);
            addSession((WmSessionImpl)session);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        if (_logApi)
            Log.logApi("<--- XAQueueConnection.createXAQueueSession()");

        return session;
    }

    /**
     * After close() this throws an IllegalStateException. Use getClientIDUnsafe to read the value
     * regardless of state.
     */
    public String getClientID()
        throws JMSException
    {
        checkState();
        return _clientID;
    }

    /**
     * Skips checkState, so this also works on a closed connection and returns whatever ID was last
     * stored, possibly null.
     */
    public String getClientIDUnsafe()
    {
        return _clientID;
    }

    /**
     * Re-registers the connection with the broker under the new ID. This needs the broker session
     * to be torn down and recreated, so it runs under the write lock.
     */
    public void setClientID(String clientID)
        throws JMSException
    {
        try
        {
            // The write lock is taken before checkState, so close() cannot slip in between the
            // check and the re-registration.
            _lockManager.takeObjectWriteLock(this, 0);

            checkState();

            // The checks run in a fixed order. An ID that is already set wins over an earlier use
            // of the connection, which wins over a null argument, which wins over a blank one. For
            // example, "   " reaches the last check and fails because its trimmed length is 0.
            if (_clientID != null)
                throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1203"));
            else if (_setClientIDProhibited)
                throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1226"));
            else if (clientID == null)
                throw new InvalidClientIDException(JMSResources.getMessage("10","2000"));
            else if (clientID.trim().length() == 0)
                throw new InvalidClientIDException(JMSResources.getMessage("10","2001", "\"\""));

            if (_logApi)
                Log.logApi("---> Connection.setClientID(): clientID="+clientID);

            // Reaching this point means _clientID is still null, because of the first check above.
            try
            {
               // try to unregister the current registered clientId.
               _protocolHandler.disconnect(getSession());
               
               // The broker gets and the connection stores the trimmed value. For example,
               // " app1 " is sent and stored as "app1".
               _sessionID = initializeConnection(clientID.trim());
               _clientID = clientID.trim();

               // The keep-alive thread is restarted so that it picks up the new session ID.
               initKeepAliveThread();
            }
            catch(JMSException ex)
            {
            	// On failure the connection registers again under the previous client ID, which is
            	// null here, and then rethrows the original exception. That re-registration can
            	// throw too, which replaces the original exception.
            	_sessionID = 0;
               _sessionID = initializeConnection(_clientID);
               initKeepAliveThread();
               throw ex;
            }
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }

        if (_logApi)
            Log.logApi("<--- Connection.setClientID()");
    }

    public ConnectionMetaData getMetaData()
        throws JMSException
    {
        checkState();

        // Reading the metadata also counts as using the connection, so setClientID is refused
        // afterwards.
        _setClientIDProhibited = true;
        return WmConnectionMetaDataImpl.getInstance();
    }

    public ExceptionListener getExceptionListener()
        throws JMSException
    {
        checkState();

        _setClientIDProhibited = true;
        return _exceptionListener;
    }

    public WmNotificationListener getNotificationListener()
        throws JMSException
    {
        checkState();

        _setClientIDProhibited = true;
        return _notificationListener;
    }

    /**
     * The listener is stored but not called here. It takes effect when a later failure goes
     * through invokeExceptionListener.
     */
    public void setExceptionListener(ExceptionListener listener)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.setExceptionListener(): listener="+(listener != null ? listener.getClass().getName() : "null"));

        _setClientIDProhibited = true;
        _exceptionListener = listener;

        if (_logApi)
            Log.logApi("<--- Connection.setExceptionListener()");
    }

    /**
     * The stored listener receives notices through invokeNotificationListener, but only while the
     * connection is neither closed nor closing.
     */
    public void setNotificationListener(WmNotificationListener listener)
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.setNotificationListener(): listener="+(listener != null ? listener.getClass().getName() : "null"));

        _setClientIDProhibited = true;
        _notificationListener = listener;

        if (_logApi)
            Log.logApi("<--- Connection.setNotificationListener()");
    }

    public void start()
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.start()");

        _setClientIDProhibited = true;

        // Only a call that moves the flag from false to true starts the sessions. A second start()
        // still logs and marks the client ID as used.
        boolean start = _started.compareAndSet(false, true);

        if (start)
        {
            try
            {
                // The write lock keeps session creation, which needs the read lock, out of the
                // loop while sessions are being started.
                _lockManager.takeObjectWriteLock(this, 0);

                // Start the sessions
                startSessions();
            }
            finally
            {
                _lockManager.releaseObjectWriteLock(this, 0);
            }
        }

        if (_logApi)
            Log.logApi("<--- Connection.start()");
    }

    public void stop()
        throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.stop()");

        _setClientIDProhibited = true;

        // Only the call that moves the flag from true to false stops the sessions. Calling stop()
        // on a stopped connection does nothing more.
        boolean stop = _started.compareAndSet(true, false);
        if (stop)
        {
            try
            {
                _lockManager.takeObjectWriteLock(this, 0);
                // Check if any of the sessions can be stopped
                checkStopSessions();

                // Stop the sessions
                stopSessions();
            }
            finally
            {
                _lockManager.releaseObjectWriteLock(this, 0);
            }
        }

        if (_logApi)
            Log.logApi("<--- Connection.stop()");
    }

	/**
	 * Passes the failure flag to the handler only while the connection is open, not XA, not
	 * closing and still has a handler. The read lock keeps close() from clearing the handler
	 * during the call.
	 */
	public void markForClosure(boolean exceptionOccurred) throws JMSException 
	{
		try
		{
			_lockManager.takeObjectReadLock(this);
		
	        if (!_isXA && !_closed && !_closeInProgress && _protocolHandler != null) 
	        {
	        	_protocolHandler.markForClosure(exceptionOccurred);
	        }
		}
		finally
		{
			_lockManager.releaseObjectReadLock(this);
		}
	}

    /**
     * Closes in two locked phases. A read-locked pre-step marks the handler for closure, and then
     * the write lock covers stopping, releasing resources, stopping keep-alive and disconnecting.
     * A second close() finds _closed set and does nothing except logging.
     */
    public void close()
        throws JMSException
    {
        // Mark the protocol handler for closure before the actual close.
        try
        {
            _lockManager.takeObjectReadLock(this);
        	
            if (!_isXA && !_closed && !_closeInProgress && _protocolHandler != null)
            {
            	// The flag tells the handler whether the exception listener was already triggered,
            	// which is how a close after a failure is told apart from an ordinary close.
            	_protocolHandler.markForClosure(_exceptionListenerCalledOnce.get());
            }
        } 
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        try
        {
            _lockManager.takeObjectWriteLock(this, 0);

            String s = null;
            if (_logApi)
            {
                    s = "---> Connection.close() Client ID:" + _clientID;
                Log.logApi(s);
            }

            if (! _closeClusterConnection)
            {
                // Returning here skips the exit log at the end of the method, although the finally
                // block still releases the write lock.
                return;
            }

            if (_isXA)
            {
               // An XA connection records that close was requested. It stays open while
               // isTransactionCompleted() reports false, and is then left to be closed later.
               _isXACloseCalled = true;

               // XA in the cluster mode
               if (isClosed() || (false ==isTransactionCompleted()))
               {
                  // treat it as connection is already closed...
                  return;
               }
            }

            _setClientIDProhibited = true;

            if (!_closed && !_closeInProgress)
            {
                if (!_closed)
                {
                   try
                   { 
                      try
                      {
                    	 // stop() runs before _closeInProgress is set, and it still passes
                    	 // checkState because _closed is false. Sessions are therefore stopped
                    	 // before they are closed.
                    	 stop();

                         _closeInProgress = true;

                         // Teardown order is sessions, then connection consumers, then temporary
                         // destinations. Each helper ignores failures of single items and then
                         // empties its collection.
                         closeSessions();
                         closeConnectionConsumers();
                         deleteTemporaryDestinations();

                         // Waits for the keep-alive loop to exit so that it cannot send on a
                         // handler that is about to be disconnected.
                         // The write lock is released while waiting, because the keep-alive
                         // thread may need the read lock to report a failed ping before it exits.
                         // The connection is marked closed first, so no other call gets in then.
                         if ( keepAliveObj != null )
                         {
                             keepAliveObj.interrupt();
                             _closed = true;
                             _lockManager.releaseObjectWriteLock(this, 0);
                             try
                             {
                                 keepAliveObj.waitForStop();
                             }
                             finally
                             {
                                 _lockManager.takeObjectWriteLock(this, 0);
                             }
                             keepAliveObj = null;
                         }

                         _closed = true; 
                      }
                      catch(Exception ex)
                      {
                                      // Only the message is logged. The finally block still
                                      // disconnects and marks the connection closed, so close()
                                      // does not throw for teardown failures.
                                      Log.error(ex.getMessage());
                              }
                   }
                   finally
                   {
                       try 
                       {
                           // The broker session is released first, then the transport. A failure
                           // in the first step is logged and does not prevent the transport
                           // disconnect.
                           _protocolHandler.disconnect(getSession());
                       }
                       catch(Exception ex)
                       {
                           Log.error(ex.getMessage());
                       }
                       finally
                       {
                           // These run whatever happened above, so after close() returns the
                           // connection counts as closed and has no handler.
                           _closeInProgress = false;
                           _closed = true;
                           _protocolHandler.disconnect();
                           _protocolHandler = null;
                       }
                   }
                }
            }
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        String s = null;
        if (_logApi)
        {
                s = "<--- Connection.close() Client ID:" + _clientID;
            Log.logApi(s);
        }
    }

    /**
     * Checks and creates the consumer under the write lock, so it cannot overlap close(). Only
     * destinations of this library's own WmDestinationImpl type are accepted. Others get an
     * InvalidDestinationException that names their class.
     */
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        ConnectionConsumer consumer = null;

        try
        {
            _lockManager.takeObjectWriteLock(this, 0);

            checkState();
            _setClientIDProhibited = true;

            if (!(destination instanceof WmDestinationImpl))
                throw new InvalidDestinationException(JMSResources.getMessage("10","2214",destination.getClass().getName()));

            if (_logApi)
                Log.logApi("---> Connection.createConnectionConsumer(): destination="+destination+", messageSelector=\""+messageSelector+"\", sessionPool="+sessionPool.getClass().getName()+", maxMessages="+maxMessages);

            consumer = new WmConnectionConsumerImpl(this, destination, messageSelector, sessionPool, maxMessages);
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }

        if (_logApi)
            Log.logApi("<--- Connection.createConnectionConsumer()");

        return consumer;
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        // The cast selects the Destination overload. Without it, this call would resolve to this
        // same Topic overload and recurse endlessly.
        return createConnectionConsumer((Destination)topic, messageSelector, sessionPool, maxMessages);
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        // The cast routes the call to the Destination overload for the same reason as the Topic
        // variant.
        return createConnectionConsumer((Destination)queue, messageSelector, sessionPool, maxMessages);
    }

    /**
     * A durable consumer needs a WmTopicImpl and a non-empty subscription name. A null or "" name
     * fails with a plain JMSException before anything reaches the broker.
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
        throws JMSException
    {
        ConnectionConsumer consumer = null;

        try
        {
            _lockManager.takeObjectWriteLock(this, 0);

            checkState();
            _setClientIDProhibited = true;

            if (!(topic instanceof WmTopicImpl))
                throw new InvalidDestinationException(JMSResources.getMessage("10","2214",topic.getClass().getName()));
            else if (subscriptionName == null || subscriptionName.length() == 0)
                throw new JMSException(JMSResources.getMessage("10","1201"));

            if (_logApi)
                Log.logApi("---> Connection.createDurableConnectionConsumer(): topic="+topic+", subscriptionName="+subscriptionName+", messageSelector=\""+messageSelector+"\", sessionPool="+sessionPool.getClass().getName()+", maxMessages="+maxMessages);

            consumer = new WmConnectionConsumerImpl(this, topic, subscriptionName, messageSelector, sessionPool, maxMessages);
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }

        if (_logApi)
            Log.logApi("<--- Connection.createDurableConnectionConsumer()");

        return consumer;
    }

    public ConnectionFactory getFactory()
        throws JMSException
    {
        return _factory;
    }

    /**
     * Get the broker address to which this connection is client is connected to
     */
    public String getBroker()
        throws JMSException
    {
        // The result is built once and cached as broker name, "@", broker host, for example
        // "b1@hostA". The name fetched here is not stored in brokerName.
        try
        {
            _lockManager.takeObjectReadLock(this);

            checkState();
            _setClientIDProhibited = true;

            if ( brokerUrl == null )
            {
                final BrokerURL url = _protocolHandler.getBrokerURL();
                final String broker = _protocolHandler.getBrokerName(getSession());
                brokerUrl = broker+"@"+url.getBrokerHost();
            }
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        return brokerUrl;
    }

    /**
     * Get the broker name to which this connection is client is connected to
     */
    public String getBrokerName()
        throws JMSException
    {
        try
        {
            _lockManager.takeObjectReadLock(this);

            checkState();
            _setClientIDProhibited = true;

            // The first call asks the broker and later calls reuse the cached value, even after a
            // reconnect to another broker.
            if ( brokerName == null )
            {
                brokerName = _protocolHandler.getBrokerName(getSession());
            }
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        return brokerName;
    }

    /**
     * Get the territory the broker is currently operating in
     */
    public String getTerritory()
        throws JMSException
    {
        String territory;
        try
        {
            // Unlike the broker name, the territory is fetched from the handler on every call.
            // checkLocalQueue relies on this method.
            _lockManager.takeObjectReadLock(this);

            checkState();
            _setClientIDProhibited = true;
            territory = _protocolHandler.getTerritory(_sessionID);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        return territory;
    }

    /**
     * Get the SSL encryptiong level of client-broker connection
     */
    public int getSSLEncryptionLevel()
        throws JMSException
    {
    	int encryptionLevel = -1;

        try
        {
            _lockManager.takeObjectReadLock(this);

            checkState();
            _setClientIDProhibited = true;
            // The value comes straight from the handler. An error there propagates as an exception
            // rather than returning the initial -1.
            encryptionLevel = _protocolHandler.getEncryptionLevel();
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        return encryptionLevel;
    }

    /**
     * Get the details of the server certificate
     */
    public Properties getSSLServerCertificate()
        throws JMSException
    {
    	Properties sslCertProp = null;

        try
        {
            _lockManager.takeObjectReadLock(this);

            checkState();
            _setClientIDProhibited = true;

            sslCertProp = _protocolHandler.getServerCertificate();
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

        return sslCertProp;
    }

    /**
     * Sends a keep-alive to the broker.
     */
    public void ping()
        throws JMSException
    {
        try
        {
            _lockManager.takeObjectReadLock(this);

            checkState();
            _setClientIDProhibited = true;
            // Sends the ping on the caller's thread, apart from the keep-alive thread's own
            // schedule.
            _protocolHandler.sendKeepAlive(getSession());
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }
    }

    /**
     * Gets the access label stored for this client in the broker.
     *
     * @return short[] current access label for the client
     * @throws JMSException JMS client internal error, if generic error encountered.
     */
    public short[] getAccessLabel() throws JMSException
    {
    	short[] accessLabel = null;

         try
         {
             _lockManager.takeObjectReadLock(this);

            // Unlike most getters, this one and getPublishProcessState do not mark the client ID
            // as used.
            checkState();
            accessLabel = _protocolHandler.getAccessLabel(getSession());
         }
         finally
         {
             _lockManager.releaseObjectReadLock(this);
         }

         return accessLabel;
    }

    public int getPublishProcessState()
        throws JMSException
    {
        int state = -1;

        try
        {
            _lockManager.takeObjectReadLock(this);

            checkState();
            state = _protocolHandler.getPublishProcessState(getSession());
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }
        return state;
    }

    /**
     * Checks the state of the connection and throws an IllegalStateException if closed
     */
    protected void checkState()
        throws JMSException
    {
        // Only _closed is tested, so calls made while close() is still in progress pass this
        // check.
        if (_closed)
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1204"));
    }

    private int getSession()
    {
        return _sessionID;
    }

    /**
     * Passes a notification to the notification listener, unless the connection is closed or closing.
     */
    public void invokeNotificationListener(final WmNotification notice)
    {
        // Notices are dropped while the connection is closed or closing, or when no listener is
        // set.
        if (! _closed && !_closeInProgress )
        {
        	if (_notificationListener != null)
        	{
	            try
	            {
	                // Any exception from the listener is discarded, so it never reaches whoever
	                // delivered the notice.
	                _notificationListener.onNotification(notice);
	            }
	            catch(Exception e)
	            {

	            }
        	}
        }
    }

    /**
     * Notifies the exception listener on a separate thread. If this connection belongs to a
     * cluster connection, the call is delegated to the parent.
     */
    public void invokeExceptionListener(Exception exception)
    {
        // A member of a cluster connection reports nothing itself, and the parent decides how to
        // react.
        if (parentClusterConnection != null )
        {
           parentClusterConnection.invokeExceptionListener(exception);
        }
        else
        {
	        // Don't do anything if we have already been here, unless the current client is a cluster connection.
	        if (!_exceptionListenerCalledOnce.get() || this instanceof WmClusterConnectionImpl || this instanceof WmCompositeClusterConnectionImpl)
	        {
	        	// compareAndSet picks exactly one winner when several threads report at once.
	        	// Cluster connections run on even when they lose.
	        	boolean isFirst = _exceptionListenerCalledOnce.compareAndSet(false,true);
	        	
	            if (isFirst || this instanceof WmClusterConnectionImpl || this instanceof WmCompositeClusterConnectionImpl)
	            {
	                try
	                {
	                    _lockManager.takeObjectReadLock(this);

	                    if (!_isXA && !_closed && !_closeInProgress && _protocolHandler != null)
	                    {
	                    	// By this point the flag is true, so the handler is always told that a
	                    	// failure occurred.
	                    	_protocolHandler.markForClosure(_exceptionListenerCalledOnce.get());
	                    }
	                }
	                finally
	                {
	                    _lockManager.releaseObjectReadLock(this);
	                }

	                // The listener and the close() that follows it run on their own thread. This
	                // matters because the keep-alive thread is one caller: close() waits for that
	                // thread to stop, so calling close() on the keep-alive thread itself would
	                // wait on its own exit.
	                Runnable invokeExceptionListenerCmd = new InvokeExceptionListenerTask(exception);
	                // exceptionListenerThread holds only the most recently started task thread.
	                exceptionListenerThread = new Thread(invokeExceptionListenerCmd);
	                exceptionListenerThread.start();
	                        }
        }
        }
    }


    /**
     * Registers the connection with the broker and returns the new broker session ID. For example,
     * factory application "app" registers as "app##Connection".
     */
    protected int initializeConnection(String clientID)
        throws JMSException
    {
        int sessionID = 0;

        try
        {
            _lockManager.takeObjectWriteLock(this, 0);

            boolean clientIDSharing = WmJMSConfig.getClientIDSharing();

            try
            {
                // Login credentials are sent only when both username and password are set and no
                // SSL keystore is used. Otherwise the SSL identity prepared in initConnection
                // stands in for them.
                if (_username != null && _password != null && _sslKeystore == null)
                    sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeConnection(clientID, _factory.getClientGroup(),
                        _factory.getApplication()+"##Connection", clientIDSharing,false,_accessLabelHint, _username, _password);
                else
                    sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeConnection(clientID, _factory.getClientGroup(),
                        _factory.getApplication()+"##Connection", clientIDSharing,false,_accessLabelHint);

            }
            catch (InvalidClientIDException ex)
            {
                //Cause not because of sharing (which is already false)
                if (!clientIDSharing)
                {
                    // With client ID sharing disabled, a rejected ID is passed on to the caller
                    // unchanged.
                    throw ex;
                }

                //Because of sharing -- so re-try connect
                if (_username != null && _password != null && _sslKeystore == null)
                    sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeConnection(clientID, _factory.getClientGroup(),
                        _factory.getApplication()+"##Connection", clientIDSharing,true,_accessLabelHint, _username, _password);
                else
                    sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeConnection(clientID, _factory.getClientGroup(),
                        _factory.getApplication()+"##Connection", clientIDSharing,true,_accessLabelHint);
            }
            // Labels the session "Connection" in the handler.
            _protocolHandler.setInfo(sessionID, "Connection");
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 0);
        }
        return sessionID;
    }

    /**
     * Opens a broker session that receives from the queue and returns its ID. A temporary queue is
     * opened as not guaranteed, and the queue's own client group wins over the factory's.
     */
    protected int initializeReceiver(WmQueueImpl queue, int reconnect)
        throws JMSException
    {
        int sessionID = 0;

        // This runs before anything is sent, so a queue tied to another territory or broker fails
        // with InvalidDestinationException.
        checkLocalQueue(queue);

        String clientName = queue.getName();
        String clientGroup = queue.getClientGroup();
        if (clientGroup == null)
            clientGroup = _factory.getClientGroup();

        boolean guaranteed = !(queue instanceof WmTemporaryQueueImpl);
        String application = "##Queue";
        String infoType = "Queue";
        boolean ackNonPersistent = true;
        try
        {
            if (_username != null && _password != null && _sslKeystore == null)
                sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeSession(clientName, true, queue.getPriorityOrdering(),
                    clientGroup, _factory.getApplication()+application, guaranteed,ackNonPersistent,
                    queue.getSharedState(), queue.getSharedStateOrdering(), reconnect == RECONNECT, queue.isDefault(), _username, _password);
            else
                sessionID = _protocolHandler.initializeSession(clientName, true, queue.getPriorityOrdering(),
                    clientGroup, _factory.getApplication()+application, guaranteed,ackNonPersistent,
                    queue.getSharedState(), queue.getSharedStateOrdering(), reconnect == RECONNECT, queue.isDefault());
        }
        catch (InvalidDestinationException ex)
        {
            //Attempting to reconnect
            if (reconnect != AUTO_RECONNECT)
            {
                // With RECONNECT or NO_RECONNECT, a missing destination is reported to the caller.
                throw ex;
            }

            else
            {
                if (_username != null && _password != null && _sslKeystore == null)
                {
                    // The retry always clears the default flag. The reconnect argument evaluates
                    // to false for a default queue, because reconnect equals AUTO_RECONNECT here.
                    // A non-default queue passes true.
                    if (queue.isDefault())
	                    sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeSession(clientName, true, queue.getPriorityOrdering(),
	                                    clientGroup, _factory.getApplication()+application, guaranteed,ackNonPersistent,
	                                    queue.getSharedState(), queue.getSharedStateOrdering(), reconnect == RECONNECT,
	                                    false, _username, _password);
                    else
	                    sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeSession(clientName, true, queue.getPriorityOrdering(),
	                                    clientGroup, _factory.getApplication()+application, guaranteed,ackNonPersistent,
	                                    queue.getSharedState(), queue.getSharedStateOrdering(), true,
	                                    false, _username, _password);
                        	}
                else
                {
                    if (queue.isDefault())
                	    sessionID = _protocolHandler.initializeSession(clientName, true, queue.getPriorityOrdering(),
                                    clientGroup, _factory.getApplication()+application, guaranteed,ackNonPersistent,
                                    queue.getSharedState(), queue.getSharedStateOrdering(), reconnect == RECONNECT, false);
                    else
                	    sessionID = _protocolHandler.initializeSession(clientName, true, queue.getPriorityOrdering(),
                                    clientGroup, _factory.getApplication()+application, guaranteed,ackNonPersistent,
                                    queue.getSharedState(), queue.getSharedStateOrdering(), true,
                                    false);
                        }
                }
        }

        _protocolHandler.setInfo(sessionID, infoType);
        return sessionID;
    }

    /**
     * Opens a subscriber session on the topic and returns its ID. A non-null durableName makes it
     * durable: for client ID "c1" and durable name "s", the client name becomes "c1##s", delivery
     * is guaranteed, and ackNonPersistent is forced to true whatever the caller passed.
     */
    protected int initializeSubscriber(WmTopicImpl topic, String durableName, boolean ackNonPersistent, int reconnect)
        throws JMSException
    {
        int sessionID = 0;

        String clientName = null;
        boolean guaranteed = false;
        String application = "##Subscriber";
        String infoType = "Subscriber";
        if (durableName != null)
        {
            clientName = _clientID+"##"+durableName;
            guaranteed = true;
            application = "##DurableSubscriber";
            infoType = "DurableSubscriber";
            ackNonPersistent = true;
        }
        try
        {
            if (_username != null && _password != null && _sslKeystore == null)
                sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeSession(clientName, false, topic.getPriorityOrdering(),
                    _factory.getClientGroup(), _factory.getApplication()+application, guaranteed,ackNonPersistent,
                    topic.getSharedState(), topic.getSharedStateOrdering(), reconnect  == RECONNECT, false, _username, _password);
            else
                sessionID = _protocolHandler.initializeSession(clientName, false, topic.getPriorityOrdering(),
                    _factory.getClientGroup(), _factory.getApplication()+application, guaranteed,ackNonPersistent,
                    topic.getSharedState(), topic.getSharedStateOrdering(), reconnect  == RECONNECT, false);
        }
        catch (InvalidDestinationException ex)
        {
            //Attempting to reconnect
            if (reconnect != AUTO_RECONNECT || clientName == null)
            {
                // A non-durable subscriber has a null client name and is never retried, even with
                // AUTO_RECONNECT.
                throw ex;
            }
            else
            {
                if (_username != null && _password != null && _sslKeystore == null)
                    sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeSession(clientName, false, topic.getPriorityOrdering(),
                        _factory.getClientGroup(), _factory.getApplication()+application, guaranteed,ackNonPersistent,
                        topic.getSharedState(), topic.getSharedStateOrdering(), true, false, _username, _password);
                else
                    sessionID = _protocolHandler.initializeSession(clientName, false, topic.getPriorityOrdering(),
                        _factory.getClientGroup(), _factory.getApplication()+application, guaranteed,ackNonPersistent,
                    	topic.getSharedState(), topic.getSharedStateOrdering(), true, false);
            }
        }
        // The label is "Subscriber" or "DurableSubscriber", matching the branch taken above.
        _protocolHandler.setInfo(sessionID, infoType);
        return sessionID;
    }

    /**
     * This and the transaction methods that follow only forward to the handler with the
     * connection's own broker session ID. They therefore act on the session registered by
     * initializeConnection, not on any per-session ID.
     */
    protected long startTransaction()
        throws JMSException
    {
        return _protocolHandler.startTransaction(_sessionID);
    }

    protected long startTransaction(int timeout)
        throws JMSException
    {
        return _protocolHandler.startTransaction(_sessionID, timeout);
    }

    protected long startTransaction(String xaTransactionID, int timeout, boolean join)
        throws JMSException
    {
        return _protocolHandler.startTransaction(_sessionID, xaTransactionID, timeout, join);
    }

    protected void prepare(String xaTransactionID)
        throws JMSException
    {
        _protocolHandler.prepare(_sessionID, xaTransactionID);
    }

    protected void prepare(long transactionID)
        throws JMSException
    {
        _protocolHandler.prepare(_sessionID, transactionID);
    }

    protected void rollback(String xaTransactionID)
        throws JMSException
    {
        _protocolHandler.rollback(_sessionID, xaTransactionID);
    }

    protected void rollback(long transactionID)
        throws JMSException
    {
        _protocolHandler.rollback(_sessionID, transactionID);
    }

    protected void endTransaction(long transactionID, boolean success)
        throws JMSException
    {
        _protocolHandler.endTransaction(_sessionID, transactionID, success);
    }

    /**
     * This is public, unlike the other transaction methods.
     */
    public void commit(String xaTransactionID)
        throws JMSException
    {
        _protocolHandler.commit(_sessionID, xaTransactionID);
    }

    protected void commit(long transactionID)
        throws JMSException
    {
        _protocolHandler.commit(_sessionID, transactionID);
    }

    protected String[] recover(int flags, long lastRetrivedTxID)
        throws JMSException
    {
        return _protocolHandler.recover(_sessionID, flags, lastRetrivedTxID);
    }

    protected void forget(String transactionID)
        throws JMSException
    {
        _protocolHandler.forget(_sessionID, transactionID);
    }

    /**
     * Synchronizing on the vector orders this call with the start, stop and close loops, which
     * hold the same monitor.
     */
    public void addSession(WmSessionImpl session)
    {
        synchronized (_sessions)
        {
            _sessions.addElement(session);
        }
    }

    protected void removeSession(WmSessionImpl session)
    {
        synchronized (_sessions)
        {
            _sessions.removeElement(session);
        }
    }

    /**
     * Holds the vector's monitor for the whole loop, so sessions cannot be added or removed
     * mid-start. The first session whose start throws stops the loop.
     */
    protected void startSessions()
        throws JMSException
    {
        synchronized (_sessions)
        {
            for (Enumeration<Session> enumeration = _sessions.elements() ;
                enumeration.hasMoreElements() ;)
            {
                WmSessionImpl session = (WmSessionImpl)enumeration.nextElement();
                session.start();
            }
        }
    }

    private void checkStopSessions()
        throws JMSException
    {
        synchronized (_sessions)
        {
            for (Enumeration<Session> enumeration = _sessions.elements() ;
                enumeration.hasMoreElements() ;)
            {
                WmSessionImpl session = (WmSessionImpl)enumeration.nextElement();
                session.checkStop();
            }
        }
    }

    protected void stopSessions()
        throws JMSException
    {
        synchronized (_sessions)
        {
            for (Enumeration<Session> enumeration = _sessions.elements() ;
                enumeration.hasMoreElements() ;)
            {
                WmSessionImpl session = (WmSessionImpl)enumeration.nextElement();
                session.stop();
            }
        }
    }

    /**
     * A null or empty territory or broker on the queue means no restriction. Otherwise it must
     * equal this connection's value exactly: a queue bound to territory "T1" on a connection in
     * "T2" is rejected with message 2217.
     */
    protected void checkLocalQueue(WmQueueImpl queue)
        throws JMSException
    {
        String territory = queue.getTerritory();

        if (territory != null && territory.length() > 0)
        {
            if (!territory.equals(getTerritory()))
            {
                Object[] args = { queue.getName(), territory };
                throw new InvalidDestinationException(JMSResources.getMessage("10","2217",args));
            }
        }

        final String broker = queue.getBroker();

        if (broker != null && broker.length() > 0)
        {
            // getBrokerName asks the broker only the first time. After that this comparison uses
            // the cached name.
            if (!broker.equals(getBrokerName()))
            {
                Object[] args = { queue, broker };
                throw new InvalidDestinationException(JMSResources.getMessage("10","2218",args));
            }
        }
    }

    /**
     * Not synchronized beyond the vector's own methods. closeConnectionConsumers walks this list.
     */
    protected void addConnectionConsumer(WmConnectionConsumerImpl connectionConsumer)
    {
        _connectionConsumers.addElement(connectionConsumer);
    }

    protected void removeConnectionConsumer(WmConnectionConsumerImpl connectionConsumer)
    {
        _connectionConsumers.removeElement(connectionConsumer);
    }

    public void addTemporaryDestination(WmDestinationImpl destination)
    {
        _temporaryDestinations.addElement(destination);
    }

    /**
     * Returns the live vector itself, so callers see later additions and the clearing done by
     * close().
     */
    public Vector getTemporaryDestinations()
    {
       return _temporaryDestinations;
    }

    protected void removeTemporaryDestination(WmDestinationImpl destination)
    {
        _temporaryDestinations.removeElement(destination);
    }

    protected boolean containsTemporaryDestination(WmDestinationImpl destination)
    {
        return _temporaryDestinations.contains(destination);
    }

    protected String getUniqueID()
    {
        return _uniqueID;
    }

    /**
     * confirmDelivry is passed straight to the handler. The four-argument overloads below always
     * set it to true.
     */
    public void publish(long transactionID, WmMessageImpl message, int deliveryMode, boolean deliver, boolean confirmDelivry)
        throws JMSException
    {
        _protocolHandler.publish(getSession(), transactionID, message, deliveryMode, deliver, confirmDelivry);
    }

    public void publish(long transactionID, WmMessageImpl[] messages, int deliveryMode, boolean deliver, boolean confirmDelivry)
    throws JMSException
    {
        _protocolHandler.publish(getSession(), transactionID, messages, deliveryMode, deliver, confirmDelivry);
    }

    protected void publish(long transactionID, WmMessageImpl message, int deliveryMode, boolean deliver)
        throws JMSException
    {
        // Wait for the broker to confirm receipt.
        publish(transactionID, message, deliveryMode, deliver, true);
    }

    protected void publish(long transactionID, WmMessageImpl[] messages, int deliveryMode, boolean deliver)
    throws JMSException
    {
        // Wait for the broker to confirm receipt.
        publish(transactionID, messages, deliveryMode, deliver, true);
    }

    /**
     * Returns the first match in session creation order, or null when no session holds a
     * subscriber with that name.
     */
    protected WmTopicSubscriberImpl getDurableSubscriber(String name)
    {
        WmSessionImpl session = null;
        WmTopicSubscriberImpl subscriber = null;

        synchronized (_sessions)
        {
            for (Enumeration<Session> enumeration = _sessions.elements() ;
                enumeration.hasMoreElements() ;)
            {
                session = (WmSessionImpl)enumeration.nextElement();

                if ( session != null && ( subscriber = session.getDurableSubscriber(name)) != null )
                {
                    return subscriber;
                }
            }

        }
        return null;
    }

    /**
     * Removes a durable subscription by opening a broker session under the same "clientID##name"
     * client name that initializeSubscriber uses, then destroying it. The application name here
     * carries no "##" suffix.
     */
    protected void unsubscribeDurableSubscriber(String name)
        throws JMSException
    {
        String clientName = _clientID+"##"+name;

        int sessionID = 0;

        if (_username != null && _password != null && _sslKeystore == null)
            sessionID = ((BinaryProtocolHandler)_protocolHandler).initializeSession(clientName, false, true,
                _factory.getClientGroup(), _factory.getApplication(), true, true, false, 0, true, true /*default*/, _username, _password);
        else
            sessionID = _protocolHandler.initializeSession(clientName, false, true,
                _factory.getClientGroup(), _factory.getApplication(), true, true, false, 0, true, true /*default*/);

        _protocolHandler.destroy(sessionID);
    }

    /**
     * Sessions are closed from an array copy, so a session that removes itself from _sessions
     * during close() does not disturb the loop. A failure in one session does not stop the others.
     */
    protected void closeSessions()
    {
        synchronized (_sessions)
        {
            WmSessionImpl[] sessions = new WmSessionImpl[_sessions.size()];
            _sessions.toArray(sessions);

            for (int i = 0; i < sessions.length; i++)
            {
                if (sessions[i] != null)
                {
                    try
                    {
                        sessions[i].close();
                    }
                    catch(Exception e)
                    {

                    }
                }
            }
            _sessions.clear();
        }
    }

    /**
     * Consumer close failures are ignored. The list is emptied afterwards whatever the outcome.
     */
    private void closeConnectionConsumers()
    {

       Iterator<WmConnectionConsumerImpl> consumerIter = _connectionConsumers.iterator();

       while(consumerIter.hasNext())
       {
          WmConnectionConsumerImpl connectionConsumer = consumerIter.next();

          if (connectionConsumer != null)
          {
              try
              {
                  connectionConsumer.close();
              }
              catch(Exception e)
              {

              }
          }
       }
       _connectionConsumers.clear();
    }

    /**
     * Each entry is used as a WmTemporaryDestination. Delete failures are ignored, and the vector
     * is emptied afterwards.
     */
    private void deleteTemporaryDestinations()
    {
      Iterator<WmTemporaryDestination> tempDestIter =  _temporaryDestinations.iterator();

      while(tempDestIter.hasNext())
      {
         WmTemporaryDestination tempDest = tempDestIter.next();
         if (tempDest != null)
         {
            try
            {
               tempDest.delete();
            }
            catch(Exception e)
            {
            }
         }
      }
      _temporaryDestinations.clear();
    }

    public WmMarshalOut getMarshalOut() {return _marshalOut;}
    public Object getMarshalOutUserData() {return _marshalOutUserData;}
    public WmMarshalIn getMarshalIn() {return _marshalIn;}
    public Object getMarshalInUserData() {return _marshalInUserData;}
    public WmMessageFactory getMessageFactory() {return _messageFactory;}

    public String getUserName(){return _username;}

	// Event types already checked for publish permission
    private final Set<String> canPublishCache = ConcurrentHashMap.newKeySet();
	/**
	 * Asks the broker once per event type. If the handler throws, the type is not cached, so the
	 * next call for that type asks again. Destinations that are not WmDestination are not checked
	 * at all.
	 */
	public void canPublish(Destination destination) throws JMSException
    {
        checkState();

        if (destination instanceof WmDestination)
        {
           	String eventtype = ((WmDestination)destination).getEventType();
            if(!canPublishCache.contains(eventtype))
            {
                _protocolHandler.canPublish(getSession(), eventtype);
                canPublishCache.add(eventtype);
            }
        }
    }

    /**
     * Used only to make API log lines readable. Unknown values still print, for example 99 becomes
     * "<unknown 99>".
     */
    protected static String acknowledgeModeToString(int acknowledgeMode)
    {
            switch (acknowledgeMode)
        {
        case Session.SESSION_TRANSACTED:
            return "session transacted";
        case Session.AUTO_ACKNOWLEDGE:
            return "auto acknowledge";
        case Session.CLIENT_ACKNOWLEDGE:
            return "client acknowledge";
        case Session.DUPS_OK_ACKNOWLEDGE:
            return "dups ok acknowledge";
        default:
            return "<unknown "+acknowledgeMode+">";
        }
    }


    /**
     * Starts a new keep-alive thread, stopping the existing one first.
     */
    public void initKeepAliveThread()
    {
        Log.debug(6, "---> WmConnectionImpl.initKeepAliveThread()");

        if ( keepAliveObj == null )
        {
        	Log.debug(6, "#### WmConnectionImpl.initKeepAliveThread() Creating new Keep Alive Thread");
            keepAliveObj = new ConnectionKeepAlive();
        }
        else
        {
        	Log.debug(6, "#### WmConnectionImpl.initKeepAliveThread() Resetting existing Keep Alive Thread");
            keepAliveObj.interrupt();
            keepAliveObj.waitForStop();
            keepAliveObj = null;
        	Log.debug(6, "#### WmConnectionImpl.initKeepAliveThread() Creating new Keep Alive Thread, post reset");
        	keepAliveObj = new ConnectionKeepAlive();
        }
        Log.debug(6, "<--- WmConnectionImpl.initKeepAliveThread()");
    }

    /**
     * Wakes the keep-alive thread so that it answers the broker instead of sending its own ping.
     * It does nothing when no keep-alive helper exists.
     */
    public void sendKeepAliveResponse()
    {
    	if (keepAliveObj != null)
    		keepAliveObj.sendKeepAliveResponse();
    }

    /**
     * Returns a description of this object.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(getClass().getName());

        buf.append('[');
        buf.append("host=");
        buf.append(_factory != null ? _factory._brokerHost : "null");
        buf.append(" name=");
        buf.append(_factory != null ? _factory._brokerName : "null");
        buf.append(" state=");
        buf.append(_closed ? "closed" : (_started.get() ? "started" : "stopped"));
        buf.append(" clientID=");
        buf.append(_clientID);
        buf.append(" sessionCount=");
        buf.append(_sessions.size());
        buf.append(" connectionConsumerCount=");
        buf.append(_connectionConsumers.size());
        buf.append(" temporaryDestinationCount=");
        buf.append(_temporaryDestinations.size());
        buf.append(']');

        return buf.toString();
    }


    /**
     * KeepAlive Connection Thread
     * ---------------------------
     * This thread keeps the active connection to the broker alive & provides a way to
     * drop the connection if there is no connectivity.
     *
     * KeepAliveInterval   - WmConnectionImpl will send keepAlive every &lt;KeepAliveInterval&gt; seconds.
     *                       A value of zero(0) or less disables client side initiation of a keep alive.
     *
     * The cycle is :
     *   wait KeepAliveInterval secs -> sendKeepAlive
     *          if broker respondes with error(other than BROKER_NO_ACK (4001))
     *          then notify exception listener because do not have a valid connection.
     *
     *   If broker does not ack the Keep Alive message with a BROKER_NO_ACK
     *          the counter is incremented.
     *
     *   when the counter reaches the max value - KeepAliveAttempts, the exception listener is invoked.
     *
     *   The thread is not started when both KeepAliveInterval and the broker keep-alive timeout
     *   are zero or less.
     */
    private class ConnectionKeepAlive implements Runnable
    {
        private Thread _thread;
        /**
         * Interval in milliseconds. The configured seconds are multiplied by 1000, so 30 becomes
         * 30000.
         */
        private long   _keepAliveInterval;
        private volatile boolean _interrupt = false;
        /**
         * This starts true and is cleared only when run() exits, or in the constructor when
         * keep-alive is disabled. waitForStop blocks on it.
         */
        private volatile boolean _keepAliveRunning= true;

        private Object _lock = new Object();
        /**
         * Set by sendKeepAliveResponse. It makes the next loop pass skip the wait and send a
         * response instead of a ping.
         */
        private boolean _sendKeepAliveResponse = false;

        ConnectionKeepAlive()
        {
            _keepAliveInterval = WmJMSConfig.getKeepAliveInterval() * 1000;

            // With neither a client interval nor a broker timeout, no thread is created. The
            // running flag is cleared so that waitForStop returns at once.
            if ( _keepAliveInterval <= 0 && WmJMSConfig.getBrokerKeepAliveTimeout() <= 0)
            {
                _keepAliveRunning = false;
                return;
            }

            _thread = new Thread(this);
            try
            {
                // Being a daemon, the thread does not keep the JVM alive when the application
                // ends.
                _thread.setDaemon(true);
                _thread.setName("Connection Keep-Alive for client " + _clientID + " " + _protocolHandler.getBrokerURL());
            }
            catch (Exception e)
            { /* Ignore this, we simply won't have names for threads */ }
            _thread.start();

            Log.debug(6, "Connection Keep-Alive started for client "+_clientID);
        }

        /**
         * Sets the stop flag and notifies under the lock, so a thread in wait() wakes at once
         * instead of sleeping out its interval.
         */
        public void interrupt()
        {
        	synchronized(_lock)
        	{
	            _interrupt = true;
	            _lock.notifyAll();
        	}
        }

        public void sendKeepAliveResponse()
        {
        	synchronized(_lock)
        	{
	        	_sendKeepAliveResponse = true;
	            _lock.notifyAll();
        	}
        }

        /**
         * Blocks until run() has cleared _keepAliveRunning. Interrupts of the waiting thread are
         * ignored, so this does not return early.
         */
        public void waitForStop()
        {
            synchronized (_lock)
            {
                // Wait for the keep alive to terminate
                while (_keepAliveRunning)
                {
                    try
                    {
                        _lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                    	// Ignore this because it should be because of the interrupt()
                    }
                }
                _lock.notifyAll();
            }
        }

        /**
         * Each pass waits for the interval, an interrupt or a response request, then sends one
         * message. A successful send resets the failure count.
         */
        public void run()
        {
           int countPingFailed = 0;
           int maxAttempts = WmJMSConfig.getKeepAliveAttempts();

           Log.debug(6, "---> ConnectionKeepAlive.run() Client ID:" + _clientID + " Session ID: "+_sessionID+ " KeepAliveInterval: "+_keepAliveInterval + " maxAttempts:" + maxAttempts);

           // must guard against closing
           while (!_closed && !_interrupt)
           {
               synchronized (_lock)
               {
            	   if (! _sendKeepAliveResponse)
                   {
		               try
		               {
		                   // An interval of 0 or less is reached only when the broker timeout is
		                   // positive. The thread then waits indefinitely and wakes only for
		                   // sendKeepAliveResponse or interrupt.
		                   if (_keepAliveInterval > 0)
		                       _lock.wait(_keepAliveInterval); // wait for designated time to expire
		                   else
		                       _lock.wait(); // Wait until notified, e.g. by sendKeepAliveResponse() or interrupt().
		               }
		               catch (InterruptedException e)
		               {
		                   // no need to do anything, this was for spurious wakeups
		               }
               }
               }

               // The connection may have closed during the wait, in which case nothing is sent and
               // the loop ends.
               if (!_closed)
               {
                   try
                   {
                       if (_sendKeepAliveResponse)
                       {
                    	   WmConnectionImpl.this._protocolHandler.sendKeepAliveResponse();
                    	   _sendKeepAliveResponse = false;
                       }
                       else
                    	   WmConnectionImpl.this._protocolHandler.sendKeepAlive(_sessionID);

                       countPingFailed = 0;
                   }
                   catch (JMSException ex)
                   {
                	   // A "4001" code counts as a missed acknowledgement. With maxAttempts 3, the
                	   // third miss in a row stops the loop and reports the failure, while a
                	   // success in between resets the count to 0.
                	   if ("4001".equals(ex.getErrorCode()))
                       {
                		   countPingFailed++;

                           if (countPingFailed >= maxAttempts)
                           {
                               _interrupt = true;
                               
                               Log.debug(6, "####Connection Keep-Alive BROKER_NO_ACK Client ID: " + _clientID + " " + "Session ID: "+_sessionID+ " countPingFailed: "+countPingFailed + " maxAttempts: " + maxAttempts, ex);
                               invokeExceptionListener(ex);
                               countPingFailed = 0;
                           }
                       }
                       else
                       {
                           // drop the connection.
                           _interrupt = true;
                           Log.debug(6, "####Connection Keep-Alive BROKER_CONNECTION_LOST Client ID: " + _clientID + " " + "Session ID: "+_sessionID, ex);

                           // invokeExceptionListener hands the work to another thread, so this
                           // loop can still exit and release waitForStop while the listener and
                           // close() run.
                           invokeExceptionListener(ex); // must bring the client back up after a connection loss
                           countPingFailed = 0;
                       }
                   }
               }
           }

           // Clearing the flag and notifying under the lock releases any waitForStop caller in
           // close() or initKeepAliveThread.
           synchronized (_lock)
           {
               Log.debug(6, "Connection Keep-Alive stopped for "+_clientID);
              _keepAliveRunning = false;
            // Notify waiters
              _lock.notifyAll();
           }

	       Log.debug(6, "<--- ConnectionKeepAlive.run() Client ID:" + _clientID + " Session ID: "+_sessionID+ " KeepAliveInterval: "+_keepAliveInterval + " maxAttempts:" + maxAttempts);
        }

    }

    /**
     * close() uses this for XA connections. It relies on _protocolHandler still being set.
     */
    public boolean isTransactionCompleted()
    {
       return _protocolHandler.isTransactionCompleted();
    }


	public void setSSLEnabled(boolean isSSLEnabled)
	{
	    this.isSSLEnabled = isSSLEnabled;
	}

	public boolean isSSLEnabled()
	{
	    return this.isSSLEnabled;
	}


	/**
	 * Reads the volatile flag without taking any lock, so it can be called from any thread.
	 */
	public boolean isClosed()
	{
	    return this._closed;
	}
	
	/**
	 * Runs on its own thread. It delivers one failure to the exception listener, or to System.err
	 * when no listener is set, and then closes the connection.
	 */
	private class InvokeExceptionListenerTask implements Runnable
	{

	        private Exception _exception;

	        InvokeExceptionListenerTask(Exception exception)
	        {
	            this._exception = exception;
	        }

	        public void run()
	        {
	           JMSException returnVal = null;
	           if (_logApi) Log.debug("---->WmConnectionImpl.invokeExceptionListener");
	           if (_logApi) Log.debug("----> WmConnectionImpl.invokeExceptionListener()"+ " close:" + _closed + " _closeInProgress:" + _closeInProgress);


	            // Do not invoke exception listener if connection is closed or in the process of being closed
	            if (!_closed && ! _closeInProgress)
	            {
	                try
	                {
	                    // The exception listener should receive a JMSException.
	                    // If the thrown object is not a JMSException it is packaged
	                    // within one with a string indicating where it was thrown.

	                    JMSException jmsException;
	                    if (_exception instanceof JMSException)
	                    {
	                        jmsException = (JMSException)_exception;
	                    }
	                    else
	                    {
	                        // Non-JMS failures are wrapped under code "4008" with the broker URL
	                        // in the message, or the text "BROKER" when the handler is already
	                        // gone. The original is kept as the linked exception.
	                        String urlString = "BROKER";
	                        if (_protocolHandler != null)
	                        {
	                            urlString = _protocolHandler.getBrokerURL().toString();
	                        }

	                        jmsException = new JMSException(JMSResources.getMessage("10","4008", urlString),"4008");

	                        jmsException.setLinkedException(_exception);
	                    }

	                    // Notify the exception handler
	                    if (_exceptionListener != null)
	                    {
	                        try
	                        {
	                           if (_logApi) Log.debug("----> within WmConnectionImpl.invokeExceptionListener....invoking the exception listener");
	                            // Exceptions thrown by the application's listener are discarded,
	                            // so the connection is still closed below.
	                            _exceptionListener.onException(jmsException);
	                        }
	                        catch(Exception e)
	                        {
	                        }
	                    }
	                    else
	                    {
	                        Exception linkedException = jmsException.getLinkedException();
	                        // Without a listener, the failure is printed only when API logging is
	                        // enabled. Locking System.err keeps the message and both stack traces
	                        // together in the output.
	                        synchronized (System.err)
	                        {
	                            if (_logApi)
	                            {
	                                System.err.println(" Exception occured while connecting to Broker " + brokerName + ": " + jmsException.getMessage());
	                                jmsException.printStackTrace(System.err);

	                                if (linkedException != null)
	                                {
	                                    System.err.print("Linked Exception: ");
	                                    linkedException.printStackTrace(System.err);
	                                }
	                            }
	                        }
	                    }

	                     // The connection is closed after every reported failure. Because
	                     // _exceptionListenerCalledOnce is now true, close() marks the handler as
	                     // closing after a failure.
	                     WmConnectionImpl.this.close();                   
	                }
	                catch (JMSException ex)
	                {
	                    // Failures from close() are caught here and end with this thread instead
	                    // of reaching the caller.
	                    returnVal = ex;
	                }
	                catch (Exception ge) // Just in case an unexpected generic exception is raised
	                {
	                    returnVal = new JMSException(ge.getMessage());
	                    returnVal.setLinkedException(ge);
	                }
	            } // end if( !_closed...
	            
	            if (_logApi) Log.debug("<----WmConnectionImpl.invokeExceptionListener");
	        }
	    } // end InvokeExceptionListenerTask

   public void setConnectionStatus(WmConnectionStatus status)
   {
      connectionStatus = status;
   }
   
   public WmConnectionStatus getConnectionStatus()
   {
      return connectionStatus;
   }


  /**
   * Reflects only the last start() or stop() transition. A closed connection may still report true
   * if stop() was never reached.
   */
  public boolean isStarted()
  {
     return _started.get();
  }   

}
