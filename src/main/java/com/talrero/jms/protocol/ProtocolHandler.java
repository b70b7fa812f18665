package com.talrero.jms.protocol;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.ReadOnlyMessage;
import com.talrero.jms.marshal.WmMarshalIn;
import com.talrero.jms.marshal.WmMarshalOut;
import com.talrero.jms.marshal.WmMessageFactory;
import com.talrero.jms.marshal.impl.WmBrokerEventWrapperImpl;
import com.talrero.jms.protocol.link.Link;
import com.talrero.jms.protocol.link.LinkSsl;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transport.TransportEvent;
import com.talrero.jms.util.SSLInfo;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.ResourceAllocationException;

/**
 * The protocol handler implmenets the basic functionality of the protocol.
 * This class is used by protocol's top-level classes
 */
abstract public class ProtocolHandler implements Protocol 
{                                                    
	public final static String CLIENT_TYPE_PROPERTY              = "ClientType";
	public final static String CLIENT_TYPE_CONNECTION            = "Connection";
	public final static String CLIENT_TYPE_SUBSCRIBER            = "Subscriber";
	public final static String CLIENT_TYPE_DURABLE_SUBSCRIBER    = "DurableSubscriber";
	public final static String CLIENT_TYPE_QUEUE                 = "Queue";
	public final static String CLIENT_TYPE_ADMIN                 = "Admin";
	public final static String MESSAGE_TYPE_PROPERTY             = "MessageType";
	public final static String MESSAGE_TYPE_QUEUE                = "Queue";
	public final static String MESSAGE_TYPE_TOPIC                = "Topic";
	public final static String MESSAGE_TYPE_TEMPORARY_QUEUE      = "TemporaryQueue";
	public final static String MESSAGE_TYPE_TEMPORARY_TOPIC      = "TemporaryTopic";
	public final static String CONNECTION_APPLICATION            = "##Connection";
	public final static String SUBSCRIBER_APPLICATION            = "##Subscriber";
	public final static String DURABLE_SUBSCRIBER_APPLICATION    = "##DurableSubscriber";
	public final static String QUEUE_APPLICATION                 = "##Queue";
	public final static String ADMIN_APPLICATION                 = "JMS##Admin";

	private final static String CLIENT_LICENSE_PATH_KEY          = "com.softwareag.um.client.SAGLicensePath";
	private final static String IS_CLIENT_PRODUCT_CODE           = "PIE";
	
	/** The minimum size of this protocol buffers. */
	protected final static int MIN_BUFFER_SIZE = 32*1024;

	/** The owning connection. */
	protected WmConnectionImpl _connection;

	/** The link used by this protocol. */
	protected Link _link;

	/** The broker URL that this protocol is connected to. */
	protected BrokerURL _url;
	
	/** The id of this client. */
	protected String _clientID;
	
	/** The simulation of client group. */
	protected String _clientGroup;
    
    /**
     * Static, so it is shared by every handler in the JVM.
     */
    protected static String _clientLicenseID = null;
	
	/** The protocol receive buffer. */
	protected byte _buffer[] = new byte[MIN_BUFFER_SIZE];

	/** The cursor in the protocol buffer. */
	protected int _bufferPos;

	/** The position of EOL in the protocol buffer. */
	protected int _bufferEol;

	/** The marshaling functions that convert Message instances to broker events */
	protected WmMarshalOut _marshalOut;
	
	/** User data extracted from configuration file for marshaling out.   */
	protected Object _marshalOutUserData;
	
	/** The marshaling class that converts broker events to Message instances */
	protected WmMarshalIn _marshalIn;

	/** User data extracted from configuration file for marshaling in.   */
	protected Object _marshalInUserData;

	/** The creator of messages in marshaling process */
	protected WmMessageFactory _messageFactory;
	
	protected boolean _isLoggable;
	
	protected boolean _confirmDelivery;
	
	/** The replies for request issued over this protocol. */
	private ReplyQueue _replyQueue;

	/** Used to read replies asynchronously off the socket. */
	private LinkReader _linkReader;

	/** Used to send data over the protocol. */
	private LinkWriter _linkWriter;
	
	/** Synchronizes access to nextRequestID() */
	private Object _nextRequestIDLock = new Object();
	
	/** The id of the last requests issued over this protocol. */
	private int _nextRequestID;
    
	/**
	 * All broker timeouts are in milliseconds.
	 */
	private long _brokerTimeout;
	
	private long _brokerTimeoutOnIdleConnection;
	
	private long _brokerTimeoutPostConnectionClose;
	
	/** The number of times to reattempt a connection in case of failure */
	private int _reconnectAttempts;
	
	/** The delay in seconds between each reconnect attempt */
	private int _reconnectDelay;
	
	/** Indicates if a reconnection is in progress. This is used to
	 * disable the traversal of the send methods; otherwise, there
	 * is a race condition in which a reconnect method could force
	 * a reply wait before the _replyQueue is reset on the reconnect.
	 */
	private volatile boolean _reconnecting;
	
	/** Indicates that an error occurred in the Link */
	private volatile boolean _linkError;
	
	/** Fill level below which the receive buffer becomes a candidate for shrinking. */
	private int _shrinkMark = _buffer.length>>1;
	
	/** Shifted on each read below the shrink mark; the buffer shrinks when it reaches 0. */
	private int _shrinkMask = -1;
	
	/**
	 * The reconnect window in milliseconds, including the 50 % margin; see the constructor.
	 */
	private long _waitTimeInMilliSec;
	
	/**
	 * Always acquired before _sendLock; see acquireSendRequestEventsLock.
	 */
	private Lock _pendingRequestLock = new ReentrantLock();
	
	private Lock _sendLock = new ReentrantLock();

	//The volatile keyword here ensures multiple threads get the most up
	//to date value of this variable.
	private volatile boolean disconnected;

	/**
	 * Time of the most recent response from the Broker
	 */
	protected volatile long _lastResponseFromBroker = -1;

	/** Create an instance of the protocol handler.
	 * @throws JMSException 
	 */
	protected ProtocolHandler(SSLInfo sslInfo) throws JMSException {
		this(null,sslInfo);
	}

	/** Create an instance of the protocol handler.
	 * @param connection The owning connection.
	*/
	protected ProtocolHandler(WmConnectionImpl connection, SSLInfo sslInfo) throws JMSException 
	{
		// The logging level is sampled once here; later level changes do not affect this handler.
		_isLoggable = Log.isLoggable(6,Log.Level.DEBUG);
		if (_isLoggable) {
			Log.debug(6, "--->  ProtocolHandler constructor for connection:");
		}
		_connection = connection;
		// Without a connection the marshal fields stay null, so incoming data always goes through
		// the built-in conversion.
		if (_connection != null) {
			_marshalOut = _connection.getMarshalOut();
			_marshalOutUserData = _connection.getMarshalOutUserData();

			_marshalIn = _connection.getMarshalIn();
			_marshalInUserData = _connection.getMarshalInUserData();
			_messageFactory = _connection.getMessageFactory();
		}

		_replyQueue = new ReplyQueue();

		if (_isLoggable) {
			Log.info(6,  "---> ProtocolHandler create: creating link");
			if (sslInfo != null ) {
				Log.info(6, "---> ProtocolHandler create: creating link with the following SSL values");
				Log.info(6, "---SSL DN:" + sslInfo.getSSLDN());
				Log.info(6, "---SSL Encrypted is:" + sslInfo.getSSLEncrypted());
				Log.info(6, "---SSL Keystore:" + sslInfo.getSSLKeystore());
				Log.info(6, "---SSL Keystore Type:" + sslInfo.getSSLKeystoreType());
				Log.info(6, "---SSL Truststore:" + sslInfo.getSSLTruststore());
				Log.info(6,"---SSL Truststore Type:" + sslInfo.getSSLTruststoreType());
				Log.info(6, "---SSL Cipher Suites:" + sslInfo.getSSLCipherSuites());
			}
		}

		_link = Link.create(connection, sslInfo);
		
		if (_isLoggable) {
			Log.info(6, "---> ProtocolHandler create: created link successfully for Broker");
			if (_link instanceof LinkSsl) {
				Log.info(6, "---> ProtocolHandler create: created link successfully:" + ((LinkSsl)_link).toString());
			}
		}
		//Time is in seconds
		_brokerTimeout = WmJMSConfig.getBrokerTimeout() * 1000;
		// The config values are in seconds and are stored in milliseconds.
		_brokerTimeoutOnIdleConnection = WmJMSConfig.getBrokerTimeoutOnIdleSocket()*1000;
		_brokerTimeoutPostConnectionClose = WmJMSConfig.getBrokerTimeoutPostConnectionClose()*1000;
		_reconnectAttempts = WmJMSConfig.getReconnectAttempts();
		_reconnectDelay = WmJMSConfig.getReconnectDelay();
		// Worked values: 3 attempts with a 5 s delay give 15000, plus half gives 22500 ms. With 0
		// attempts the value is 1000, which becomes 1500 ms. With a 0 delay and 4 attempts the
		// value is 4000, which becomes 6000 ms.
		_waitTimeInMilliSec = _reconnectAttempts * _reconnectDelay * 1000; 
		//When reconnect attempts are set to 0
		if(_reconnectAttempts == 0){
			_waitTimeInMilliSec = 1000;
		}
		//When reconnect delay is set to 0 and reconnect attempts are set to some value
		if(_reconnectDelay == 0 && _reconnectAttempts != 0){
			_waitTimeInMilliSec = _reconnectAttempts * 1000;
		}
		// Adds a 50 % margin to the computed reconnect window.
		_waitTimeInMilliSec = _waitTimeInMilliSec + (_waitTimeInMilliSec/2);
		// Keeps the window from ending up as zero.
		if(_waitTimeInMilliSec == 0){
			_waitTimeInMilliSec = 1000;
		}
		
		_confirmDelivery = WmJMSConfig.getConfirmDelivery();
		

		if (_isLoggable) {
			Log.debug(6, "--->  ProtocolHandler constructor for connection:");
		}
	}

	/** Connect this protocol's link to the specified URL
	 * @param url The destination URL.
	 */
	public void connect(BrokerURL url) throws JMSException 
	{
		if (_isLoggable) {
			Log.info(6, "---> ProtocolHandler.connect() for Broker:"+url.getURL());
		}
		_url = url;
		_link.connect(_url);
		// The reader thread starts only after the link connects; LinkWriter starts its thread
		// lazily.
		_linkReader = new LinkReader();
		_linkWriter = new LinkWriter();
		if (_isLoggable) {
			Log.info(6, "<---  ProtocolHandler.connect() for Broker:"+url.getURL());
		}
		
		// This is set last, after both helper objects exist.
		disconnected = false; 
	}

	public void setBrokerURL(BrokerURL url) 
	{
		_url = url;
	}
	
	public void reconnect() throws JMSException{
		if (_isLoggable) {
			Log.info(6, "---> ProtocolHandler.reconnect() for Broker:"+_url.getURL());
		}
		// Requires a non-null _connection whose factory is a WmConnectionFactoryImpl.
		if(((WmConnectionFactoryImpl)_connection.getFactory()).isClusterFactory()){
			/*
			 * if there is atleast one broker active we reconnect only once with any one of the 
			 * active brokers.. if none of the broker is found active we do reconnect as incase 
			 * of non-cluster scenario.
			 */
			int activeBrokers = _connection.getConnectionStatus().getActiveBrokers().size();
			if (_isLoggable) {
				Log.info(6, "ProtocolHandler.reconnect() >>>> Active Broker count:"+activeBrokers);
			}
			// A cluster connection with at least one active broker makes a single attempt; in
			// every other case the configured number of attempts is used.
			if(activeBrokers > 0){
				reconnectClusterConnection();
				return;
			}
		}
		reconnect(_reconnectAttempts);
		if (_isLoggable) {
			Log.info(6, "<--- ProtocolHandler.reconnect() for Broker:"+_url.getURL());
		}
	}
	
	private void reconnectClusterConnection() throws JMSException{
		reconnect(1);
	}
	
	private synchronized boolean beginReconnect(){
		if(_reconnecting) return false;
		_reconnecting = true;
		return true;
	}
	
	private void reconnect(int attempts) throws JMSException 
	{
		if (_isLoggable) {
			Log.info(6, "---> ProtocolHandler.reconnect(): doing a reconnect to Broker:"+_url);
			if (_link instanceof LinkSsl) {
				Log.info(6, "---> ProtocolHandler.reconnect(): doing SSL reconnect to Broker:"+_url + " with the following properties :" + ((LinkSsl)_link).toString());
			}
			Log.info(6, "ProtocolHandler.reconnect(attempts) >>>>Reconnect attempts:"+attempts);
		}
		// Only one reconnect runs at a time. A call that arrives while one is in progress returns
		// at once without waiting for it. While the flag is set, every send method either fails
		// fast or skips sending.
		if(beginReconnect()){
			try{
				try {
					// Teardown failures are ignored so that each later teardown step still runs.
					if (_linkReader != null) _linkReader.stop();
				} catch(Exception ex) {}
				
				try {
					if (_linkWriter != null) _linkWriter.stop();
				} catch(Exception ex) {}
				
				try {
					if (_link != null) _link.destroy();
				} catch(Exception ex) {}
				
				// reset some things before reconnecting
				_buffer = new byte[MIN_BUFFER_SIZE];
				_bufferPos = 0;
				_shrinkMark = _buffer.length>>1;
				// try to reconnect
				if (attempts < 1) {
					throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
				}
				for(int i=1;i<=attempts;++i){
					Log.info(JMSResources.getMessage("10",  "4100", _url, String.valueOf(_reconnectDelay)));
					try{
						_link.connect(_url);
						if (_isLoggable) {
							Log.info("---> ProtocolHandler.reconnect(): Reconnected successfully to Broker:"+_url);
						}
						Log.info(JMSResources.getMessage("10",  "4101", _url), "4101");
						break;
					} catch(JMSException ex) {
						if (_isLoggable) {
							Log.info(6, "---> ProtocolHandler.reconnect() failed for Broker:"+_url+" Exception Message is:"+ex.getLocalizedMessage());
						}
						Log.error(ex.getMessage());
						// The last failure is rethrown. The reader and writer are then not
						// recreated and _linkError keeps its value, but the finally still clears
						// _reconnecting.
						if (i == attempts) {
							throw (ex);
						}
						try {
							//wait the reconnect delay plus a random 0-9 seconds
							int delay = _reconnectDelay + new Random(System.currentTimeMillis() + _nextRequestID).nextInt(10);
							Thread.sleep(delay * 1000);
						} catch(InterruptedException ex2) {}
					}
				}
				// New reader and writer threads are created only after a successful connect; the
				// old ones were stopped above.
				_linkReader = new LinkReader();
				_linkWriter = new LinkWriter();
				_linkError = false;
				disconnected = false;
			} finally{
				_reconnecting=false;
			}
		}
	}
	
	public void markForClosure(boolean exceptionOccured){
	    _replyQueue.connectionMarkedForClose(exceptionOccured);
	}
	
    public void disconnect() throws JMSException 
    {
    	// Every reference is nulled in the finally even when stop or destroy throws. Afterwards
    	// the buffer is null, so read() cannot be used.
    	try{
	        if (_linkReader != null) {
	        	_linkReader.stop();
	        	_linkReader = null;
	        }
	        if (_linkWriter != null) {
	        	_linkWriter.stop();
	        	_linkWriter = null;
	        }
	        if (_link != null) {
	            _link.destroy();
	            _link = null;
	        }
    	} finally {
    		_linkReader = null;
    		_linkWriter = null;
    		_link = null;
    		_buffer = null;
    		disconnected=true;
    	}
    }
	
    /**
     * Returns true before the first connect and after disconnect, since both leave _linkReader
     * null.
     */
    public boolean isDisconnected(){
    	//_linkReader is null once the link has been torn down.
    	return disconnected || _linkReader == null;
    }
    
	public String getClientID() 
	{
		return _clientID;
	}

	public BrokerURL getBrokerURL()
	{
		return _url;
	}

	/**
	 * Create a message.
	 * @param eventData The bytes in the message that were received from the broker
	 * @param offset The offset in eventData where the message data starts.
	 * @param length The length in bytes of the message data
	 * @param deliveryCount Number of times the message has been delivered
	 * @param sequenceNumber Sequence number received from server
	 * @param subscriptionIDs array that contains a list of subscription ID's that this message should be
     * 							delivered to.
	 * @return The message.
	 * @throws JMSException Message cannot be created.
	 */
	protected WmMessageImpl createMessage(byte eventData[], int offset, int length, int deliveryCount, long sequenceNumber, int[] subscriptionIDs) throws JMSException 
    {
		WmMessageImpl message = null;
        try
        {
		    // The configured marshaler is tried first. If there is none, or it returns null, the
		    // built-in conversion is used.
		    if (_marshalIn != null)
			    message = marshal(eventData, offset, length, deliveryCount, sequenceNumber, subscriptionIDs);
		    if (message == null)
		    	message = WmMessageImpl.createMessage(eventData, offset, length, deliveryCount, sequenceNumber, subscriptionIDs);
		    return message;
        }
        catch (OutOfMemoryError err)
        {
        	// The error is logged with the message size and then rethrown unchanged.
        	Log.error("Out of memory while attempting to create a "+length+" byte message.");
        	throw err;
        }
	}

    public int getEncryptionLevel() throws JMSException
    {
        return _link.getEncryptionLevel();
    }
    
    public Properties getServerCertificate() throws JMSException {
        return _link.getServerCertificate();
    }

	/** Send an event to the broker and expect no reply.
	 * @param request The request to send
	 */
	protected void sendWithNoReply(Request request) throws JMSException
	{
		if (_isLoggable) {
			Log.debug(6, "Request: "+request);
		}
		byte[] requestBytes = request.getBytes();
		
		//Check for the connection status..
		// first check for the linkError
	    if (_reconnecting || _linkError) 
        {
            // Fails fast while a reconnect is running or after a link error.
            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
        }
        try 
        {
        	try{
	        	if(acquireSendRequestEventsLock()){
		            _link.send(requestBytes, 0, requestBytes.length);
		            // Depending on the auto-flush delay, the bytes may be flushed here or later by
		            // the LinkWriter thread.
		            _linkWriter.startFlush();
	        	}
        	}finally{
        		releaseSendRequestEventsLock();
        	}
        } catch(Exception ex) 
        {           
            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
        }
    }
	
	/** Send an event to the broker and wait for a reply.
	 * @param request The request to send.
	 * @param requestID The expected reply ID
	 * @return The broker's reply, or null if a reconnect is in progress or the link failed.
	 */
	protected Reply sendWithReply(Request request, int requestID) throws JMSException
	{
		try{
			if (_isLoggable) {
				Log.debug(6, "---> ProtocolHandler.sendWithReply(): Request: "+request);
			}
			// Register before sending just in case the reply comes back really fast...
			Notification notification = new Notification(requestID);
			notification.register(_replyQueue);
	
			byte[] requestBytes = request.getBytes();
			//Check for the connection status..
			// first check for the linkError
	        if (_reconnecting || _linkError) {
	        	// During a reconnect or after a link error nothing is sent and null is returned,
	        	// so callers must handle a null reply.
	        	notification.unregister();
	            return null;
	        }
	        try{
	        	try{
		        	if(acquireSendRequestEventsLock()){
		                _link.send(requestBytes, 0, requestBytes.length);
		                // The request is flushed at once, unlike the no-reply sends, because the
		                // caller then blocks waiting for the reply.
		                _link.flush();
		        	}
	        	}finally{
	        		releaseSendRequestEventsLock();
	        	}
	        } catch(Exception ex) {
	        	notification.unregister();
	            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
	        }
	        // Blocks until the reply arrives or one of the three millisecond timeouts expires.
	        return _replyQueue.listen(notification, _brokerTimeoutOnIdleConnection, _brokerTimeout,_brokerTimeoutPostConnectionClose);
		}finally{
			if (_isLoggable) {
				Log.debug(6, "<--- ProtocolHandler.sendWithReply(): Request: "+request);
			}
		}
	}

	/**
	 * Send an event to the broker without waiting.
	 * @param request the Request
	 * @param requestID the correlation ID for the request
	 * @return The notification instance that the calling thread may wait on.
	 */
	protected Notification sendWithCb(Request request, int requestID, ReplyCb cb) throws JMSException
	{
		try{
			if (_isLoggable) {
				Log.debug(6, "---> ProtocolHandler.sendWithCb(): Request: "+request);
			}
			// Register before sending just in case the reply comes back really fast...
			Notification notification = new Notification(requestID, cb);
			notification.register(_replyQueue);
	
			byte[] requestBytes = request.getBytes();
			//Check for the connection status..
			// first check for the linkError
	        if (_reconnecting || _linkError) {
	        	notification.unregister();
	        	// A null return tells the caller that nothing was sent and that no notification is
	        	// registered.
	        	notification = null;
	        } else {
	        	try {
		        	try{
			        	if(acquireSendRequestEventsLock()){
			                _link.send(requestBytes, 0, requestBytes.length);
			                _link.flush();
			        	}
		        	} finally{
		        		releaseSendRequestEventsLock();
		        	}
		        } catch(Exception ex) {
		        	notification.unregister();
		            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
		        }
	        }
	        return notification;
		} finally{
			if (_isLoggable) {
				Log.debug(6, "<--- ProtocolHandler.sendWithCb(): Request: "+request);
			}
		}
	}

	/** Send an event to the broker with a binary payload and expect no reply.
	 * @param request The request to send
	 * @param data The binary data
	 */
	protected void sendWithNoReply(Request request, byte data[]) throws JMSException
	{
		try{
			if (_isLoggable) {
				Log.debug(6, "---> ProtocolHandler.sendWithNoReply(): Request: "+request);
			}
			byte[] requestBytes = request.getBytes();
			//Check for the connection status..
			// first check for the linkError
	        if (_reconnecting || _linkError) {
	            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
	        }
	        try{
	            try {
		        	if(acquireSendRequestEventsLock()){
		                _link.send(requestBytes, 0, requestBytes.length);
		                // The payload follows the header under the same locks, so bytes from other
		                // senders cannot interleave with it.
		                _link.send(data, 0, data.length);
		                _linkWriter.startFlush();
		        	}
	        	}finally{
	        		releaseSendRequestEventsLock();
	        	}
	        } catch(Exception ex) {
	            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
	        }
		} finally {
			Log.debug(6, "<--- ProtocolHandler::sendWithNoReply(): Request: "+request);
		}
	}

	/** Send an event to the broker and wait for a reply.
	 * @param request The request to send.
	 * @param data The binary data
	 * @param requestID The expected reply ID
	 * @return The broker's reply.
	 */
	protected Reply sendWithReply(Request request, byte data[], int requestID) throws JMSException
	{
		try{
			if (_isLoggable) {
				Log.debug(6, "---> ProtocolHandler.sendWithReply(): Request: "+request);
			}
			// Register before sending just in case the reply comes back really fast...
			Notification notification = new Notification(requestID);
			notification.register(_replyQueue);
	
			byte[] requestBytes = request.getBytes();
			//Check for the connection status..
			// first check for the linkError
	        if (!(_reconnecting || _linkError)) {
		        // During a reconnect or after a link error nothing is sent. The notification stays
		        // registered and listen() is still called, so the caller waits under the same
		        // timeouts.
		        try {
		        	try{
		        		if(acquireSendRequestEventsLock()){
		        			_link.send(requestBytes, 0, requestBytes.length);
		        			_link.send(data, 0, data.length);
		        			_link.flush();
		        		}
		        	} finally{
		        		releaseSendRequestEventsLock();
		        	}
		        } catch(Exception ex) {
		        	notification.unregister();
		            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
		        }
	        }
	
	        return _replyQueue.listen(notification, _brokerTimeoutOnIdleConnection, _brokerTimeout,_brokerTimeoutPostConnectionClose);
		}finally{
			if (_isLoggable) {
				Log.debug(6, "<--- ProtocolHandler.sendWithReply(): Request: "+request);
			}
		}
	}

	/** Send an event to the broker with a binary payload and expect no reply.
	 * @param request The request to send
	 * @param data The binary data
	 */
	protected void sendWithNoReply(Request request, byte data[][]) throws JMSException
	{
		try{
 			if (_isLoggable) {
				Log.debug(6, "---> ProtocolHandler.sendWithNoReply(): Request: "+request);
			}
			byte[] requestBytes = request.getBytes();
			//Check for the connection status..
			// first check for the linkError
	        if (_reconnecting || _linkError) {
	        	throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
	        }
	        try{
	        	try{
		        	if(acquireSendRequestEventsLock()){
		                _link.send(requestBytes, 0, requestBytes.length);
		                // Every element of data must be non-null.
		                for (int i = 0; i < data.length; i++) {
		                    _link.send(data[i], 0, data[i].length);
		                }
		                _linkWriter.startFlush();
		        	}
	        	}finally{
	        		releaseSendRequestEventsLock();
	        	}
	        } catch(Exception ex) {
	            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
	        }
		}finally{
			if (_isLoggable) {
				Log.debug(6, "<--- ProtocolHandler.sendWithNoReply(): Request: "+request);
			}
		}
	}


	/** Send an event to the broker with a binary payload and wait for a reply.
	 * @param request The request to send.
	 * @param data The binary data
	 * @param requestID The expected reply ID
	 * @return The broker's reply.
	 */
	protected Reply sendWithReply(Request request, byte data[][], int requestID) throws JMSException
	{
		try{
			if (_isLoggable) {
				Log.debug(6, "---> ProtocolHandler.sendWithNoReply(): Request: "+request);
			}
			// Register before sending just in case the reply comes back really fast...
			Notification notification = new Notification(requestID);
			notification.register(_replyQueue);
	
			byte[] requestBytes = request.getBytes();
			//Check for the connection status..
			// first check for the linkError
	        if (!(_reconnecting || _linkError)) {
    	        // During a reconnect or after a link error nothing is sent. The notification stays
    	        // registered and listen() is still called, so the caller waits under the same
    	        // timeouts.
    	        try{
		        	try{
			        	if(acquireSendRequestEventsLock()){
			                _link.send(requestBytes, 0, requestBytes.length);
			                for (int i = 0; i < data.length; i++) {
			                    _link.send(data[i], 0, data[i].length);
			                }
			                _link.flush();
			        	}
		        	} finally{
		        		releaseSendRequestEventsLock();
		        	}
    	        } catch(Exception ex) {
    	        	notification.unregister();
    	            throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
    	        }
	        }
	
	        return _replyQueue.listen(notification, _brokerTimeoutOnIdleConnection, _brokerTimeout,_brokerTimeoutPostConnectionClose);
	        
		}finally{
			if (_isLoggable) {
				Log.debug(6, "<--- ProtocolHandler.sendWithNoReply(): Request: "+request);
			}
		}
	}


	protected int nextRequestID()
	{
		synchronized(_nextRequestIDLock)
		{
			_nextRequestID++;
			// IDs run from 1 to Integer.MAX_VALUE - 1 and then wrap back to 1, so 0 and negative
			// values are never issued. The first ID after construction is 1.
			if (_nextRequestID == Integer.MAX_VALUE) _nextRequestID = 1;
			return (_nextRequestID);
		}
	}
	
	
	/** Read bytes from the protocol into the receive buffer.
	 * @return The number of bytes read from the link.
	 * @throws IOException communication breakdown.
	*/
    protected int read() throws IOException, JMSException 
    {
        //grow the buffer when it is full
        if (_bufferPos >= _buffer.length) {
            // The buffer doubles and all current bytes are kept. For example, 32 KB grows to 64
            // KB, and the shrink mark becomes 32 KB.
            byte[] newBuffer = new byte[_buffer.length * 2];
            System.arraycopy(_buffer, 0, newBuffer, 0, _buffer.length);
            _buffer = newBuffer;
            if (_isLoggable) Log.debug(7, "Connection buffer has grown to "+_buffer.length+" bytes");
            _shrinkMark = _buffer.length>>1;
        }
        int len = 0;
        // Reads only into the free space after _bufferPos; the grow step above guarantees at least
        // one free byte.
        len = _link.recv(_buffer, _bufferPos, _buffer.length - _bufferPos);
        // Only a read that returns data counts as broker activity; its time is handed to the reply
        // queue.
        if (len > 0) {
        	_lastResponseFromBroker = System.currentTimeMillis();
        	_replyQueue.registerLastSocketReceiveActivity(_lastResponseFromBroker);
        }
        // End of stream surfaces as EOFException, which ends the LinkReader loop and is passed to
        // the connection's exception listener.
        if (len == -1) {
            throw (new EOFException());
        }
        _bufferPos += len;
        //shrink the buffer
        if(_buffer.length > MIN_BUFFER_SIZE){
        	// Each read that leaves the fill below the shrink mark shifts one zero bit into the
        	// mask, and any read at or above the mark resets it to all ones. The mask reaches 0
        	// only after 32 such reads in a row. At that point a 128 KB buffer with a 64 KB mark
        	// halves to 64 KB, and the new mark is 32 KB. Only buffers larger than MIN_BUFFER_SIZE
        	// shrink, so the size never drops below 32 KB.
        	if (_bufferPos < _shrinkMark) {
        		_shrinkMask <<= 1;
        		if (_shrinkMask == 0) {
                    byte[] newBuffer = new byte[_shrinkMark];
                    // The new length equals the old mark and _bufferPos is below it, so every
                    // unread byte fits.
                    System.arraycopy(_buffer, 0, newBuffer, 0, _bufferPos);
                    _buffer = newBuffer;
                    if (_isLoggable) Log.debug(7, "Connection buffer has shrunk to "+_buffer.length+" bytes");
                    _shrinkMark = _buffer.length>>1;
                    _shrinkMask = -1;
                }
            }else _shrinkMask = -1;
        }
        return (len);
    }

    /** 
     * Inspect the protocol buffer and attempt to dispatch messages,
     * replies, and broker events.
     * @throws IOException communication breakdown.
     * @throws JMSException internal error while processing data.
    */
    protected abstract void dispatch() throws IOException, JMSException;

    protected abstract Reply getReconnectReply();
    
    /** Dispatch the current message to the current reply.
     * Keep-alive replies are answered instead of being queued.
     * @param reply The current reply.
    */
    protected void dispatchReply(Reply reply) throws JMSException 
    {
    	// Type 6 is answered through the connection when one exists. It is never posted to the
    	// reply queue, so no waiter receives it.
    	if (reply.getType() == Reply.REPLY_KEEP_ALIVE)
    	{
    		if (_connection != null)
    		{
    			_connection.sendKeepAliveResponse();
    		}
    		else
    		{
    			sendKeepAliveResponse();
    		}
    	}
    	else
    	    _replyQueue.post(reply);
    }
                
    protected static String getPosixFromLocale(Locale loc) {
        String lang = loc.getLanguage();
        String country = loc.getCountry();
        String var = loc.getVariant();
        String posix = lang;
        if(country.length()>0)
            posix = posix + "_" + country;
        if(var.length()>0)
            posix = posix + "@" + var;
        return posix;
    }
    
	/**
	 * Handle an error by throwing an appropriate exception.
	 * @param error Protocol error code.
	 * @throws JMSException internal error while processing data.
	 */
	protected void handleError(int error) throws JMSException
	{    
	    switch(error)
	    {
	    // 0 means success and returns normally.
	    case ProtocolError.AWPR_NO_ERROR:    break;  
	    case ProtocolError.AWPR_ERROR_RECONNECTED:    throw new JMSException(JMSResources.getMessage("10",  "4046", _url), "4046");
	    case ProtocolError.AWPR_ERROR_DESTROYED:   throw new JMSException(JMSResources.getMessage("10",  "4036"), "4036");
	    case 11:   throw new JMSException(JMSResources.getMessage("10",  "4002"), "4002");
	    case ProtocolError.AWPR_ERROR_NO_MEMORY:   throw new ResourceAllocationException(JMSResources.getMessage("10",  "4045"), "4045");
	    // 13 and 17 both raise JMSSecurityException.
	    case ProtocolError.AWPR_ERROR_NO_PERMISSION:       
	    case ProtocolError.AWPR_ERROR_NO_PERMISSION_SYSDEF:   throw new JMSSecurityException(JMSResources.getMessage("10",  "5000"), "5000");
	    case ProtocolError.AWPR_ERROR_STORAGE_CORRUPT:   throw new JMSException(JMSResources.getMessage("10",  "4039"), "4039");
	    case ProtocolError.AWPR_ERROR_STORAGE_ERROR:   throw new JMSException(JMSResources.getMessage("10",  "4040"), "4040");
	    case ProtocolError.AWPR_ERROR_NO_STORAGE:   throw new JMSException(JMSResources.getMessage("10",  "4037"), "4037");
	    case ProtocolError.AWPR_ERROR_MISSING_ARGS:   throw new JMSException(JMSResources.getMessage("10",  "4038"), "4038");
	    case ProtocolError.AWPR_ERROR_PROTOCOL:   throw new JMSException(JMSResources.getMessage("10",  "4004"), "4004");
	    case ProtocolError.AWPR_ERROR_UNKNOWN_COMMAND:   throw new JMSException(JMSResources.getMessage("10",  "4041"), "4041");
	    case ProtocolError.AWPR_ERROR_UNKNOWN_SESSION:   throw new JMSException(JMSResources.getMessage("10",  "4043"), "4043");
	    case ProtocolError.AWPR_ERROR_DUPLICATE_RECEIPT_SEQN_NUMBER:   throw new JMSException(JMSResources.getMessage("10",  "4034"), "4034");
	    case ProtocolError.AWPR_ERROR_BAD_RECEIPT_SEQN_NUMBER:   throw new JMSException(JMSResources.getMessage("10",  "4035"), "4035");
	    case ProtocolError.AWPR_ERROR_BAD_ACK:   throw new JMSException(JMSResources.getMessage("10",  "4033"), "4033");
	    case 80:   throw new JMSException(JMSResources.getMessage("10",  "4028"), "4028");
	    case ProtocolError.AWPR_ERROR_CLIENT_DELETED:  throw new JMSException(JMSResources.getMessage("10",  "4031"), "4031");
	    case ProtocolError.AWPR_ERROR_MULTIPLE_EVENT_REQ:  throw new JMSException(JMSResources.getMessage("10",  "4029"), "4029");
	    case ProtocolError.AWPR_ERROR_INTERRUPTED:  throw new JMSException(JMSResources.getMessage("10",  "4030"), "4030");
	    case ProtocolError.AWPR_ERROR_BROKER_PUBLISH_PAUSE:  throw new JMSException(JMSResources.getMessage("10",  "4048"), "4048");
	    
	    // connector errors
	    case ProtocolError.AWPR_ERROR_LABEL_CANNOT_SEND_REQUEST:  throw new JMSException(JMSResources.getMessage("10",  "6058"), "6058");
	    case ProtocolError.AWPR_ERROR_LABEL_ERROR_REPLY:  throw new JMSException(JMSResources.getMessage("10",  "6055"), "6055");
	    case ProtocolError.AWPR_ERROR_LABEL_NO_ID:  throw new JMSException(JMSResources.getMessage("10",  "6060"), "6060");
	    case ProtocolError.AWPR_ERROR_LABEL_NO_ADAPTER:  throw new JMSException(JMSResources.getMessage("10",  "6057"), "6057");
	    
	    case ProtocolError.AWPR_ERROR_CURSOR_INDEX_OUT_OF_BOUNDS:  throw new JMSException(JMSResources.getMessage("10",  "4032"), "4032");
	    
	    // EDA errors
	    case ProtocolError.AWPR_ERROR_TX_UNKNOWN:  throw new JMSException(JMSResources.getMessage("10", "4236"), "4236");
	    case ProtocolError.AWPR_ERROR_TX_CLIENT_MISMATCH:  throw new JMSException(JMSResources.getMessage("10", "4237"), "4237");
	    case ProtocolError.AWPR_ERROR_TX_CLOSED:  throw new JMSException(JMSResources.getMessage("10", "4238"), "4238");
	    case ProtocolError.AWPR_ERROR_TX_INVALID_STATE:  throw new JMSException(JMSResources.getMessage("10", "4239"), "4239");
	    case ProtocolError.AWPR_ERROR_TX_ALREADY_OPEN:  throw new JMSException(JMSResources.getMessage("10", "4240"), "4240");
	    case ProtocolError.AWPR_ERROR_TX_NOT_REOPENABLE:  throw new JMSException(JMSResources.getMessage("10", "4241"), "4241");
	    case ProtocolError.AWPR_ERROR_TX_EXTERNALID_EXISTS_PREPARED:  throw new JMSException(JMSResources.getMessage("10", "4242"), "4242");
	    case ProtocolError.AWPR_ERROR_TX_EXTERNALID_EXISTS_HEURISTIC:  throw new JMSException(JMSResources.getMessage("10", "4243"), "4243");
	    case ProtocolError.AWPR_ERROR_TX_HEURROLLBACK:  throw new JMSException(JMSResources.getMessage("10", "4244"), "4244");
	    case ProtocolError.AWPR_ERROR_TX_HEURCOMMIT:  throw new JMSException(JMSResources.getMessage("10", "4245"), "4245");
	    case ProtocolError.AWPR_ERROR_TX_HEURROLLBACK_TIMEOUT:  throw new JMSException(JMSResources.getMessage("10", "4246"), "4246");
	    
	    case ProtocolError.AWPR_ERROR_QUEUE_BUSY:  throw new JMSException(JMSResources.getMessage("10",  "1233"), "1233");
	    case ProtocolError.AWPR_ERROR_BROKER_SERVER_STOPPING:  throw new JMSException(JMSResources.getMessage("10",  "1234"), "1234");
	    
	    // Codes not listed raise message 4042 with the numeric code included.
	    default: throw new JMSException(JMSResources.getMessage("10",  "4042", String.valueOf(error)), "4042");
	    }
	}

    protected WmBrokerEventWrapperImpl marshal(WmMessageImpl message)
	throws JMSException
	{		   
		WmBrokerEventWrapperImpl event = null;

		try   {
			ReadOnlyMessage readOnlyMsg = ReadOnlyMessage.createReadOnlyMessage(message);
			
			// Any Throwable from the marshaler, Errors included, is reported as 6049.
			event = (WmBrokerEventWrapperImpl) _marshalOut.mapMessageToEvent(readOnlyMsg, _marshalOutUserData);
			    									
		} catch(Throwable exc) {
			// report error
			throw new JMSException(JMSResources.getMessage("10",  "6049", exc.getLocalizedMessage()), "6049");
		}
		
		// A null event is returned as is.
		if (event != null)
		{	// event was created successfully. Make some required changes...
			try 
			{
				// make sure that typeName is set...
				if (event.getTypeName() == null) 
				{
					// This is thrown inside the try, so the catch below rewraps it as 6048
					// carrying this message.
					throw new JMSException(JMSResources.getMessage("10",  "6050"), "6050");               																					   							  
				}
				
				// prepare transport info when a destination id is set
				String destId = event.getDestinationId();
				// Only events with a destination id are rewrapped, and the transport data replaces
				// the event data.
				if (destId != null)
				{
					TransportEvent tev = new TransportEvent(event.toBinData());
					tev.setDestinationId(destId);
					// set new data for the event
					event.setEventData(tev.getTransportData());
				}    
				
			} catch(Exception exc) {
				// report error
				throw new JMSException(JMSResources.getMessage("10",  "6048", exc.getLocalizedMessage()), "6048");
			}
		}
		
		return (event);                       
	}
    
	/**
	 * This class is responsible for reading data from the protocol and
	 * dispatching the data to replies, messages, or broker events.
	 */
	private class LinkReader implements Runnable
	{
		private Thread _thread;
		private volatile boolean _stop;
		private long threadId;
		
		LinkReader()
		{
			_thread = new Thread(this);
			try {
				// The thread is a daemon so it does not keep the JVM alive. Setup failures are
				// ignored so the thread still starts.
				_thread.setDaemon(true);
				_thread.setName("LinkReader " + _url);
			} catch(Exception ex) {};
			_thread.start();
			threadId = _thread.getId();
			Log.debug(6, "LinkReader started for "+_url+" thread id "+threadId);
		}

		public void stop()
		{
			_stop = true;
			try {
				// _stop is checked only between dispatch calls, so the link is disconnected as
				// well.
				_link.disconnect();
			} catch(Exception ex) {
				Log.debug(6, "LinkReader.stop", ex);
			}
		}

		public void run()
		{
			try
			{
				while(!_stop) 
				{
					ProtocolHandler.this.dispatch();
				}
			} catch(Exception ex)
			{
				// Any exception ends this reader permanently, and later requests fail at once.
				Log.debug(6, "LinkReader Exception. Stop:" + _stop);
				if (!_stop) {
					_linkError = true;
					if (_connection != null) {
						_connection.invokeExceptionListener(ex);
					}
				}
			}
			Log.debug(6, "LinkReader stopped for "+_url);
		}
		
		public long getThreadId(){
			return threadId;
		}
	}

	/**
	 * Class to manage auto-flushing of the link at regular intervals if
	 * auto-flush is turned on.
	 */
	private class LinkWriter implements Runnable
	{
		private Thread _thread;
		private volatile boolean _stopped;
		private boolean _needFlush;
		private long _flushDelay = WmJMSConfig.getSocketAutoFlushDelay();

		LinkWriter()
		{
		}

		private void start()
		{
			_thread = new Thread(this);
			try {
				_thread.setDaemon(true);
				_thread.setName("LinkWriter " + _url);
			} catch(Exception ex) {};
			_thread.start();
			Log.debug(6, "LinkWriter started for "+_url);
		}

		public void stop()
		{
			_stopped = true;
		}

		public void startFlush() throws JMSException
		{
			// A delay of 0 flushes synchronously and reports failure as 4008. A positive delay
			// defers the flush to the writer thread, which is started the first time it is needed.
			// A negative delay does neither.
			if (_flushDelay == 0) {
				try {
					_link.flush();
				} catch(Exception ex) {
					throw new JMSException(JMSResources.getMessage("10",  "4008", _url), "4008");
				}
			} else if (_flushDelay > 0) {
				_needFlush = true;
				if (_thread == null)
					start();
			}
		}

		public void run()
		{
			while(!_stopped) {
				try {
					// The delay is in milliseconds, so a pending flush waits up to one delay.
					Thread.sleep(_flushDelay);
					if (_needFlush) {
						_sendLock.lock();
						try {
							_link.flush();
							_needFlush = false;
						} finally {
							_sendLock.unlock();
						}
					}
				} catch(Exception ex) {
					// Flush errors are only logged, and the loop continues until stop() is called.
					Log.debug(6, "Flush error", ex);
					;
				}
			}
			Log.debug(6, "LinkWriter stopped for "+_url);
		}
	}
	
    boolean initialized=false;
    private boolean transactionCompleted = true;
	public boolean isTransactionCompleted() {
		return transactionCompleted;
	}

	public void setTransactionCompleted(boolean transactionCompleted) {
		// The first call is always applied. After that, once the value is true, further calls are
		// ignored; for example, calls with false, true, false leave it true.
		if (initialized && this.transactionCompleted) {
			return;
		} else {
			if (!initialized)
				initialized=true;
			this.transactionCompleted = transactionCompleted;
		}
	}
		
  public void setBrokerInactive(boolean invokeExceptionListener) {
	 try {
		// Only cluster connections with a known URL are marked; a JMSException from the status
		// update is ignored.
		if(null!=_connection && ((WmConnectionFactoryImpl)_connection.getFactory()).isClusterFactory() && null!=_url.getURL()) {
	         _connection.getConnectionStatus().setBrokerInActive(_url.getURL(), invokeExceptionListener);
		}	  
	 } catch (JMSException e) {}
	  
  }       
        

      public void processClientLicense() throws JMSException
      {
          // _clientLicenseID is static, so one lookup serves every handler. A null result is
          // retried on the next call.
          if (_clientLicenseID == null)
          {
              // check if there is valid client license
              _clientLicenseID = ClientLicenseManager.getInstance().getClientProductID();
          }
      }  
      
      public boolean acquireSendRequestEventsLock(){
    	  // The locks are always taken in this order, pending first and send second, and the
    	  // release method reverses it. The method always returns true, so the guarded send
    	  // branches always run.
    	  _pendingRequestLock.lock();
    	  _sendLock.lock();
    	  return true;
      }
      
      public void releaseSendRequestEventsLock(){
    	  // IllegalMonitorStateException is ignored so that calling release from a finally does no
    	  // harm when this thread does not hold a lock.
    	  try{
    		  _sendLock.unlock();
    	  } catch(IllegalMonitorStateException ex){
    		  
    	  }
    	  try {
    		  _pendingRequestLock.unlock();
    	  } catch(IllegalMonitorStateException ex){
    		  
    	  }
      }
	/**
     * Converts the binary data into Message instance.
     *
     * @param eventData the data received from the broker.
     * @param offset offset of the message in the buffer.
     * @param length length of the data in bytes.
     * @param deliveryCount Number of times the message has been delivered
     * @param sequenceNumber Sequence number received from server
     * @param subscriptionIDs array that contains a list of subscription ID's that this message should be
     * 							delivered to.
     * @return instance of {@link com.talrero.jms.impl.WmMessageImpl WmMessageImpl}, or null if the
     * 							marshaler produced no message
     * @throws JMSException
     */
    private WmMessageImpl marshal(byte eventData[],
                                  int offset,
                                  int length,
                                  int deliveryCount,
                                  long sequenceNumber,
                                  int[] subscriptionIDs)
                        throws JMSException
    {
    	Object event = null;
    	// Get the data as a Broker event
    	try {
            // The slice is copied because fromBinData takes a whole array.
            byte data[] = new byte[length];
            System.arraycopy(eventData, offset, data, 0, length);
    		event = WmBrokerEventWrapperImpl.fromBinData(data);
    	} catch (Exception exc) {
    		Log.error(8, "Error creating broker event to message. ", exc);
    		JMSException  jmsExc = new JMSException(JMSResources.getMessage("10",  "6052", exc.getMessage()), "6052");
    		jmsExc.setLinkedException(exc);
    		throw (jmsExc);
    	}
    	
    	WmMessageImpl msg;
    
    	try {
    		msg = (WmMessageImpl)_marshalIn.mapMessageFromEvent(event, _marshalInUserData, _messageFactory);

			// A null result lets createMessage fall back to WmMessageImpl.createMessage.
			if (msg == null) return (null);

    	} catch (Exception exc) {
    		Log.error(8, "Error converting event to message. ", exc);
    		JMSException  jmsExc = new JMSException(JMSResources.getMessage("10",  "6053", exc.getMessage()), "6053");
    		jmsExc.setLinkedException(exc);
    		throw (jmsExc);
    	}
    	catch (Throwable exc) {
    		// Throwables that are not Exceptions become 6054 with no linked exception, because
    		// setLinkedException accepts only an Exception.
    		Log.error(8, "Runtime Error converting event to message. ", exc);
    		JMSException  jmsExc = new JMSException(JMSResources.getMessage("10",  "6054", exc.getMessage()), "6054");
    		throw (jmsExc);
    	}
    	
    	//set the delivery counter in the message
    	msg.setDeliveryCount(deliveryCount);
    	msg.setSequenceNumber(sequenceNumber);
    	msg.setSubscriptionIDs(subscriptionIDs);
    	return (msg);
    }

}
