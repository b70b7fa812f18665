package com.talrero.jms.impl;

import com.talrero.jms.WmConnection;
import com.talrero.jms.WmSession;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionRolledBackException;

/**
 * WmSessionImpl class is the implementation of WmSession.
 * It implements the JMS 1.1 specifications for Sessions.
 */
public class WmSessionImpl implements WmSession
{
	/** Connection associated with this session. */
	protected WmConnectionImpl _connection;

	/** Unconsumed message queue. */
	protected WmSessionQueue _messageQueue;

	/** Current message being asynchronously delivered. */
	protected WmMessageImpl _currentAsyncMessage;

	/** Session XA mode. */
	protected boolean _isXA;

	/** Session log API mode. */
	protected boolean _logApi;

	/** Session transacted mode. */
	protected boolean _transacted;

	/** Session closed state. */
	protected boolean _closed;

	/** Session close in progress. */
	protected boolean _closeInProgress;

	/** Transaction ID. */
	protected long _transactionID;

    /** Transaction timeout. */
	protected int _transactionTimeout;

    /** XA transaction ID. */
	protected WmXid _xid;

	/** Vector of message consumers. */
	protected Vector _messageConsumers = new Vector();

    // Session Dispatcher objects:
	private SessionDispatcher _sessionDispatcher;
	/**
	 * Number of consumers with a listener. The dispatcher thread is stopped when it drops to 0.
	 */
	private int _sessionDispatcherCount;
	/**
	 * Session-level listener used only by run(). It cannot be set while consumers exist, and
	 * consumers cannot be created while it is set.
	 */
	private MessageListener _messageListener;

	/** Vector of message producers. */
	private Vector _messageProducers = new Vector();

	/** Session acknowledge mode. */
	private int _acknowledgeMode;

	/** List of message consumers with new message listeners. */
	private ArrayList _newMessageListeners = new ArrayList();

	/** Session lock object. */
	private Object _sessionLock = new Object();

	/** Session owner thread. */
	private Thread _sessionOwner;

	/** Session reconnect flag. This occurs after a session is reconnected and before a rollback is called. */
	private boolean _sessionReconnect;

	/** Session exception listener. */
	private ExceptionListener _exceptionListener;


     /**
     * Constructor.
     * 
     * @param connection JMS connection.
     * @param transacted boolean transacted.
     * @param isXA boolean isXA.
     * @param acknowledgeMode int acknowledgeMode.
     * @throws JMSException if there is an error.
     */
	WmSessionImpl(WmConnectionImpl connection, boolean transacted, boolean isXA, int acknowledgeMode) throws JMSException
	{
		// Transacted sessions skip this check, so any int is stored as the acknowledge mode.
		// getAcknowledgeMode hides it by returning 0.
		if (transacted != true)
		{
			// Check for valid non-transacted acknowledge modes.
			if (!validAcknowledgeMode(acknowledgeMode))
			{
				throw new JMSException(JMSResources.getMessage("10", "1219", String.valueOf(acknowledgeMode)));
			}
		}

		// Fields are set before addSession hands this session to the connection.
		_connection = connection;
		_transacted = transacted;
		_isXA = isXA;
		_acknowledgeMode = acknowledgeMode;

		// Add session to the JMS connection.
		_connection.addSession(this);

		// Create message queue.
		_messageQueue = new WmSessionQueue();

		// start() touches only the queue and consumers, so it may run before the dispatcher
		// exists. stop(), commit and the other methods that read _sessionDispatcher._thread need
		// the dispatcher created below.
		if (_connection._started == true)
		{ // Start if JMS connection is started.
			start();
		}

		// Create session dispatcher.
		_sessionDispatcher = new SessionDispatcher();

        // Start transaction.
		if (_transacted == true)
		{
    		// XA sessions never get a local transaction ID. _transactionID keeps its default and
    		// is still passed to publish.
    		if (_isXA == false)
    		{
            	_transactionID = _connection.startTransaction();
    		}
		}

        // Check API logging.
        _logApi = Log.isApiLoggable();
	}

    /**
     * Creates a BytesMessage object used to send a message containing a stream of uninterpreted bytes.
     * 
     * @return BytesMessage BytesMessage object.
     * @throws JMSException if there is an error.
     */
    public BytesMessage createBytesMessage()
    	throws JMSException
    {
        checkState();

        return new WmBytesMessageImpl();
    }

    /**
     * Creates a MapMessage object used to send a self-defining message containing a set of name-value pairs where names are Strings and values are Java primitive types.
     * 
     * @return MapMessage MapMessage object.
     * @throws JMSException if there is an error.
     */
    public MapMessage createMapMessage()
    	throws JMSException
    {
        checkState();

        return new WmMapMessageImpl();
    }

	/**
	 * Creates a Message object used to send a message that contains no body.
     * 
	 * @return Message Message object.
	 * @throws JMSException if there is an error.
	 */
	public Message createMessage()
    	throws JMSException
	{
		checkState();

		return new WmMessageImpl();
	}

    /**
     * Creates an ObjectMessage object used to send a message that contains a Serializable Java object.
     * 
     * @return ObjectMessage ObjectMessage object.
     * @throws JMSException if there is an error.
     */
    public ObjectMessage createObjectMessage()
    	throws JMSException
    {
        checkState();

        return new WmObjectMessageImpl();
    }

    /**
     * Creates an ObjectMessage object used to send a message containing a Serializable Java object.
     * 
     * @param object Serializable object.
     * @return ObjectMessage ObjectMessage object.
     * @throws JMSException if there is an error.
     */
    public ObjectMessage createObjectMessage(Serializable object)
    	throws JMSException
    {
        checkState();

        ObjectMessage msg = new WmObjectMessageImpl();
        msg.setObject(object);

        return msg;
    }

    /**
     * Creates a StreamMessage object used to send a self-defining stream of Java primitive types.
     * 
     * @return StreamMessage StreamMessage object.
     * @throws JMSException if there is an error.
     */
    public StreamMessage createStreamMessage()
    	throws JMSException
    {
        checkState();

        return new WmStreamMessageImpl();
    }

	/**
	 * Creates a TextMessage object used to send a message containing a String.
     * 
	 * @return TextMessage TextMessage object.
	 * @throws JMSException if there is an error.
	 */
	public TextMessage createTextMessage()
    	throws JMSException
	{
		checkState();

        return new WmTextMessageImpl();
	}

	/**
	 * Creates an initialized TextMessage object used to send a message containing a String.
     * 
	 * @param text The string used to initialize this message.
	 * @return TextMessage TextMessage object.
	 * @throws JMSException if there is an error.
	 */
	public TextMessage createTextMessage(String text)
    	throws JMSException
	{
		checkState();

		WmTextMessageImpl message;

        message = new WmTextMessageImpl();
		message.setText(text);

        return message;
	}

	/**
	 * Indicates whether the session is in transacted mode.
     * 
	 * @return boolean true if the session is in transacted mode, false otherwise.
	 * @throws JMSException if there is an error.
	 */
	public boolean getTransacted()
    	throws JMSException
	{
		checkState();

		return _transacted;
	}

	/**
	 * Returns the acknowledgement mode of the session.
     * 
	 * @return int One of Session.CLIENT_ACKNOWLEDGE, Session.AUTO_ACKNOWLEDGE, Session.DUPS_OK_ACKNOWLEDGE, or 0 if the session is transacted.
	 * @throws JMSException if there is an error.
	 */
	public int getAcknowledgeMode()
    	throws JMSException
	{
		checkState();

		// Returns 0, the value of Session.SESSION_TRANSACTED, whatever mode was passed to a
		// transacted session.
		if (_transacted == true)
		{
			return 0;
		}
		else
		{
			return _acknowledgeMode;
		}
	}

	/**
	 * Commits all messages done in this transaction and releases any locks currently held.
     * 
	 * @throws JMSException if there is an error.
	 */
	public void commit()
    	throws JMSException
	{
		checkState();

		if (_transacted == false)
		{
			throw new IllegalStateException(JMSResources.getMessage("10", "1206"));
		}

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> Session.commit()").toString());
        }

		acquireSessionLock();

		try
		{
			// A reconnect leaves this flag set, so the next commit rolls back and throws
			// TransactionRolledBackException instead of committing. The nested rollback clears the
			// flag in its finally block.
			if (_sessionReconnect == true)
			{
				rollback();
				throw new TransactionRolledBackException(JMSResources.getMessage("10", "1224"));
			}

			// From inside a listener (the dispatcher thread), delivery is not stopped. The message
			// currently in onMessage is acknowledged so it becomes part of this commit. When no
			// dispatcher thread exists, _thread is null and this branch is always taken.
			if (Thread.currentThread() != _sessionDispatcher._thread)
	        {
	        	stop();
	        }
			else
			{ // Acknowledge current message if asynchronous.
				if (_currentAsyncMessage != null)
				{
					messageAcknowledge(_currentAsyncMessage);
				}
			}

			synchronized (_messageConsumers)
			{ // Commit message consumers for committed publish messages.
	            Enumeration enumeration = _messageConsumers.elements();

	    		while (enumeration.hasMoreElements() == true)
	        	{
	                WmMessageConsumerImpl consumer;

	                consumer = (WmMessageConsumerImpl) enumeration.nextElement();
	        		consumer.commit();
	    		}
	    	}

			// A new transaction ID is requested even when the server commit throws, so later
			// publishes do not reuse the old ID.
			try
			{
                // Commit transaction.
				_connection.commit(_transactionID);
			}
            finally
            {
            	// Start transaction.
                _transactionID = _connection.startTransaction();
            }
		}
		finally
		{
			// Delivery is restarted only under the same condition that stopped it and only when
			// the connection is started. A listener-thread commit never calls stop or start.
			if ((_connection._started == true) && (Thread.currentThread() != _sessionDispatcher._thread))
			{
				start();
			}

			releaseSessionLock();
		}

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("<--- Session.commit()").toString());
        }
	}

	/**
	 * Rolls back any messages done in this transaction and releases any locks currently held.
     * 
	 * @throws JMSException if there is an error.
	 */
	public void rollback()
    	throws JMSException
	{
		checkState();

		if (_transacted == false)
		{
			throw new IllegalStateException(JMSResources.getMessage("10", "1206"));
		}

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> Session.rollback()").toString());
        }

		acquireSessionLock();

		try
		{
			if (Thread.currentThread() != _sessionDispatcher._thread)
	        {
	        	stop();
	        }
			else
			{ // Acknowledge current message if asynchronous.
				if (_currentAsyncMessage != null)
				{
					// The in-flight message is only marked acknowledged, and no acknowledgement is
					// sent. messageAcknowledge skips marked messages, so it is not acknowledged
					// once the listener returns.
					_currentAsyncMessage.setAcknowledged(true);
				}
			}

        	synchronized (_messageConsumers)
			{ // Roll back message consumers for rolled back publish messages.
	            Enumeration enumeration = _messageConsumers.elements();

	    		while (enumeration.hasMoreElements() == true)
	        	{
	                WmMessageConsumerImpl consumer;

	                consumer = (WmMessageConsumerImpl) enumeration.nextElement();
	        		consumer.rollback();
	    		}
	    	}

            try
            { // Rollback transaction from server.
                _connection.rollback(_transactionID);
            }
            finally
            { // Start new transaction if not a close in progress.
            	// close sets _closeInProgress through closeSessionLock before its rollback, so a
            	// closing session does not open a new transaction.
            	if (_closeInProgress == false)
            	{
            		_transactionID = _connection.startTransaction();
            	}
            }
    	}
		finally
		{
			// Cleared in the finally block, so a rollback that fails on the server still ends the
			// post-reconnect state.
			_sessionReconnect = false;

			if ((_connection._started == true) && (Thread.currentThread() != _sessionDispatcher._thread))
			{
				start();
			}

			releaseSessionLock();
		}

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("<--- Session.rollback()").toString());
        }
	}

	/**
	 * Closes this session and releases any system resources.
     * 
	 * @throws JMSException if there is an error.
	 */
	public void close()
    	throws JMSException
	{
        // Check for close being called from a message handler.
		if (Thread.currentThread() == _sessionDispatcher._thread)
        {
			// close from a listener is refused. It must stop the dispatcher thread, which is the
			// caller itself.
			throw new IllegalStateException(JMSResources.getMessage("10", "1208", "close"));
        }

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.close()").toString());
        }

   		// Stop session's message consumers and producers.
      	stop();

      	// Lock session during close.
      	closeSessionLock();

      	try
      	{
	      	// Also excludes the synchronized start and stop methods while teardown runs. A second
	      	// close finds _closed already true and only releases the lock.
	      	synchronized (this)
	        {
		        if (_closed == false)
		        {
		        	try
		        	{
		        		// If local uncommitted transaction rollback and do not start a new transaction.
	                    if ((_transacted == true) && (_isXA == false))
	                    {
	                    	try
	                        {
	                    		// rollback re-enters the session lock (this thread owns it) and
	                    		// does not start a new transaction because _closeInProgress is
	                    		// set. A rollback failure is only logged so the close still
	                    		// completes.
	                    		rollback();
							}
	                    	catch (Exception ex)
	                        {
	                    		Log.debug("Session.close", ex);
	                        }
	                    }

	                    // Close message consumers and producers.
			        	closeMessageConsumers();
			        	closeMessageProducers();

			        	// Stop session dispatcher.
				        _sessionDispatcher.stop();

				        // Close message queue.
				        _messageQueue.close();

			            // Remove session from connection.
			        	_connection.removeSession(this);
		        	}
		        	finally
		        	{
				        // The session counts as closed even if closing consumers, producers or the
				        // queue throws. The clears and the null connection below are skipped in
				        // that case.
				        _closed = true;
		        	}

		        	_messageQueue.clear();
		        	_messageConsumers.clear();
		        	_messageProducers.clear();

		            // After this, methods reach _connection only past checkState, which throws
		            // first. toString tests _closed before touching it.
		            _connection = null;
		        }
	        }
        }
        finally
        {
            // Reset only after the lock owner is still this thread, so lock waiters released next
            // see a closed session rather than a close in progress.
            _closeInProgress = false;

            releaseSessionLock();
        }

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.close()").toString());
        }
	}

	/**
	 * Stops message delivery in this session, and restarts sending messages with the oldest unacknowledged message.
     * 
	 * @throws JMSException if there is an error.
	 */
	public void recover()
    	throws JMSException
	{
		checkState();

		if (_transacted == true)
		{
			throw new IllegalStateException(JMSResources.getMessage("10", "1207"));
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.recover()").toString());
        }

    	acquireSessionLock();

    	try
    	{
    		// From a listener, the in-flight message is client-acknowledged before consumers
    		// recover, so it is not redelivered. This happens whatever the acknowledge mode.
    		if (Thread.currentThread() != _sessionDispatcher._thread)
            {
            	stop();
            }
    		else
			{ // Acknowledge current message if asynchronous.
    			if (_currentAsyncMessage != null)
    			{
    				if (_currentAsyncMessage.isAcknowledged() == false)
    				{ // Acknowledge current asynchronous message.
    					WmMessageConsumerImpl consumer;

    					consumer = _currentAsyncMessage.getConsumer();
    					consumer.clientAcknowledge(_currentAsyncMessage);

    					_currentAsyncMessage.setAcknowledged(true);
    				}
    			}
			}

        	// Recover message consumers.
        	synchronized (_messageConsumers)
        	{ // Recover message consumers.
    			Enumeration enumeration = _messageConsumers.elements();

    			while (enumeration.hasMoreElements() == true)
                {
    				WmMessageConsumerImpl consumer;

    				consumer = (WmMessageConsumerImpl) enumeration.nextElement();
    				consumer.recover();
    			}
        	}

    		// Restart message delivery.
    		if ((Thread.currentThread() != _sessionDispatcher._thread) && (_connection._started == true))
            {
            	start();
            }
		}
		finally
		{
			releaseSessionLock();
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.recover()").toString());
        }
	}

	/**
	 * Returns the session's distinguished message listener. 
     * 
	 * @return MessageListener the distinguished message listener associated with this session.
	 * @throws JMSException if there is an error.
	 */
	public MessageListener getMessageListener()
    	throws JMSException
	{
		checkState();

		return _messageListener;
	}

	/**
	 * Sets the session's distinguished message listener.
     * 
	 * @param listener the distinguished message listener for this session.
	 * @throws JMSException if there is an error.
	 */
	public void setMessageListener(MessageListener listener)
    	throws JMSException
	{
		checkState();

		// Check for message consumers.
		if ((listener != null) && (_messageConsumers.size() > 0))
		{
			throw new IllegalStateException(JMSResources.getMessage("10", "1209"));
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.setMessageListener()")
                                         .append(": listener=").append(listener != null ? listener.getClass().getName() : "null")
                                         .toString());
        }

		// Set message listener.
		_messageListener = listener;

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.setMessageListener()").toString());
        }
	}

	/**
	 * Optional operation, intended to be used only by Application Server providers, not by ordinary clients.
	 * 
	 * Causes the session to handle all the messages in a thread provided by a ServerSession supplied by the application.
	 * 
	 * Calling Session.run() must be allowed in the following scenario:
	 * ServerSessionPool.getServerSession() returns a server session constructed with an existing JMS session S1.
	 * The provider code calls ServerSession.start() and the session run method picks up S1 and starts S1.run().
	 * This must work to avoid complicating the implementation of both the generic JMS framework code and the providers' implementations.
	 */
	public void run()
	{
        try
        {
		// Runs on the caller's thread, not the dispatcher. It drains the queue until empty and
		// skips null entries.
		if (_messageListener == null)
		{ // Cannot run without a message listener.
			throw new JMSException(JMSResources.getMessage("10", "1218"));
		}

		// Deliver unconsumed messages.
		while (_messageQueue.isEmpty() != true)
		{
            _currentAsyncMessage = (WmMessageImpl) _messageQueue.remove();

            // Dispatch message.
			if (_currentAsyncMessage != null)
			{
		        _messageListener.onMessage(_currentAsyncMessage);
			}
		}
        }
        catch (JMSException ex)
        {
            Log.error("Session.run() exception", ex);

            Exception linkedException = ex.getLinkedException();

            if (linkedException != null)
            {
                Log.error("Session.run() linked exception", linkedException);
            }

            // Runnable.run cannot throw checked exceptions. Only the message text survives, and
            // the linked exception is lost.
            throw new RuntimeException(ex.getMessage());
        }
	}

	// MessageProducer interface.
	/**
	 * Creates a MessageProducer to send messages to the specified destination.
	 * 
	 * A client uses a MessageProducer object to send messages to a destination.
	 * Since Queue and Topic both inherit from Destination, they can be used in the destination parameter to create a sender object for either a queue or a topic.
	 * 
	 * @param destination A Destination object to identify a particular queue or topic or null. This is not a JMS 1.0.2 feature.
	 * @return MessageProducer A message queue or topic sender.
	 * @throws JMSException if there is an error.
	 */
	public MessageProducer createProducer(Destination destination)
		throws JMSException
	{
		checkState();

		checkCreateProducer(destination);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> Session.createProducer()").append(": destination=").append(destination)
                                         .toString());
        }

		MessageProducer producer = null;

		// The else branch is reached only for a WmDestinationImpl that is neither queue nor topic,
		// because checkCreateProducer rejected non-Wm types.
		if (destination == null)
		{
				producer = new WmMessageProducerImpl(this, null);
		}
		else if (destination instanceof WmQueueImpl)
		{
				producer = new WmQueueSenderImpl(this, (WmQueueImpl) destination);
		}
		else if (destination instanceof WmTopicImpl)
		{
				producer = new WmTopicPublisherImpl(this, (WmTopicImpl)destination);
		}
		else
		{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
		}

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("<--- Session.createProducer()").toString());
        }

		return producer;
	}

	// QueueSession interface.
	/**
	 * Creates a QueueSender object to send messages to the specified queue.
	 * 
	 * @param queue Name of the queue to which messages are sent.
	 * @return QueueSender Queue sender.
	 * @throws JMSException if there is an error.
	 */
	public QueueSender createSender(Queue queue)
		throws JMSException
	{
		checkState();

		checkCreateProducer(queue);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> QueueSession.createSender()").append(": queue=").append(queue)
                                         .toString());
        }

		QueueSender sender;

		sender = new WmQueueSenderImpl(this, (WmQueueImpl) queue);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("<--- QueueSession.createSender()").toString());
        }

		return sender;
	}

	// TopicSession interface.
	/**
	 * Creates a TopicPublisher object to publish messages to the specified topic.
	 * 
	 * @param topic Name of the topic to which messages are sent.
	 * @return TopicPublisher Topic publisher.
	 * @throws JMSException if there is an error.
	 */
	public TopicPublisher createPublisher(Topic topic)
		throws JMSException
	{
		checkState();

		checkCreateProducer(topic);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> TopicSession.createPublisher()").append(": topic=").append(topic)
                                         .toString());
        }

		TopicPublisher publisher;

		publisher = new WmTopicPublisherImpl(this, (WmTopicImpl) topic);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("<--- TopicSession.createPublisher()").toString());
        }

		return publisher;
	}


	 /**
	 * Creates a MessageConsumer for the specified destination.
     * 
	 * A client uses a MessageConsumer object to receive messages sent to a destination.
	 * 
	 * @param destination A Destination object to identify a particular queue or topic.
	 * @return MessageConsumer Queue receiver or topic subscriber.
	 * @throws JMSException if there is an error.
	 */
	public MessageConsumer createConsumer(Destination destination)
		throws JMSException
	{
        return (createConsumer(destination, null, false));
	}

	/**
	 * Creates a MessageConsumer for the specified destination, specifying a message selector.
     * 
	 * A client uses a MessageConsumer object to receive messages sent to a destination.
	 * 
	 * @param destination A Destination object to identify a particular queue or topic.
	 * @param messageSelector a message selector to allow the client to restrict messages delivery to those that match the selector expression.
	 * @return MessageConsumer Queue receiver or topic subscriber.
	 * @throws JMSException if there is an error.
	 */
	public MessageConsumer createConsumer(Destination destination, String messageSelector)
		throws JMSException
	{
        return (createConsumer(destination, messageSelector, false));
	}

	/**
	 * Creates a MessageConsumer for the specified destination, specifying a message selector and the noLocal flag.
     * 
	 * If destination is a Queue, then only the message selector value applies, and the noLocal parameter is ignored.
	 * For a TopicSubscriber, the createSubscriber method is preferred to this method.
	 * 
	 * If noLocal is set to true, messages published by the TopicConnection associated with this MessageConsumer are not delivered to it.
	 * 
	 * A client uses a MessageConsumer object to receive messages sent to a destination.
	 * 
	 * @param destination A Destination object to identify a particular queue or topic.
	 * @param messageSelector a message selector to allow the client to restrict messages delivery to those that match the selector expression.
	 * @param noLocal - If true, and the destination is a topic, then the WmTopicConnection associated with the TopicSession does not receive messages it has published.
	 * Not applicable for queues.
	 * @return MessageConsumer Queue receiver or topic subscriber.
	 * @throws JMSException if there is an error.
	 */
	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
		throws JMSException
	{
		MessageConsumer consumer = null;

		checkState();

		checkCreateConsumer(destination);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> Session.createConsumer()")
                                         .append(": destination=").append(destination)
                                         .append(", messageSelector=").append("\"").append(messageSelector).append("\"")
                                         .append(", noLocal=").append(noLocal)
                                         .toString());
        }

		while (true)
		{
		    try
		    {
		        if (destination instanceof WmQueueImpl)
				{
					consumer = new WmQueueReceiverImpl(this, (WmQueueImpl) destination, messageSelector);
				}
				else if (destination instanceof WmTopicImpl)
				{
				    // A shared-state topic with ordering value 2 gets a WmSessionSubscriber. Every
				    // other topic gets a WmTopicSubscriberImpl.
				    if (((WmTopicImpl) destination).getSharedState() && (((WmTopicImpl) destination).getSharedStateOrdering() == 2))
				    { // Shared State and Ordered implementation.
				        consumer = new WmSessionSubscriber(this, (WmTopicImpl) destination, null, messageSelector, noLocal);
				    }
				    else
				    { // Non-Shared or Non-Ordered implementation.
				        consumer = new WmTopicSubscriberImpl(this, (WmTopicImpl)destination, null, messageSelector, noLocal);
				    }
				}
				else
				{
					// checkCreateConsumer already rejected null and non-Wm destinations, so this
					// is reached only for a WmDestinationImpl that is neither queue nor topic.
					throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
				}

				break; // Break out of loop.
			}
			catch (JMSException exception)
			{
				// Retry on error code 4046.
				if ("4046".equals(exception.getErrorCode()) == true)
				{
					continue;
				}

				throw exception;
			}
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.createConsumer()").toString());
        }

		return consumer;
	}

	/**
	 * Creates a queue identity given a Queue name.
	 * 
	 * @param queueName A name that identifies the queue.
	 * @return Queue A Queue object.
	 * @throws JMSException if there is an error.
	 */
	public Queue createQueue(String queueName)
		throws JMSException
	{
		checkState();

		if (queueName == null)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.createQueue()").append(": queueName=").append(queueName)
        			                     .toString());
        }

		String fullyQualifiedQueueName = null;

		// Get queue name.
		int index=queueName.indexOf(":/");

		// Example: "orders" becomes "jmsqueue:/orders", and "jmsqueue:/orders" is kept.
		// "jmstopic:/orders" and "a:/b" are rejected, because any ":/" other than the queue prefix
		// is invalid.
		if (index == -1)
		{
    		fullyQualifiedQueueName = new StringBuffer().append("jmsqueue").append(":/").append(queueName).toString();
		}
		else if (queueName.startsWith("jmsqueue:/") == true)
		{
			fullyQualifiedQueueName = queueName;
		}
		else
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2216", queueName));
		}

		// Create destination.
		Destination destination;

		// The cast requires the destination built from a "jmsqueue:/" name to be a WmQueueImpl.
		destination = WmDestinationImpl.createDestination(fullyQualifiedQueueName);
		((WmQueueImpl) destination).setConnection(_connection);

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.createQueue()").toString());
        }

		return (Queue) destination;
	}

	/**
	 * Creates a Topic identity given a Topic name.
	 * 
	 * @param topicName A name that identifies the topic.
	 * @return Topic A Topic object.
	 * @throws JMSException if there is an error.
	 */
	public Topic createTopic(String topicName)
		throws JMSException
	{
		checkState();

		if (topicName == null)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.createTopic()").append(": topicName=").append(topicName)
        			                     .toString());
        }

		String fullyQualifiedTopicName = null;

		// Get topic name.
		int index=topicName.indexOf(":/");

		// Example: "prices" becomes "jmstopic:/prices", and "jmsqueue:/prices" is rejected. Unlike
		// createQueue, no connection is attached to the topic.
		if (index == -1)
		{
    		fullyQualifiedTopicName = new StringBuffer().append("jmstopic").append(":/").append(topicName).toString();
		}
		else if (topicName.startsWith("jmstopic:/") == true)
		{
			fullyQualifiedTopicName = topicName;
		}
		else
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2216", topicName));
		}

		// Create destination.
		Destination destination;

		destination = WmDestinationImpl.createDestination(fullyQualifiedTopicName);

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.createQueue()").toString());
        }

		return (Topic) destination;
	}

	// TopicSession interface.
	/**
	 * Creates a non-durable subscriber to the specified topic.
     * 
	 * @param topic The WmTopicImpl identifying the topic.
	 * @return TopicSubscriber Topic subscriber.
	 * @throws JMSException if there is an error.
	 */
	public TopicSubscriber createSubscriber(Topic topic)
		throws JMSException
	{
        return ((TopicSubscriber) createConsumer(topic, null, false));
	}

	/**
	 * Creates a non-durable subscriber to the specified topic.
     * 
	 * @param topic The WmTopicImpl identifying the topic.
	 * @param messageSelector a message selector to allow the client to restrict messages delivery to those that match the selector expression.
	 * @param noLocal - If true, then the WmTopicConnection associated with the TopicSession does not receive messages it has published.
	 * @return TopicSubscriber Topic subscriber.
	 * @throws JMSException if there is an error.
	 */
	public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
		throws JMSException
	{
        return ((TopicSubscriber) createConsumer(topic, messageSelector, noLocal));
	}

	 /**
	 * Creates a durable subscriber to the specified topic.
	 * 
	 * @param topic The WmTopicImpl identifying the topic.
	 * @param name The durable subscription's name.
	 * @return TopicSubscriber Topic subscriber.
	 * @throws JMSException if there is an error.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
		throws JMSException
	{
        return (createDurableSubscriber(topic, name, null, false));
	}

	/**
	 * Creates a durable subscriber to the specified topic, using a message selector and specifying a name for the subscription, and specifying whether messages published by its own connection should be delivered to it.
	 * 
	 * A closed durable subscriber with the same name held by the connection is reactivated.
     * 
	 * @param topic The WmTopicImpl identifying the topic.
	 * @param name The durable subscription's name.
	 * @param messageSelector a message selector to allow the client to restrict messages delivery to those that match the selector expression.
	 * @param noLocal - If true, then the WmTopicConnection associated with the TopicSession does not receive messages it has published.
	 * @return TopicSubscriber Topic subscriber.
	 * @throws JMSException if there is an error.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
		throws JMSException
	{
		TopicSubscriber subscriber = null;

		checkState();

		checkCreateDurableConsumer(topic);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> Session.createDurableSubscriber()")
                                         .append(": topic=").append(topic)
                                         .append(", name=").append(name)
                                         .append(", messageSelector=").append("\"").append(messageSelector).append("\"")
                                         .append(", noLocal=").append(noLocal)
                                         .toString());
        }

		while (true)
		{
		    try
		    {
				if (topic instanceof WmTopicImpl)
				{
				    if (((WmTopicImpl) topic).getSharedState() && (((WmTopicImpl) topic).getSharedStateOrdering() == 2))
				    { // Shared State and Ordered implementation.
				        subscriber = new WmSessionSubscriber(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
				    }
				    else
				    { // Non-Shared or Non-Ordered implementation.

						// Durable names are looked up on the connection, not just this session, so
						// a name used by another session of the same connection is found too.
						subscriber = _connection.getDurableSubscriber(name);

				    	// Reset the durable subscriber if it is not already active.
				    	if (subscriber != null)
						{
				    		// A closed subscriber held by the connection is reopened and returned
				    		// as-is. The topic, selector and noLocal passed to this call are not
				    		// compared.
				    		if (((WmTopicSubscriberImpl) subscriber)._closed == true)
				    		{ // Reactivate durable subscription.
				    			((WmTopicSubscriberImpl) subscriber)._closed = false;
				    			((WmTopicSubscriberImpl) subscriber).start();
				    		}
				    		else
				    		{ // Check for a matching SharedState durable subscription.
	                            // An active subscriber with this name is an error unless its topic
	                            // is shared-state.
	                            if (((WmTopicImpl) subscriber.getTopic()).getSharedState() == false)
	                            { // Throw an error for Non-SharedState topics.
					    			throw new InvalidDestinationException(JMSResources.getMessage("10", "2209", name));
	                            }
	                            else
	                            {
	                                // A second active subscriber on a shared-state topic must
	                                // match exactly. Topic by equals, selector (null matches only
	                                // null) and noLocal are compared. Example: an existing null
	                                // selector and a requested "a>1" selector throw 2209.
	                                if ((((WmTopicImpl) subscriber.getTopic()).equals(topic) == false) ||
	                                    ((messageSelector != null) && ((messageSelector.equals(subscriber.getMessageSelector()) == false))) ||
	                                    ((messageSelector == null) && (subscriber.getMessageSelector() != null)) ||
	                                    (subscriber.getNoLocal() != noLocal))
	                                { // Throw an error for a mismatched durable subscription.
	                                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2209", name));
	                                }
	                                else
	                                {
	                                    subscriber = new WmTopicSubscriberImpl(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
	                                }
	                            }
				    		}
						}
						else
						{
			    			subscriber = new WmTopicSubscriberImpl(this, (WmTopicImpl) topic, name, messageSelector, noLocal);
						}
				    }
				}
				else
				{
					throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", topic.getClass().getName()));
				}

				break; // Break out of loop.
		    }
		    catch (JMSException exception)
		    {
		        // Retry on error code 4046.
		        if ("4046".equals(exception.getErrorCode()) == true)
		        {
		            continue;
		        }

		        throw exception;
		    }
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.createDurableSubscriber()").toString());
        }

		return subscriber;
	}


	// QueueReceiver interface.
	/**
	 * Creates a QueueReceiver object to receive messages from the specified queue.
	 * 
	 * @param queue Name of queue to listen on.
	 * @return QueueReceiver Queue receiver.
	 * @throws JMSException if there is an error.
	 */
	public QueueReceiver createReceiver(Queue queue)
		throws JMSException
	{
        return ((QueueReceiver) createConsumer(queue, null, false));
	}

	/**
	 * Creates a QueueReceiver object to receive messages from the specified queue, specifying a message selector.
	 * 
	 * @param queue Name of queue to receive messages on.
	 * @param messageSelector a message selector to allow the client to restrict messages delivery to those that match the selector expression.
	 * @return QueueReceiver Queue receiver.
	 * @throws JMSException if there is an error.
	 */
	public QueueReceiver createReceiver(Queue queue, String messageSelector)
		throws JMSException
	{
        return ((QueueReceiver) createConsumer(queue, messageSelector, false));
	}

	/**
    * Creates a QueueBrowser object to peek at the messages on the specified queue.
    * 
	 * @param queue Name of queue browser is associated with.
	 * @return QueueBrowser Queue browser.
	 * @throws JMSException if there is an error.
	 */
	public QueueBrowser createBrowser(Queue queue)
		throws JMSException
	{
        return (createBrowser(queue, null));
	}

	/**
	 * Creates a QueueBrowser object to peek at the messages on the specified queue, using a message selector.
	 * 
	 * @param queue Name of queue browser is associated with.
	 * @param messageSelector a message selector.
	 * @return QueueBrowser Queue browser.
	 * @throws JMSException if there is an error.
	 */
	public QueueBrowser createBrowser(Queue queue, String messageSelector)
		throws JMSException
	{
		QueueBrowser browser = null;

		checkState();

		checkCreateConsumer(queue);

        // Log API.
        if (_logApi)
        {
            Log.logApi(new StringBuffer().append("---> Session.createBrowser()")
                                         .append(": queue=").append(queue)
                                         .append(", messageSelector=").append(messageSelector)
                                         .toString());
        }

		while (true)
		{
		    try
		    {
				if (queue instanceof WmQueueImpl)
				{
			    	browser = new WmQueueBrowserImpl(this, (WmQueueImpl) queue, messageSelector);
				}
				else
				{
					throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", queue.getClass().getName()));
				}

				break; // Break out of loop.
		    }
		    catch (JMSException exception)
		    {
		        // Retry on error code 4046.
		        if ("4046".equals(exception.getErrorCode()) == true)
		        {
		            continue;
		        }

		        throw exception;
		    }
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.createQueueBrowser()").toString());
        }

		return browser;
	}


	// TemporaryQueue interface.
	/**
	 * Creates a temporary queue object.
	 * 
	 * The queue name is built from the client ID (or "TEMP_") and a generated UUID.
	 * 
	 * @return TemporaryQueue Temporary Queue.
	 * @throws JMSException if there is an error.
	 */
	public TemporaryQueue createTemporaryQueue()
		throws JMSException
	{
		checkState();

    	String clientID = _connection.getClientID();
    	StringBuffer buf = new StringBuffer();

        buf.append("jmstmpqueue");
        buf.append(":/");

        // Example with client ID "c1":
        // "jmstmpqueue:/c1_<uuid>@eventType=JMS::Temporary::Queue,sharedState=true". Without a
        // client ID, "TEMP_" takes the place of "c1_".
        if (clientID != null)
    	{
    		buf.append(clientID);
    		buf.append("_");
    	}
    	else
    	{
    		buf.append("TEMP_");
    	}

    	buf.append(UUID.generate());
    	buf.append("@");

    	buf.append("eventType");
    	buf.append("=");
    	buf.append("JMS::Temporary::Queue");
    	buf.append(",");

    	buf.append("sharedState");
    	buf.append("=true");

    	String queuename = buf.toString();

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.createTemporaryQueue(): ").append(queuename).toString());
        }

		// Register temporary queue.
		Destination destination;

		// The queue is tied to the connection and created before it is registered. Registration is
		// what lets checkCreateConsumer accept it on this connection only.
		destination = WmDestinationImpl.createDestination(queuename);
		((WmTemporaryQueueImpl) destination).setConnection(_connection);

		((WmTemporaryQueueImpl) destination).create();

		// Add temporary queue to connection.
		_connection.addTemporaryDestination((WmDestinationImpl) destination);

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.createTemporaryQueue()").toString());
        }

		return (TemporaryQueue) destination;
	}


	// TemporaryTopic interface.
	/**
	 * Creates a temporary topic object.
	 * 
	 * The topic name is built from the client ID, if any, and a generated UUID.
	 * 
	 * @return TemporaryTopic Temporary Topic.
	 * @throws JMSException if there is an error.
	 */
	public TemporaryTopic createTemporaryTopic()
		throws JMSException
	{
		checkState();

    	String clientID = _connection.getClientID();
    	StringBuffer buf = new StringBuffer();

        buf.append("jmstmptopic");
        buf.append(":/");

        // Without a client ID the UUID follows the prefix directly, with no "TEMP_" as for queues.
        // The topic is only registered, with no setConnection or create call.
        if (clientID != null)
    	{
    		buf.append(clientID);
    		buf.append("_");
    	}

    	buf.append(UUID.generate());
    	buf.append("@");

    	buf.append("eventType");
    	buf.append("=");
    	buf.append("JMS::Temporary::Topic");
    	buf.append(",");

    	buf.append("sharedState");
    	buf.append("=true");

    	String topicname = buf.toString();

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.createTemporaryTopic(): ").append(topicname).toString());
        }

		// Register temporary topic.
		Destination destination;

		destination = WmDestinationImpl.createDestination(topicname);

		// Add temporary topic to connection.
		_connection.addTemporaryDestination((WmDestinationImpl) destination);

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.createTemporaryTopic()").toString());
        }

		return (TemporaryTopic) destination;
	}


	// Session interface.
	/**
	 * Unsubscribe an existing durable subscription that has been created by a client.
	 * 
	 * This method deletes the state being maintained on behalf of the subscriber by its provider.
	 * 
	 * Unsubscribing a durable subscription that is currently active is an error.
	 * 
	 * @param name The name used to identify this subscription.
	 * @throws JMSException if there is an error.
	 */
	public void unsubscribe(String name)
		throws JMSException
	{
		unsubscribe(name, false);
	}

	/**
	 * Unsubscribe an existing durable subscription that has been created by a client.
	 * 
	 * This method deletes the state being maintained on behalf of the subscriber by its provider.
	 * 
	 * A closed durable subscriber still held by the connection is only removed if the force flag is true.
	 * 
	 * Unsubscribing a durable subscription that is currently active is an error.
	 * 
	 * @param name The name used to identify this subscription.
	 * @param force Whether a closed durable subscriber held by the connection is removed.
	 * @throws JMSException if there is an error.
	 */
	public void unsubscribe(String name, boolean force)
		throws JMSException
	{
		checkState();

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("---> Session.unsubscribe()").append(": name=").append(name)
        			                     .toString());
        }

		// Check for name.
		if (name == null)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2212", "null"));
		}

		// Remove durable subscriber.
		WmTopicSubscriberImpl subscriber = _connection.getDurableSubscriber(name);

		if (subscriber != null)
		{
			// An active durable subscriber is never unsubscribed here.
			if (subscriber._closed == false)
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2209", name));
			}
			else if (force == true)
			{ // Close and unsubscribe the closed subscriber on force.
				// With force, the closed subscriber is closed with flags (true, true).
				// closeMessageConsumers uses (true, false).
				subscriber.close(true, true);
			}
			else
			{ // Throw exception when the durable subscriber is still held by the connection.
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2209", name));
			}
		}
		else
		{ // Unsubscribe through the connection.
			try
			{
				// Reached only when the connection holds no subscriber by this name.
				_connection.unsubscribeDurableSubscriber(name);
			}
			catch (InvalidDestinationException ex)
			{ // Throw JMSException linked to server's InvalidDestinationException when unsubscribe fails.
	            Log.logApi(new StringBuffer().append("Failed to unsubscribe ").append(name).append(": ").append(ex.getMessage()).toString());

	            // The server's exception is rewrapped with the subscription name and linked as the
	            // cause.
	            JMSException jmsEx = new InvalidDestinationException(JMSResources.getMessage("10", "2212", name));
	            jmsEx.setLinkedException(ex);

	            throw jmsEx;
            }
		}

        // Log API.
        if (_logApi)
        {
        	Log.logApi(new StringBuffer().append("<--- Session.unsubscribe()").toString());
        }
	}


	/**
	 * Returns the connection that created this session.
     * 
	 * @return WmConnection the connection that created this session.
	 * @throws JMSException if there is an error.
	 */
    public WmConnection getConnection()
    	throws JMSException
    {
		checkState();

		return _connection;
    }


	/**
	 * Gets the exception listener of session.
     * 
	 * @return ExceptionListener Returns the session-level exception listener, or null if none.
	 * @throws JMSException if there is an error.
	 */
	public ExceptionListener getExceptionListener()
		throws JMSException
	{
		checkState();

		return _exceptionListener;
	}


    /**
     * Sets the session exception listener object.
     * 
     * @param listener The session exception listener.
     * @throws JMSException if there is an error.
     */
    public void setExceptionListener(ExceptionListener listener)
    	throws JMSException
    {
        checkState();

		_exceptionListener = listener;
    }


    /**
     * Invokes the session exception listener, or prints the exception if no listener is set.
     * 
     * @param exception The exception linked to the JMS exception.
     */
	protected void invokeExceptionListener(Exception exception)
	{
		// After close nothing is reported.
		if (_closed == false)
		{
			JMSException jmsException = new JMSException(JMSResources.getMessage("10", "1225"));
			jmsException.setLinkedException(exception);

			if (_exceptionListener != null)
			{
				try
				{
					_exceptionListener.onException(jmsException);
				}
				catch (Exception ex)
				{ // Avoid exception from killing invoker.
				}
			}
			else
			{ // Print to stderr while holding its lock.
	            Exception linkedException = jmsException.getLinkedException();

	            // Both traces are printed under the System.err lock so other writers that lock it
	            // cannot interleave.
	            synchronized (System.err)
	            {
	            	if (linkedException != null)
	            	{
	            		linkedException.printStackTrace(System.err);
	            	}

		            jmsException.printStackTrace(System.err);
	            }
			}
		}
	}


	/**
	 * Acquire session lock.
     * 
	 * @throws JMSException if the session is closed or being closed.
	 */
	protected void acquireSessionLock()
		throws JMSException
	{
		synchronized (_sessionLock)
		{
	  		// The lock is re-entrant for its owner but not counted. One releaseSessionLock from a
	  		// nested call frees it for every caller up the stack on this thread.
	  		while ((_sessionOwner != null) && (_sessionOwner != Thread.currentThread()))
			{
	  			// A waiter that wakes while close holds the lock fails instead of waiting for
	  			// close to finish. Once close has released it, checkState below rejects the waiter
	  			// because the session is closed.
	  			if (_closeInProgress == true)
	  			{
	  				throw new IllegalStateException(JMSResources.getMessage("10", "1205"));
	  			}

	  			try
				{
	  				// An interrupt does not end the wait. The exception is swallowed and the loop
	  				// waits again.
	  				_sessionLock.wait();
				}
				catch (InterruptedException ex)
				{
				}
			}

	  		// Checked after the wait, so a thread that waited through a close fails here.
	  		checkState();

	  		_sessionOwner = Thread.currentThread();
		}
	}


	/**
	 * Release session lock.
	 */
	protected void releaseSessionLock()
	{
		synchronized (_sessionLock)
		{
			if (_sessionOwner == Thread.currentThread())
			{
				_sessionOwner = null;
				_sessionLock.notifyAll();
			}
		}
	}


	/**
	 * Close session lock.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void closeSessionLock()
		throws JMSException
	{
		synchronized (_sessionLock)
		{
	  		// Unlike acquireSessionLock, this waits even while a close is in progress and does not
	  		// check the closed state, so a repeated close still gets the lock.
	  		while ((_sessionOwner != null) && (_sessionOwner != Thread.currentThread()))
			{
	  			try
				{
	  				_sessionLock.wait();
				}
				catch (InterruptedException ex)
				{
				}
			}

	  		_sessionOwner = Thread.currentThread();
	  		// Set while holding the monitor, so rollback skips starting a new transaction and
	  		// other lock waiters fail fast.
	  		_closeInProgress = true;
	  	}
	}


	/**
	 * Reconnect session.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void reconnect()
		throws JMSException
	{
		// Queued but undelivered messages are dropped on reconnect.
		_messageQueue.clear();

		// Start transaction.
		if (_transacted == true)
		{
    		if (_isXA == false)
    		{
            	_transactionID = _connection.startTransaction();
    		}
		}

		reconnectMessageConsumers();
		reconnectMessageProducers();

		// Makes the next commit roll back. See commit.
		_sessionReconnect = true;
	}


	/**
	 * Check state.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void checkState()
		throws JMSException
	{
		if (_closed == true)
		{
			throw new IllegalStateException(JMSResources.getMessage("10", "1205"));
		}
	}


	/**
	 * Check create consumer.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void checkCreateConsumer(Destination destination)
		throws JMSException
	{
		if (_messageListener != null)
		{
			throw new IllegalStateException(JMSResources.getMessage("10", "1209"));
		}
		else if (destination == null)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}
		else if ((destination instanceof WmDestinationImpl) == false)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
		}

		WmDestinationImpl wmdestination = (WmDestinationImpl) destination;

		if (wmdestination.getName() == null)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		// Exception thrown when Temporary Destination is not owned by this connection or is deleted.
		if (wmdestination instanceof WmTemporaryDestination)
		{
			// A consumer may use only temporary destinations registered on this connection.
			// Producers accept another connection's temporary destinations (see
			// checkCreateProducer).
			if (_connection.containsTemporaryDestination(wmdestination) == false)
			{
				throw new JMSException(JMSResources.getMessage("10", "1216", wmdestination.getName()));
			}

			if (((WmTemporaryDestination) destination).isDeleted() == true)
			{
				throw new JMSException(JMSResources.getMessage("10", "1215", wmdestination.getName()));
			}
		}
	}


	/**
	 * Check create producer.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void checkCreateProducer(Destination destination)
		throws JMSException
	{
		// A null destination passes every check and gives an unbound producer. createSender and
		// createPublisher then build a sender or publisher with no destination.
		if (destination != null)
		{
			if ((destination instanceof WmDestinationImpl) == false)
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
			}

			WmDestinationImpl wmdestination = (WmDestinationImpl) destination;

			if (wmdestination.getName() == null)
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
			}

			// Exception thrown when Temporary Destination is deleted.
			if (wmdestination instanceof WmTemporaryDestination)
			{
				if (((WmTemporaryDestination) destination).isDeleted() == true)
				{
					throw new JMSException(JMSResources.getMessage("10", "1215", wmdestination.getName()));
				}
			}

			// Wildcard destinations may be consumed but not produced to.
			if (wmdestination.isWildCard() == true)
			{
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2215", wmdestination.getName()));
			}

            // Check topic can be published to.
            _connection.canPublish(wmdestination);
		}
	}


	/**
	 * Check create durable consumer.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void checkCreateDurableConsumer(Destination destination)
		throws JMSException
	{
		if (_messageListener != null)
		{
			throw new IllegalStateException(JMSResources.getMessage("10", "1209"));
		}
		else if (destination == null)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}
		else if ((destination instanceof WmDestinationImpl) == false)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2214", destination.getClass().getName()));
		}

		WmDestinationImpl wmdestination = (WmDestinationImpl) destination;

		if (wmdestination.getName() == null)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		// Durable subscriptions need a named, non-temporary topic and a connection client ID.
		if (wmdestination instanceof WmTemporaryDestination)
		{
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2216", wmdestination.getName()));
		}

        if (_connection.getClientID() == null)
        {
			throw new JMSException(JMSResources.getMessage("10", "1202"));
        }
	}


	/**
	 * Start the session.
     * 
	 * @throws JMSException if there is an error.
	 */
	synchronized void start()
		throws JMSException
	{
        _messageQueue.start();

		synchronized (_messageConsumers)
		{
			Enumeration enumeration = _messageConsumers.elements();

	    	while (enumeration.hasMoreElements() == true)
	    	{
            	WmMessageConsumerImpl consumer;

            	consumer = (WmMessageConsumerImpl) enumeration.nextElement();
	    		consumer.start();
			}
		}
	}


	/**
	 * Check that the stop call is not called by a listener.
     * 
	 * @throws javax.jms.IllegalStateException if stop is called by a listener.
	 */
	void checkStop()
		throws javax.jms.IllegalStateException
	{
		if (Thread.currentThread() == _sessionDispatcher._thread)
		{ // Check for stop being called from a message handler.
			throw new IllegalStateException(JMSResources.getMessage("10", "1208", "stop"));
		}
	}


	/**
	 * Stop the session.
	 * 
	 * Stops the message queue and the message consumers.
     * 
	 * @throws JMSException if there is an error.
	 */
	synchronized void stop()
		throws JMSException
	{
		// The queue is told whether a dispatcher thread currently exists.
		_messageQueue.stop(_sessionDispatcher._thread != null);

		synchronized (_messageConsumers)
		{
			Enumeration enumeration = _messageConsumers.elements();

	    	while (enumeration.hasMoreElements() == true)
	    	{
            	WmMessageConsumerImpl consumer;

            	consumer = (WmMessageConsumerImpl) enumeration.nextElement();
	    		consumer.stop();
			}
		}
	}


	/**
	 * Add message consumer.
     * 
	 * @param messageConsumer a message consumer.
	 */
	protected void addMessageConsumer(WmMessageConsumerImpl messageConsumer)
	{
		_messageConsumers.addElement(messageConsumer);
	}


	/**
	 * Remove message consumer.
     * 
	 * @param messageConsumer a message consumer.
	 */
	protected void removeMessageConsumer(WmMessageConsumerImpl messageConsumer)
	{
		_messageConsumers.removeElement(messageConsumer);
	}


	/**
	 * Close message consumers.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void closeMessageConsumers()
		throws JMSException
	{
		// consumer.close(true, false) keeps the durable subscription. unsubscribe uses (true,
		// true).
		synchronized (_messageConsumers)
		{
			Enumeration enumeration = _messageConsumers.elements();

			while (enumeration.hasMoreElements() == true)
	    	{
            	WmMessageConsumerImpl consumer;

            	consumer = (WmMessageConsumerImpl) enumeration.nextElement();
				consumer.close(true, false);
			}
		}

		// Clear session message consumers vector.
		_messageConsumers.clear();
	}


	/**
	 * Reconnect message consumers.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void reconnectMessageConsumers()
		throws JMSException
	{
		synchronized (_messageConsumers)
		{
			Enumeration enumeration = _messageConsumers.elements();

	    	while (enumeration.hasMoreElements() == true)
	    	{
            	WmMessageConsumerImpl consumer;

                consumer = (WmMessageConsumerImpl) enumeration.nextElement();
	    		consumer.reconnect();
			}
		}
	}


	/**
	 * Get durable subscriber.
     * 
	 * @param durableName a durable name.
	 */
	protected WmTopicSubscriberImpl getDurableSubscriber(String durableName)
	{
		WmTopicSubscriberImpl subscriber = null;

		// A null name matches nothing. The first consumer with an equal durable name is returned
		// and is assumed to be a WmTopicSubscriberImpl.
		if (durableName != null)
		{
			synchronized (_messageConsumers)
			{
				Enumeration enumeration = _messageConsumers.elements();

				while (enumeration.hasMoreElements() == true)
				{
					WmMessageConsumerImpl consumer;

					consumer = (WmMessageConsumerImpl) enumeration.nextElement();

					if ((consumer != null) && durableName.equals(consumer._durableName))
					{
						subscriber = (WmTopicSubscriberImpl) consumer;
						break;
					}
				}
			}
		}

		return subscriber;
	}


	/**
	 * Add message producer.
     * 
	 * @param messageProducer a message producer.
	 */
	protected void addMessageProducer(WmMessageProducerImpl messageProducer)
	{
		_messageProducers.addElement(messageProducer);
	}


	/**
	 * Remove message producer.
     * 
	 * @param messageProducer a message producer.
	 */
	protected void removeMessageProducer(WmMessageProducerImpl messageProducer)
	{
		_messageProducers.removeElement(messageProducer);
	}


	/**
	 * Close message producers.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void closeMessageProducers()
		throws JMSException
	{
		// Convert message producers vector to an array.
		WmMessageProducerImpl[] producers = new WmMessageProducerImpl[_messageProducers.size()];

		// The snapshot lets close() or reconnect() change _messageProducers without affecting this
		// loop. A failing close is ignored so every producer is still tried.
		_messageProducers.toArray(producers);

		// Close all the message producers.
		for (int i=0; i<producers.length; i++)
		{
            if (producers[i] != null)
            {
            	try
            	{
            		producers[i].close();
            	}
            	catch (Exception ex)
            	{ // Ignore exception - close all message producers
            	}
            }
		}

		// Clear session message producers vector.
		_messageProducers.clear();
	}


	/**
	 * Reconnect message producers.
     * 
	 * @throws JMSException if there is an error.
	 */
	protected void reconnectMessageProducers()
		throws JMSException
	{
		// Convert message producers vector to an array.
		WmMessageProducerImpl[] producers = new WmMessageProducerImpl[_messageProducers.size()];

		_messageProducers.toArray(producers);

		// Reconnect all the message producers.
		for (int i=0; i<producers.length; i++)
		{
            if (producers[i] != null)
            {
            	producers[i].reconnect();
            }
		}
	}


	/**
	 * Publish message.
     * 
	 * @param message a message.
	 * @param deliveryMode deliver mode.
	 * @param deliverInline deliver in-line.
	 */
	void publish(WmMessageImpl message, int deliveryMode, boolean deliverInline)
		throws JMSException
	{
		// Publishes under the current local transaction ID. A commit or rollback replaces it.
		checkState();

		// Publish the message through the WmConnectionImpl.
		_connection.publish(_transactionID, message, deliveryMode, deliverInline);
	}


	/**
	 * Publish messages.
     * 
	 * @param messages a set of messages.
	 * @param deliveryMode deliver mode.
	 * @param deliverInline deliver in-line.
	 */
	void publish(WmMessageImpl[] messages, int deliveryMode, boolean deliverInline)
		throws JMSException
	{
		checkState();

		// Publish the messages through the WmConnectionImpl.
		_connection.publish(_transactionID, messages, deliveryMode, deliverInline);
	}


	/**
	 * Acknowledge session message.
     * 
	 * @throws JMSException if there is an error.
	 */
	void sessionAcknowledge()
		throws JMSException
	{
		checkState();

		// Client acknowledge messages is active only if the session is not transacted and in client acknowledge mode.
		if ((_transacted != true) && (_acknowledgeMode == Session.CLIENT_ACKNOWLEDGE))
		{
			acquireSessionLock();

			try
			{
				// From a listener, the in-flight message is acknowledged before every consumer
				// acknowledges.
				if (Thread.currentThread() == _sessionDispatcher._thread)
				{
					messageAcknowledge(_currentAsyncMessage);
				}

				synchronized (_messageConsumers)
				{
					Enumeration enumeration = _messageConsumers.elements();

			    	while (enumeration.hasMoreElements() == true)
			    	{
		            	WmMessageConsumerImpl consumer;

		            	consumer = (WmMessageConsumerImpl) enumeration.nextElement();
			    		consumer.acknowledge();
					}
				}
			}
			finally
			{
				releaseSessionLock();
			}
		}
	}


	/**
	 * Acknowledge session message.
	 * 
	 * @param message message to be acknowledged 
	 * @throws JMSException if there is an error.
	 */
	void messageAcknowledge(WmMessageImpl message)
		throws JMSException
	{
		checkState();

       	WmMessageConsumerImpl consumer;

       	consumer = message.getConsumer();

    	// Each message is acknowledged at most once. A message without a consumer is neither
    	// acknowledged nor marked.
    	if ((consumer != null) && (message.isAcknowledged() == false))
    	{
    		// Transacted sessions ignore the acknowledge mode.
    		if (_transacted == true)
    		{
    			consumer.transactedAcknowledge(message);
    		}
    		else
    		{
    			switch (_acknowledgeMode)
    			{
	    			case Session.AUTO_ACKNOWLEDGE:
	    				{
	    					consumer.autoAcknowledge(message);
	    					break;
	    				}
	    			case Session.CLIENT_ACKNOWLEDGE:
	    				{
	    					consumer.clientAcknowledge(message);
	    					break;
	    				}
	    			case Session.DUPS_OK_ACKNOWLEDGE:
	    				{
	    					consumer.dupsOkAcknowledge(message);
	    					break;
	    				}
	    			// Unknown modes fall back to auto-acknowledge. A transacted session can store
	    			// any value, though it never reaches this switch.
	    			default:
		    			{
		    				consumer.autoAcknowledge(message);
		    				break;
		    			}
    			}
    		}

	    	message.setAcknowledged(true);
    	}
	}


	/**
	 * Redeliver unconsumed messages queued in this session to a message consumer.
     * 
	 * @param consumer The message consumer to have its messages redelivered.
	 * @throws JMSException if there is an error.
	 */
	void redeliver(WmMessageConsumerImpl consumer)
		throws JMSException
	{
		// Convert message queue to an array.
		WmMessageImpl[] messages = new WmMessageImpl[_messageQueue.size()];

		// Snapshot of queued messages. Only those whose consumer is this same instance (==) are
		// redelivered, and they are not removed from the queue here.
		messages = (WmMessageImpl[]) _messageQueue.toArray(messages);

		for (int i=0; i<messages.length; i++)
		{
            if (messages[i] != null)
            {
    			WmMessageConsumerImpl msgconsumer;

    			msgconsumer = messages[i].getConsumer();
            	if (consumer == msgconsumer)
            	{
                    msgconsumer.redeliver(messages[i]);
            	}
            }
		}
	}


	/**
	 * Add message listener to a message consumer.
     * 
	 * @param consumer The message consumer having its listener set.
	 * @param listener The message listener object.
	 */
	void setMessageListener(WmMessageConsumerImpl consumer, MessageListener listener)
	{
		// _sessionDispatcherCount rises for each non-null listener and falls for each null one.
		// The dispatcher thread starts on the first listener and stops when the count reaches 0.
		// Example: set A, set B, clear A gives a count of 1 and the thread keeps running.
		synchronized (_newMessageListeners)
		{
        	if (listener != null)
        	{
		        _sessionDispatcher.start();

		        _newMessageListeners.add(consumer);
                _sessionDispatcherCount++;
        	}
        	else
        	{
        		_sessionDispatcherCount--;

        		if (_sessionDispatcherCount == 0)
        			_sessionDispatcher.stop();
        	}
        }

        // Called outside the list lock. The dispatcher reads _newMessageListeners only after its
        // removeWait call returns.
        _messageQueue.interrupt();
	}


	/**
	 * Return whether the specified acknowledge mode is valid.
     * 
	 * @param acknowledgeMode the acknowledge mode.
	 * @return boolean true if in valid acknowledge mode; otherwise false.
	 */
	private boolean validAcknowledgeMode(int acknowledgeMode)
	{
		// SESSION_TRANSACTED is not accepted for a non-transacted session.
		return ((acknowledgeMode == Session.AUTO_ACKNOWLEDGE) ||
			    (acknowledgeMode == Session.CLIENT_ACKNOWLEDGE) ||
			    (acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE));
    }


	/**
	 * Asynchronous message dispatcher of the session.
	 */
	class SessionDispatcher implements Runnable
	{
		/** Async message dispatcher thread. */
		Thread _thread = null;

	    /**
	     * Dispatcher.
	     */
	    public void run()
	    {
	    	// Local reference for thread optimization.
	    	Thread currentThread = Thread.currentThread();

	    	// stop() nulls _thread. This loop then exits after removeWait returns. A later start()
	    	// creates a new thread rather than reusing this one.
	    	while (_thread == currentThread)
	    	{
	    		try
	    		{
	            	// Stored in the session field so commit, rollback, recover and
	            	// sessionAcknowledge called from a listener can find the in-flight message. It
	            	// may be null.
	            	_currentAsyncMessage = (WmMessageImpl) _messageQueue.removeWait();

	            	// Unlocked size check as a fast path. The drain below holds the list lock.
	            	// Consumers given a listener are handled before the message just removed is
	            	// dispatched.
	            	if (_newMessageListeners.size() > 0)
	            	{
		            	synchronized (_newMessageListeners)
		            	{
		            		while (_newMessageListeners.isEmpty() == false)
		            		{
    		    				WmMessageConsumerImpl consumer;

    		    				consumer = (WmMessageConsumerImpl) _newMessageListeners.remove(0);
		    					consumer.onMessage();
		            		}
		            	}
	            	}

	            	if (_currentAsyncMessage != null)
	            	{
                        // Dispatch message.
			    		WmMessageConsumerImpl consumer;

                        consumer  = _currentAsyncMessage.getConsumer();
					    consumer.onMessage(_currentAsyncMessage);
	            	}
	    		}
	    		catch (Exception exception)
	            {
	            	// Any exception goes to the exception listener and the loop keeps running. A
	            	// failing listener does not end dispatch.
	            	invokeExceptionListener(exception);
	            }
	    	}
	    }

	    /**
	     * Start message dispatcher.
	     */
	    void start()
	    {
		    // Starting an already running dispatcher is a no-op.
		    if (_thread == null)
		    {
		    	_thread = new Thread(this);
		    	_thread.setName("WmSessionDispatcher");
		    	_thread.start();
		    }
	    }

	    /**
	     * Stop message dispatcher.
	     */
	    void stop()
	    {
	    	_thread = null;
	    }
    }

	/**
	 * Return string representation of JMS session
     * 
	 * @return String string representation of JMS session
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer(getClass().getName());

		buf.append('[');
		buf.append("state=");
		// _closed is tested first because a closed session has a null _connection.
		buf.append(_closed==true ? "closed" : (_connection._started==true ? "started" : "stopped"));

		buf.append(" transacted=");
		buf.append(_transacted);
		buf.append(" acknowledgeMode=");

		switch (_acknowledgeMode)
		{
		// Reached when a transacted session was created with SESSION_TRANSACTED. Any other stored
		// value not listed prints as its number.
		case Session.SESSION_TRANSACTED:
			{
				buf.append("Session-Transacted");
				break;
			}
		case Session.AUTO_ACKNOWLEDGE:
			{
				buf.append("Auto-Acknowledge");
				break;
			}
		case Session.CLIENT_ACKNOWLEDGE:
			{
				buf.append("Client-Acknowledge");
				break;
			}
		case Session.DUPS_OK_ACKNOWLEDGE:
			{
				buf.append("Dups-OK-Acknowledge");
				break;
			}
		default:
			{
				buf.append(_acknowledgeMode);
				break;
			}
		}

		buf.append(" messageConsumerCount=");
		buf.append(_messageConsumers.size());
		buf.append(" messageProducerCount=");
		buf.append(_messageProducers.size());

		buf.append(']');

		return buf.toString();
    }
}
