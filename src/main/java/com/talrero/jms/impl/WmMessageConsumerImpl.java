package com.talrero.jms.impl;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.protocol.BinaryProtocolHandler;
import com.talrero.jms.protocol.Notification;
import com.talrero.jms.protocol.ProtocolHandler;
import com.talrero.jms.protocol.ProtocolError;
import com.talrero.jms.protocol.Reply;
import com.talrero.jms.protocol.ReplyCb;
import com.talrero.jms.protocol.Subscription;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.selector.JmsSelector;
import com.talrero.locks.Node;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;
import javax.transaction.xa.XAResource;

/**
 * Node supplies the _lockManager used throughout; as a ReplyCb this object receives the broker's
 * answers to its own receive requests in onReply.
 */
public class WmMessageConsumerImpl extends Node implements WmMessageConsumer, ReplyCb {

		/**
		 * Copied from the connection at construction and set to null by a forced close, after
		 * which the broker session is gone.
		 */
		protected ProtocolHandler	_protocolHandler;
		protected WmSessionImpl			_session;
		protected WmDestinationImpl		_destination;
		/**
		 * Local buffer for synchronous receive; its started or stopped state gates receiveNoWait
		 * and the removeMessage methods, and setMessageQueue can swap it.
		 */
		protected WmConsumerQueue	_messageQueue;
		protected String			_selector;
		/**
		 * Broker filter string built by createFilter; an empty string means no filter is sent.
		 */
		protected String			_filter;
		protected MessageListener	_messageListener;
		protected String			_durableName;
		protected boolean			_noLocal;
		protected boolean			_logApi;
		/**
		 * Maps an XA branch to the broker transaction id it held when suspended; created lazily
		 * and emptied entry by entry on resume.
		 */
		protected HashMap<WmXid, Long>			_suspendedTransactions;
		/**
		 * Upper bound on messages per broker receive request; setMaxReceive forces it to 1 in a
		 * transacted session.
		 */
		protected int				_maxReceive;
		protected boolean			_closed;
		/**
		 * Broker-side session id; stays 0 until the initialize call returns, which is why the
		 * constructor's failure paths disconnect only when it is above 0.
		 */
		protected int				_sessionID;
		/**
		 * Highest dups-ok sequence number not yet acknowledged, or -1 for none; requestEvents
		 * sends it with the next receive request and resets it, and close acknowledges through it.
		 */
		private volatile long		_lastSequenceNumber			= -1;
		/**
		 * Broker transaction that every receive request and received message is tagged with; 0
		 * while an XA branch is suspended.
		 */
		private volatile long		_transactionID;
		/**
		 * Set once a message is consumed inside a transaction; commit() and rollback() only
		 * contact the broker while it is true, and close() withholds a forced close while it is
		 * set.
		 */
		private volatile boolean	_isTransactedAcknowledged;
		/**
		 * Client-acknowledge messages in delivery order awaiting acknowledge(); every access
		 * synchronizes on the list itself, not on the lock manager.
		 */
		private LinkedList<WmMessageImpl>		_clientAcknowledgeList		= new LinkedList<WmMessageImpl>();
		/**
		 * Messages awaiting preAcknowledge, flushed by acknowledge() and discarded by recover();
		 * guarded by its own monitor.
		 */
		private LinkedList<WmMessageImpl>		_clientPreAckList		= new LinkedList<WmMessageImpl>();
		/**
		 * The one outstanding broker receive request, or null; written only while holding
		 * _pendingRequestLock, and waiters in requestEvents are woken when it is cleared.
		 */
		private volatile Notification _pendingRequest;
		private Object				_pendingRequestLock			= new Object();
		/**
		 * True while the listener is being called, so commit() leaves the next receive request to
		 * the listener path.
		 */
		private boolean	 			_messageListenerActive;
		private boolean	 			_messageListenerReconnected;
		/**
		 * Exists only for AUTO_ACKNOWLEDGE sessions; autoAcknowledge(WmMessageImpl) relies on it
		 * being non-null.
		 */
		private WmMessageAutoAcknowledger messageAutoAcknowledger;

		/**
		 * Order matters: the auto-acknowledger is started before broker registration and stopped
		 * again if that fails, and the transaction is opened only after the session id exists.
		 */
		protected WmMessageConsumerImpl(WmSessionImpl session, WmDestinationImpl destination, String durableName, String selector, boolean noLocal) throws JMSException {
			super(session);
			_session					= session;
			_destination				= destination;
			_durableName				= durableName;
			_selector					= selector;
			_noLocal					= noLocal;
            WmConnectionImpl connection = (WmConnectionImpl)_session.getConnection();
			_protocolHandler			= connection._protocolHandler;
			// Reads _protocolHandler.getClientID() when noLocal is set, so the assignment above
			// must come first.
			_filter						= createFilter(_destination, _selector, _noLocal);


			_messageQueue				= new WmConsumerQueueImpl();

			// If the connection is not started yet the queue stays stopped until start() is
			// called.
			if(_session._connection._started.get()) {
				_messageQueue.start();
			}
			
			// create and start the auto acknowledger if it is a non-transacted auto acknowledge session
			if(_session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE) {
				messageAutoAcknowledger = new WmMessageAutoAcknowledger(this);				
				messageAutoAcknowledger.start();
			}

			int reconnect;
			// In a transacted session this yields 1 whatever the configured value.
			setMaxReceive(WmJMSConfig.getMaxReceive());
			if(_destination instanceof Queue) {
				// The value passed to initializeReceiver is 2 when automatic queue creation is
				// configured and 0 otherwise.
				reconnect						= WmJMSConfig.getAutoQueueCreate()?1+1:0;
                try {
                _sessionID                      = connection.initializeReceiver((WmQueueImpl)_destination, reconnect);
                // Any JMSException from registration, this check or the filter call lands in the
                // catch below.
                _protocolHandler.canSubscribe(_sessionID, _destination.getEventType());
                // An empty filter means the queue is read unfiltered, so no filter call is made.
                if(_filter.length() > 0) {
                    _protocolHandler.setFilter(_sessionID, _filter);
                }
                }catch (JMSException ex) {
                    // Undo what was set up: stop the acknowledger thread and drop the broker
                    // session only if one was created, then rethrow.
                    if(messageAutoAcknowledger != null) messageAutoAcknowledger.stop();
                    if(_sessionID > 0)_protocolHandler.disconnect(_sessionID);
                    throw ex;
                }
            } else {
                try {
                    if(_durableName == null) {
                        // A non-durable subscriber gets no name, follows the session's transacted
                        // flag and always subscribes afresh.
                        _sessionID                  = connection.initializeSubscriber((WmTopicImpl)_destination, null, _session.getTransacted(), 1+1);
                        _protocolHandler.subscribe(_sessionID, _destination.getEventType(), _filter, 0);
                    } else {
                        // A durable subscriber is always opened transacted. If a subscription with
                        // this event type and filter already exists its backlog is kept; otherwise
                        // the queue is cleared and a new subscription made, since
                        // checkDurableSubscription has already removed every non-matching one.
                        _sessionID                  = connection.initializeSubscriber((WmTopicImpl)_destination, _durableName, true, 1+1);
                        if(checkDurableSubscription(_destination.getEventType(), _filter) == false) {
                            _protocolHandler.clearQueue(_sessionID);
                            _protocolHandler.subscribe(_sessionID, _destination.getEventType(), _filter, 0);
                        }
                    }
                }
                catch(JMSException ex) {
                        if(messageAutoAcknowledger != null) messageAutoAcknowledger.stop();
                        if(_sessionID > 0)_protocolHandler.disconnect(_sessionID);
                        throw ex;
                }
                
            }

			// have a local transaction started
			if(_session.getTransacted()) {
			    // A session already in an XA branch joins it, a non-XA transacted session starts a
			    // local transaction, and an XA session without a branch starts none here.
			    if(_session._xid != null) {
			        startTransaction(_session._xid, _session._transactionTimeout);
			    } else if(!_session._isXA) {
			        startLocalTransaction();
			    }
			}

			// Balanced by the decrement in the first call of close(boolean, boolean).
			if(_destination instanceof WmTemporaryDestination) ((WmTemporaryDestination)_destination).incrementRefCount();

			// Read once and cached, so logging calls made earlier in this constructor, such as
			// inside startLocalTransaction, still see false and are skipped.
			_logApi						= Log.isApiLoggable();
	}

    /**
     * Builds a consumer from a session alone: destination, broker session, filter and
     * _messageQueue stay unset, the queue until setMessageQueue is called. A JMSException while
     * reading the acknowledge mode leaves it without an auto-acknowledger.
     */
    protected WmMessageConsumerImpl(WmSessionImpl session, boolean registerAutoAck) {
        super(session);
        _session = session;
        
        try
        {
            // create and start the auto acknowledger if it is a non-transacted auto acknowledge session
            if (registerAutoAck && _session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE)
            {
                messageAutoAcknowledger = new WmMessageAutoAcknowledger(this);
                messageAutoAcknowledger.start();
            }
        }
        catch (JMSException e)
        {
           //No-op
        }
    }
	    
    /**
     * Replaces the buffer without locking; messages already in the old queue stay there.
     */
    public void setMessageQueue(WmConsumerQueue queue) {
        _messageQueue                = queue;
    }
    
    public String getMessageSelector() throws JMSException {
        checkState();
        return _selector;
    }

    public MessageListener getMessageListener() throws JMSException {
        checkState();
        return _messageListener;
    }
    
    /**
     * Once set, receive calls fail in checkSynchronous and deliver routes messages to the
     * session's queue instead of this consumer's.
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        checkState();
        if(_logApi) Log.logApi("---> MessageConsumer.setMessageListener(): listener="+ (listener != null ? listener.getClass().getName() : "null"));
        _messageListener            = listener;  
        _session.setMessageListener(this, _messageListener);
        if(_logApi) Log.logApi("<--- MessageConsumer.setMessageListener()");        
    }
    
    /**
     * Sets the listener field and hands the queue to the session directly, without the closed
     * check, logging or session registration of the other overload; setonSession is not read.
     */
    public void setMessageListener(MessageListener listener,boolean setonSession,WmSessionQueue queue) {
          _messageListener            = listener;
          _session.setMessageQueue(queue);
    }
    
    public Message receive() throws JMSException {
        return receive(0);
    }

    /**
     * Asks the broker only when the local queue is empty, then waits on the queue; the reply
     * arrives on another thread through onReply and deliver, which wake the waiter. A returned
     * message is first acknowledged through the session, and an acknowledge failure is logged, not
     * thrown.
     */
    public Message receive(long timeout) throws JMSException {
        checkState();
        checkSynchronous();
        
        // within an XA transaction a 1 ms timeout is raised
        if(timeout == 1 && _session instanceof XAResource && _session._xid != null) {
            timeout = 200; // 200 milliseconds
        }

        if(_logApi) Log.logApi("---> MessageConsumer.receive(): sessID="+ _sessionID +" timeout="+ timeout);        
        Message message                = null;

        // An asynchronous request, so this thread goes straight to waiting on the queue.
        if(_messageQueue.size() == 0) requestEvents(_maxReceive, false);
        message         = _messageQueue.removeWait(timeout);
        if(message != null) {
            try {
                // The session's messageAcknowledge decides what acknowledging means for its mode.
                _session.messageAcknowledge((WmMessageImpl) message);
            } catch(JMSException ex) {
                      Log.logApi("MessageConsumer.receive() ack failed", ex);            
            }
        }

        if(_logApi) {
            if(message != null) {
                Log.logApi("<--- MessageConsumer.receive(): sessID="+ _sessionID +" timeout="+ timeout +" Receive Success: msgID="+ ((WmMessageImpl)message).getJMSMessageID());
            } else {
                Log.logApi("<--- MessageConsumer.receive(): sessID="+ _sessionID +" timeout="+ timeout +" Receive failure");
            }
        }

        return message;
    }
    
    
    public Message receiveNoWait() throws JMSException {
        checkState();
        checkSynchronous();

        if(_logApi) Log.logApi("---> MessageConsumer.receiveNoWait(): sessID="+ _sessionID);        

        WmMessageImpl message = null;
    
        // A stopped queue returns null without asking the broker. Otherwise the request is
        // synchronous, so requestEvents blocks until the reply is in or the broker timeout passes,
        // and remove() can then see a message it delivered.
        if(_messageQueue.isStopped() == false) {
            if(_messageQueue.size() == 0) requestEvents(_maxReceive, true);
                message                        = _messageQueue.remove();
        }
        if(message != null) {
            try {
                _session.messageAcknowledge(message);
            } catch(JMSException ex) {
                Log.debug("MessageConsumer.receiveNoWait(): sessID=" + _sessionID, ex);            
            }
        }
   
        if(_logApi) {
            if(message != null) {
                Log.logApi("<--- MessageConsumer.receiveNoWait(): Success: sessID="+ _sessionID +"msgID="+ message.getJMSMessageID());      
            } else {
                Log.logApi("<--- MessageConsumer.receiveNoWait(): Failed: sessID="+ _sessionID);      
            }
        }

        return message;
    }

    /**
     * Holds the write lock so no read-locked broker operation on this consumer runs during the
     * close.
     */
    public void close() throws JMSException {
    	try
    	{
            if(_logApi) Log.logApi("---> MessageConsumer.close(): sessID="+ _sessionID);      

            _lockManager.takeObjectWriteLock(this, 1);

            // Full teardown only when nothing is left to finish: no unacknowledged client
            // messages, no transacted consumption and no XA branch. Otherwise the consumer is only
            // marked closed, and a later acknowledge, commit, rollback or transactionComplete
            // completes it with close(true, false).
            boolean force = ((_clientAcknowledgeList.size() == 0) && !_isTransactedAcknowledged && (_session._xid == null));
            // A second close returns here; the finally still releases the lock.
            if(_closed)
            {
                return;
            }            
            
            close(force, false);
    	}
    	finally
    	{
			_lockManager.releaseObjectWriteLock(this, 1);

			if(_logApi)
			{
				Log.logApi("<--- MessageConsumer.close(): sessID="+ _sessionID);
			}
    	}
        
    }

	/**
	 * Example: a transacted session gives 1; otherwise 5 gives 5, -5 gives 5 and 0 gives 0.
	 * Integer.MIN_VALUE stays negative because its negation overflows.
	 */
	public void setMaxReceive(int maxReceive) throws JMSException 	{
		checkState();
		_maxReceive		= _session.getTransacted()?1:maxReceive>0?maxReceive:-maxReceive;
	}

	public int getMaxReceive() throws JMSException 	{
		checkState();
		return _maxReceive;
	}

	public Destination getDestination() throws JMSException {
		checkState();
		return _destination;
	}
	
	/**
	 * Returns the broker's queue length for this session; messages already buffered locally are
	 * not counted.
	 */
	public long available() throws JMSException 	{
		long available	= -1;
        try
        {
            _lockManager.takeObjectReadLock(this);

            checkState();
            available = _protocolHandler.getQueueLength(_sessionID);
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }

		return available;
	}

	/**
	 * Same broker query as available().
	 */
	public long availableOnServer() throws JMSException 	{
		long available	= -1;
		try
		{
		    _lockManager.takeObjectReadLock(this);

	        checkState();
    	    available		= _protocolHandler.getQueueLength(_sessionID);
		}
		finally
		{
		   _lockManager.releaseObjectReadLock(this);
		}
		return available;
	}

	/**
	 * Empties both the broker queue and this consumer's local buffer.
	 */
	public void clear() throws JMSException {
		try
		{
		    _lockManager.takeObjectReadLock(this);

            checkState();
            _protocolHandler.clearQueue(_sessionID);
            _messageQueue.clear();
		}
		finally
		{		 
		    _lockManager.releaseObjectReadLock(this);
		}
	}

	/**
	 * Each call returns a new stream over this consumer.
	 */
	public InputStream getInputStream() throws JMSException {
		checkState();
		return new WmJMSInputStream(this);
	}

	/**
	 * Rebuilds the broker filter from a new selector with the current noLocal flag and destination
	 * hints, while _selector keeps its old value. The queue is stopped while the broker filter
	 * changes and restarted in the finally even if that call fails; any failure is logged at info
	 * and swallowed. An empty result skips the broker call.
	 */
	public void setFilter(String filter) throws JMSException {

		try
		{
		    _lockManager.takeObjectReadLock(this);
    
		    _filter 			= createFilter(_destination, filter, _noLocal);
		    if(_filter.length() > 0)
		    {
			    try
			    {
		            stop();
		            try
		            {
		                _protocolHandler.setFilter(_sessionID, _filter);
		            }
		            finally
		            {
		                start();
		            }
			    }
			    catch(Exception ex)
			    {
			        Log.info(ex.toString());
			    }
		    }
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
        }
	}
	
	/**
	 * Every operation that needs an open consumer calls this first.
	 */
	protected void checkState() throws JMSException {
		if(_closed)
		{
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1211"));
				
		}
	}
			
	/**
	 * Synchronous receive and a listener exclude each other.
	 */
	protected void checkSynchronous() throws JMSException {
		if(_messageListener != null)
		{
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1212"));
				
		}
	}
		
	public Session getSession() {
		return _session;
	}
		
    /**
     * Tears down in stages. Any remembered dups-ok position is acknowledged first. The first call
     * then stops the local queue, cancels the pending broker request, releases the temporary
     * destination, stops the auto-acknowledger and marks the consumer closed. With force the queue
     * is closed, the consumer leaves its session and the broker session is destroyed when remove
     * is true or disconnected otherwise. Without force, messages still buffered for this consumer
     * are negatively acknowledged so the broker redelivers them, while the broker session stays
     * open for later acknowledgement or transaction work.
     */
    public void close(boolean force, boolean remove) throws JMSException {
    	try
    	{
            if(_logApi) Log.logApi("---> MessageConsumer.close(): sessID="+ _sessionID +" force "+ force +" remove "+ remove);      

            _lockManager.takeObjectReadLock(this);

            // Example: after dups-ok messages up to sequence 42, the broker is told 42 and
            // everything before it are acknowledged.
            if(_lastSequenceNumber > 0)
            {
                try
                {
                    // A failure is logged and closing continues.
                    _protocolHandler.acknowledgeThrough(_sessionID, 0, _lastSequenceNumber, false);
                }
                catch(JMSException e)
                { 
                    Log.error("MessageConsumer.close acknowledgeThrough failed", e.getMessage());
                }
            }
        
    		if(!_closed)
    		{
	            // Stop the queue first so no receiver takes messages while the rest is undone.
	            _messageQueue.stop();
	    
	            try {
	                cancelRequestEvents();
	            } catch(JMSException ex) {
	                Log.error("MessageConsumer.close", ex);            
	            }
	    
	            if(_destination instanceof WmTemporaryDestination) ((WmTemporaryDestination)_destination).decrementRefCount();
	    
	            // stop auto acknowledgement thread
	            stopAutoAcknowledger();
	            
	            // Set last, after cancelling, so this block runs only once; onReply then only logs
	            // replies that still arrive.
	            _closed					= true; 
    		}

            if(force) {
                _messageQueue.close();
                _messageQueue.clearMessages(this);
                
                _session.removeMessageConsumer(this);
                _clientAcknowledgeList.clear();
                // A repeated forced close finds the handler null and skips the broker call.
                if(_protocolHandler != null) {
                   try {
                       if(remove)
                           _protocolHandler.destroy(_sessionID);
                       else
                           _protocolHandler.disconnect(_sessionID);                   
                   } catch(JMSException ex) {
                      Log.debug("MessageConsumer.close", ex);
                   }
                   _protocolHandler = null;
                }
            } 
            else 
            {
                // Only this consumer's messages are taken out; those with a sequence number of 0
                // or less are dropped without a negative acknowledgement, and one whose negative
                // acknowledgement fails is skipped.
                List<WmMessageImpl> consumerMessageList = _messageQueue.removeConsumerQueueMessages(this);
                if (consumerMessageList != null)
                {
                    Iterator<WmMessageImpl> itrMessages = consumerMessageList.iterator();
                    while (itrMessages.hasNext())
                    {
                        WmMessageImpl message = itrMessages.next();
                        if (message != null)
                        {
                            if (message.getSequenceNumber() > 0)
                            {
                                try
                                {
                                    _protocolHandler.negativeAcknowledge(_sessionID, message.getTransactionID(), message.getSequenceNumber());
                                }
                                catch (Exception e)
                                {
                                    //Can't acknowledge skip the message....
                                }
                            }
                        }
                    }
                }                        
            
                if(_messageListener != null)
                {
                    // Messages for a listener sit in the session queue, so the session handles
                    // those.
                    _session.redeliver(this);
                }    
            }
    	}
    	finally
    	{
			_lockManager.releaseObjectReadLock(this);

    	    if(_logApi)
    	    {
                    Log.logApi("<--- MessageConsumer.close(): sessID="+ _sessionID +" force "+ force +" remove "+ remove);      
	        }
	    }
    }
    
    protected void stopAutoAcknowledger() throws JMSException {
        if(_logApi) Log.logApi("---> MessageConsumer.stopAutoAcknowledger(): sessID="+ _sessionID);        
        if(_session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE && messageAutoAcknowledger != null) {
            messageAutoAcknowledger.stop();
        }
        if(_logApi) Log.logApi("<--- MessageConsumer.stopAutoAcknowledger(): sessID="+ _sessionID);        
    }

    /**
     * A listener consumes through the session's queue; otherwise the message waits in this
     * consumer's queue for receive.
     */
    protected void deliver(WmMessageImpl message) throws JMSException {
        if(_messageListener == null) {        
            _messageQueue.addNotify(message);
        } else {
            _session._messageQueue.addNotify(message);
        }
    }


    public String toString() {
        StringBuffer buf        = new StringBuffer();
        buf.append(getClass().getName());
        buf.append('[');
        buf.append("state=");
        buf.append(_closed?"closed":"open");
        buf.append(" destination=");
        buf.append(_destination._name);
        buf.append(" selector=\"");
        buf.append(_selector);
        buf.append("\"");
        buf.append(" durableName=");
        buf.append(_durableName);        
        buf.append(" noLocal=");
        buf.append(_noLocal);        
        buf.append(" messageListener=");
        buf.append(_messageListener == null ? "null":_messageListener.getClass().getName());
        buf.append(" maxReceive=");
        buf.append(_maxReceive);
        buf.append(']');
        return buf.toString();
    }

    /**
     * Starting and stopping only affect the local queue; no broker call is made.
     */
    public void start() throws JMSException {
    	_messageQueue.start();
    }

    public void stop() throws JMSException {
    	_messageQueue.stop();
    }

    /**
     * Entry point for one delivered message. A closed consumer drops it. Without a listener it is
     * queued; with one, anything queued earlier is drained first so order is kept, then this
     * message is processed and, under the write lock, a new request is made if the consumer is
     * still open.
     */
    public void onMessage(WmMessageImpl message) throws JMSException {
    	if(!_closed)
    	{
    		if(_messageListener == null) {
    			_messageQueue.addNotify(message);
    		} else {
    			if(!_messageQueue.isEmpty()) onMessage();
    			try {
                    _messageListenerActive = true;
    			    process(message);
    			}finally {
                    _messageListenerActive = false;
					try
					{
						_lockManager.takeObjectWriteLock(this, 1);
						if(!_closed) {
							// A receive count of 0 means onReply already finished the pending
							// request, so a new one is needed; a non-zero count means the request
							// is still open and more replies will follow, unless
							// _messageListenerReconnected is set.
							if (message.getReceiveCount() == 0) 
								{requestEvents(_maxReceive, false);
						    } 
	                        else if (_messageListenerReconnected) 
	                        {
	                            _messageListenerReconnected = false;
	                            requestEvents(_maxReceive, false);
	                    	}
						}
					}
					finally
					{
						 _lockManager.releaseObjectWriteLock(this, 1);
					}
    			}
    		}
    	}
    }

    /**
     * Drains the local queue into the listener under the write lock, stopping early if the
     * consumer closes, and asks for the next batch afterwards while open.
     */
    public void onMessage() throws JMSException {
	      try
	      {
			 _lockManager.takeObjectWriteLock(this, 1);	 
    		  try {
                  _messageListenerActive = true;    		      
                  while(!_messageQueue.isEmpty() && !_closed) {
                          if(_messageListener != null) {
                              WmMessageImpl message = _messageQueue.remove();
                              process(message);
                          }
        		  }
    		  } finally {
                  _messageListenerActive = false;
				if(!_closed) requestEvents(_maxReceive, false);
    		  }
	      }
		  finally
		  {
			   _lockManager.releaseObjectWriteLock(this, 1);
		  }    	
	}
    
    
    /**
     * Calls the listener, then acknowledges through the session under the write lock. In
     * AUTO_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE a throwing listener gets the message once more with
     * its delivery count raised by one; if that also throws, the message is left unacknowledged
     * and the second exception goes to the exception listener. In other modes the first exception
     * goes to the exception listener and the message is still acknowledged.
     */
    private void process(WmMessageImpl message) throws JMSException {
        if ((message != null) && !_closed) {

            // Set before the listener runs so a commit or rollback started from inside the
            // listener sees the consumption.
            if (_session._transacted)
               _isTransactedAcknowledged = true;

            boolean doAcknowledge=true;
            try {
                    _messageListener.onMessage(message);
            } catch (Exception ex1) {
                if ((_session.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE) ||
                    (_session.getAcknowledgeMode() == Session.DUPS_OK_ACKNOWLEDGE)) {
                    message.setDeliveryCount(message.getIntProperty("JMSXDeliveryCount")+1);
                    try {
                            _messageListener.onMessage(message);
                    } catch(Exception ex2) {
                            doAcknowledge=false;
                            _session.invokeExceptionListener(ex2);
                    }
                } else {
                    _session.invokeExceptionListener(ex1);
                }
            }
            if(doAcknowledge) {
                try {
                    _lockManager.takeObjectWriteLock(this, 1);
                    _session.messageAcknowledge(message);
                } finally {
                    _lockManager.releaseObjectWriteLock(this, 1);
                }
            }
        }
    }

    /**
     * Puts every unacknowledged client message back at the front of the buffer its reader uses,
     * marked unacknowledged with a raised delivery count or, if that count cannot be read, flagged
     * redelivered. Taking from the end and inserting at the front keeps order: [m1, m2, m3] puts
     * m3, then m2, then m1 at the front, so m1 is delivered first again. Pending
     * pre-acknowledgements are dropped.
     */
    void recover() throws JMSException {
		synchronized(_clientAcknowledgeList)
        {
			// requeue all unacknowledged messages at the front of the pending queue
			while(!_clientAcknowledgeList.isEmpty())
             {
				WmMessageImpl message			= _clientAcknowledgeList.removeLast();
				message.setAcknowledged(false);
                try
                {
				    message.setDeliveryCount(message.getIntProperty("JMSXDeliveryCount")+1);
                }
                catch(Exception ex)
                {
                    message.setJMSRedelivered(true);
                }                
                
				if(_messageListener == null)
                 {
                     _messageQueue.addFirst(message);
                 }
				else
                 {
				     _session._messageQueue.addFirst(message);
				 }
            }
		}
        synchronized(_clientPreAckList)
        {
            _clientPreAckList.clear();
        }
	}

    /**
     * Sends a negative acknowledgement so the broker redelivers; a sequence number of 0 or less is
     * skipped.
     */
    void redeliver(WmMessageImpl message) throws JMSException {
        try {
	            _lockManager.takeObjectReadLock(this);
	            long sequencenumber = message.getSequenceNumber();
	            if(sequencenumber > 0) 
	            _protocolHandler.negativeAcknowledge(_sessionID, message.getTransactionID(), sequencenumber);
         }
         finally
         {
             _lockManager.releaseObjectReadLock(this);
         }
    }

    /**
     * Works on this consumer's own queue, negatively acknowledging each of its buffered messages.
     */
    void redeliver(WmMessageConsumerImpl consumer) throws JMSException {
        List<WmMessageImpl> consumerMessageList = _messageQueue.removeConsumerQueueMessages(this);
        if (consumerMessageList != null)
        {
            Iterator<WmMessageImpl> itrMessages = consumerMessageList.iterator();
            while (itrMessages.hasNext())
            {
                WmMessageImpl message = itrMessages.next();
                if (message != null)
                {
                    redeliver(message);
                }
            }
        }                        
    }
    
    /**
     * Only records the latest positive sequence number; the broker hears of it with the next
     * receive request or at close.
     */
    public void dupsOkAcknowledge(WmMessageImpl message) throws JMSException {
		long sequencenumber = message.getSequenceNumber();
		if(sequencenumber > 0)
        {
		   _lastSequenceNumber		= sequencenumber;
		}
	}

    /**
     * Only records the message; the broker is told in acknowledge().
     */
    public void clientAcknowledge(WmMessageImpl message) {
		synchronized(_clientAcknowledgeList)
         {
            _clientAcknowledgeList.add(message);
         }
	}

    /**
     * Acknowledges one message on its own in a non-transacted CLIENT_ACKNOWLEDGE session and drops
     * it from the pending list; other modes do nothing here.
     */
    void explicitClientAcknowledge(WmMessageImpl message) throws JMSException {
    	try
    	{
	   _lockManager.takeObjectReadLock(this);
            checkState();
            if(!_session.getTransacted())
            {
                if(_session.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE)
                {
                    long sequencenumber = message.getSequenceNumber();
                    if(sequencenumber > 0) _protocolHandler.acknowledge(_sessionID, message.getTransactionID(), sequencenumber);
                    synchronized(_clientAcknowledgeList)
                    {
                        _clientAcknowledgeList.remove(message);
                    }
                }
            }
            if(_closed && (_clientAcknowledgeList.size() == 0)) close(true, false);
    	}finally
    	{
            _lockManager.releaseObjectReadLock(this);
    	}
	} 
    
    /**
     * Same path as explicitClientAcknowledge but sends a negative acknowledgement so the broker
     * redelivers.
     */
    void negativeClientAcknowledge(WmMessageImpl message) throws JMSException  {
    	try
    	{
	              _lockManager.takeObjectReadLock(this);
	            checkState();
	            if(!_session.getTransacted())
	            {
		                if(_session.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE)
		                {
		                    long sequencenumber = message.getSequenceNumber();
		                    if(sequencenumber > 0)  _protocolHandler.negativeAcknowledge(_sessionID, message.getTransactionID(), sequencenumber);
		                    synchronized(_clientAcknowledgeList)
		                    {
		                        _clientAcknowledgeList.remove(message);
		                    }
		                }
		           }
	
		          if(_closed && (_clientAcknowledgeList.size() == 0)) close(true, false);
    	}finally
    	{
    		_lockManager.releaseObjectReadLock(this);
    	}
	}
    
    /**
     * Returns prefetched messages to the broker through whichever queue holds them.
     */
    void negativeAckPrefetchedConsumerQueue() throws JMSException {
    	if(_messageListener != null)
    	{
    	    _session.redeliver(this);
    	}
    	else
    	{
    		redeliver(this);
    	}
    }

    /**
     * Client acknowledgement is cumulative: the last pending message's sequence number is
     * acknowledged through, covering all before it. Example: pending m1 at 10 and m2 at 12 sends
     * 12, then empties the list. The list is emptied even when that number is 0 or less. Pending
     * pre-acknowledgements are then flushed, and a consumer closed while messages were pending
     * finishes its forced close.
     */
    public void acknowledge() throws JMSException {
    	try
    	{
            if(_logApi) Log.logApi("---> MessageConsumer.acknowledge(): sessID="+ _sessionID);      
	           _lockManager.takeObjectReadLock(this);
	
	            synchronized(_clientAcknowledgeList)
	            {
		                if(_clientAcknowledgeList.size() > 0)
		                {
		                    long sequencenumber = _clientAcknowledgeList.getLast().getSequenceNumber();
		                    if(sequencenumber > 0)
		                    {
		                        _protocolHandler.acknowledgeThrough(_sessionID, 0, sequencenumber, true);
		                    }
				      _clientAcknowledgeList.clear();
		               }
	           }
	
	           synchronized(_clientPreAckList)
	           {
		              if(_clientPreAckList.size() > 0)
		              {
		            	  preAckClientList();
		              }
	              }
	
               if(_closed) close(true, false);
    	}
    	finally
    	{
	    	_lockManager.releaseObjectReadLock(this);
	    	if(_logApi) Log.logApi("<--- MessageConsumer.acknowledge(): sessID="+ _sessionID);     
	    }
    }

    /**
     * Hands positive sequence numbers to the background acknowledger, which exists only in
     * AUTO_ACKNOWLEDGE sessions.
     */
    public void autoAcknowledge(WmMessageImpl message) throws JMSException {
		if(message.getSequenceNumber() > 0) messageAutoAcknowledger.add(message);
    }

    /**
     * Batch form that acknowledges several sequence numbers at once, outside any transaction.
     */
    void autoAcknowledge(long[] sequenceNumbers) throws JMSException {
        if(_logApi) Log.logApi("---> MessageConsumer.autoAcknowledge(): sessID="+ _sessionID);      
        _protocolHandler.acknowledge(_sessionID, 0, sequenceNumbers);
        if(_logApi) Log.logApi("<--- MessageConsumer.autoAcknowledge(): sessID="+ _sessionID);      
    }

    /**
     * Acknowledges within the message's own transaction and marks the consumer so commit() and
     * rollback() will act; sequence numbers of 0 or less are ignored.
     */
    public void transactedAcknowledge(WmMessageImpl message) throws JMSException {
    	try
    	{
            if(_logApi) Log.logApi("---> MessageConsumer.transactedAcknowledge(): sessID="+ _sessionID);      
    		_lockManager.takeObjectReadLock(this);
 
                    long sequencenumber = message.getSequenceNumber();
                    if(sequencenumber > 0) 
                    {
                         _protocolHandler.acknowledge(_sessionID, message.getTransactionID(), sequencenumber);
                        _isTransactedAcknowledged = true;
                    }
    	}
    	finally
    	{
       	  _lockManager.releaseObjectReadLock(this);
            if(_logApi) Log.logApi("<--- MessageConsumer.transactedAcknowledge(): sessID="+ _sessionID);      
    	}
    }

    /**
     * Pre-acknowledges by the message's UUID in the consumer's current transaction; a message
     * without one is skipped. The handler must be a BinaryProtocolHandler or the cast fails. The
     * consumer is marked as having consumed only when a transaction id above 0 is open.
     */
    public void preAcknowledge(WmMessageImpl message) throws JMSException {
        String uuidNumber = message.getUUID();
        try
        {
            if(_logApi) Log.logApi("---> MessageConsumer.preAcknowledge(): sessID="+ _sessionID);      
            _lockManager.takeObjectReadLock(this);
            if(uuidNumber !=null)
            {   
                ((BinaryProtocolHandler)_protocolHandler).preAcknowledge(_sessionID, _transactionID, true, uuidNumber);
                if(_transactionID > 0) _isTransactedAcknowledged = true;
            }
        }
        finally
        {
            _lockManager.releaseObjectReadLock(this);
            if(_logApi) Log.logApi("<--- MessageConsumer.preAcknowledge(): sessID="+ _sessionID);      
        }
    }

    /**
     * Acts only if something was consumed in the transaction. The pending request is cancelled
     * first so no message arrives under the old transaction, and the local buffer and flag are
     * reset even if the commit fails. An open consumer then starts the next local transaction and
     * asks for messages, unless a listener call is running, since that path requests on its own. A
     * consumer closed while the transaction was open finishes its forced close.
     */
    void commit() throws JMSException {
    	try
    	{
            if(_logApi) Log.logApi("---> MessageConsumer.commit(): sessID="+ _sessionID);      
    	    _lockManager.takeObjectReadLock(this);
	
	            if(_isTransactedAcknowledged)
	            {
	            	try
	            	{
	                    cancelRequestEvents();
	                    _protocolHandler.commit(_sessionID, _transactionID);
	            	}finally
	            	{
	            		_messageQueue.clearMessages(this);
	            		_isTransactedAcknowledged = false;
	            	}
	
	                if(!_closed) {
	                    startLocalTransaction();
	                    if(!_messageListenerActive) {
	                        requestEvents();
	                    }
	                }
	            }
	
	           if(_closed) close(true, false);
    	}
    	finally
    	{
       	  _lockManager.releaseObjectReadLock(this);
            if(_logApi) Log.logApi("<--- MessageConsumer.commit(): sessID="+ _sessionID);      
    	}
	}
    
    /**
     * Commits a given transaction. If the session is flagged for reconnect, the transaction is
     * rolled back instead, the flag is cleared and TransactionRolledBackException is thrown. An id
     * of 0 or less does nothing.
     */
    public void commit(long transactionID) throws JMSException {
    	try
    	{
          if(_logApi) Log.logApi("---> MessageConsumer.commit(): sessID="+ _sessionID);      
		    _lockManager.takeObjectReadLock(this);
                    if(transactionID > 0)
                    {
                        if(_session._sessionReconnect)
                        {
                            _protocolHandler.rollback(_sessionID, transactionID);
                            _session._sessionReconnect = false;   
                            throw new TransactionRolledBackException(JMSResources.getMessage("10", "1224"));
                        }
                        _protocolHandler.commit(_sessionID, transactionID);
                    }
    	}
    	finally
    	{
         	  _lockManager.releaseObjectReadLock(this);
          if(_logApi) Log.logApi("<--- MessageConsumer.commit(): sessID="+ _sessionID);      
    	}   
    }
  
    /**
     * Commits the transaction the message was received in, if its id is above 0.
     */
    public void commit(WmMessageImpl message) throws JMSException {
    	try
    	{
                if(_logApi) Log.logApi("---> MessageConsumer.commit(): sessID="+ _sessionID);      
    		_lockManager.takeObjectReadLock(this);
    		
    		long txnId = message.getTransactionID();
    		if(txnId > 0) _protocolHandler.commit(_sessionID, txnId);
    	}
    	finally
    	{
    		_lockManager.releaseObjectReadLock(this);
	          if(_logApi) Log.logApi("<--- MessageConsumer.commit(): sessID="+ _sessionID);      
    	}
    }

	
    /**
     * Mirrors commit() with a broker rollback, but issues no new receive request and skips the new
     * local transaction while the session is closing.
     */
    void rollback() throws JMSException {
    	try
    	{
          if(_logApi) Log.logApi("---> MessageConsumer.rollback(): sessID="+ _sessionID);      
	    _lockManager.takeObjectReadLock(this);
	
	    if(_isTransactedAcknowledged)
            {
                try {
                    cancelRequestEvents();
                    _protocolHandler.rollback(_sessionID, _transactionID);
                }finally
                {
                    _messageQueue.clearMessages(this);
                    _isTransactedAcknowledged = false;
                }            
                                    
                if(!_closed && !_session._closeInProgress) {
                   startLocalTransaction();
                }
            }

            if(_closed) close(true, false);
    	}
    	finally
    	{
    		_lockManager.releaseObjectReadLock(this);
	          if(_logApi) Log.logApi("<--- MessageConsumer.rollback(): sessID="+ _sessionID);      
    	}
	}
    
    /**
     * Passes the timeout for the given transaction to the broker.
     */
    public void setTransactionTimeout(long transactionID, int timeout) throws JMSException
    {
    	try
    	{
            if(_logApi) Log.logApi("---> MessageConsumer.setTransactionTimeout(): sessID="+ _sessionID  +" transactionID="+ transactionID +" Timeout="+ timeout);      
	        _lockManager.takeObjectReadLock(this);
	        _protocolHandler.setTransactionTimeout(_sessionID, transactionID, timeout);
    	}catch (JMSException ex)
    	{
    		throw ex;
    	}
    	finally
    	{
      	  _lockManager.releaseObjectReadLock(this);
          if(_logApi) Log.logApi("<--- MessageConsumer.setTransactionTimeout(): : sessID="+ _sessionID  +" transactionID="+ transactionID +" Timeout="+ timeout);      
    	}
    }  
   
    /**
     * The id returned by the broker becomes the transaction that all later requests and messages
     * are tagged with.
     */
    public void startLocalTransaction() throws JMSException {
    	try
    	{
            if(_logApi) Log.logApi("---> MessageConsumer.startLocalTransaction(): sessID="+ _sessionID);      
		    _lockManager.takeObjectReadLock(this);
                    _transactionID = _protocolHandler.startTransaction(_sessionID, -1); 
    	}catch (JMSException ex)
    	{
    		throw ex;
    	}
    	finally
    	{
      	  _lockManager.releaseObjectReadLock(this);
          if(_logApi) Log.logApi("<--- MessageConsumer.startLocalTransaction(): sessID="+ _sessionID);      
    	}
    }

    /**
     * Opens a broker transaction bound to the XA branch, identified by the Xid's string form.
     */
    void startTransaction(WmXid xid, int timeout) throws JMSException
    {
		try
		{
			if(_logApi) Log.logApi("---> MessageConsumer.startTransaction(): sessID="+ _sessionID  +"Xid="+ xid +" Timeout="+ timeout);      
			_lockManager.takeObjectReadLock(this);
			_transactionID = _protocolHandler.startTransaction(_sessionID, xid.toString(), timeout, true);
		}
		finally
		{
			_lockManager.releaseObjectReadLock(this);
	        if(_logApi) Log.logApi("<--- MessageConsumer.startTransaction(): sessID="+ _sessionID  +"Xid="+ xid +" Timeout="+ timeout);      
		}
	}

    /**
     * Ends the current transaction with the given outcome after cancelling the pending request;
     * the local buffer and the consumed flag are reset even if the broker call fails, while
     * _transactionID is kept.
     */
    void endTransaction(boolean success) throws JMSException {
		try {
			if(_logApi) Log.logApi("---> MessageConsumer.endTransaction(): sessID="+ _sessionID);      
	    	_lockManager.takeObjectReadLock(this);
	    	cancelRequestEvents();
			_protocolHandler.endTransaction(_sessionID, _transactionID, success);
		} finally
		{
			try
			{
				_messageQueue.clearMessages(this);
			}finally
			{
				_isTransactedAcknowledged = false;
				_lockManager.releaseObjectReadLock(this);
				if(_logApi) Log.logApi("<--- MessageConsumer.endTransaction(): sessID="+ _sessionID);      
			}
		}	
	}

	/**
	 * Finishes a close that was deferred while acknowledgement or transaction work was open.
	 */
	public void transactionComplete() throws JMSException 
	{
	    if(_closed) close(true, false);
	}

    /**
     * Detaches the current transaction from the XA branch: the pending request is cancelled, every
     * buffered message in the queue is negatively acknowledged, and the transaction id is stored
     * under the Xid so resumeTransaction can restore it. If a negative acknowledgement throws, the
     * remaining messages stay buffered and the transaction is not stored.
     */
    void suspendTransaction(WmXid xid) throws JMSException {
		try
		{
			    _lockManager.takeObjectReadLock(this);
			    
			    try
			    {
					 cancelRequestEvents();
			    }
			    finally
			    {
					while(_messageQueue.isEmpty() == false) {
						 WmMessageImpl message			= _messageQueue.remove();
						if(message != null) {
							_protocolHandler.negativeAcknowledge(_sessionID, message.getTransactionID(), message.getSequenceNumber());
						}
					}
    
					if (_suspendedTransactions == null) _suspendedTransactions = new HashMap<WmXid, Long>();
					_suspendedTransactions.put(xid, Long.valueOf(_transactionID));
					_transactionID = 0;
			    }
    	 }
    	 finally
    	 {
    		 _lockManager.releaseObjectReadLock(this);
    	 }
	}

    /**
     * Restores the transaction stored for this Xid, or opens a new one with the session's timeout
     * when none was suspended.
     */
    void resumeTransaction(WmXid xid) throws JMSException {
		try
		{
			    _lockManager.takeObjectReadLock(this);
    
			    if (_suspendedTransactions == null) _suspendedTransactions = new HashMap<WmXid, Long>();
		
				Long tx	= _suspendedTransactions.remove(xid);
			
				if(tx != null) {
					_transactionID = tx.longValue();
				} else {
		            startTransaction(xid, _session._transactionTimeout);
				}
			}finally
			{
				_lockManager.releaseObjectReadLock(this);
			}
	}

	/**
	 * Tells the broker to bind the given transaction to the Xid; the consumer's own _transactionID
	 * is left as is.
	 */
	public void setTransactionID(WmXid xid,long transactionID) throws JMSException {
		try
		{
		    _lockManager.takeObjectReadLock(this);
		    _protocolHandler.setTransactionID(_sessionID, transactionID, xid.toString());
		}finally
		{
			_lockManager.releaseObjectReadLock(this);
		}
	}
	
	long getTransactionID() throws JMSException 	{
            return _transactionID;
	}

	/**
	 * Sets the local id only, with no broker call.
	 */
	public void setTransactionID(long transactionID) throws JMSException 	{
            _transactionID = transactionID;
	}
		
	/**
	 * Rolls back a given transaction on an open consumer; an id of 0 or less does nothing.
	 */
	public void rollback(long transactionID) throws JMSException
        {
          try 
           {
            if(_logApi) Log.logApi("---> Session.rollback(): sessID="+ _sessionID);      
            _lockManager.takeObjectReadLock(this);
   
            checkState();
            if(transactionID > 0)
            {
                _protocolHandler.rollback(_sessionID, transactionID);
            }
           }
          finally {
            _lockManager.releaseObjectReadLock(this);
            if(_logApi) Log.logApi("<--- Session.rollback(): sessID="+ _sessionID);      
          }
	}
	
	/**
	 * Joins up to three conditions with && and then appends hint tags. Example: a temporary topic
	 * T with noLocal true and a non-null selector gives (_env.jms_destination == "T") &&
	 * (_env.pubId != "<client id>") && (<broker form of the selector>). Parentheses are added only
	 * when another part is expected to follow, so a lone condition stays bare. Each hint is
	 * preceded by one space unless the filter is still empty, so the result may be empty or start
	 * with a hint.
	 */
	protected String createFilter(WmDestinationImpl destination, String selector, boolean noLocal) throws JMSException {
	        StringBuffer filter = new StringBuffer();
                if(destination instanceof WmTemporaryTopicImpl) {
                    StringBuffer topicFilter = new StringBuffer();
                    topicFilter.append("_env.jms_destination");
                    topicFilter.append(" == \"");
                    topicFilter.append(((WmTopicImpl)destination).getTopicName());
                    topicFilter.append("\"");

                    if( (selector == null) && (!noLocal)) {
                        filter.append(topicFilter);
                    } else {
                        filter.append("(");
                        filter.append(topicFilter);
                        filter.append(")");
                    }
                }

		if(noLocal) {
                    StringBuffer noLocalFilter = new StringBuffer();
                    noLocalFilter.append("_env.pubId");
                    noLocalFilter.append(" != \"");
                    noLocalFilter.append(_protocolHandler.getClientID());
                    noLocalFilter.append("\"");
                    if(filter.length() > 0) {
                        filter.append(" && (");
                        filter.append(noLocalFilter);
                        filter.append(")");
                    } else if(selector != null) {
                        filter.append("(");
                        filter.append(noLocalFilter);
                        filter.append(")");
                    } else {
                       filter.append(noLocalFilter);   
                    }
                }
                

                String selectorFilter = JmsSelector.JmsSelectorToBrokerFilter(selector);
                if(selectorFilter != null) {
                    if(filter.length() > 0) {
                        filter.append(" && (");
                        filter.append(selectorFilter);
                        filter.append(")");
                    } else {                        
                        filter.append(selectorFilter);
                    }
	        }

			if(destination.getDeadLetterOnly()) {
				if(filter.length() > 0) filter.append(' ');
				filter.append("{hint: DeadLetterOnly}");
			}

			if(destination.getLocalOnly()) {
				if(filter.length() > 0) filter.append(' ');
				filter.append("{hint: LocalOnly}");
			}

			return filter.toString();
	}

	/**
	 * Returns true if any subscription on the broker session has this event type and filter. Every
	 * non-matching subscription is removed along the way, so afterwards only matching ones remain;
	 * a null list gives false.
	 */
	private boolean checkDurableSubscription(String name, String filter) throws JMSException {
		boolean result	= false;
		try
		{
		    _lockManager.takeObjectReadLock(this);
    
		    Subscription[] subscriptions         = _protocolHandler.subscriptions(_sessionID);
		    if(subscriptions != null)
		    {
			    for(int i = 0; i < subscriptions.length; i++)
			    {
			        if(name.equals(subscriptions[i].getName()) && filter.equals(subscriptions[i].getFilter()))
			        {
				        result		= true;
			        }
			        else
			        {
				        _protocolHandler.unsubscribe(_sessionID, subscriptions[i].getName(), subscriptions[i].getFilter());
			        }
			    }
    		}
		}
		finally
		{
		    _lockManager.releaseObjectReadLock(this);
        }
        
		return result;
	}

	/**
	 * Static helper that uses the consumer's own maximum.
	 */
	protected static void requestEvents(WmMessageConsumerImpl consumer, boolean synchronous) throws JMSException {
			consumer.requestEvents(consumer.getMaxReceive(), synchronous);
	}

	protected void requestEvents() throws JMSException {
			requestEvents(_maxReceive, false);
	}

    /**
     * At most one request is outstanding: a new one is sent only when none is pending and the
     * local buffer is empty, so repeated calls are harmless. The remembered dups-ok sequence
     * number travels with it. A synchronous caller then waits until onReply or cancelRequestEvents
     * clears _pendingRequest or the broker timeout runs out, and returns normally either way.
     */
    public void requestEvents(int max, boolean synchronous) throws JMSException {
            if(_logApi) Log.logApi("---> Session.requestEvents(): sessID="+ _sessionID +" max="+ max +" sync="+ synchronous);      
            boolean requestMade = false;
 			try
			{
                   _lockManager.takeObjectReadLock(this);
                   
    			   checkState();	    	
				   synchronized(_pendingRequestLock) 				       
    			   {
				       if(_pendingRequest == null && _messageQueue.size() == 0)
				       {
             		       _pendingRequest         = _protocolHandler.receive(_sessionID, _transactionID, max, _lastSequenceNumber, synchronous, this);
             		       requestMade = true;
             		       // Reset so the same acknowledgement is not sent twice.
             		       _lastSequenceNumber = -1;
				       }
				   }
			}
			finally
			{
				_lockManager.releaseObjectReadLock(this);
			}

			// if synchronous wait until reply comes
			
			if(synchronous && requestMade)
			{
				long startTime = System.currentTimeMillis();
				// The configured timeout is in seconds; for example 30 gives a 30000 ms limit.
				long maxTimeout = WmJMSConfig.getBrokerTimeout()*1000;
				while(System.currentTimeMillis() - startTime < maxTimeout) // seconds to milliseconds
				{
					synchronized (_pendingRequestLock)
					{
						if (_pendingRequest == null) {
							break; // reply received; break out of wait
						} 
						else 
						{
							// wait for reply to arrive
							try
							{
								// Short timed waits also catch a clear that happened between
								// checks; interrupts are ignored.
								_pendingRequestLock.wait(1); // wait maximum of 1 millisecond
							}
							catch (InterruptedException ex) {}
						}
					}
				}				
			}
			if(_logApi) Log.logApi("<--- Session.requestEvents(): sessID="+ _sessionID +" max="+ max +" sync="+ synchronous);      
	}

	/**
	 * Cancels the pending request on the broker so no further messages arrive for it.
	 */
	public void cancelRequestEvents() throws JMSException {
		try		
		{
			if(_logApi) Log.logApi("---> Session.cancelRequestEvents(): sessID="+ _sessionID);      
	        _lockManager.takeObjectReadLock(this);
	
			// An id of 0 is treated as no request.
			int pendingrequestid        = 0;
			// must hold the lock so that pendingRequest does not change
			synchronized (_pendingRequestLock) 
			{
	            if(_pendingRequest != null)
	                pendingrequestid        = _pendingRequest.getRequestID();
			}
			
			// Called outside _pendingRequestLock so onReply is not blocked during the broker call.
			if(pendingrequestid != 0) _protocolHandler.cancelReceive(_sessionID, pendingrequestid);
	
			// unregister the notification if it is already reply received.
			// but we need to cancelReceive on the broker to ensure no more 
			// messages are delivered with the cancelled request
			// we must hold _pendingRequestLock so that pendingRequest does not change
			synchronized (_pendingRequestLock) 
			{
				// Cleared only if the same request is still pending; if onReply already finished
				// it or a new one replaced it, that state is left alone.
				if (_pendingRequest != null && (_pendingRequest.getRequestID() == pendingrequestid)) 
				{
					_pendingRequest.unregister();
					_pendingRequest = null;
					_pendingRequestLock.notifyAll();
				}
			}
		} finally 
		{
			_lockManager.releaseObjectReadLock(this);
			if(_logApi) Log.logApi("<--- Session.cancelRequestEvents(): sessID="+ _sessionID);      
		}
	}

	/**
	 * Handles one broker reply while holding _pendingRequestLock, so it cannot interleave with
	 * sending or cancelling a request. A reply for a notification other than the pending one is
	 * only logged.
	 */
	public void onReply(Notification notification)	{
    	Reply reply     = null;
    	// We must hold lock to make sure pendingRequestLock is not changed
		// we must hold lock through both unregister and delivery of callback
		synchronized (_pendingRequestLock) {
	    	if(notification.equals(_pendingRequest))
	    	{
    	        reply                = notification.getReply();
    	        // An event reply with messages keeps the request open for further replies; an
    	        // empty or non-event reply finishes it and wakes a synchronous requester.
    	        if(reply != null && (reply.getType() != Reply.REPLY_EVENT || reply.getMessageCount() == 0)) {
    	        	_pendingRequest.unregister();
                    _pendingRequest      = null;
                    _pendingRequestLock.notifyAll();
    	        }    	        
	    	}	    		

	    	if(reply != null && !_closed)
			{
	            WmMessageImpl message			= null;
                try {
	    		    if(reply.getType() == Reply.REPLY_EVENT) {
	    		        message             = reply.getMessage();
	    		        if(message != null) {
	    		            // Each message is tagged with this consumer, the current transaction
	    		            // and the reply's message count, which onMessage reads to decide
	    		            // whether to request again.
	    		            message.setConsumer(this);
                        	message.setTransactionID(_transactionID);
                            message.setReceiveCount(reply.getMessageCount());
	    		        }
	                } else if(reply.getType() == Reply.REPLY_ERROR) {
	                   if(_logApi) Log.debug(6, "Pending events request received error reply: " + reply);
	                   // A destroyed error marks the consumer closed without the rest of close, so
	                   // later calls fail checkState.
	                   if(reply.getError() == ProtocolError.AWPR_ERROR_DESTROYED) {
	    			        _closed         = true;
	                   }
	               } else {
	                   if(_logApi) Log.debug(6, "Pending events request received unexpected reply: " + reply);	                   
	               }
	            	
	    		    deliver(message);

                } catch(Exception ex) {
                    // Delivery failures are logged, not thrown back to the protocol layer.
                    Log.error(6, "Unable to deliver message", ex);
                }
			} else {
	            Log.info(6, "Pending events received unexpected reply: " + reply);
	        }
		}
    }

	public WmConsumerQueue getMessageQueue()
        {
           return _messageQueue;
        }
	
	public void addToPreAckList(WmMessageImpl message)
        {
            synchronized(_clientPreAckList)
            {
                _clientPreAckList.add(message);
            }
        }
	
    /**
     * Pre-acknowledges each listed message in order, then empties the list; if one throws, the
     * list is left as it was.
     */
    public void preAckClientList() throws JMSException
    {
        synchronized(_clientPreAckList)
        {
           for(int i=0; i < _clientPreAckList.size(); i++)
           {
                preAcknowledge(_clientPreAckList.get(i));
           }
           _clientPreAckList.clear();
        }
    }
    
	/**
	 * These removal methods neither ask the broker nor acknowledge; a stopped queue returns null.
	 */
	public Message removeMessage()
    {
       WmMessageImpl message = null;
       if(_messageQueue.isStopped()) return null;
         message          = _messageQueue.removeWait();
         return message;
    }
	
	public Message removeMessageWithWait(long timeout)
    {
       WmMessageImpl message = null;
       if(_messageQueue.isStopped()) return null;
         message          = _messageQueue.removeWait(timeout);
         return message;
    }
    
    public Message removeMessageNoWait()
    {
       WmMessageImpl message = null;
       if(_messageQueue.isStopped()) return null;
       message          = _messageQueue.remove();
       return message;
    }

    /**
     * Returns whether a message has been consumed in the current transaction.
     */
    public boolean getTransactionAckCount() 
    {
       return _isTransactedAcknowledged;
    }

   /**
    * Returns the live list; callers must synchronize on it as this class does.
    */
   public LinkedList<WmMessageImpl> getClientAcknowledgeList()
   {
        return _clientAcknowledgeList;
   }

   public String getDurableName() {
        return _durableName;
   }

   public boolean isNoLocal()
   {
   	return _noLocal;
   }
}
