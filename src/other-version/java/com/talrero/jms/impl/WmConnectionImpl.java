package com.talrero.jms.impl;

import com.talrero.jms.WmConnection;
import com.talrero.jms.WmDestination;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.WmMarshalIn;
import com.talrero.jms.marshal.WmMarshalOut;
import com.talrero.jms.marshal.WmMessageFactory;
import com.talrero.jms.protocol.BinaryProtocolHandler;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.protocol.ProtocolHandler;
import com.talrero.jms.resources.JMSResources;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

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
 * webMethods client side implementation of a JMS provider connection.  An
 * implementation of the JMS specification.
 */
public class WmConnectionImpl
implements WmConnection
{
    /**
     * Reconnect modes for initializeReceiver() and initializeSubscriber(). RECONNECT always asks
     * the broker to reconnect, NO_RECONNECT never does, and AUTO_RECONNECT retries with reconnect
     * only after the broker reports the destination invalid.
     */
    protected static final int RECONNECT = 0;
    protected static final int NO_RECONNECT = 1;
    protected static final int AUTO_RECONNECT = 2;

    protected WmConnectionFactoryImpl _factory;
    protected ProtocolHandler _protocolHandler;
    protected boolean _started;
    protected boolean _closed;
    protected boolean _closeInProgress;
    protected boolean _setClientIDProhibited;
    protected boolean _logApi;

    private String _username;
    private String _password;
    private String _sslKeystore;
    private boolean _sslEncrypted;
    private ExceptionListener _exceptionListener;
    private String _clientID;
    private Vector _sessions = new Vector();
    private Vector _connectionConsumers = new Vector();
    private Vector _temporaryDestinations = new Vector();
    private String _uniqueID;
    private int _sessionID;
    /**
     * Held for the whole of reconnect() and for each read of _sessionID through getSession().
     */
    private Object _reconnectLock = new Object();	// guards the connection's session id during reconnection
    private WmMarshalOut _marshalOut;
    private Object _marshalOutUserData;
    private WmMarshalIn _marshalIn;
    private Object _marshalInUserData;
    private WmMessageFactory _messageFactory;

    protected WmConnectionImpl(WmConnectionFactoryImpl factory, String username, String password)
    throws JMSException
    {
        _factory = factory;
        // A null username or password falls back to the JMS configuration value.
        _username = username != null ? username : WmJMSConfig.getUsername();
        _password = password != null ? password : WmJMSConfig.getPassword();
        _clientID = factory.getClientID();

        // determine the SSL keystore to use; priority order, in descending
        // order, is: factory; JMS configuration
        _sslKeystore = _factory.getSSLKeystore();

        if (_sslKeystore == null)
            _sslKeystore = WmJMSConfig.getSSLKeystore();

        _sslEncrypted = _factory.getSSLEncrypted();

        // determine the marshallers to use on this connection
        if (_factory._marshalOut != null)
        {
            _marshalOut = _factory._marshalOut;
            _marshalOutUserData = _factory._marshalOutUserData;
        }

        // The message factory is taken only together with an inbound marshaller. Without one, all
        // three stay null.
        if (_factory._marshalIn != null)
        {
            _marshalIn = _factory._marshalIn;
            _marshalInUserData = _factory._marshalInUserData;
            _messageFactory = _factory._messageFactory;
        }

        try
        {
            _protocolHandler = new BinaryProtocolHandler(this, _username, _password, _sslKeystore, _sslEncrypted);

            connect();
            // The unique ID depends on the session id set by connect(), so it must come after it.
            _uniqueID = "ID:" + _protocolHandler.getUniqueID(_sessionID);
        }

        catch (JMSException ex)
        {
            if (_protocolHandler != null)
            {
                _protocolHandler.disconnect();
                _protocolHandler = null;
            }

            throw ex;
        }

        // The keep-alive is created only after a successful connect. The reference is not kept;
        // its thread holds it.
        new ConnectionKeepAlive();
        _logApi = Log.isApiLoggable();
    }

    private void connect()
    throws JMSException
    {
        List urls = _factory.getBrokerURLs();

        // Any count other than one, including zero, takes the failover path. With an empty list
        // the loop never runs and the 4013 exception is thrown with no linked causes.
        if (urls.size() != 1)
        {
            final List connectExceptions = new ArrayList();

            boolean connected = false;
            // URLs are tried in list order. The first successful connect-and-initialize wins, and
            // break (line 165) is reached only on success.
            for (int i = 0; i < urls.size(); i++)
            {
                BrokerURL url = (BrokerURL)urls.get(i);

                Log.info("Attempting connection to \"" + url + "\"");

                try
                {
                    _protocolHandler.connect(url);
                    _sessionID = initializeConnection(_clientID);
                    connected = true;
                }

                catch (JMSException ex)
                {
                    Log.info("Failed to connect to \"" + url + "\"", ex);
                    connectExceptions.add(ex);
                    continue;
                }

                break;
            }

            if (!connected)
            {
                // generate linked exception w/sub-exceptions for each host
                JMSException jmsEx = new JMSException(JMSResources.getMessage("10", "4013", _factory.getBrokerList()));
                // The linked exception only aggregates: printing its stack trace prints the trace
                // of every per-host failure in the order the hosts were tried.
                jmsEx.setLinkedException(new Exception()
                {
                    List exceptionList = connectExceptions;

                    public void printStackTrace(PrintStream s)
                    {
                        Iterator iter = exceptionList.iterator();
                        while (iter.hasNext())
                            ((Exception) iter.next()).printStackTrace(s);
                    }

                    public void printStackTrace(PrintWriter s)
                    {
                        Iterator iter = exceptionList.iterator();
                        while (iter.hasNext())
                            ((Exception) iter.next()).printStackTrace(s);
                    }
                });

                throw jmsEx;
            }
        }

        else
        {
            // single host - just connect and accept any failure
            _protocolHandler.connect((BrokerURL)urls.get(0));
            // A single host is not wrapped, so the broker's own JMSException reaches the caller
            // unchanged.
            _sessionID = initializeConnection(_clientID);
        }
    }

    // ----- javax.jms.Connection methods ----------------------------------

    /**
     * Creates a session.  See the JMS specification for details.
     *
     * @return a new session.
     * @throws JMSException if the specified transaction mode and acknowledge
     *         mode combination is not supported
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized Session createSession(boolean transacted, int acknowledgeMode)
    throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.createSession(): transacted=" + transacted + ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");

        // Any use of the connection other than setClientID() bars a later setClientID(), as the
        // JMS specification requires the client ID to be set first.
        _setClientIDProhibited = true;
        Session session = new WmSessionImpl(this, transacted, false, acknowledgeMode);

        if (_logApi)
            Log.logApi("<--- Connection.createSession()");

        return session;
    }

    /**
     * Creates a XA session.  See the JMS specification for details.
     *
     * @return a new session.
     * @throws JMSException if the specified transaction mode and acknowledge
     *         mode combination is not supported
     * @throws IllegalStateException if the connection is closed
     */
    public XASession createXASession()
    throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> XAConnection.createXASession()");

        _setClientIDProhibited = true;
        XASession session = new WmXASessionImpl(this, true, Session.SESSION_TRANSACTED);

        if (_logApi)
            Log.logApi("<--- XAConnection.createXASession()");

        return session;
    }

    /**
     * Create a topic session.  See the JMS specification for details.
     *
     * @return a new session.
     * @throws JMSException if the specified transaction mode and acknowledge
     *         mode combination is not supported
     * @throws IllegalStateException if the connection is closed
     */
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException
    {
        checkState();
        if (_logApi)
            Log.logApi("---> TopicConnection.createTopicSession(): transacted=" + transacted + ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");

        _setClientIDProhibited = true;
        TopicSession session = new WmTopicSessionImpl(this, transacted, false, acknowledgeMode);

        if (_logApi)
            Log.logApi("<--- TopicConnection.createTopicSession()");

        return session;
    }

    /**
     * Create a XA topic session.  See the JMS specification for details.
     *
     * @return a new session.
     * @throws JMSException if the specified transaction mode and acknowledge
     *         mode combination is not supported
     * @throws IllegalStateException if the connection is closed
     */
    public XATopicSession createXATopicSession()
    throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> XATopicConnection.createXATopicSession()");

        _setClientIDProhibited = true;
        XATopicSession session = new WmXATopicSessionImpl(this, true, Session.SESSION_TRANSACTED);

        if (_logApi)
            Log.logApi("<--- XATopicConnection.createXATopicSession()");

        return session;
    }

    /**
     * Create a queue session.  See the JMS specification for details.
     *
     * @return a new session.
     * @throws JMSException if the specified transaction mode and acknowledge
     *         mode combination is not supported
     * @throws IllegalStateException if the connection is closed
     */
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
    throws JMSException
    {
        checkState();
        if (_logApi)
            Log.logApi("---> QueueConnection.createQueueSession(): transacted=" + transacted + ", acknowledgeMode=\"" + acknowledgeModeToString(acknowledgeMode) + "\"");

        _setClientIDProhibited = true;
        QueueSession session = new WmQueueSessionImpl(this, transacted, false, acknowledgeMode);

        if (_logApi)
            Log.logApi("<--- QueueConnection.createQueueSession()");

        return session;
    }

    /**
     * Create a XA queue session.  See the JMS specification for details.
     *
     * @return a new session.
     * @throws JMSException if the specified transaction mode and acknowledge
     *         mode combination is not supported
     * @throws IllegalStateException if the connection is closed
     */
    public XAQueueSession createXAQueueSession()
    throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> XAQueueConnection.createXAQueueSession()");

        _setClientIDProhibited = true;
        XAQueueSession session = new WmXAQueueSessionImpl(this, true, Session.SESSION_TRANSACTED);

        if (_logApi)
            Log.logApi("<--- XAQueueConnection.createXAQueueSession()");

        return session;
    }

    /**
     * Get the client identifier.  See the JMS specification for details.
     *
     * @return the client identifier
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized String getClientID()
    throws JMSException
    {
        checkState();

        return _clientID;
    }

    /**
     * Set the client identifier.  See the JMS specification for details.
     *
     * @param clientID - the client identifier
     * @throws InvalidClientIDException if the clientID is unacceptable
     * @throws IllegalStateException if the connection is closed
     * @throws IllegalStateException if the client identifier has already
     *         been set or now cannot be set
     */
    public synchronized void setClientID(String clientID)
    throws JMSException
    {
        checkState();

        // Order of checks: already set, then prohibited by earlier use of the connection, then
        // null, then blank after trimming.
        if (_clientID != null)
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1203"));

        if (_setClientIDProhibited)
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1226"));

        if (clientID == null)
            throw new InvalidClientIDException(JMSResources.getMessage("10", "2000"));
        else if (clientID.trim().length() == 0)
            throw new InvalidClientIDException(JMSResources.getMessage("10", "2001", "\"\""));

        if (_logApi)
            Log.logApi("---> Connection.setClientID(): clientID=" + clientID);

        try
        {
            // Changing the client ID releases the current broker session and opens a new one under
            // the new ID.
            _protocolHandler.disconnect(getSession());
            _sessionID = initializeConnection(clientID.trim());
            // The stored client ID is the trimmed value.
            _clientID = clientID.trim();
        }

        catch (JMSException ex)
        {
            // If the broker rejects the new ID, the connection session is re-initialized under the
            // previous ID before the exception is rethrown.
            _sessionID = 0;
            _sessionID = initializeConnection(_clientID);

            throw ex;
        }

        if (_logApi)
            Log.logApi("<--- Connection.setClientID()");
    }

    /**
     * Get the meta data for the connection.
     *
     * @return the connection meta data
     * @throws IllegalStateException if the connection is closed
     */
    public ConnectionMetaData getMetaData()
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;
        return WmConnectionMetaDataImpl.getInstance();
    }

    /**
     * Get the exception listener.  See the JMS specification for details.
     *
     * @return the exception listener or null
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized ExceptionListener getExceptionListener()
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;
        return _exceptionListener;
    }

    /**
     * Set the exception listener.  See the JMS specification for details.
     *
     * @param listener the exception listener to set.
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized void setExceptionListener(ExceptionListener listener)
    throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.setExceptionListener(): listener=" + (listener != null ? listener.getClass().getName() : "null"));

        _setClientIDProhibited = true;
        _exceptionListener = listener;

        if (_logApi)
            Log.logApi("<--- Connection.setExceptionListener()");
    }

    /**
     * Start the connection.  See the JMS specification for details.
     *
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized void start()
    throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.start()");

        _setClientIDProhibited = true;
        if (!_started)
        {
            // _started is set only after every session has started. If one fails, the flag stays
            // false and a later start() starts all sessions again.
            startSessions();
            _started = true;
        }

        if (_logApi)
            Log.logApi("<--- Connection.start()");
    }

    /**
     * Stop the connection.  See the JMS specification for details.
     *
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized void stop()
    throws JMSException
    {
        checkState();

        if (_logApi)
            Log.logApi("---> Connection.stop()");

        _setClientIDProhibited = true;
        if (_started)
        {
            // Every session is checked before any is stopped, so an exception from checkStop()
            // leaves all sessions running and _started unchanged.
            checkStopSessions();
            stopSessions();
            _started = false;
        }

        if (_logApi)
            Log.logApi("<--- Connection.stop()");
    }

    /**
     * Close the connection and all sessions and consumers that are part of
     * the connection.  See the JMS specification for details.
     */
    public void close()
    throws JMSException
    {
        if (_logApi)
            Log.logApi("---> Connection.close()");

        _setClientIDProhibited = true;
        // Both flags are read before taking the lock so a second close returns at once.
        // _closeInProgress matters because the lock is reentrant: a session or consumer that calls
        // back into close() on this thread during closeSessions() still sees _closed as false, and
        // only this flag stops it from re-entering.
        if (!_closed && !_closeInProgress)
        {
            synchronized (this)
            {
                if (!_closed)
                {
                    // stop() runs before _closeInProgress is set and while _closed is still false,
                    // so its own checkState() passes and sessions are stopped before they are
                    // closed.
                    stop();

                    // From here until line 558, invokeExceptionListener() does nothing, so errors
                    // raised while sessions, consumers and temporary destinations are torn down do
                    // not reach the listener or trigger a nested close.
                    _closeInProgress = true;

                    closeSessions();
                    closeConnectionConsumers();
                    deleteTemporaryDestinations();

                    // _closed is set before the broker disconnect so the keep-alive loop and
                    // checkState() treat the connection as closed even if the disconnect below
                    // fails.
                    _closed = true;

                    try
                    {
                        // The inner finally always drops the transport and nulls the handler, even
                        // when releasing the broker session fails. The outer catch swallows every
                        // failure so close() completes.
                        try
                        {
                            _protocolHandler.disconnect(getSession());
                        }

                        finally
                        {
                            _protocolHandler.disconnect();
                            _protocolHandler = null;
                        }
                    }

                    catch (Exception ex)
                    {
                        // ignore - no-op
                    }

                    _closeInProgress = false;
                }
            }
        }

        if (_logApi)
            Log.logApi("<--- Connection.close()");
    }

    /**
     * Create a connection consumer.  See the JMS specification for details.
     *
     * @param destination the topic or queue on which messages are published
     * @param messageSelector only messages with properties matching the message
     *        selector expression are consumed
     * @param sessionPool the server session pool used to process messages
     *        delivered to this consumer
     * @param maxMessages the maximum number of messages added to a server
     *        session at one time
     * @return the new connection consumer.
     * @throws InvalidSelectorException if the message selector expression is
     *         invalid
     * @throws InvalidDestinationException if an invalid destination is specified
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;

        // Only this provider's destinations are accepted. A foreign destination is rejected before
        // any logging or broker call.
        if (!(destination instanceof WmDestinationImpl))
            throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));

        if (_logApi)
            Log.logApi("---> Connection.createConnectionConsumer(): destination=" + destination + ", messageSelector=\"" + messageSelector + "\", sessionPool=" + sessionPool.getClass().getName() + ", maxMessages=" + maxMessages);

        ConnectionConsumer consumer = new WmConnectionConsumerImpl(this, destination, messageSelector, sessionPool, maxMessages);

        if (_logApi)
            Log.logApi("<--- Connection.createConnectionConsumer()");

        return consumer;
    }

    /**
     * Create a connection consumer.  See the JMS specification for details.
     *
     * @param topic the topic on which messages are published
     * @param messageSelector only messages with properties matching the message
     *        selector expression are consumed
     * @param sessionPool the server session pool used to process messages
     *        delivered to this consumer
     * @param maxMessages the maximum number of messages added to a server
     *        session at one time
     * @return the new topic connection consumer.
     * @throws InvalidSelectorException if the message selector expression is
     *         invalid
     * @throws InvalidDestinationException if an invalid destination is specified
     * @throws IllegalStateException if the connection is closed
     */
    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
    {
        return createConnectionConsumer((Destination)topic, messageSelector, sessionPool, maxMessages);
    }

    /**
     * Create a connection consumer.  See the JMS specification for details.
     *
     * @param queue the queue on which messages are published
     * @param messageSelector only messages with properties matching the message
     *        selector expression are consumed
     * @param sessionPool the server session pool used to process messages
     *        delivered to this consumer
     * @param maxMessages the maximum number of messages added to a server
     *        session at one time
     * @return the new queue connection consumer.
     * @throws InvalidSelectorException if the message selector expression is
     *         invalid
     * @throws InvalidDestinationException if an invalid destination is specified
     * @throws IllegalStateException if the connection is closed
     */
    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
    {
        return createConnectionConsumer((Destination)queue, messageSelector, sessionPool, maxMessages);
    }

    /**
     * Create a durable connection consumer.  See the JMS specification for a
     * detailed description of the behavior.
     *
     * @param topic the topic on which messages are published
     * @param subscriptionName to identify the durable subscription
     * @param messageSelector only messages with properties matching the message
     *        selector expression are consumed
     * @param sessionPool the server session pool used to process messages
     *        delivered to this consumer
     * @param maxMessages the maximum number of messages added to a server
     *        session at one time
     * @return the new durable connection consumer.
     * @throws InvalidSelectorException if the message selector expression is
     *         invalid
     * @throws InvalidDestinationException if an invalid destination is specified
     * @throws IllegalStateException if the connection is closed
     */
    public synchronized ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;

        if (!(topic instanceof WmTopicImpl))
            throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", topic.getClass().getName()));

        // A durable connection consumer needs a non-empty subscription name.
        if ((subscriptionName == null) || (subscriptionName.length() == 0))
            throw new JMSException(JMSResources.getMessage("10", "1201"));

        if (_logApi)
            Log.logApi("---> Connection.createDurableConnectionConsumer(): topic=" + topic + ", subscriptionName=" + subscriptionName + ", messageSelector=\"" + messageSelector + "\", sessionPool=" + sessionPool.getClass().getName() + ", maxMessages=" + maxMessages);

        ConnectionConsumer consumer = new WmConnectionConsumerImpl(this, topic, subscriptionName, messageSelector, sessionPool, maxMessages);

        if (_logApi)
            Log.logApi("<--- Connection.createDurableConnectionConsumer()");

        return consumer;
    }

    // ----- WmConnection methods ------------------------------------------

    /** @see WmConnection#getFactory */
    public ConnectionFactory getFactory()
    throws JMSException
    {
        // No state check, so the factory is still available after close().
        return _factory;
    }

    /** @see WmConnection#getBroker */
    public synchronized String getBroker()
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;

        BrokerURL url = _protocolHandler.getBrokerURL();
        String broker = _protocolHandler.getBrokerName(getSession());

        // Built as broker name, "@", host, ":", port. For example, "B1@host:6849".
        return broker + "@" + url.getHost() + ":" + url.getPort();
    }

    /** @see WmConnection#getTerritory */
    public synchronized String getTerritory()
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;
        return _protocolHandler.getTerritory(getSession());
    }

    /** @see WmConnection#getSSLEncryptionLevel */
    public synchronized int getSSLEncryptionLevel()
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;
        return _protocolHandler.getEncryptionLevel();
    }

    /** @see WmConnection#getSSLServerCertificate */
    public synchronized Properties getSSLServerCertificate()
    throws JMSException
    {
        checkState();
        _setClientIDProhibited = true;
        return _protocolHandler.getServerCertificate();
    }

    /** @see WmConnection#ping */
    public synchronized void ping()
    throws JMSException
    {
        checkState();

        _setClientIDProhibited = true;
        _protocolHandler.sendKeepAlive(getSession());
    }

    // ----- Internal methods ----------------------------------------------

    /**
     * Check to be sure that the connection is not closed.
     */
    protected synchronized void checkState()
    throws JMSException
    {
        if (_closed)
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1204"));
    }

    /**
     * Get the current session id for this connection.  The session id may change
     * when reconnection occurs.
     *
     * @return the current session id for this connection.
     */
    private int getSession()
    {
        // Reads go through _reconnectLock so they wait for a reconnect in progress and see the id
        // it writes.
        synchronized (_reconnectLock)
        {
            return _sessionID;
        }
    }

    /**
     * Attempt a reconnection to the broker, including re-establishing the
     * sessions and temporary queues currently assigned to this connection.
     */
    public void reconnect()
    throws JMSException
    {
        // The lock is held for the whole reconnect, so getSession() callers (publish,
        // transactions, keep-alive) block until the new session id is stored and sessions and
        // temporary queues are re-established. They never see a stale id.
        synchronized (_reconnectLock)
        {
            try
            {
                Log.warning(12, "Reconnecting connection: client ID=" + _clientID);
                _protocolHandler.reconnect();
                // The connection-level session is re-initialized first, under the same client ID,
                // because sessions and temporary queues are rebuilt on top of it.
                _sessionID = initializeConnection(_clientID);

                reconnectSessions();
                reconnectTemporaryDestinations();
            }

            catch (JMSException ex)
            {
                Log.warning(12, "Failed to reconnect connection", ex);
                throw ex;
            }
        }
    }

    /**
     * Invokes the exception listener on this connection.
     *
     * @param exception the exception to disperse.
     */
    public void invokeExceptionListener(Exception exception)
    {
        // Not synchronized. Only the first report while open is acted on, and reports during or
        // after close are dropped.
        if (!_closed && !_closeInProgress)
        {
            try
            {
                JMSException jmsException;

                if (exception instanceof JMSException)
                    jmsException = (JMSException)exception;
                else
                {
                    // Non-JMS causes are wrapped in a 4008 exception naming the broker URL, with
                    // the original kept as the linked exception.
                    jmsException = new JMSException(JMSResources.getMessage("10", "4008", _protocolHandler.getBrokerURL()));
                    jmsException.setLinkedException(exception);
                }

                // give the exception listener first dibs
                if (_exceptionListener != null)
                {
                    try
                    {
                        // An exception thrown by the listener is swallowed so the connection is
                        // still closed.
                        _exceptionListener.onException(jmsException);
                    }

                    catch (Exception ex) {}
                }

                else
                {
                    // no listener - print the exception and its linked exception
                    Exception linkedException = jmsException.getLinkedException();
                    // Locking System.err keeps the linked trace and the main trace together when
                    // other threads print under the same lock.
                    synchronized (System.err)
                    {
                        if (linkedException != null)
                            linkedException.printStackTrace(System.err);

                        jmsException.printStackTrace(System.err);
                    }
                }

                // Every reported exception ends with the connection closed, whether or not a
                // listener is set.
                close();
            }

            catch (JMSException ex) {}
        }
    }

    /**
     * Initialize the connection to the broker.  This method is called when
     * the connection is created, initialized with a (new) client id, or
     * reconnected to the broker.
     *
     * @param clientID is the client id to use when creating the connection
     * @return the session id for this connection
     * @exception JMSException is thrown when the broker rejects the request
     */
    protected int initializeConnection(String clientID)
    throws JMSException
    {
        int sessionID = 0;

        // check for client id sharing
        boolean clientIDSharing = WmJMSConfig.getClientIDSharing();

        try
        {
            // The first attempt passes false as the final flag. Only when the broker rejects the
            // client ID and client ID sharing is configured is the call repeated with true.
            // Otherwise the rejection propagates.
            sessionID = _protocolHandler.initializeConnection(
                clientID,
                _factory.getClientGroup(),
                _factory.getApplication() + "##Connection",
                clientIDSharing,
                false);
        }

        catch (InvalidClientIDException ex)
        {
            if (!clientIDSharing)
                throw ex;

            sessionID = _protocolHandler.initializeConnection(
                clientID,
                _factory.getClientGroup(),
                _factory.getApplication() + "##Connection",
                clientIDSharing,
                true);
        }

        _protocolHandler.setInfo(sessionID, "Connection");
        return sessionID;
    }

    /**
     * Initialize a receiver on the broker.  This method is called when an
     * inbound queue is assigned to this connection.
     *
     * @param queue the inbound queue reference
     * @param reconnect RECONNECT to reconnect; NO_RECONNECT to not reconnect; or
                        AUTO_RECONNECT to reconnect to the broker if neccessary
     * @return the session id for this queue
     * @exception JMSException is thrown when the broker rejects the request
     */
    protected int initializeReceiver(WmQueueImpl queue, int reconnect)
    throws JMSException
    {
        // The queue must belong to this connection's territory and broker before a receiver is
        // created on it.
        checkLocalQueue(queue);

        String clientName = queue.getName();
        String clientGroup = queue.getClientGroup();

        // A queue with no client group of its own uses the factory's.
        if (clientGroup == null)
            clientGroup = _factory.getClientGroup();

        // Temporary queues are opened non-guaranteed; all other queues are guaranteed.
        boolean guaranteed = !(queue instanceof WmTemporaryQueueImpl);
        String application = "##Queue";
        String infoType = "Queue";

        boolean ackNonPersistent = true;

        int sessionID = 0;

        try
        {
            sessionID = _protocolHandler.initializeSession(
                clientName,
                true,
                queue.getPriorityOrdering(),
                clientGroup,
                _factory.getApplication() + application,
                guaranteed,
                ackNonPersistent,
                queue.getSharedState(),
                queue.getSharedStateOrdering(),
                reconnect == RECONNECT,
                false);
        }

        catch (InvalidDestinationException ex)
        {
            // AUTO_RECONNECT first tries without reconnecting. Only if the broker reports the
            // destination invalid does it retry with the reconnect flag set. RECONNECT sets the
            // flag on the first attempt; NO_RECONNECT rethrows.
            if (reconnect == AUTO_RECONNECT)
            {
                sessionID = _protocolHandler.initializeSession(
                    clientName,
                    true,
                    queue.getPriorityOrdering(),
                    clientGroup,
                    _factory.getApplication() + application,
                    guaranteed,
                    ackNonPersistent,
                    queue.getSharedState(),
                    queue.getSharedStateOrdering(),
                    true,
                    false);
            }

            else
                throw ex;
        }

        _protocolHandler.setInfo(sessionID, infoType);
        return sessionID;
    }

    /**
     * Initialize a subscriber on the broker.  This method is called when the
     * subscription is initially assigned to this connection.
     *
     * @param topic is the subscription's topic
     * @param durableName is the name for a durable subscription; may be null for
     *        a nondurable subscription
     * @param ackNonPersistent should non-persistent messages be automatically
     *        acknowledged
     * @param reconnect RECONNECT means reconnect and attempt to recover the
     *        subscription if currently active; NO_RECONNECT means do not reconnect
     *        a durable subscriber; AUTO_RECONNECT means reconnect if appropriate
     * @return the session id for this subscription
     * @exception JMSException is thrown when the broker rejects the request
     */
    protected int initializeSubscriber(WmTopicImpl topic, String durableName, boolean ackNonPersistent, int reconnect)
    throws JMSException
    {
        String clientName = null;

        boolean guaranteed = false;
        String application = "##Subscriber";
        String infoType = "Subscriber";

        // durable subscriber?
        if (durableName != null)
        {
            // client name for the durable subscription
            clientName = _clientID + "##" + durableName;
            guaranteed = true;
            application = "##DurableSubscriber";
            infoType = "DurableSubscriber";
            ackNonPersistent = true;
        }

        int sessionID = 0;

        try
        {
            sessionID = _protocolHandler.initializeSession(
                clientName,
                false,
                topic.getPriorityOrdering(),
                _factory.getClientGroup(),
                _factory.getApplication() + application,
                guaranteed,
                ackNonPersistent,
                topic.getSharedState(),
                topic.getSharedStateOrdering(),
                reconnect == RECONNECT,
                false);
        }

        catch (InvalidDestinationException ex)
        {
            // The AUTO_RECONNECT retry applies only to durable subscribers. A non-durable
            // subscriber has no client name and always rethrows.
            if (reconnect == AUTO_RECONNECT && clientName != null)
            {
                sessionID = _protocolHandler.initializeSession(
                    clientName,
                    false,
                    topic.getPriorityOrdering(),
                    _factory.getClientGroup(),
                    _factory.getApplication() + application,
                    guaranteed,
                    ackNonPersistent,
                    topic.getSharedState(),
                    topic.getSharedStateOrdering(),
                    true,
                    false);
            }

            else
                throw ex;
        }

        _protocolHandler.setInfo(sessionID, infoType);
        return sessionID;
    }

    protected long startTransaction()
    throws JMSException
    {
        return _protocolHandler.startTransaction(getSession());
    }

    protected void commit(long transactionID)
    throws JMSException
    {
        _protocolHandler.commit(getSession(), transactionID);
    }

    protected void rollback(long transactionID)
    throws JMSException
    {
        _protocolHandler.rollback(getSession(), transactionID);
    }

    protected void prepare(String xaTransactionID)
    throws JMSException
    {
        _protocolHandler.prepare(getSession(), xaTransactionID);
    }

    protected void rollback(String xaTransactionID)
    throws JMSException
    {
        _protocolHandler.rollback(getSession(), xaTransactionID);
    }

    protected long startTransaction(String xaTransactionID, int timeout, boolean join)
    throws JMSException
    {
        return _protocolHandler.startTransaction(getSession(), xaTransactionID, timeout, join);
    }

    protected void endTransaction(long transactionID, boolean success)
    throws JMSException
    {
        _protocolHandler.endTransaction(getSession(), transactionID, success);
    }

    protected void commit(String xaTransactionID)
    throws JMSException
    {
        _protocolHandler.commit(getSession(), xaTransactionID);
    }

    protected String[] recover()
    throws JMSException
    {
        return _protocolHandler.recover(getSession());
    }

    protected void forget(String transactionID)
    throws JMSException
    {
        _protocolHandler.forget(getSession(), transactionID);
    }

    protected void addSession(WmSessionImpl session)
    {
        _sessions.addElement(session);
    }

    protected void removeSession(WmSessionImpl session)
    {
        _sessions.removeElement(session);
    }

    /**
     * Start all sessions.
     */
    private void startSessions()
    throws JMSException
    {
        // Sessions are iterated while holding the Vector's lock so addSession()/removeSession()
        // from other threads cannot change it mid-iteration.
        synchronized (_sessions)
        {
            Enumeration enumeration = _sessions.elements();
            while (enumeration.hasMoreElements())
            {
                WmSessionImpl session = (WmSessionImpl) enumeration.nextElement();
                session.start();
            }
        }
    }

    /**
     * Check that all sessions can be stopped.
     */
    private void checkStopSessions()
    throws JMSException
    {
        synchronized (_sessions)
        {
            Enumeration enumeration = _sessions.elements();
            while (enumeration.hasMoreElements())
            {
                WmSessionImpl session = (WmSessionImpl) enumeration.nextElement();
                session.checkStop();
            }
        }
    }

    /**
     * Stop all sessions.
     */
    private void stopSessions()
    throws JMSException
    {
        synchronized (_sessions)
        {
            Enumeration enumeration = _sessions.elements();
            while (enumeration.hasMoreElements())
            {
                WmSessionImpl session = (WmSessionImpl) enumeration.nextElement();
                session.stop();
            }
        }
    }

    /**
     * Check to be sure the queue object is local to the broker to which this
     * connection is connected.  The territory name and the broker name, where
     * set on the queue, must match those of the connection.
     *
     * @param queue the queue to check.
     * @throws InvalidDestinationException if the queue is invalid.
     */
    protected void checkLocalQueue(WmQueueImpl queue)
    throws JMSException
    {
        // A null or empty territory or broker on the queue skips that check. The comparisons go
        // through getTerritory() and getBroker(), which fail on a closed connection and bar a
        // later setClientID().
        String territory = queue.getTerritory();
        if ((territory != null) && (territory.length() > 0) &&
            !territory.equals(getTerritory()))
            {
                Object[] args = {queue.getName(), territory};
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2217", args));
            }

        String broker = queue.getBroker();
        if ((broker != null) && (broker.length() > 0) &&
            !broker.equals(getBroker()))
            {
                Object[] args = {queue, broker};
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2218", args));
            }
    }

    protected void addConnectionConsumer(WmConnectionConsumerImpl connectionConsumer)
    {
        _connectionConsumers.addElement(connectionConsumer);
    }

    protected void removeConnectionConsumer(WmConnectionConsumerImpl connectionConsumer)
    {
        _connectionConsumers.removeElement(connectionConsumer);
    }

    protected void addTemporaryDestination(WmDestinationImpl destination)
    {
        _temporaryDestinations.addElement(destination);
    }

    protected void removeTemporaryDestination(WmDestinationImpl destination)
    {
        _temporaryDestinations.removeElement(destination);
    }

    protected boolean containsTemporaryDestination(WmDestinationImpl destination)
    {
        return _temporaryDestinations.contains(destination);
    }

    /**
     * Get the unique ID associated with this connection.  The unique ID is
     * formed by concatenating "ID:" with the result of the getUniqueID()
     * method of the protocol handler.
     *
     * @return the unique ID
     */
    protected String getUniqueID()
    {
        return _uniqueID;
    }

    /**
     * Publish the specified message to the broker on behalf of the specified
     * session.
     *
     * @param transactionID identifies the transaction under which the publish
     *        is made.
     * @param message the message to publish.
     * @param deliveryMode the delivery mode of the message.
     * @param deliver true if the publisher desires to deliver the message to
     *        its own subscriber, if any.
     */
    protected void publish(long transactionID, WmMessageImpl message, int deliveryMode, boolean deliver)
    throws JMSException
    {
        // A publish is resent for as long as the broker answers with error code 4046, with no
        // limit or delay between attempts. Any other error is thrown to the caller.
        while (true)
        {
            try
            {
                _protocolHandler.publish(getSession(), transactionID, message, deliveryMode, deliver);
                return;
            }

            catch (JMSException ex)
            {
                if ("4046".equals(ex.getErrorCode()))
                {
                    // error 4046 - retry the publish
                    continue;
                }

                throw ex;
            }
        }
    }

    /**
     * Batch publish the specified messages to the broker on behalf of the
     * specified session.
     *
     * @param transactionID identifies the transaction under which the publish
     *        is made.
     * @param messages the messages to publish.
     * @param deliveryMode the delivery mode of the messages.
     * @param deliver true if the publisher desires to deliver the message to
     *        its own subscriber, if any.
     */
    protected void publish(long transactionID, WmMessageImpl[] messages, int deliveryMode, boolean deliver)
    throws JMSException
    {
        // Same retry rule as the single-message publish: the whole batch is resent on 4046.
        while (true)
        {
            try
            {
                _protocolHandler.publish(getSession(), transactionID, messages, deliveryMode, deliver);
                return;
            }

            catch (JMSException ex)
            {
                if ("4046".equals(ex.getErrorCode()))
                {
                    // error 4046 - retry the publish
                    continue;
                }

                throw ex;
            }
        }
    }

    /**
     * Get a "local" durable subscriber (i.e. a subscriber created in a
     * session currently open by this connection)
     *
     * @param name the name for the durable subscriber.
     * @return the durable subscriber (or null if not found).
     */
    protected WmTopicSubscriberImpl getDurableSubscriber(String name)
    {
        WmSessionImpl session = null;
        WmTopicSubscriberImpl subscriber = null;

        synchronized (_sessions)
        {
            Enumeration enumeration = _sessions.elements();
            while (enumeration.hasMoreElements())
            {
                session = (WmSessionImpl) enumeration.nextElement();

                // Returns the first session's match; sessions are searched in creation order.
                if (session != null && (subscriber = session.getDurableSubscriber(name)) != null)
                    return subscriber;
            }
        }

        return null;
    }

    /**
     * Unsubscribe the named durable subscriber on the broker.
     *
     * @param name the name for the durable subscriber.
     */
    protected void unsubscribeDurableSubscriber(String name)
    throws JMSException
    {
        // Uses the same client name format as initializeSubscriber(), so this session attaches to
        // the existing durable subscription. Destroying it removes the subscription on the broker.
        String clientName = _clientID + "##" + name;

        int sessionID = _protocolHandler.initializeSession(
            clientName,
            false,
            true,
            _factory.getClientGroup(),
            _factory.getApplication(),
            true,
            true,
            false,
            0,
            true,
            true);

        _protocolHandler.destroy(sessionID);
    }

    /**
     * Close all of the sessions associated with this connection.
     */
    private void closeSessions()
    {
        // Sessions are copied to an array before closing, so a session can remove itself from
        // _sessions during close() without disturbing the loop. Vector.toArray null-fills any slot
        // beyond the current size if the vector shrank after size() was read, and the null checks
        // skip those slots. The same pattern is used for consumers and temporary destinations
        // below.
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

                catch (Exception ex) {}
                // ignore
            }
        }

        // Clearing afterwards drops any entries that a failed close() left in place.
        _sessions.clear();
    }

    /**
     * Attempt to reconnect the sessions associated with this connection.
     */
    private void reconnectSessions()
    throws JMSException
    {
        WmSessionImpl[] sessions = new WmSessionImpl[_sessions.size()];
        _sessions.toArray(sessions);

        for (int i = 0; i < sessions.length; i++)
        {
            if (sessions[i] != null)
            {
                sessions[i].reconnect();
            }
        }
    }

    /**
     * Close all of the connection consumers associated with this connection.
     */
    private void closeConnectionConsumers()
    {
        WmConnectionConsumerImpl[] connectionConsumers = new WmConnectionConsumerImpl[_connectionConsumers.size()];
        _connectionConsumers.toArray(connectionConsumers);

        for (int i = 0; i < connectionConsumers.length; i++)
        {
            if (connectionConsumers[i] != null)
            {
                try
                {
                    connectionConsumers[i].close();
                }

                catch (Exception ex) {}
                // ignore
            }
        }

        _connectionConsumers.clear();
    }

    /**
     * Delete all the temporary destinations associated with this connection.
     */
    private void deleteTemporaryDestinations()
    {
        WmTemporaryDestination[] destinations = new WmTemporaryDestination[_temporaryDestinations.size()];
        _temporaryDestinations.toArray(destinations);

        for (int i = 0; i < destinations.length; i++)
        {
            if (destinations[i] != null)
            {
                try
                {
                    destinations[i].delete();
                }

                catch (Exception ex) {}
                // ignore
            }
        }

        _temporaryDestinations.clear();
    }

    /**
     * Recreate the temporary queues of this connection after a reconnection.
     */
    private void reconnectTemporaryDestinations()
    throws JMSException
    {
        WmTemporaryDestination[] destinations = new WmTemporaryDestination[_temporaryDestinations.size()];
        _temporaryDestinations.toArray(destinations);

        for (int i = 0; i < destinations.length; i++)
        {
            if (destinations[i] != null)
            {
                // Only temporary queues are recreated after a reconnect; other temporary
                // destinations stay listed but are not re-created. An InvalidDestinationException
                // from create() is ignored so the remaining queues are still attempted.
                if (destinations[i] instanceof WmTemporaryQueueImpl)
                {
                    Log.warning(12, "Reconnecting temporary queue: " + destinations[i]);
                    try
                    {
                        ((WmTemporaryQueueImpl)destinations[i]).create();
                    }

                    catch (InvalidDestinationException ex)
                    {
                    }
                }
            }
        }
    }

    /** @see WmConnection#getMarshalOut */
    public WmMarshalOut getMarshalOut()
    {
        return _marshalOut;
    }

    /** @see WmConnection#getMarshalOutUserData */
    public Object getMarshalOutUserData()
    {
        return _marshalOutUserData;
    }

    /** @see WmConnection#getMarshalIn */
    public WmMarshalIn getMarshalIn()
    {
        return _marshalIn;
    }

    /** @see WmConnection#getMarshalInUserData */
    public Object getMarshalInUserData()
    {
        return _marshalInUserData;
    }

    /** @see WmConnection#getMessageFactory */
    public WmMessageFactory getMessageFactory()
    {
        return _messageFactory;
    }

    /** @see WmConnection#canPublish */
    public void canPublish(Destination destination)
    throws JMSException
    {
        // Destinations that are not WmDestination are not checked and pass silently.
        if (destination instanceof WmDestination)
        {
            String eventtype = ((WmDestination)destination).getEventType();
            _protocolHandler.canPublish(getSession(), eventtype);
        }
    }

    /**
     * Convert the acknowledge mode specified in the Session.createSession()
     * method to a readable string.
     *
     * @param acknowledgeMode from createSession().
     * @return a readable string.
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
                // Unrecognized modes are shown with their value. For example, 7 gives "<unknown
                // 7>".
                return "<unknown " + acknowledgeMode + ">";
        }
    }

    /** @see java.lang.Object#toString */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(getClass().getName());

        buf.append('[');
        buf.append("host=");
        buf.append(_factory != null ? _factory._brokerHost : "null");
        buf.append(" name=");
        buf.append(_factory != null ? _factory._brokerName : "null");
        buf.append(" state=");
        // A closed connection reports "closed" whatever its started flag says.
        buf.append(_closed ? "closed" : (_started ? "started" : "stopped"));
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
     * Connection keep-alive.  These can be enabled/disabled using the Connection
     * Keep-Alive Interval property (see WmJMSConfig.getKeepAliveInterval()).
     */
    private class ConnectionKeepAlive
    implements Runnable
    {
        private Thread _thread;
        private long _keepAliveInterval;

        ConnectionKeepAlive()
        {
            // The configured interval is in seconds. For example, 30 becomes 30000 ms. Zero or a
            // negative value starts no thread.
            _keepAliveInterval = WmJMSConfig.getKeepAliveInterval() * 1000;

            if (_keepAliveInterval > 0)
            {
                _thread = new Thread(this);
                try
                {
                    // The thread is a daemon so an unclosed connection does not keep the JVM
                    // alive. Failures to set daemon or name are ignored, and the thread is still
                    // started.
                    _thread.setDaemon(true);
                    _thread.setName("Connection Keep-Alive " + _clientID);
                }

                catch (Exception ex) {}

                _thread.start();
                Log.debug(6, "Connection Keep-Alive started for " + _clientID);
            }
        }

        public void run()
        {
            // _closed is checked only after each sleep, so the thread may linger up to one
            // interval after close(). The first keep-alive is sent one full interval after
            // construction.
            while (!_closed)
            {
                try
                {
                    Thread.sleep(_keepAliveInterval);

                    try
                    {
                        _protocolHandler.sendKeepAlive(getSession());
                    }

                    catch (JMSException ex)
                    {
                        // A failed keep-alive goes to the exception listener, which closes the
                        // connection and so ends this loop.
                        invokeExceptionListener(ex);
                    }
                }

                catch (Exception ex)
                {
                    Log.debug(6, "Connection Keep-Alive error", ex);
                }
            }

            Log.debug(6, "Connection Keep-Alive stopped for " + _clientID);
        }
    }
}
