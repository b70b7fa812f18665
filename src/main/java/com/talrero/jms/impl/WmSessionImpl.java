package com.talrero.jms.impl;

import com.talrero.jms.WmConnection;
import com.talrero.jms.WmFileMessage;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmMessageProducer;
import com.talrero.jms.WmSession;
import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transfer.FileSender;
import com.talrero.jms.util.UUID;
import com.talrero.locks.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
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
import javax.transaction.xa.XAResource;

/**
 * JMS Session implementation to support the <b>Point-to-Point</b> (<b>QUEUE</b>) and
 * <b>Publish-Subscribe</b> (<b>TOPIC</b>) messaging models.
 * <p>
 * <b>Transactional and Non-Transactional</b>
 * <p>
 * WmSession is used to create {@link WmMessageProducer} and {@link WmMessageConsumer} objects.
 * It provides a way of grouping messages together into a transaction. A JMS Session is either non-transactional
 * or transactional.
 * The Session type is decided at the time of creation and cannot be changed.
 * When a session is non-transactional, then the acknowledgement mode determines when messages
 * are acknowledged.
 * <p>
 * The session is closed using {@link #close()}
 * <p>
 * <b>MessageProducers</b>
 * <p>
 * WmMessageProducer objects are used to publish messages.
 * <p>
 * <b>MessageConsumers</b>
 * <p>
 * WmMessageConsumer objects are used to receive messages.
 *
 * @see WmConnection
 * @see WmSession
 *
 */
public class WmSessionImpl extends Node implements WmSession {

	public WmConnectionImpl _connection;
	protected WmSessionQueue _messageQueue;       // queue of messages fetched but not yet delivered
	/**
	 * The message being delivered by the dispatcher or run(). It is volatile because commit,
	 * rollback, recover and acknowledge read it from other threads.
	 */
	protected volatile WmMessageImpl _currentAsyncMessage;
	protected boolean _isXA;
	protected boolean _logApi;
	protected boolean _transacted;
	protected volatile boolean _closed;
	/**
	 * True only while close() runs; rollback() reads it to skip starting a replacement
	 * transaction.
	 */
	protected volatile boolean _closeInProgress = false;
	/**
	 * Replaced after every commit and rollback; publish sends under the current value.
	 */
	protected volatile long _transactionID;

	/**
	 * Default transaction timeout
	 */
	public static final int DEFAULT_TRANSACTION_TIMEOUT = 1800;

	/**
	 * Transaction timeout
	 */
	protected int _transactionTimeout = 0;

	/**
	 * XID of this transactional session (if enlisted)
	 */
	protected volatile WmXid _xid;
	protected SessionDispatcher _sessionDispatcher;
	/**
	 * Number of consumers with a listener; changed only under the _newMessageListeners lock.
	 */
	protected int _sessionDispatcherCount;

	protected MessageListener _messageListener;
	protected Vector<WmMessageProducer> _messageProducers = new Vector<WmMessageProducer>();
	protected Vector<WmMessageConsumer> _messageConsumers = new Vector<WmMessageConsumer>();
	/**
	 * Shared-state topic subscribers with ordering 2, kept apart from _messageConsumers.
	 */
	protected Vector<WmMessageConsumer> _sessionSubscriberMessageConsumers = new Vector<WmMessageConsumer>();
	protected List<WmMessageConsumerImpl> _newMessageListeners = new ArrayList<WmMessageConsumerImpl>();
	protected int _acknowledgeMode;

	private Thread _sessionOwner;

	// when set, the next commit rolls back instead
	protected boolean _sessionReconnect;
	private ExceptionListener _exceptionListener;
	protected String brokerName = null;

	/**
	 * Dispatches queued messages to the consumers' MessageListeners on its own thread.
	 *
	 */
	public class SessionDispatcher implements Runnable {
		private Thread _thread = null;
		private WmSessionImpl _session;

		public SessionDispatcher(WmSessionImpl session) {
			_session = session;
		}

		public void run() {
			WmMessageConsumerImpl consumer              = null;
			Thread                currentThread         = Thread.currentThread();

			// The thread runs until stop() clears _thread or the session is closed. Comparing
			// _thread with the current thread also retires an old thread after stop() and start()
			// have created a new one.
			while (_thread == currentThread && !_closed) {
				// If a consumer was added to the MessageListener consumers, start it
				try {
					// The read lock keeps write-locked operations such as commit, rollback and
					// close from running while newly registered listener consumers are started.
					_session._lockManager.takeObjectReadLock(_session);

					if (_newMessageListeners.size() > 0) {
						synchronized (_newMessageListeners) {
							while (!_newMessageListeners.isEmpty()) {
								// Each consumer registered through setMessageListener(consumer,
								// listener) is started once here. A JMSException from
								// requestEvents is dropped, so the remaining consumers are still
								// started.
								consumer = _newMessageListeners.remove(0);

								try {
								consumer.requestEvents(
									consumer.getMaxReceive(), false);
								} 
								catch (JMSException ex) {
								}
							}
						}
					}
				}
				finally {
					_session._lockManager.releaseObjectReadLock(_session);
				}

				try {
					// The loop condition is checked again only after removeWait returns, so stop()
					// and close() end this thread on a later pass, not at once. A null result just
					// starts another pass.
					_currentAsyncMessage = _messageQueue.removeWait();

					if (_currentAsyncMessage != null) {
						consumer = _currentAsyncMessage.getConsumer();
						try {
							// In AUTO_ACKNOWLEDGE the message is acknowledged only after onMessage
							// returns, so a JMSException from the listener skips the
							// acknowledgement. Every other mode acknowledges first and then calls
							// the listener. That includes a transacted session, which reports
							// SESSION_TRANSACTED. Once the session is closed, getAcknowledgeMode
							// throws; the outer catch takes it, and invokeExceptionListener stays
							// silent for a closed session.
							if (getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE) {
								consumer.onMessage(_currentAsyncMessage);
								messageAcknowledge(_currentAsyncMessage);
							}
							else {
								messageAcknowledge(_currentAsyncMessage);
								consumer.onMessage(_currentAsyncMessage);
							}
						}
						catch (JMSException ex) {
							Log.debug("MessageConsumer.receive", ex);
						}
					}
				}
				catch (Exception exception) {
					invokeExceptionListener(exception);
				}
			}
		}

		void start() {
			// A no-op while a thread is set.
			if (_thread == null) {
				_thread = new Thread(this);
				_thread.setName("WmSessionDispatcher");
				_thread.start();
			}
		}

		void stop() {
			// This only clears _thread. The running thread exits at its next loop check, and a
			// later start() creates a new thread.
			_thread = null;
		}
	}

	/**
	 * Constructor
	 * @param connection Parent connection
	 * @param transacted Whether this is a transacted session
	 * @param isXA Whether this is an XA session
	 * @param acknowledgeMode Acknowledge mode, validated if not transacted
	 * @throws JMSException
	 */
	protected WmSessionImpl(WmConnectionImpl connection,
		                    boolean transacted,
		                    boolean isXA,
		                    int acknowledgeMode) throws JMSException {
		super(connection);

		// Validate acknowledge mode
		if (!transacted && !validAcknowledgeMode(acknowledgeMode)) {
			throw new JMSException(JMSResources.getMessage(
				"10", "1219", String.valueOf(acknowledgeMode)));
		}

		_connection = connection;
		_transacted = transacted;
		_isXA = isXA;
		_acknowledgeMode = acknowledgeMode;

		_messageQueue = new WmSessionQueueImpl();

		// Delivery starts at once if the connection is already started.
		if (_connection._started.get()) {
			start();
		}

		_sessionDispatcher = new SessionDispatcher(this);

		_logApi = Log.isApiLoggable();

		// Ask Connection to allocate a new _transactionID
		if (_transacted && !_isXA) {
			// Only local transactions get an ID at construction; XA sessions get none here.
			_transactionID = _connection.startTransaction(-1);

			if (_logApi) {
				Log.logApi("---> WmSessionImpl.constructor(): ======== Started Transaction :"
					+ _transactionID);
			}
		}
	}

	/**
	 * Only the Node is initialised; the queue, dispatcher and connection fields stay null until
	 * assigned.
	 */
	protected WmSessionImpl(WmConnectionImpl connection) {
		super(connection);
	}

	/**
	 * Set the replacement MessageQueue for this Session
	 *
	 * @param queue  The new WmSessionQueue
	 */
	public void setMessageQueue(WmSessionQueue queue) {
		// Messages still in the old queue are not moved.
		_messageQueue = queue;
	}

	public BytesMessage createBytesMessage() throws JMSException {
		checkState();
		return new WmBytesMessageImpl();
	}

	public MapMessage createMapMessage() throws JMSException {
		checkState();
		return new WmMapMessageImpl();
	}

	public Message createMessage() throws JMSException {
		checkState();
		return new WmMessageImpl();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		checkState();
		return new WmObjectMessageImpl();
	}

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		checkState();
		ObjectMessage msg = new WmObjectMessageImpl();
		msg.setObject(object);
		return msg;
	}

	public StreamMessage createStreamMessage() throws JMSException {
		checkState();
		return new WmStreamMessageImpl();
	}

	public TextMessage createTextMessage() throws JMSException {
		checkState();
		return new WmTextMessageImpl();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		checkState();
		WmTextMessageImpl message = new WmTextMessageImpl();
		message.setText(text);
		return message;
	}

	/**
	 * Indicates whether this session is in transacted mode.
	 * <p>
	 * @return  If <code>true</code> session is transacted.
	 * @exception JMSException
	 * @see WmSession#getTransacted
	 */
	public boolean getTransacted() throws JMSException {
		checkState();
		return _transacted;
	}

	public int getAcknowledgeMode() throws JMSException {
		checkState();
		// For a transacted session the stored mode is ignored.
		if (_transacted) {
			return Session.SESSION_TRANSACTED;
		}
		return _acknowledgeMode;
	}

	public void commit() throws JMSException {
		// Captured before the commit replaces _transactionID, so the entry and exit log lines show
		// the same ID.
		long tansactionID = _transactionID;

		try {
			if (_logApi) {
				Log.logApi("---> Session.commit(): xid=" + tansactionID);
			}
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();

			if (!_transacted) {
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1206"));
			}

			JMSException commitException = null;
			try {
				// A flagged session never commits. rollback() clears the flag and starts a new
				// transaction, and the TransactionRolledBackException then goes through the
				// JMSException handler below.
				if (_sessionReconnect) {
					rollback();
					throw new TransactionRolledBackException(
						JMSResources.getMessage("10", "1224"));
				}

				// A commit from the dispatcher thread, that is from inside onMessage, does not
				// stop delivery. It acknowledges the message being processed so that message is
				// part of the transaction being committed. Any other thread stops delivery, so no
				// new message is handed out mid-commit.
				if (Thread.currentThread() != _sessionDispatcher._thread) {
					stop();
				}
				else {
					// Message listener is currently processing a message,
					// acknowledge it if necessary
					if (_currentAsyncMessage != null) {
						messageAcknowledge(_currentAsyncMessage);
					}
				}

				synchronized (_messageConsumers) {
					WmMessageConsumerImpl[] consumers  = new WmMessageConsumerImpl[_messageConsumers.size()];
					consumers = _messageConsumers.toArray(consumers);

					// commit on all consumers
					for (int i = 0; i < consumers.length; i++) {
						consumers[i].commit();
					}
				}

				// If MessageListener is registered, commit messages previously delivered
				if (_messageListener != null && _currentAsyncMessage != null) {
					_currentAsyncMessage.getConsumer().commit(_currentAsyncMessage.getTransactionID());
				}

				_connection.commit(_transactionID);
			}
			catch (JMSException ex) {
				try {
					commitException = ex;
					// allocate a new _transactionID
					_transactionID = _connection.startTransaction(-1);
				}
				finally {
					try {
						if (_connection._started.get()) {
							if (Thread.currentThread() != _sessionDispatcher._thread) {
								// start async delivery again
								start();
							}
						}
					}
					finally {
						if (commitException != null) {
							throw commitException;
						}
					}
				}
				return;
			}
			catch (Throwable e) {
				try {
					// allocate a new _transactionID
					_transactionID = _connection.startTransaction(-1);
				}
				finally {
					if (commitException != null) {
						throw commitException;
					}
				}

				if (_connection._started.get()) {
					if (Thread.currentThread() != _sessionDispatcher._thread) {
						// start async delivery again
						start();
					}
				}
				throw e;
			}

			// On success, as on failure, the session ends up holding a newly allocated transaction
			// ID.
			try {
				// allocate a new _transactionID
				_transactionID = _connection.startTransaction(-1);
			}
			finally {
				if (commitException != null) {
					throw commitException;
				}
			}

			// Delivery is restarted only when the connection is started, and only by a thread that
			// stopped it; the dispatcher thread never stopped it.
			if (_connection._started.get()) {
				if (Thread.currentThread() != _sessionDispatcher._thread) {
					// start async delivery again
					start();
				}
			}
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi) {
				Log.logApi("<--- Session.commit(): xid=" + tansactionID);
			}
		}
	}

	public int prepare(long xid) throws JMSException {
		try {
			if (_logApi) {
				Log.logApi("---> Session.prepare(): xid=" + xid);
			}
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			_connection.prepare(String.valueOf(xid));
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);

			if (_logApi) {
				Log.logApi("<--- Session.prepare(): xid=" + xid);
			}
		}

		// always reports success
		return 0;
	}

	public int prepare(long xid, boolean isCluster) throws JMSException {
		try {
			if (_logApi) {
				Log.logApi("---> Session.prepare(): xid=" + xid);
			}
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			_connection.prepare(xid);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);

			if (_logApi) {
				Log.logApi("<--- Session.prepare(): xid=" + xid);
			}
		}

		// always reports success
		return 0;
	}

	public void rollback() throws JMSException {
		long xid = _transactionID;
		try {
			if (_logApi) {
				Log.logApi("---> Session.rollback(): xid=" + xid);
			}
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();

			if (!_transacted) {
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1206"));
			}

			try {
				if (Thread.currentThread() != _sessionDispatcher._thread) {
					stop();
				}
				else {
					// Message listener is currently processing a message:
					// flag it as acknowledged so it is not acknowledged again.
					if (_currentAsyncMessage != null) {
						_currentAsyncMessage.setAcknowledged(true);
					}
				}

				synchronized (_messageConsumers) {
					WmMessageConsumerImpl[] consumers  = new WmMessageConsumerImpl[_messageConsumers.size()];
					consumers = _messageConsumers.toArray(consumers);

					// rollback on all consumers
					for (int i = 0; i < consumers.length; i++) {
						consumers[i].rollback();
					}
				}

				// If MessageListener is registered, roll back messages previously delivered
				if (_messageListener != null && _currentAsyncMessage != null) {
					_currentAsyncMessage.getConsumer().rollback(_currentAsyncMessage.getTransactionID());
				}

				try {
					_connection.rollback(_transactionID);
				}
				finally {
					// While close() is rolling back, no replacement transaction is started, so a
					// closed session leaves no fresh transaction behind.
					if (!_closeInProgress) {
						_transactionID = _connection.startTransaction(-1);
					}
				}
			}
			finally {
				// The reconnect flag is cleared and delivery restarted even when a consumer or
				// connection rollback fails.
				_sessionReconnect = false;
				if (_connection._started.get()) {
					if (Thread.currentThread() != _sessionDispatcher._thread) {
						start();
					}
				}
			}
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi) {
				Log.logApi("<--- Session.rollback(): xid=" + xid);
			}
		}
	}

	public void close() throws JMSException {
		try {
			if (_logApi) {
				Log.logApi("---> Session.close()");
			}
			_lockManager.takeObjectWriteLock(this, 0);

			// Closing from the dispatcher thread, that is from inside onMessage, is refused with
			// IllegalStateException.
			if (Thread.currentThread() == _sessionDispatcher._thread) {
				throw new javax.jms.IllegalStateException(
					JMSResources.getMessage("10", "1208", "close"));
			}

			stop();

			try {
				// _closeInProgress is set before the rollback below so that rollback() skips
				// allocating a new transaction. It is cleared in the outer finally even if closing
				// fails.
				synchronized (this) {
					_closeInProgress = true;
					// A second close() finds _closed set and does nothing beyond stop(). No
					// checkState is done, so closing twice does not throw.
					if (!_closed) {
						try {
							if (_transacted && !_isXA) {
								// end the session's transaction (by rolling
								// back) if it is
								// required.
								try {
									// Rollback current transaction
									rollback();
								}
								catch (Exception ex) {
									Log.debug("Session.close", ex);
								}
							}
							closeMessageConsumers();
							closeMessageProducers();

							_sessionDispatcher.stop();
							_messageQueue.close();
							_connection.removeSession(this);
						}
						finally {
							// The session is marked closed even if closing the consumers,
							// producers or queue throws. The lists are cleared only when all of
							// that succeeded.
							_closed = true;
						}
						_messageQueue.clear();
						_messageConsumers.clear();
						_sessionSubscriberMessageConsumers.clear();
						_messageProducers.clear();
					}
				}
			}
			finally{
				_closeInProgress = false;
			}
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi) {
				Log.logApi("<--- Session.close()");
			}
		}
	}

	/**
	 * Stops message delivery, recovers all consumers of this session and then restarts
	 * message delivery.
	 */
	public void recover() throws JMSException {
		recoverInternal(false);
	}

	/**
	 * Stops message delivery, recovers all consumers of this session and then restarts
	 * message delivery.
	 * <p>
	 * When called from the dispatcher thread, delivery is neither stopped nor restarted and the
	 * message currently being processed is acknowledged if it has not been yet.
	 *
	 * @param	recoverFromSessionDispatcher value indicating that the request has come from
	 *			the SessionDispatcher.
	 */
	public void recoverInternal(boolean recoverFromSessionDispatcher) throws JMSException {
		try {
			if (_logApi) {
				Log.logApi("---> Session.recover()");
			}
			// Only the read lock is taken, unlike commit and rollback.
			_lockManager.takeObjectReadLock(this);
			checkState();

			// recover is allowed only for non-transacted sessions; transacted sessions use
			// rollback.
			if (_transacted) {
				throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1207"));
			}

			// On the dispatcher thread, or with the flag set, delivery is neither stopped nor
			// restarted. The message being processed is client-acknowledged first, so it counts as
			// acknowledged before the consumers recover.
			if (Thread.currentThread() != _sessionDispatcher._thread
					&& !recoverFromSessionDispatcher) {
				stop();
			}
			else {
				// Message listener is currently processing a message:
				// acknowledge it if that has not been done yet.
				if (_currentAsyncMessage != null && !_currentAsyncMessage.isAcknowledged()) {
					WmMessageConsumerImpl consumer = _currentAsyncMessage.getConsumer();
					consumer.clientAcknowledge(_currentAsyncMessage);
					_currentAsyncMessage.setAcknowledged(true);
				}
			}

			synchronized (_messageConsumers) {
				Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
				while (enumeration.hasMoreElements()) {
					WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration.nextElement();
					consumer.recover();
				}
			}

			// if MessageListeners are being used, need to restart async delivery
			if (Thread.currentThread() != _sessionDispatcher._thread
					&& !recoverFromSessionDispatcher && _connection._started.get()) {
				start();
			}
		}
		finally {
			_lockManager.releaseObjectReadLock(this);
			if (_logApi) {
				Log.logApi("<--- Session.recover()");
			}
		}
	}

	public MessageListener getMessageListener() throws JMSException {
		checkState();
		return _messageListener;
	}

	/**
	 * @throws javax.jms.IllegalStateException
	 * If there is already at least one active consumer for this Session and the Listener is set
	 * to <b>non-null</b>.
	 */
	public void setMessageListener(MessageListener listener) throws JMSException {
		checkState();
		// A session-level listener and ordinary consumers exclude each other. This refuses a
		// listener once consumers exist, and checkCreateConsumer refuses consumers once a listener
		// is set. Clearing the listener with null is always allowed.
		if (listener != null && _messageConsumers.size() > 0) {
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1209"));
		}

		if (_logApi) {
			Log.logApi("---> Session.setMessageListener(): listener=" + (listener != null ? listener.getClass().getName() : "null"));
		}
		_messageListener = listener;

		if (_logApi) {
			Log.logApi("<--- Session.setMessageListener()");
		}
	}

	/**
	 * Delivers the queued messages to the session's MessageListener.
	 */
	public void run() {
		// Runnable entry that drains the session queue into the session-level MessageListener. It
		// returns as soon as the queue is empty and throws if no listener is set.
		try {
			checkState();
			if (_messageListener == null) {
				throw new JMSException(JMSResources.getMessage("10", "1218"));
			}

			while (!_messageQueue.isEmpty()) {
				try {
					// The write lock covers only the dequeue and the XA transaction setup. It is
					// released before onMessage so the listener can call back into the session.
					_lockManager.takeObjectWriteLock(this, 0);
					_currentAsyncMessage = _messageQueue.remove();

					if (_currentAsyncMessage != null) {
						// If session is XA and the session _xid is set,
						// we need to set the consumers _xid and _transactionID
						if (this instanceof XAResource && _xid != null) {
							try {
								_currentAsyncMessage.getConsumer().setTransactionID(_xid,
									_currentAsyncMessage.getTransactionID());
								_currentAsyncMessage.getConsumer()
									.setTransactionTimeout(_currentAsyncMessage.getTransactionID(),
										                   _transactionTimeout);

							}
							catch (JMSException ex) {
								// these broker error codes are ignored
								switch (ex.getErrorCode()) {
								case "4245":
								case "4244":
								case "4246":

									break;

								// Any other error code ends the drain and reaches the handler
								// below.
								default:
									throw ex;
								}
							}
						}
					}
				}
				finally {
					_lockManager.releaseObjectWriteLock(this, 0);
				}

				if (_currentAsyncMessage != null) {
					_messageListener.onMessage(_currentAsyncMessage);
				}
			}
		}
		catch (JMSException ex) {
			Log.error("Session.run() exception", ex);
			if (ex.getLinkedException() != null) {
				Log.error("Session.run() linked exception", ex.getLinkedException());
			}
			// run cannot throw checked exceptions, so the failure is logged and rethrown
			// unchecked, carrying only its message text.
			throw new RuntimeException(ex.getMessage());
		}
	}

	public MessageProducer createProducer(Destination destination) throws JMSException {
		MessageProducer producer = null;
		try {
			if (_logApi) {
				Log.logApi("---> Session.createProducer(): destination=" + destination);
			}
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			checkCreateProducer(destination);

			// A null destination is allowed, since checkCreateProducer skips every check for it.
			// It yields a producer with no fixed destination.
			if (destination == null) {
				producer = new WmMessageProducerImpl(this, null);
			}
			else if (destination instanceof WmQueueImpl) {
				producer = new WmQueueSenderImpl(this, (WmQueueImpl) destination);
			}
			else if (destination instanceof WmTopicImpl) {
				producer = new WmTopicPublisherImpl(this, (WmTopicImpl) destination);
			}
			else {
				// Reached only for a WmDestinationImpl that is neither a queue nor a topic.
				throw new InvalidDestinationException(
					JMSResources.getMessage("10", "2214",
						destination.getClass().getName()));
			}

			addMessageProducer((WmMessageProducerImpl) producer);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);

			if (_logApi) {
				Log.logApi("<--- Session.createProducer(): destination=" + destination);
			}
		}
		return producer;
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		QueueSender sender = null;
		try {
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			checkCreateProducer(queue);
			if (_logApi) {
				Log.logApi("---> QueueSession.createSender(): queue=" + queue);
			}
			sender = new WmQueueSenderImpl(this, (WmQueueImpl) queue);
			if (_logApi) {
				Log.logApi("<--- QueueSession.createSender(): queue=" + queue);
			}

			/* Register producer */
			addMessageProducer((WmMessageProducerImpl) sender);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		return sender;
	}

	/**
	 * Create a publisher for the specified Topic.
	 *
	 * @param topic The topic destination to which to publish, or <b>null</b> if this is to be
	 * determined at runtime.
	 *
	 * @return TopicPublisher The publisher
	 * @see TopicSession#createPublisher
	 */
	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		TopicPublisher publisher = null;
		try {
			if (_logApi) {
				Log.logApi("---> TopicSession.createPublisher(): topic=" + topic);
			}

			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			checkCreateProducer(topic);

			publisher = new WmTopicPublisherImpl(this, (WmTopicImpl) topic);
			/* Register producer */
			addMessageProducer((WmMessageProducerImpl) publisher);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi) {
				Log.logApi("<--- TopicSession.createPublisher(): topic=" + topic);
			}
		}
		return publisher;
	}

        
        public MessageConsumer createConsumer(Destination destination) throws JMSException { 
            return createConsumer(destination,null,false);
        }
	public MessageConsumer createConsumer(Destination destination, String messageSelector) 
                                    throws JMSException {
            return createConsumer(destination,messageSelector,false);
	}


	public MessageConsumer createConsumer(Destination destination,
		                                  String messageSelector,
		                                  boolean noLocal) throws JMSException {

		MessageConsumer consumer = null;
		try {
			if (_logApi) {
				Log.logApi("---> Session.createConsumer(): destination=" + destination
					+ ", messageSelector=\"" + messageSelector + "\""
					+ ", noLocal=" + noLocal);
			}

			_lockManager.takeObjectWriteLock(this, 0);

			checkState();
			checkCreateConsumer(destination);

			if (destination instanceof WmQueueImpl) {
				consumer = new WmQueueReceiverImpl(this, (WmQueueImpl) destination,
					messageSelector);
			}
			else if (destination instanceof WmTopicImpl) {
				// Shared-state topics with ordering 2 get a WmSessionSubscriber. It is kept in
				// _sessionSubscriberMessageConsumers, so the start, stop, commit, rollback,
				// recover and acknowledge loops over _messageConsumers never reach it; only
				// closeMessageConsumers closes it.
				if (((WmTopicImpl)destination).getSharedState()&&
					((WmTopicImpl)destination).getSharedStateOrdering() == 2) {
					consumer = 
					new WmSessionSubscriber(this, (WmTopicImpl) destination, null,
						messageSelector, noLocal);
				}
				else {
					consumer = 
					new WmTopicSubscriberImpl(this, (WmTopicImpl) destination, null,
						messageSelector, noLocal);
				}
			}
			else {
				// Reached only for a WmDestinationImpl that is neither a queue nor a topic.
				// checkCreateConsumer has already rejected null and other Destination types.
				throw new InvalidDestinationException(
					JMSResources.getMessage("10", "2214",
						destination.getClass().getName()));
			}

			checkForClusteringSupport(consumer, destination);

			if (!(consumer instanceof WmSessionSubscriber)) {
				addMessageConsumer((WmMessageConsumerImpl) consumer);
			}
			else {
				addSessionSubscriberMessageConsumer((WmMessageConsumer) consumer);
			}
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi) {
				Log.logApi("<--- Session.createConsumer(): destination=" + destination
					+ ", messageSelector=\"" + messageSelector + "\""
					+ ", noLocal=" + noLocal);
			}
		}
		return consumer;
	}

	/**
	 * Creates a queue identity given a queueName.
	 * <P>
	 * A name without a prefix is prefixed with <i>jmsqueue:/</i>; a prefixed name must use
	 * that prefix.
	 *
	 * @param queueName A WebMethods specific queue name.
	 *
	 * @return Queue - A named queue.
	 * @exception JMSException
	 */
	public Queue createQueue(String queueName) throws JMSException {
		checkState();
		if (queueName == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}
		if (_logApi) {
			Log.logApi("---> Session.createQueue(): queueName=" + queueName);
		}

		String fullyQualifiedQueueName = null;

		// For example, "orders" becomes "jmsqueue:/orders" and "jmsqueue:/orders" is kept as it
		// is. "jmstopic:/orders", or any other name containing ":/", is rejected.
		int index = queueName.indexOf(":/");

		if (index == -1) {
			fullyQualifiedQueueName = "jmsqueue:/"
				+ queueName;
		}
		else if (queueName.startsWith("jmsqueue:/")) {
			fullyQualifiedQueueName = queueName;
		}
		else {
			throw new InvalidDestinationException(
				JMSResources.getMessage("10", "2216", queueName));
		}

		Destination destination = WmDestinationImpl
			.createDestination(fullyQualifiedQueueName);
		((WmQueueImpl) destination).setConnection(_connection);

		if (_logApi) {
			Log.logApi("<--- Session.createQueue(): queueName="  + queueName);
		}

		return (Queue) destination;
	}

	/**
	 *
	 * Creates a topic identity from a specified topic name.
	 * <P>
	 * A name without a prefix is prefixed with <i>jmstopic:/</i>; a prefixed name must use
	 * that prefix.
	 *
	 * @param topicName A WebMethods specific topic name.
	 *
	 * @return Topic - A named topic.
	 * @exception JMSException
	 */
	public Topic createTopic(String topicName) throws JMSException {
		checkState();
		if (topicName == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}
		if (_logApi) {
			Log.logApi("---> Session.createTopic(): topicName=" + topicName);
		}

		String fullyQualifiedTopicName = null;

		// Same rules as createQueue with "jmstopic:/": "prices" becomes "jmstopic:/prices".
		int index = topicName.indexOf(":/");

		if (index == -1) {
			fullyQualifiedTopicName = "jmstopic:/" + topicName;
		}
		else if (topicName.startsWith("jmstopic:/")) {
			fullyQualifiedTopicName = topicName;
		}
		else {
			throw new InvalidDestinationException(
				JMSResources.getMessage("10", "2216", topicName));
		}

		Destination destination = WmDestinationImpl
			.createDestination(fullyQualifiedTopicName);

		if (_logApi) {
			Log.logApi("<--- Session.createTopic(): topicName=" + topicName);
		}

		return (Topic) destination;
	}

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		return (TopicSubscriber) createConsumer(topic, null, false);
	}

	public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
		                                    throws JMSException {
		return (TopicSubscriber) createConsumer(topic, messageSelector, noLocal);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		return createDurableSubscriber(topic, name, null, false);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
	                                               String messageSelector,
	                                               boolean noLocal) throws JMSException {

		TopicSubscriber subscriber = null;
		try {
			if (_logApi) {
				Log.logApi("---> Session.createDurableSubscriber(): topic=" + topic
					+ ", name=" + name
					+ ", messageSelector=\"" + messageSelector + "\""
					+ ", noLocal=" + noLocal);
			}
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			checkCreateDurableConsumer(topic);

			if (!(topic instanceof WmTopicImpl)) {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
					topic.getClass().getName()));
			}
			if (((WmTopicImpl)topic).getSharedState()&&
		    		((WmTopicImpl)topic).getSharedStateOrdering() == 2) {
				subscriber = new WmSessionSubscriber(this, (WmTopicImpl) topic, name,
					messageSelector, noLocal);
			}
			else {
				subscriber = new WmTopicSubscriberImpl(this, (WmTopicImpl) topic, name,
				messageSelector, noLocal);
			}
			checkForClusteringSupport(subscriber, topic);
			if (!(subscriber instanceof WmSessionSubscriber)) {
				addMessageConsumer((WmMessageConsumerImpl) subscriber);
			}
			else {
				addSessionSubscriberMessageConsumer((WmMessageConsumer) subscriber);
			}
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);

			if (_logApi) {
				Log.logApi("<--- Session.createDurableSubscriber(): topic=" + topic
					+ ", name=" + name
					+ ", messageSelector=\"" + messageSelector + "\""
					+ ", noLocal=" + noLocal);
			}
		}
		return subscriber;
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		return (QueueReceiver) createConsumer(queue, null, false);
	}

	public QueueReceiver createReceiver(Queue queue, String messageSelector)
		throws JMSException {

		return (QueueReceiver) createConsumer(queue, messageSelector, false);
	}

	/**
	 * Create a QueueBrowser to peek at the message on the specified queue, and null for
	 * message selector
	 *
	 * @param queue The queue to access.
	 *
	 * @exception InvalidDestinationException if an invalid queue specified.
	 * @see QueueSession#createBrowser(Queue)
	 */
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return createBrowser(queue, null);
	}

	/**
	 * Create a QueueBrowser to peek at the message on the specified queue.
	 *
	 * @param queue The queue to access.
	 * @param messageSelector A specification of message properties required of a message.
	 * @return A QueueBrowser for the queue.
	 * @exception InvalidDestinationException if an invalid queue/queue name specified.
	 * @see QueueSession#createBrowser(Queue, String)
	 */
	public QueueBrowser createBrowser(Queue queue, String messageSelector)
		throws JMSException {

		QueueBrowser browser = null;
		try {
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			checkCreateConsumer(queue);

			if (_logApi) {
				Log.logApi("---> Session.createBrowser(): queue=" + queue + ", messageSelector=" + messageSelector);
			}
			if (!(queue instanceof WmQueueImpl)) {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
					queue.getClass().getName()));
			}

			browser = createQueueBrowserImpl((WmQueueImpl) queue, messageSelector);
			addMessageConsumer((WmMessageConsumerImpl) browser);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		if (_logApi) {
			Log.logApi("<--- Session.createQueueBrowser()");
		}
		return browser;
	}

	protected WmQueueBrowserImpl createQueueBrowserImpl(WmQueueImpl queue, String messageSelector)
		throws JMSException {

		return new WmQueueBrowserImpl(this, queue, messageSelector);
	}

	/**
	 * Create a temporary queue.
	 * <p>
	 * The temporary queue is created with the naming convention along the lines of:
	 * <i>jmstmpqueue:/clientID_UUID&#64;eventType=JMS::Temporary::Queue,sharedState=true</i>
	 *
	 * @return A temporary queue.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		Destination destination = null;

		try {
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();

			String clientID = _connection.getClientID();
			String queuename = getTemporaryQueueName(clientID);

			destination = createTemporaryQueue(queuename);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		return (TemporaryQueue) destination;
	}

	protected String getTemporaryQueueName(String clientID) {
		StringBuffer buf = new StringBuffer();
		buf.append("jmstmpqueue");
		buf.append(":/");

		if (clientID != null) {
			buf.append(clientID);
			buf.append("_");
		}
		else {
			buf.append("TEMP_");
		}
		buf.append(UUID.generate());
		buf.append("@");
		buf.append("eventType=");
		buf.append("JMS::Temporary::Queue");
		buf.append(",sharedState=true");
		return buf.toString();
	}

	/**
	 * Create a temporary queue.
	 * <p>
	 * The given name is used as the full temporary queue name; the queue is created on the
	 * server and registered with the connection.
	 *
	 * @return A temporary queue.
	 * @exception JMSException
	 */
	public TemporaryQueue createTemporaryQueue(String queueName) throws JMSException {
		// The name is used as given and checkState is skipped. The queue is created on the server,
		// then registered with the connection, which lets checkCreateConsumer accept it for this
		// connection's consumers.
		Destination destination = null;

		try {
			if (_logApi) {
				Log.logApi("---> Session.createTemporaryQueue(): " + queueName);
			}
			_lockManager.takeObjectWriteLock(this, 0);

			destination = WmDestinationImpl.createDestination(queueName);
			((WmTemporaryQueueImpl) destination).setConnection(_connection);

			// Create temporary destination server side
			((WmTemporaryQueueImpl) destination).create();
			_connection.addTemporaryDestination((WmDestinationImpl) destination);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		if (_logApi) {
			Log.logApi("<--- Session.createTemporaryQueue(): " + queueName);
		}
		return (TemporaryQueue) destination;
	}

	/**
	 * Create a temporary topic.
	 */
	public TemporaryTopic createTemporaryTopic() throws JMSException {
		Destination destination = null;
		String topicname = null;
		try {
			_lockManager.takeObjectWriteLock(this, 0);
			checkState();

			String clientID = _connection.getClientID();
			topicname = getTemporaryTopicName(clientID);

			if (_logApi) {
				Log.logApi("---> Session.createTemporaryTopic(): " + topicname);
			}

			// No server-side create call is made for temporary topics here. Registering with the
			// connection is what lets this connection's consumers use the topic.
			destination = WmDestinationImpl.createDestination(topicname);
			_connection.addTemporaryDestination((WmDestinationImpl) destination);
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
		}
		if (_logApi) {
			Log.logApi("<--- Session.createTemporaryTopic(): " + topicname);
		}
		return (TemporaryTopic) destination;
	}

	/**
	 * Same layout as getTemporaryQueueName, with "jmstmptopic" and JMS::Temporary::Topic. A null
	 * client ID adds no prefix at all, giving "jmstmptopic:/<uuid>@...".
	 */
	protected String getTemporaryTopicName(String clientID) {
		StringBuffer buf = new StringBuffer();
		buf.append("jmstmptopic");
		buf.append(":/");

		if (clientID != null) {
			buf.append(clientID);
			buf.append("_");
		}

		buf.append(UUID.generate());
		buf.append("@");
		buf.append("eventType=");
		buf.append("JMS::Temporary::Topic");
		buf.append(",sharedState=true");
		return buf.toString();
	}

	public void unsubscribe(String name) throws JMSException {
		unsubscribe(name, false);
	}

	public void unsubscribe(String name, boolean force) throws JMSException {
		try {
			if (_logApi) {
				Log.logApi("---> Session.unsubscribe(): name=" + name);
			}

			_lockManager.takeObjectWriteLock(this, 0);
			checkState();
			if (name == null) {
				throw new InvalidDestinationException(
					JMSResources.getMessage("10", "2212", "null"));
			}

			// A durable subscriber that is open on this connection blocks unsubscribe. One that is
			// closed but still held by the connection is removed only when force is true. Without
			// a local subscriber the server is asked directly, and an InvalidDestinationException
			// is rewrapped with the original linked.
			WmTopicSubscriberImpl subscriber = _connection.getDurableSubscriber(name);

			if (subscriber != null) {
				if (!subscriber._closed) {
					throw new InvalidDestinationException(
						JMSResources.getMessage("10", "2209", name));
				}

				if (force == false) {
					throw new InvalidDestinationException(
						JMSResources.getMessage("10", "2209", name));
				}
				else {
					subscriber.close(true, true);
				}
			}
			else {
				try {
					_connection.unsubscribeDurableSubscriber(name);
				}
				catch (InvalidDestinationException ex) {
					Log.logApi("Failed to unsubscribe " + name + ": " + ex.getMessage());
					JMSException jmsEx = new InvalidDestinationException(JMSResources.getMessage("10", "2212", name));

					jmsEx.setLinkedException(ex);
					throw jmsEx;
				}
			}
		}
		finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi) {
				Log.logApi("<--- Session.unsubscribe(): name=" + name);
			}
		}
	}

	public WmConnection getConnection() throws JMSException {
		checkState();
		return _connection;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		checkState();
		return _exceptionListener;
	}

	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		checkState();
		_exceptionListener = listener;
	}

	/**
	 * Create a new empty File Message.
	 *
	 * @return WmFileMessage empty WmFileMessage
	 * @exception JMSException
	 * @see WmSession#createFileMessage()
	 */
	public WmFileMessage createFileMessage() throws JMSException {
		checkState();
		return new WmFileMessageImpl();
	}

	/**
	 * Callback client-registered ExceptionListener if registered or dump JMS Exception to
	 * system.err.
	 *
	 * @param exception The Exception that caused client notification to occur.
	 */
	protected void invokeExceptionListener(Exception exception) {
		// Nothing is reported once the session is closed. Exceptions from the listener are
		// swallowed so the dispatcher loop keeps running.
		if (!_closed) {
			JMSException jmsException = new JMSException(JMSResources.getMessage("10", "1225"));
			jmsException.setLinkedException(exception);

			if (_exceptionListener != null) {
				try {
					_exceptionListener.onException(jmsException);
				}
				catch (Exception e) {
				}
			}
			else {
				Exception linkedException = jmsException.getLinkedException();
				// Both traces are printed under the System.err monitor, so they stay together when
				// other threads also synchronize on System.err.
				synchronized (System.err) {
					if (linkedException != null) {
						linkedException.printStackTrace(System.err);
					}
					jmsException.printStackTrace(System.err);
				}
			}
		}
	}

	protected void checkState() throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1205"));
		}
	}

	/**
	 * Checks run in this order: session listener, null destination, foreign Destination type,
	 * unnamed destination, then ownership and deletion for temporary destinations.
	 */
	protected void checkCreateConsumer(Destination destination) throws JMSException {
		if (_messageListener != null) {
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1209"));
		}

		if (destination == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		if (!(destination instanceof WmDestinationImpl)) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
				                                  destination.getClass().getName()));
		}

		WmDestinationImpl wmdestination = (WmDestinationImpl) destination;
		if (wmdestination.getName() == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		// A temporary destination can have consumers only on the connection that created it, and
		// only until it is deleted.
		if (wmdestination instanceof WmTemporaryDestination) {
			// Temporary destinations must belong to this connection
			if (!_connection.containsTemporaryDestination(wmdestination)) {
				throw new JMSException(JMSResources.getMessage("10", "1216",
					                   wmdestination.getName()));
			}

			if (((WmTemporaryDestination) destination).isDeleted() == true) {
				throw new JMSException(JMSResources.getMessage("10", "1215",
					                   wmdestination.getName()));
			}
		}
	}

	/**
	 * A null destination passes every check. Otherwise wildcard destinations are refused, and
	 * canPublish is asked last.
	 */
	protected void checkCreateProducer(Destination destination) throws JMSException {
		if (destination != null) {
			if (!(destination instanceof WmDestinationImpl)) {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
					                                destination.getClass().getName()));
			}
	
			WmDestinationImpl wmdestination = (WmDestinationImpl) destination;
			if (wmdestination.getName() == null) {
				throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
			}
	
			if (wmdestination instanceof WmTemporaryDestination) {
				if (((WmTemporaryDestination) destination).isDeleted() == true) {
					throw new JMSException(JMSResources.getMessage("10", "1215", wmdestination.getName()));
				}
			}

			if (wmdestination.isWildCard()) {
				throw new InvalidDestinationException(
					JMSResources.getMessage("10", "2215", wmdestination.getName())
				);
			}
	
			// validate user can publish to specified destination
			_connection.canPublish(wmdestination);
		}
	}

	/**
	 * Durable subscriptions need a client ID and a destination that is not temporary.
	 */
	protected void checkCreateDurableConsumer(Destination destination) throws JMSException {
		if (_messageListener != null) {
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1209"));
		}

		if (destination == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		if (!(destination instanceof WmDestinationImpl)) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2214",
				                                destination.getClass().getName()));
		}

		WmDestinationImpl wmdestination = (WmDestinationImpl) destination;
		if (wmdestination.getName() == null) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2213"));
		}

		if (wmdestination instanceof WmTemporaryDestination) {
			throw new InvalidDestinationException(JMSResources.getMessage("10", "2216",
				wmdestination.getName()));
		}

		if (_connection.getClientID() == null) {
			throw new JMSException(JMSResources.getMessage("10", "1202"));
		}
	}

	/**
	 * With more than one broker URL, temporary destinations, queues and durable subscribers are
	 * all rejected. With one URL, nothing is checked.
	 */
	protected void checkForClusteringSupport(MessageConsumer consumer, Destination destination)
		throws JMSException {

		int borkerListSize = _connection._factory.getBrokerURLs().size();

		if (borkerListSize > 1) {
			WmDestinationImpl wmdestination = (WmDestinationImpl) destination;
			if (wmdestination instanceof WmTemporaryDestination) {
				throw new InvalidDestinationException(
					JMSResources.getMessage("10", "2222", wmdestination.getName()));
			}

			if (wmdestination instanceof WmQueueImpl) {
				throw new InvalidDestinationException(
					JMSResources.getMessage("10", "2222", wmdestination.getName()));
			}

			if (((WmTopicSubscriberImpl) consumer)._durableName != null)  {
				throw new InvalidDestinationException(
					JMSResources.getMessage("10", "2222", wmdestination.getName()));
			}
		}
	}

	/**
	 * Start the flow of Messages to all MessageConsumers created by this Session.
	 */
	public void start() throws JMSException {
		// The session queue is started before its consumers. Session-subscriber consumers are not
		// started here.
		_messageQueue.start();
		synchronized (_messageConsumers) {
			Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
			while (enumeration.hasMoreElements()) {
				WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration.nextElement();
				consumer.start();
			}
		}
	}

	/*
	 * Check if session is able to stop
	 */
	void checkStop() throws javax.jms.IllegalStateException {
		// stop is refused from the dispatcher thread.
		if (Thread.currentThread() == _sessionDispatcher._thread) {
			throw new javax.jms.IllegalStateException(
				JMSResources.getMessage("10", "1208", "stop"));
		}
	}

	/**
	 * Stop message delivery to all MessageConsumers created by this Session.
	 */
	public void stop() throws JMSException {
		try {
			_lockManager.takeObjectReadLock(this);
			// The queue is told whether a dispatcher thread is currently set.
			_messageQueue.stop((_sessionDispatcher._thread != null));
			synchronized (_messageConsumers) {
				Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
				while (enumeration.hasMoreElements()) {
					WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration.nextElement();
					consumer.stop();
				}
			}
		}
		finally {
			_lockManager.releaseObjectReadLock(this);
		}
	}

	/**
	 * Adds a message consumer to the message consumer list.
	 */
	public void addMessageConsumer(WmMessageConsumerImpl messageConsumer) {
		_messageConsumers.addElement(messageConsumer);
	}

	/**
	 * Adds a Shared State TOPIC | IN_ORDER message consumer to the message consumer list.
	 */
	public void addSessionSubscriberMessageConsumer(WmMessageConsumer messageConsumer) {
		_sessionSubscriberMessageConsumers.addElement(messageConsumer);
	}

	/**
	 * Removes a message consumer from the message consumer list.
	 */
	public void removeMessageConsumer(WmMessageConsumerImpl messageConsumer) {
		_messageConsumers.removeElement(messageConsumer);
	}

	/**
	 * Removes a message consumer from the message consumer list.
	 */
	public void removeSessionSubscriberMessageConsumer(WmMessageConsumer messageConsumer) {
		_sessionSubscriberMessageConsumers.removeElement(messageConsumer);
	}

	/**
	 * Closes message consumers associated with the session
	 */
	protected void closeMessageConsumers() throws JMSException {
		synchronized (_messageConsumers) {
			WmMessageConsumerImpl[] consumers = new WmMessageConsumerImpl[_messageConsumers
					.size()];
			// Consumers are closed from a copy, so the list may change while each close runs. A
			// failing close is ignored so the rest still close.
			consumers = _messageConsumers.toArray(consumers);

			for (int i = 0; i < consumers.length; i++) {
				try {
					consumers[i].close(true, false);
				}
				catch (Exception e) {
				}
			}

			synchronized (_sessionSubscriberMessageConsumers) {
				if (_sessionSubscriberMessageConsumers.size() != 0) {
					WmMessageConsumer[] sessionSubscriberConsumers =
						new WmMessageConsumer[_sessionSubscriberMessageConsumers.size()];

					sessionSubscriberConsumers =
						_sessionSubscriberMessageConsumers.toArray(
							sessionSubscriberConsumers);

					for (int i = 0; i < sessionSubscriberConsumers.length; i++) {
						try {
							sessionSubscriberConsumers[i].close();
						}
						catch (Exception e) {
						}
					}
				}
			}
		}

		_messageConsumers.clear();
		_sessionSubscriberMessageConsumers.clear();
	}

	/**
	 * Returns a <code>WmTopicSubscriberImpl</code> with the given durable name
	 *
	 * @param name - name of the durable subscription
	 */
	protected WmTopicSubscriberImpl getDurableSubscriber(String name) {
		WmMessageConsumerImpl consumer;
		if (name != null) {
			synchronized (_messageConsumers) {
				Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements();
				while (enumeration.hasMoreElements()) {
					consumer = (WmMessageConsumerImpl) enumeration.nextElement();
					// The first consumer whose durable name matches wins; a null name always gives
					// null.
					if (consumer != null && name.equals(consumer._durableName)) {
						return (WmTopicSubscriberImpl) consumer;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Adds a message producer to the producer list.
	 */
	protected void addMessageProducer(WmMessageProducerImpl messageProducer) {
		_messageProducers.addElement(messageProducer);
	}

	/**
	 * Removes a message producer from the producer list.
	 */
	protected void removeMessageProducer(WmMessageProducerImpl messageProducer) {
		_messageProducers.removeElement(messageProducer);
	}

	/**
	 * Closes all message producers associated with the session
	 */
	protected void closeMessageProducers() throws JMSException {
		WmMessageProducerImpl[] producers = new WmMessageProducerImpl[_messageProducers.size()];

		// If the Vector shrank after size() was read, toArray leaves trailing null slots, which
		// the null check below skips.
		_messageProducers.toArray(producers);

		for (int i = 0; i < producers.length; i++) {
			if (producers[i] != null) {
				try {
					producers[i].close();
				}
				catch (Exception e) {
				}
			}
		}
		_messageProducers.clear();
	}

	/**
	 * Publish a message within the session's current transaction.
	 *
	 * @param message the WmMessageImpl to publish
	 * @param deliveryMode the message delivery mode
	 * @param deliver if <b>true</b>, the message is delivered
	 */
	public void publish(WmMessageImpl message, int deliveryMode, boolean deliver)
		throws JMSException {

		checkState();

		// File messages are published first, and the file transfer runs afterwards with !deliver.
		if (message instanceof WmFileMessageImpl) {
			FileSender sender = ((WmFileMessageImpl) message).getFileSender(this);

			// Note you must call transfer in the FileSender object.
			_connection.publish(_transactionID, message, deliveryMode, deliver);
			sender.transfer(!deliver);
		}
		else {
			_connection.publish(_transactionID, message, deliveryMode, deliver);
		}
	}

	/**
	 * Publish messages within the session's current transaction.
	 *
	 * @param messages the WmMessageImpls to publish
	 * @param deliveryMode the message delivery mode
	 * @param deliver if <b>true</b>, the message is delivered
	 */
	public void publish(WmMessageImpl[] messages, int deliveryMode, boolean deliver)
		throws JMSException {

		checkState();
		_connection.publish(_transactionID, messages, deliveryMode, deliver);
	}

	/**
	 * Acknowledges the messages of all consumers of a non-transacted session in client
	 * acknowledge mode.
	 */
	public void sessionAcknowledge() throws JMSException {
		sessionAcknowledgeInternal(_sessionDispatcher._thread);
	}

	/**
	 * Called by Session.sessionAcknowledge to perform acknowledgement of all consumers. The
	 * current asynchronous message is acknowledged as well if the current thread matches the
	 * inputted thread.
	 *
	 * @param sessionThread the session's dispatcher thread.
	 */
	public void sessionAcknowledgeInternal(Thread sessionThread) throws JMSException {
		try {
			_lockManager.takeObjectReadLock(this);
			checkState();
			// Outside a non-transacted CLIENT_ACKNOWLEDGE session this does nothing. On the given
			// thread, the message being processed is acknowledged before every consumer
			// acknowledges its own messages.
			if (!_transacted && _acknowledgeMode == Session.CLIENT_ACKNOWLEDGE) {
				if (Thread.currentThread() == sessionThread) {
					// Message listener is currently processing a message
					messageAcknowledge(_currentAsyncMessage);
				}

				synchronized (_messageConsumers) {
					WmMessageConsumerImpl[] consumers = new WmMessageConsumerImpl[_messageConsumers.size()];
					consumers = _messageConsumers.toArray(consumers);

					for (int i = 0; i < consumers.length; i++) {
						consumers[i].acknowledge();
					}
				}
			}
		}
		finally {
			_lockManager.releaseObjectReadLock(this);
		}
	}

	/**
	 * Acknowledges a message according to the session's transaction and acknowledge mode.
	 *
	 * @param message the message to acknowledge
	 */
	void messageAcknowledge(WmMessageImpl message) throws JMSException {
		try {
			_lockManager.takeObjectReadLock(this);
			checkState();
			WmMessageConsumerImpl consumer = message.getConsumer();
			// Messages without a consumer, or already flagged, are skipped, so repeated calls
			// acknowledge once. The flag is set only after the consumer's acknowledgement returns
			// without throwing.
			if (consumer != null && !message.isAcknowledged()) {
				if (_transacted) {
					consumer.transactedAcknowledge(message);
				}
				else {
					switch (_acknowledgeMode) {
						case Session.AUTO_ACKNOWLEDGE :
							consumer.autoAcknowledge(message);
							break;
						case Session.CLIENT_ACKNOWLEDGE :
							consumer.clientAcknowledge(message);
							break;
						case Session.DUPS_OK_ACKNOWLEDGE :
							consumer.dupsOkAcknowledge(message);
							break;
						default :
							// Unknown ack mode: fall back to auto acknowledge
							consumer.autoAcknowledge(message);
							break;
					}
				}
				message.setAcknowledged(true);
			}
		}
		finally {
			_lockManager.releaseObjectReadLock(this);
		}
	}

	/**
	 * Redelivers the queued messages that belong to the given consumer.
	 */
	void redeliver(WmMessageConsumerImpl consumer) throws JMSException {
		WmMessageImpl[] messages = new WmMessageImpl[_messageQueue.size()];
		messages = (WmMessageImpl[]) _messageQueue.toArray(messages);

		// Only queued messages whose consumer is this exact instance are redelivered; the queue is
		// read through toArray.
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != null) {
				WmMessageConsumerImpl msgconsumer = messages[i].getConsumer();
				if (consumer == msgconsumer) {
					msgconsumer.redeliver(messages[i]);
				}
			}
		}
	}

	/**
	 * Called internally to support the dynamic addition/removal of a MessageListener to an
	 * existing consumer.
	 */
	public void setMessageListener(WmMessageConsumerImpl consumer, MessageListener listener) {
		// _sessionDispatcherCount changes only under this lock. The first registered listener
		// starts the dispatcher; start() does nothing if a thread is already set. The dispatcher
		// stops when the count returns to zero.
		synchronized (_newMessageListeners) {
			if (listener != null) {
				// If a listener has been registered.  Start asynchronous SessionDispatcher
				// thread if not already started
				_sessionDispatcher.start();

				_newMessageListeners.add(consumer);
				_sessionDispatcherCount++;
			}
			else {
				// listener de-registered
				if (--_sessionDispatcherCount == 0) {
					_sessionDispatcher.stop();
				}
			}
		}
		// Done after the list and counter change, so the dispatcher sees them on its next pass; it
		// reads _newMessageListeners only between queue reads.
		_messageQueue.interrupt();
	}

	/**
	 * For a non-transacted session, SESSION_TRANSACTED and any other value are invalid.
	 */
	protected boolean validAcknowledgeMode(int acknowledgeMode) {
		return acknowledgeMode == Session.AUTO_ACKNOWLEDGE
		 	   || acknowledgeMode == Session.CLIENT_ACKNOWLEDGE
			   || acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE;
	}

	/**
	 * Returns descriptive information on the session state data structures.
	 * @return String descriptive information on the session state.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(getClass().getName());
		buf.append('[');
		buf.append("state=");
		// The started or stopped state comes from the connection, not from this session.
		buf.append(_closed
			? "closed"
			: _connection._started.get()
				? "started"
				: "stopped");
		buf.append(" transacted=");
		buf.append(_transacted);
		buf.append(" acknowledgeMode=");

		// _acknowledgeMode keeps the constructor argument, so a transacted session prints that
		// value rather than Session-Transacted, while getAcknowledgeMode reports
		// SESSION_TRANSACTED.
		switch (_acknowledgeMode) {
			case Session.SESSION_TRANSACTED :
				buf.append("Session-Transacted");
				break;
			case Session.AUTO_ACKNOWLEDGE :
				buf.append("Auto-Acknowledge");
				break;
			case Session.CLIENT_ACKNOWLEDGE :
				buf.append("Client-Acknowledge");
				break;
			case Session.DUPS_OK_ACKNOWLEDGE :
				buf.append("Dups-OK-Acknowledge");
				break;
			default:
				buf.append(_acknowledgeMode);
				break;

		}

		buf.append(" messageConsumerCount=");
		buf.append(_messageConsumers.size());
		buf.append(" messageProducerCount=");
		buf.append(_messageProducers.size());
		buf.append(']');

		return buf.toString();
	}

	Thread getSessionOwner() {
		return _sessionOwner;
	}

	public long get_transactionID() {
		return _transactionID;
	}

	public String getBrokerName() throws JMSException {
		try {
			_lockManager.takeObjectReadLock(this);

			// The broker name is fetched once and cached. getConnection throws after close.
			if (brokerName == null) {
				brokerName = getConnection().getBroker();
			}
		}
		finally {
			_lockManager.releaseObjectReadLock(this);
		}
		return brokerName;
	}

	public Vector<WmMessageConsumer> getMessageConsumers() {
		// Returns the live Vector; callers iterating it need to hold its monitor, as this class
		// does.
		return _messageConsumers;
	}

	public boolean isTransacted() {
		return _transacted;
	}

	public long getSessionDispatcherThreadID() {
		if (_sessionDispatcher._thread != null) {
			return _sessionDispatcher._thread.getId();
		}
		// 0 means no dispatcher thread is set.
		return 0;
	}

	public WmSessionQueue get_messageQueue() {
		return _messageQueue;
	}

	/**
	 * @param message the message to add to the _messageQueue
	 */
	public void addMessageToQueue(WmMessageImpl message) {
		_messageQueue.add(message);
	}
	
	/**
	 * @param message the message to set as _currentAsyncMessage
	 */
	public void setCurrentAsynMessage(WmMessageImpl message) {
		_currentAsyncMessage = message;
	}
}
