package com.talrero.jms.admin;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * An administrative interface to a jms broker.  Using this interface,
 * it is possible to configure the jms broker by creating and modifying
 * queues, topics, users and so forth.  The administrative user must
 * authenticate itself to the jms broker before modifying the configuration.
 */

public interface WmJMSAdmin {

	/** Recover all transactions when contacting the broker.
      *
      * @see #setRecoverMode
      */
	public static final int RECOVER_GLOBAL = 1;

	/**  Recover only transactions owned by the local process when
     contacting the broker.

     @see #setRecoverMode
	 */
	public static final int RECOVER_RESTRICTED = 0;
     


	
	/**
	 * Value for @see #setPrepareTimeoutAction indicating that the
	 * broker will commit the transaction if the timeout is
	 * reached.
	 */
	public static final int TRANSACTION_COMMIT = 1;
	
	/**
	 * Value for @see #setPrepareTimeoutAction indicating that the
	 * broker will rollback the transaction if the timeout is
	 * reached.
	 */
	public static final int TRANSACTION_ROLLBACK = 2;
	
	/** This topic (or queue) expires when the client disconnects.  Messages sent
	 *  to this topic (or queue) prior to the topic creation are not received
	 *  by clients connecting after the topic creation (messages are not queued
	 *  before the topic is created).
	 *
	 *<br> The topic (or queue) is created when the first client connects.
	 *<br> The topic has no subscribers (or no receivers) when the last client disconnects.  It must be created again
	 *     by a client connecting to it.
	 *         
	 */
	public static final int LIFECYCLE_DESTROY_ON_DISCONNECT = 1;

	/** The topic (or queue) lasts until it is explicitly destroyed.  A client may lose messages
	 *  when connecting after the topic is created if some messages
	 *  are sent before the topic is created.
	 *       
	 */	
	public static final int LIFECYCLE_EXPLICIT_DESTROY = 2;
	
	/** Values for storageMode in @see #createEventType */
	/** Messages sent to this topic are sent only to clients connected when
	 *  the message is sent.
	 */
	public static final int STORAGE_VOLATILE = 1;
	
	/** Messages sent to this topic are held in the local queue and sent when the
	 * client reconnects.  This means that the client machine controls when the 
	 *  messages must stop flowing.
	 *
	 *   An unresponsive client can cause the client machine to use all its
	 *   memory or disk space.  This method should be used rarely. 
	 */ 

	public static final int STORAGE_GUARANTEED = 3;
	

	
	/** Checks that the deletion of the topic is valid, even if clients or queues are connected */
	public static final int VALIDATION_FULL = 1;

	/** Does not check that the deletion of the topic is valid.  Deletion may fail later and
	 *  messages may be lost
	 */
	public static final int VALIDATION_OPEN =2;
	
	/** No validation is performed */
	public static final int VALIDATION_NONE =3;

     

	/** 
	 * This disconnects from the broker
	 *<br>
	 *<br>This may need to wait for a timeout
	 *<br>All local clients connected to the broker are closed
	 *<br>
	 *<br>
	 * @throws WmJMSAdminException  if disconnecting fails
	 */
	public void close() throws WmJMSAdminException;



	/** 
	 *<br>getBrokerName this returns the name of the broker
	 * 
	 *@return String information about the broker.
	 */ 
	public String getBrokerName()  throws WmJMSAdminException;


	/** 
	 * getBrokerHost returns the host the client is connected to
	 *
	 *@return String host name or IP address of the broker connected
	 */ 

	public String getBrokerHost() throws WmJMSAdminException;




	/** 
	 * getBrokerPort returns the broker port the client is connected to
	 *
	 *@return int port of the broker
	 */ 
	public int getBrokerPort() throws WmJMSAdminException;



	/**
	 * getBroker this returns the unqualified name of the broker
	 *
	 *@return String name of the broker connected to
	 */ 
	public String getBroker() throws WmJMSAdminException;


	/**
	 * getVersion this returns the version of the administrative JMS
	 *
	 *@return version of the broker
	 */ 
	public String getVersion() throws WmJMSAdminException;


	
	
	
	/**
 	 *getBrokers This returns a list of the names of all the brokers in the
	 * territory.
	 *
	 *@return String[] the names of the brokers in the territory
	 */ 
	public String[] getBrokers() throws WmJMSAdminException;

	
	
	
	
	
	/** Create a new broker
        *
     	*@param brokerName is the fully qualified name of the broker
     	*@param host is the IP address or hostname of the broker
     	*@param autoStart indicates whether broker should start automatically if the machine is rebooted
	*
     	*/
   	public void createBroker(String brokerName, java.lang.String host, boolean autoStart) throws WmJMSAdminException;




	
   
   	/** Destroy a broker
     	*/
   	public void destroyBroker() throws WmJMSAdminException;

   
   	
   	
   	
   	
   	 /**
     	*Returns the Default Broker for the territory
     	*@return String defaultBroker, null if none
     	*
     	*/
   	 public String getDefaultBroker() throws WmJMSAdminException;
   
   	
   	
   
   	
   	/**
     	*Set the Default Broker for the territory
     	*
     	*@param brokerName
     	*/
   	public void setDefaultBroker(String brokerName) throws WmJMSAdminException;

   
   	
   	
   	
   	
 /** 
 *getClientGroups returns a list of all client groups registered with
 * the connected broker
 *
 *@return String[] names of all configured user groups
 */ 
public String[] getClientGroups()  throws WmJMSAdminException;





 /** 
 *getClientGroups Same as method above only you give the host and the
 * name of the broker.
 *
 * This return a list of all user groups on the specified broker.
 *
 *@param brokerHost is the IP address or hostname of the broker
 *@param brokerName is the fully qualified name of the broker
 *
 *@return String[] names of the user groups
 *
 */ 
public String[] getClientGroups(String brokerHost, String brokerName)  throws WmJMSAdminException;


 




/*
 *clientGroupExists
 *
 *@param name is the name of the client group to test for
 *
 *@return boolean true if the client group exists
 */
public boolean clientGroupExists(String name)  throws WmJMSAdminException;




/*
 *createClientGroup
 *
 *@param name is the name of the new client group
 *@param recoverMode   is the default recover mode for all
 *	clients in the given group
 */
public void createClientGroup(String name, int recoverMode)
	throws WmJMSAdminException;



/*
 *destroyClientGroup
 *
 *@param name is the name of the client group to destroy
 */
public void destroyClientGroup(String name) throws WmJMSAdminException;




/** 
 *getSendPermissions This returns the list of all topics or queues to which
 * the given user group has send permission.  Clients in this 
 * user group will not be allowed to send to any queue or topic which
 * is not on this list
 *
 *@param name is the name of the permission list
 *@return String[] is the list of topics or queues the group may send to
 */ 
public String[] getSendPermissions(String name)  throws WmJMSAdminException;



	

/** 
 *setSendPermissions Set the list of all topics or queues to which
 * the given user group has send permission.  Clients in this 
 * user group will not be allowed to send to any queue or topic which
 * is not on this list.
 *
 *
 *@param name is the name of the permission list to set
 *@param toTopics names topics and formats which this group has the 
 *	permission to send to
 */
public void setSendPermissions(java.lang.String name, java.lang.String[] toTopics)
		throws WmJMSAdminException;



	

/** 
 *getReceivePermissions This returns the list of all topics or queues to which
 * the given user group has receive permission.  Clients in this 
 * user group will not be allowed to receive messages from any queue 
 * or topic which is not on this list
 *
 *@param name is the name of the permission list
 *@return String[] is the list of topics or queues the group may receive from
 */ 
public String[] getReceivePermissions(String name)  throws WmJMSAdminException;



	


/** 
 *setReceivePermissions Set the list of all topics or queues to which
 * the given user group has receive permission.  Clients in this 
 * user group will not be allowed to receive messages from any queue or topic which
 * is not on this list.
 *
 *@param name is the name of the principle (or "*" for all users)
 *
 *@param fromTopics names topics and formats which this group has the 
 *	permission to receive from
 */
public void setReceivePermissions(java.lang.String name, java.lang.String[] fromTopics)
		throws WmJMSAdminException;
	








/** 
 *addSendPermission Adds to the list of all topics or queues to which
 * the given user group has send permission.  Clients in this 
 * user group will not be allowed to send to any queue or topic which
 * is not on this list.
 *
 *@param name is the name of the permission list to set
 *@param toTopic names topics and formats which this client has the 
 *	permission to send to
 */
public void addSendPermission(String name, String toTopic)
		throws WmJMSAdminException;


 

/** 
 *removeSendPermission Removes from the list all topics or queues to which
 * the given user group has send permission.  Clients in this 
 * user group will not be allowed to send to any queue or topic which
 * is not on this list.
 *
 *@param clientID is the name of the principle (or "*" for all users)
 *@param toTopic names topics and formats which this client has the 
 *	permission to remove from the set of permission to send
 */
public void removeSendPermission(String clientID, String toTopic)
		throws WmJMSAdminException;


 


/** 
 *addReceivePermission Adds to the list of all topics or queues to which
 * the given user group has receive permission.  Clients in this 
 * user group will not be allowed to receive from any queue or topic which
 * is not on this list.
 *
 *@param clientID is the name of the principle (or "*" for all users)
 *@param fromTopic names topics and formats which this client has the 
 *	permission to receive from
 */
public void addReceivePermission(String clientID, String fromTopic)
		throws WmJMSAdminException;


 


/** 
 *removeReceivePermission Remove from the list of permission topics or queues 
 *to which
 * the given user group has receive permission.  Clients in this 
 * user group will not be allowed to receive from any queue or topic which
 * is not on this list.
 *
 *@param clientID is the name of the principle (or "*" for all users)
 *@param fromTopic names topics and formats which this client has the 
 *	permission to receive from
 */
public void removeReceivePermission(java.lang.String clientID, java.lang.String fromTopic)
		throws WmJMSAdminException;


 


/** 
 *getEventTypes  returns the list of all event types for the
 *	broker to which the client is connected.
 *
 *@return String[] list of event types
 */ 
public String[] getEventTypes()  throws WmJMSAdminException;



/** 
 *getEventTypes(Client Group)  returns the list of all event types assigned 
 *to the user group
 *
 *@param CG  client group to which the event types belong that
 *are to be returned
 *
 *@return String[] list of event types
 */ 
public String[] getEventTypes(String CG)  throws WmJMSAdminException;





/*
 *eventTypeExists
 *
 *@param eventTypeName is the name of the event type to test for
 *
 *@return boolean true if the event type exists
 */
public boolean eventTypeExists(String eventTypeName)
	  throws WmJMSAdminException;
	
	
	
	



/** 
 *createEventType creates the named event type on the broker.
 *
 *@param eventTypeName is the name of the event type
 *@param clientGroup is the client group of the event type
 *@param storageMode one of the STORAGE_ values
 *@param validationMode one of the VALIDATION_ values
 *@param lifecycleMode one of the LIFECYCLE_ values
 */
public void createEventType(String eventTypeName,   String clientGroup,
			int storageMode, int validationMode,
			int lifecycleMode)	throws WmJMSAdminException;





/**  
 *destroyEventType destroys the named event type on the broker.
* messages sent to the event type during destroy is lost and the
* event type is deleted.
*
*@param eventTypeName is the name of the topic
*/
public void destroyEventType(java.lang.String eventTypeName)
		throws WmJMSAdminException;


 





/** 
 *getClients returns a list of all currently active clients
 *
 *@return String[] of active clients
 */ 
public String[] getClients()  throws WmJMSAdminException;
	
	




/** 
 *getClients Same as method above only you give the host and the
 * name of the broker.
 *
 *@param brokerHost is the IP address or hostname of the broker
  *@param brokerName is the fully qualified name of the broker
  *
 *@return String[] of active clients
 */ 
public String[] getClients(String brokerHost, String brokerName)  throws WmJMSAdminException;





/** 
 *getClientSubscriptions returns a list of topics the client is 
 *subscribed to.
 *
 *@param clientID is the name of the client being queried
 *@return String[] of all topic names and formats the client is subscribed to
 */ 
public String[] getClientSubscriptions(java.lang.String clientID)  throws WmJMSAdminException;
	
	
	
	
	 
/*
 *clientExists
 *
 *@param clientID is the name of the client to test for
 *
 *@return boolean true if the client exists
 */
public boolean clientExists(String clientID)  throws WmJMSAdminException;





/** 
 *clearClientQueue erases all messages in the given clients queue
 *
 *@param clientID client whose queue is cleared
 */ 
public void clearClientQueue(String clientID)  throws WmJMSAdminException;


	
	
	


/** 
 *closeClient closes the given client.
 *
 *@param clientID client to be closed
 */ 
public void closeClient(String clientID)  throws WmJMSAdminException;



	

/** 
 *destroyClient permanently removes the client
 *
 * This call removes the client plus all subscriptions and all stored
 * messages.  The client itself is notified if possible
 *
 *@throws WmJMSAdminException if the client is actively connected
 *
 *@param clientID name of client to destroy
 */ 
public void destroyClient(String clientID)
		throws WmJMSAdminException;

		
		
		

		
/**
 * Returns the territory of our broker.
 *
 */
public String getTerritory() throws WmJMSAdminException;






/**
 *creates the territory given.  This cannot be on an active connection to a broker.
 *
 * @param territoryName unqualified territory name
 */
public void createTerritory(String territoryName) throws WmJMSAdminException;







/**
 *joins the new broker to a territory.  This cannot be on an active connection to a broker.
 *
 *@param host host to be connected to
 *@param territory unqualified territory name
 */
public void joinTerritory(String host, String territory) throws WmJMSAdminException;





/**
 *leaves the territory to which the broker belongs.  This cannot be on an active connection to a broker.
 *
 */
public void leaveTerritory() throws WmJMSAdminException;






/**
 * getTerritoryBrokers Returns a list of all brokers in the connected territory.
 * 
 * @return String[] unqualified list of all brokers in this territory
 *
 */
public String[] getTerritoryBrokers() throws WmJMSAdminException;
	
	
	



/**
 * setRecoverMode sets the transaction recover mode.
 *
 *@param recoverMode RECOVER_GLOBAL or RECOVER_RESTRICTED
 */
public void setRecoverMode(int recoverMode)  throws WmJMSAdminException;



/**
 * getRecoverMode returns the transaction recover mode.
 *
 *@return RECOVER_GLOBAL or RECOVER_RESTRICTED
 */
public int getRecoverMode()  throws WmJMSAdminException;





/**
 * setPrepareTimeoutAction Sets what will be done if prepare timeout occurs
 *
 *@param action the prepare timeout action for action
 */

public void setPrepareTimeoutAction(int action)
		throws WmJMSAdminException;
	
	

	

/**
 *getPrepareTimeoutAction returns the action in case of prepare timeout.  
 *
 *@return the action that will be done in case of prepare timeout.
 *
 */
public int getPrepareTimeoutAction() throws WmJMSAdminException;
	
	
	
	
	
/**
 *setPrepareTimeout sets the timeout for prepare operation within
 * two phase commit.
 *
 * @param timeout the timeout (in seconds) within which
 *                prepare operation will abort if not completed.
 */

public void setPrepareTimeout(int timeout)
		throws WmJMSAdminException;
	
	
	
	
	
/**
 *getPrepareTimeout returns the timeout for prepare operation within
 * two phase commit.
 *
 * @return the timeout (in seconds) within which
 *                prepare operation will abort if not completed.
 */
public int getPrepareTimeout()  throws WmJMSAdminException;



/**
 * setTransactionTimeout sets the time out for a transaction.
 * 
 *@param timeout the time out (in seconds) to be set for the transaction.  Transaction 
 *				commits or rolls back after the timeout is reached.
 *
 */

public void setTransactionTimeout(int timeout) throws WmJMSAdminException;

	
	



/**
 *getTransactionTimeout returns the transaction timeout.
 *
 * @return the transaction timeout
 */
public int getTransactionTimeout() throws WmJMSAdminException;
	
	
	
	





 /**
 *  add a given connection factory.
 *
 * @param connectionFactory  connection factory which needs to be added 
 *
 * @throws WmJMSAdminException
 */
 public void createConnectionFactory(ConnectionFactory connectionFactory) throws WmJMSAdminException ;
 
 
 
 
 
 
 
 

 
 
/**
 * check whether a JMS connection factory exists in the specified broker
 *
 * @param  connectionFactory connection factory to check for 
 *
 * @return boolean true if the connection factory is defined and false otherwise
 */
public boolean connectionFactoryExists(ConnectionFactory connectionFactory) 
    throws WmJMSAdminException;

 

/**
 * check whether a JMS destination exists in the specified broker
 *
 * @param  destination destination to be checked for existence
 *
 * @return boolean true if the destination is defined and false otherwise
 */
public boolean destinationExists(Destination destination) 
    throws WmJMSAdminException;

/**
 * Create a JMS destination in the specified broker.
 *  
 * @param  destination destination to be created
 *
 * @throws WmJMSAdminException if creation of destination fails
 */
 public void createDestination(Destination destination) throws WmJMSAdminException;


/**
 * Destroy JMS Destination in the specified destination
 * 
 * @param destination JMS Destination to be removed from broker
 *
 * @throws WmJMSAdminException if the destination does not exist or it could not
 * be destroyed
 */
public void destroyDestination(Destination destination) throws WmJMSAdminException ;
	



	


/**
 * Create a default Topic in the connected broker (convenience method for creating default topics).
 *
 * @param topicName   name of the topic to be created
 *  
 * @throws WmJMSAdminException if the creation of topic failed
 *
 */
public void createTopic(String topicName) throws WmJMSAdminException ;
	
 
/**
 * check whether a JMS default topic exists with the specified name
 * in the specified broker
 * @param topicName  name of the topic to check for
 *
 * @return boolean true if the topic is defined and false otherwise
 */
public boolean topicExists(String topicName) 
    throws WmJMSAdminException ;




/**
 * Destroy a Topic with the specified name from the specified broker
 * 
 * @param topicName  name of the topic destination to be removed from broker
 *
 * @throws WmJMSAdminException if the destination does not exist or it could not
 * be destroyed
 */
public void destroyTopic(String topicName) 
    throws WmJMSAdminException;

 
/**
 * Add send permission to the specified connection factory for the specified 
 * destination on the specified broker
 *
 * @param connectionFactory the specified connection factory from which messages 
 *			will be allowed to be sent
 * @param destination JMS destination to which messages will be allowed to be sent.
 *
 * @throws WmJMSAdminException
 */
 public void addSendPermission(ConnectionFactory connectionFactory, Destination destination) 
    throws WmJMSAdminException;

/**
 * Remove send permission from the specified connection factory for the specified 
 * destination on the specified broker
 *
 * @param connectionFactory the specified connection factory from which messages 
 *			will be allowed to be sent
 * @param destination JMS destination to which messages will not be allowed to be sent.
 *
 * @throws WmJMSAdminException
 */

 public void removeSendPermission(ConnectionFactory connectionFactory, Destination destination) 
     throws WmJMSAdminException;

/**
 * Add receive permission to the specified connection factory and the
 * specified destination on the specified broker
 *
 * @param connectionFactory the specified connection factory from which messages 
 *			will be allowed to be received
 * @param destination JMS destination from which messages will be allowed 
 * to be received
 *
 * @throws WmJMSAdminException
 */
 public void addReceivePermission(ConnectionFactory connectionFactory, Destination destination) 
    throws WmJMSAdminException;

/**
 * Remove receive permission to the specified connection factory and the
 * specified destination on the specified broker
 *
 * @param connectionFactory the specified connection factory from which messages 
 *			will be allowed to be received
 * @param destination JMS destination from which messages will not be allowed 
 * to be received
 *
 * @throws WmJMSAdminException
 */
 public void removeReceivePermission(ConnectionFactory connectionFactory, Destination destination) 
	throws WmJMSAdminException;


	




/*
 * Check whether a durable subscriber exists for the given client
 *
 *@param clientID is the name of the client
 *@param subscriberName is the name of the subscriber
 *
 *@return boolean true if the subscriber exists
 */
public boolean durableSubscriberExists(String clientID, String subscriberName) 
    throws WmJMSAdminException;

/**
 * destroyDurableSubscriber destroys durable subscription on the topic for which user is authorized.
 * @param clientID The client id for which subscription has to be destroyed
 * @param   subscriberName   Name of the subscription.
 *
 * @throws WmJMSAdminException if the specified subscriber does not exist
 */
 public void destroyDurableSubscriber(String clientID, String subscriberName) 
     throws WmJMSAdminException;


/**
 * Create a durable subscriber to the specified topic on the specified
 * broker with the specified JMS connection factory.
 *
 * @param connectionFactory the connection factory though which subscription will be 
 *			created
 * @param topic the topic for which the subscriber will be created and
 * is to be available as long as the client is connected to a broker
 * @param clientID   identification of the client for which messages will be queued 
 *		when the client is disconnected
 * @param subscriberName   subscriber name of the subscriber to be created
 * @param noLocal if set to true then the client will not receive messages (published
 *		through the subscriber) sent through a particular connection or its
 *		associated Session's.
 * @throws WmJMSAdminException if subscription fails
 */
 public void createDurableSubscriber(ConnectionFactory connectionFactory, Topic topic, 
	    String clientID, String subscriberName,
	   	boolean noLocal) 
    throws WmJMSAdminException;



/**
 * Create a durable subscriber to the specified topic on the specified
 * broker with the specified JMS connection factory.
 *
 * @param connectionFactory the connection factory though which subscription will be 
 *			created
 * @param topic the topic for which the subscriber will be created and
 * is to be available as long as the client is connected to a broker
 * @param clientID   identification of the client for which messages will be queued 
 *		when the client is disconnected
 * @throws WmJMSAdminException if subscription fails
 */
 public void createDurableSubscriber(ConnectionFactory connectionFactory, Topic topic, 
	    String clientID)
    throws WmJMSAdminException;
	


/**
 * Create a durable subscriber to the specified topic on the specified
 * broker with the specified JMS connection factory.
 *
 * @param connectionFactory the connection factory though which subscription will be 
 *			created
 * @param topic the topic for which the subscriber will be created and
 * is to be available as long as the client is connected to a broker
 * @param clientID   identification of the client for which messages will be queued 
 *		when the client is disconnected
 * @param subscriberName   subscriber name of the subscriber to be created
 * @param username  username to access the connection factory
 * @param password  password to access the connection factory
 * @throws WmJMSAdminException if subscription fails
 */
 public void createDurableSubscriber(ConnectionFactory connectionFactory, Topic topic, 
	    String clientID, 
	    String subscriberName, boolean noLocal, String username, String password) 
    throws WmJMSAdminException;






	

/**
 * Create a durable subscriber to the specified topic on the specified
 * broker.
 *
 *@param brokerHost is the IP address or hostname of the broker
 *@param brokerName is the fully qualified name of the broker
 *@param topic the topic for which the subscriber will be created and
 * is to be available as long as the client is connected to a broker
 * @param clientID   identification of the client for which messages will be queued 
 *		when the client is disconnected
 * @param subscriberName   subscriber name of the subscriber to be created
 * @param username  username to access the broker
 * @param password  password to access the broker
 * @throws WmJMSAdminException if subscription fails
 */
public void createDurableSubscriber(String brokerHost, String brokerName, Topic topic,
	String clientID, String subscriberName, boolean noLocal, boolean enabled,
	String username, String password)
	    throws WmJMSAdminException;







/**
 * Create a durable subscriber to the specified topic on the specified
 * broker.
 *
 *@param brokerHost is the IP address or hostname of the broker
 *@param brokerName is the fully qualified name of the broker
 *@param clientGroup is the clientGroup for the subscriber
 */
 public void createDurableSubscriber(String brokerHost, String brokerName, 
    String clientGroup, Topic topic,
    String clientID, String subscriberName, boolean noLocal, boolean enabled,
    String username, String password)
    throws WmJMSAdminException;







	

/**
 * Create a durable subscriber to the specified topic on the specified
 * broker.
 *
 *@param brokerHost is the IP address or hostname of the broker
 *@param brokerName is the fully qualified name of the broker
 *@param topic the topic for which the subscriber will be created and
 * is to be available as long as the client is connected to a broker
 * @param clientID   identification of the client for which messages will be queued 
 *		when the client is disconnected
 * @param subscriberName   subscriber name of the subscriber to be created
 * @throws WmJMSAdminException if subscription fails
 */
public void createDurableSubscriber(String brokerHost, String brokerName, Topic topic,
	String clientID, String subscriberName, boolean noLocal, boolean enabled) throws WmJMSAdminException;




/**
 * Create a durable subscriber to the specified topic on the specified
 * broker.
 *
 *@param brokerHost is the IP address or hostname of the broker
 *@param brokerName is the fully qualified name of the broker
 *@param topic the topic for which the subscriber will be created and
 * is to be available as long as the client is connected to a broker
 * @param clientID   identification of the client for which messages will be queued 
 *		when the client is disconnected
 * @param subscriberName   subscriber name of the subscriber to be created
 * @param enabled boolean value of whether the subscriber is enabled
 * @throws WmJMSAdminException if subscription fails
 */
public void createDurableSubscriber(String brokerHost, String brokerName, String clientGroup,
			  Topic topic,
			  String clientID,
			  String subscriberName, boolean noLocal, boolean enabled)
		throws WmJMSAdminException;






/**
 * Create a durable subscriber to the specified topic on the specified
 * broker.
 *
 *@param brokerHost is the IP address or hostname of the broker
 *@param brokerName is the fully qualified name of the broker
 *@param topic the topic for which the subscriber will be created and
 * is to be available as long as the client is connected to a broker
 * @param clientID   identification of the client for which messages will be queued 
 *		when the client is disconnected
 * @param noLocal if set to true then the subscriber will not receive messages 
 *		sent through a particular connection or its
 *		associated Session's.
 * @throws WmJMSAdminException if subscription fails
 */
public void createDurableSubscriber(String brokerHost, String brokerName,
			  Topic topic,
			  String clientID, boolean noLocal)
		throws WmJMSAdminException;











 


/**
 * clearDurableSubscriber clears the contents of a subscriber.  All messages for the
 * subscription are removed from the local queue.
 *
 * @param clientID is the ID of the client for which messages have to be removed
 *@param subscriberName is the subscriber name of the subscriber
 */
public void clearDurableSubscriber(String clientID, String subscriberName)
		throws WmJMSAdminException;
	





 

/**
 * check whether a JMS queue exists
 * @param queue  queue to check for
 *
 * @return boolean true if the queue is defined and false otherwise
 */
public boolean queueExists(Queue queue)
		throws WmJMSAdminException;



/**
 * Check whether a JMS queue exists on the connected broker
 * @param queueName  name of the queue to check for
 * @return boolean true if the queue is defined and false otherwise
 */
public boolean queueExists(java.lang.String queueName)
		throws WmJMSAdminException;




/**
 * Create a queue on the given broker through the given connection factory.
 *
 * @param brokerName name of the broker
 * @param destinationName name of the queue to be created 
 */
public void createQueue(ConnectionFactory connectionFactory, Queue queue, String brokerName, String destinationName)
		throws WmJMSAdminException;




/**
 * Create a queue through the given connection factory.
 *
 * @param connectionFactory connection factory used to create the queue
 * @param queue queue to be created 
 *
 */
public void createQueue(ConnectionFactory connectionFactory, Queue queue)
		throws WmJMSAdminException;
		
		
		
		
// methods for creating and deleting queues directly, without using JNDI





/**
 * Create a queue on the given broker, authenticating with the given user.
 */
public void createQueue(String brokerHost, String brokerName,
			String queueName, boolean persistent, int storageMode,
			boolean exclusive, String username, String password)
				throws WmJMSAdminException;
	







/**
 * Create a queue on the given broker.
 */
public void createQueue(String brokerHost, String brokerName,
			String queueName, boolean persistent, int storageMode,
			boolean exclusive)
		throws WmJMSAdminException;






/**
 * destroy the given queue from the connected broker
 * @param queue the destination to be destroyed
 *
 * @throws WmJMSAdminException if the destination does not exist or the user does not have permission
 */
public void destroyQueue(Queue queue)
		throws WmJMSAdminException;




/**
 * destroy the given queue from the connected broker
 * @param queueName name of the destination to be destroyed
 *
 * @throws WmJMSAdminException if the destination does not exist or the user does not have permission
 */
public void destroyQueue(String queueName)
		throws WmJMSAdminException;






/*
 *clearQueue erases all messages in the given queue
 *
 *@param queueName is the name of the queue to clear
 */
public void clearQueue(String queueName) throws WmJMSAdminException;




/*
 *clearQueue erases all messages in the given queue
 *
 *@param queue is the JMS destination to be cleared.
 */
public void clearQueue(Queue queue) throws WmJMSAdminException;




/**
 * Returns the fully qualified names of all brokers in the connected territory.
 */
public String[] getTerritoryBrokerFullNames() throws WmJMSAdminException;

}
