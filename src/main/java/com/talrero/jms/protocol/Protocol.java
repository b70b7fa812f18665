package com.talrero.jms.protocol;

import com.talrero.jms.impl.WmMessageImpl;

import javax.jms.JMSException;

/**
 * Base protocol implemented by other protocol classes
 */
public interface Protocol {

	/**
	 * Initialize connection.
	 * 
	 * @param userName
	 *            user identity
	 * @param password
	 *            user credential
	 * @param clientName
	 * @param isIPv6Connection
	 * @param isPublishOnly
	 * @return connection id
	 * @throws JMSException
	 *             thrown on errors
	 */
	int initializeConnection(String userName, String password,
			String clientName, boolean isIPv6Connection, boolean isPublishOnly)
			throws JMSException;

	/**
	 * Initialize connection.
	 * 
	 * @param userName
	 *            user identity
	 * @param password
	 *            user credential
	 * @param clientName
	 * @param isIPv6Connection
	 * @param isPublishOnly
	 * @param trustStoreFile
	 * @param trustStorePassword
	 * @return connection id
	 * @throws JMSException
	 *             thrown on errors
	 */
	int initializeConnection(String userName, String password,
			String clientName, boolean isIPv6Connection, boolean isPublishOnly,
			String trustStoreFile, String trustStorePassword)
			throws JMSException;

	/**
	 * Initialize a session.
	 * 
	 * @param clientID
	 * @param isTransactional
	 * @param isNonDurable
	 * @param subscribeScope
	 * @param publishScope
	 * @param isInboundPacked
	 * @param isOutboundPacked
	 * @param providerTransactionImplicitJoin
	 * @param receiverMax
	 * @param receiverOrderedDeliveryEnabled
	 * @param receiverOptimizedDeliveryEnabled
	 * @return session id
	 * @throws JMSException
	 *             throw on errors
	 */
	int initializeSession(String clientID, boolean isTransactional,
			boolean isNonDurable, String subscribeScope,
			String publishScope, boolean isInboundPacked,
			boolean isOutboundPacked, boolean providerTransactionImplicitJoin,
			int receiverMax, boolean receiverOrderedDeliveryEnabled,
			boolean receiverOptimizedDeliveryEnabled) throws JMSException;

	/**
	 * Get a unique ID
	 * 
	 * @param sessionID
	 * @return the unique ID
	 * @throws JMSException
	 */
	String getUniqueID(int sessionID) throws JMSException;

	/**
	 * 
	 * Start local transaction
	 * 
	 * @throws JMSException
	 */
	long startTransaction(int sessionID) throws JMSException;

	/**
	 * Transactions are keyed either by a long sequenceID or by a globalTransactionID string.
	 * commit, rollback and prepare each come in both forms.
	 */
	long startTransaction(int sessionID, int resourceType) throws JMSException;

	long startTransaction(int sessionID, String globalTransactionID,
			int timeout, boolean isResume) throws JMSException;

	void setTransactionID(int sessionID, long sequenceID,
			String globalTransactionID) throws JMSException;

	void setTransactionTimeout(int sessionID, long sequenceID, int timeout)
			throws JMSException;

	void endTransaction(int sessionID, long sequenceID, boolean isSuspend)
			throws JMSException;

	/**
	 * Commit a local transaction.
	 * 
	 * @param sessionID
	 * @param sequenceID
	 * @throws JMSException
	 */
	void commit(int sessionID, long sequenceID) throws JMSException;

	void commit(int sessionID, String globalTransactionID)
			throws JMSException;

	void rollback(int sessionID, long sequenceID) throws JMSException;

	void rollback(int sessionID, String globalTransactionID)
			throws JMSException;

	String[] recover(int sessionID, int flag, long sequenceID)
			throws JMSException;

	void forget(int sessionID, String globalTransactionID)
			throws JMSException;

	void prepare(int sessionID, String globalTransactionID)
			throws JMSException;

	void prepare(int sessionID, long sequenceID) throws JMSException;

	long getQueueLength(int queueID) throws JMSException;

	void clearQueue(int queueID) throws JMSException;

	/**
	 * cancelReceive takes a request ID, the kind held by the Notification returned here.
	 */
	Notification receive(int queueID, long timeOut, int maxCount,
			long timeoutNilTimeoutResponseSequence,
			boolean adminRequest, ReplyCb cb) throws JMSException;

	void cancelReceive(int queueID, int requestID) throws JMSException;

	/**
	 * acknowledgeThrough takes a single sequence. acknowledge and negativeAcknowledge each accept
	 * one sequence or an array.
	 */
	void acknowledgeThrough(int sessionID, long destinationID,
			long sequence, boolean sendTx) throws JMSException;

	void acknowledge(int sessionID, long destinationID, long sequence)
			throws JMSException;

	void acknowledge(int sessionID, long destinationID, long[] sequence)
			throws JMSException;

	/**
	 * queueID is a long here but an int in getQueueLength, clearQueue and receive.
	 */
	void negativeAcknowledge(int sessionID, long queueID, long sequence)
			throws JMSException;

	void negativeAcknowledge(int sessionID, long queueID, long[] sequence)
			throws JMSException;

	void destroy(int ID) throws JMSException;

	void disconnect(int sessionID) throws JMSException;

	void canSubscribe(int sessionID, String destinationName)
			throws JMSException;

	void canPublish(int sessionID, String destinationName) throws JMSException;

	void setFilter(int sessionID, String messageFilter) throws JMSException;

	void subscribe(int sessionID, String selector, String destinationName,
			int options) throws JMSException;

	void unsubscribe(int sessionID, String destinationName,
			String clientID) throws JMSException;

	Subscription[] subscriptions(int sessionID) throws JMSException;

	/**
	 * The boolean order differs between overloads. Single-message publish takes isSuspending
	 * before isLocalTransacted, while the list form takes isLocalTransacted before isSuspending.
	 * Swapped arguments still compile.
	 */
	void publish(int sessionID, long destinationID, WmMessageImpl msg,
			int delay, boolean isSuspending, boolean isLocalTransacted)
			throws JMSException;

	/**
	 * count is passed alongside the array rather than taken from its length.
	 */
	void publish(int sessionID, long destinationID,
			WmMessageImpl[] messageList, int count,
			boolean isLocalTransacted, boolean isSuspending)
			throws JMSException;

	/**
	 * These two overloads omit isLocalTransacted.
	 */
	void publish(int sessionID, long destinationID, WmMessageImpl msg,
			int delay, boolean isSuspending) throws JMSException;

	void publish(int sessionID, long destinationID,
			WmMessageImpl[] messageList, int count,
			boolean isSuspending) throws JMSException;

	String getBrokerName(int sessionID) throws JMSException;

	String getTerritory(int sessionID) throws JMSException;

	void sendKeepAlive(int sessionID) throws JMSException;

	short[] getAccessLabel(int sessionID) throws JMSException;

	int getPublishProcessState(int sessionID) throws JMSException;

	void setInfo(int sessionID, String info) throws JMSException;

	/**
	 * endBrowse, setBrowseFilter and browse identify the browser by an int browserID, the same
	 * type returned here.
	 */
	int beginBrowse(int sessionID, String destinationName) throws JMSException;

	void endBrowse(int sessionID, String filter, int browserID) throws JMSException;

	void setBrowseFilter(int sessionID, String filter, int browserID, String aMessageSelector) throws JMSException;

	WmMessageImpl browse(int sessionID, String filter, int browserID) throws JMSException;
	
	/**
	 * Unlike sendKeepAlive, this takes no session ID.
	 */
	void sendKeepAliveResponse() throws JMSException;

}
