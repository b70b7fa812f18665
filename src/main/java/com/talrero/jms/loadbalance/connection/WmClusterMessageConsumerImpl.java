package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmBytesMessageImpl;
import com.talrero.jms.impl.WmClusterBytesMessageImpl;
import com.talrero.jms.impl.WmClusterMapMessageImpl;
import com.talrero.jms.impl.WmClusterMessageImpl;
import com.talrero.jms.impl.WmClusterObjectMessageImpl;
import com.talrero.jms.impl.WmClusterStreamMessageImpl;
import com.talrero.jms.impl.WmClusterTextMessageImpl;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmConsumerQueue;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMapMessageImpl;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmObjectMessageImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmSessionQueue;
import com.talrero.jms.impl.WmStreamMessageImpl;
import com.talrero.jms.impl.WmTextMessageImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

 /**
  * WmClusterMessageConsumerImpl provides a way to consume messages from
  * multiple broker instances, while providing a standard JMS messageConsumer 
  * implementation. Subclass of {@link WmMessageConsumerImpl}.A message consumer
  * that will consume from different brokers. Creates WmMessageConsumerImpl for
  * each session. It behaves exactly like messageConsumer. The messages are pulled
  * from the sessions and put in a shared queue.
  */
public class WmClusterMessageConsumerImpl extends WmMessageConsumerImpl
{
  protected List<WmMessageConsumerImpl> _consumers = null;
  protected Set<WmSessionImpl> _activeSessions = null;
  protected WmClusterConnectionImpl _clusterConn = null;
  protected WmConnectionFactoryImpl _factory = null;
  protected LinkedBlockingQueue<WmMessageImpl> sharedQueue = null;
  protected ReentrantReadWriteLock sharedReadWriteLock = null;
  /**
   * Constructor for non-durable subscriber 
   * @param session Cluster session associated with this consumer
   * @param destination Destination associated with this consumer
   * @param selector Message selector string for this consumer
   * @param noLocal Value of noLocal field for this consumer is specified
   * @throws JMSException
   */
  protected WmClusterMessageConsumerImpl(WmSessionImpl session,
                                         WmDestinationImpl destination,
                                         String selector,
                                         boolean noLocal)
      throws JMSException
  {
    this(session, destination, null, selector, noLocal);
  }
  
  /**
   * @param session Cluster session associated with this consumer
   * @param destination Destination associated with this consumer
   * @param durableName Name for durable subscription. Null for non-durable 
   * @param selector Message selector string for this consumer
   * @param noLocal Value of noLocal field for this consumer is specified
   * @throws JMSException
   */
  protected WmClusterMessageConsumerImpl(WmSessionImpl session,
                                         WmDestinationImpl destination,
                                         String durableName,
                                         String selector,
                                         boolean noLocal)
      throws JMSException
  {
    super(session, false);

    
    _session = session;
    _destination = destination;
    _durableName = durableName;
    _selector = selector;
    _noLocal = noLocal;
    
    _activeSessions = new HashSet<WmSessionImpl>();
   
      // The shared queue and its fair read/write lock are created before any broker consumer,
      // because createConsumer points each broker consumer at this shared queue.
      sharedQueue = new LinkedBlockingQueue<WmMessageImpl>();
      sharedReadWriteLock = new ReentrantReadWriteLock(true); 
      _messageQueue = new WmClusterConsumerQueueImpl(sharedQueue,sharedReadWriteLock);
    
    /** set the max receive size */
    setMaxReceive(WmJMSConfig.getMaxReceive());
    
    /** now create the consumers */
    List<WmSessionImpl> sessions = ((WmClusterSessionImpl) _session).getSubSessions();   
    // This list must exist before the loop below, since createConsumer appends to it. Concurrent
    // iteration by start, stop and close sees a snapshot.
    _consumers = new CopyOnWriteArrayList<WmMessageConsumerImpl>();
    
    for (WmSessionImpl oneSession : sessions) 
    {
      try
      {
        createConsumer(oneSession);
      } 
      catch (JMSException e) 
      {
        // close all consumers that are created already and then rethrow the exception
        for (WmMessageConsumerImpl consumerToBeClosed : _consumers)
        {
          if (consumerToBeClosed != null)
          {
            try
            {
              consumerToBeClosed.close();
            } 
            catch (Exception closeException) 
            {
              // ignore this exception and continue closing other
              // consumers
            }
          }
        }
      
        throw e;
      }
    }
    
    // A consumer created on an already started connection begins delivery at once; otherwise start
    // is left to the connection.
    if (((WmConnectionImpl) _session.getConnection()).isStarted())
    {
      start();
    }
    
    _logApi = Log.isApiLoggable();
    
    /** Get the ConnectionFactory for this cluster consumer. */
    if (session != null) 
    {
      _clusterConn = (WmClusterConnectionImpl) session.getConnection();
      _factory = _clusterConn.getConnectionFactory();
    }
    
    
   
    

  }
  
  /** constructor that only initializes the base consumer */
  protected WmClusterMessageConsumerImpl(WmSessionImpl session)
  {
    // Only the base consumer is set up here; the consumer list, shared queue and active-session
    // set stay null.
    super(session, false);
  }
  
  /**
   * start message delivery
   */
  public void start() throws JMSException
  {
	  
	  _messageQueue.start();
	  // start each consumer
      Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
      while (consumerIter.hasNext())
      {
        WmMessageConsumerImpl consumer = consumerIter.next();
        consumer.start();
      }
  }
  
  /**
   * stop message delivery
   */
  public void stop() throws JMSException
  {
	  _messageQueue.stop();
    // stop each consumer
    Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
    while (consumerIter.hasNext())
    {
      WmMessageConsumerImpl consumer = consumerIter.next();
      consumer.stop();
    }
  }
  
  /** 
   * create consumer for the specified session
   * @param oneSession session on which the consumer is created
   * @return the created consumer
   * @throws JMSException
   */
  public MessageConsumer createConsumer(WmSessionImpl oneSession) 
      throws JMSException
  {
  	if (_logApi)
		Log.logApi("-->WmClusterMessageConsumerImpl.createConsumer()");
  	
    WmMessageConsumerImpl consumer = null;
    if (_durableName == null)
    {
      /** non-durable subscriber */
      consumer = (WmMessageConsumerImpl)oneSession.createConsumer(_destination, 
                                                       _selector,
                                                       _noLocal);
      // Both kinds of broker consumer deliver into the shared queue instead of their own.
      consumer.setMessageQueue(_messageQueue);                                                 
      _consumers.add(consumer);
      if (_logApi)
  		Log.logApi("WmClusterMessageConsumerImpl.createConsumer(): within WmClusterMessageConsumerImpl.createConsumer..added consumer for Broker:"+oneSession.getBrokerName());
  	
      
    }
    else
    {
      /** durable subscriber */
      consumer = (WmMessageConsumerImpl)oneSession.createDurableSubscriber((WmTopic)_destination, 
                                                               _durableName,
                                                               _selector,
                                                               _noLocal);
      consumer.setMessageQueue(_messageQueue);                                                         
      _consumers.add(consumer);
      if (_logApi)
    	  Log.logApi("WmClusterMessageConsumerImpl.createConsumer(): within WmClusterMessageConsumerImpl.createConsumer..added consumer for Broker:"+oneSession.getBrokerName());
	  
    }
    if (_logApi)
  		Log.logApi("<--WmClusterMessageConsumerImpl.createConsumer()");
  	
    
    
    return consumer;
  }
  
  /** 
	 * receive a message (blocking receive)
	 * @see javax.jms.MessageConsumer#receive()
	 */
  public Message receive() throws JMSException
	{
		checkState();
		WmMessageImpl message = null;
		if (_logApi)
    	  Log.logApi("---> WmClusterMessageConsumer.receive()");
		
		// Polling across the brokers is used only for one-at-a-time receives without a listener.
		// Every other case blocks on the shared queue through the base class.
		if (_maxReceive == 1 && _messageListener == null)
		{
			long sleepTimeout = 1;  // start with waiting for 1 ms
			do
			{
				checkState();

				message = (WmMessageImpl) super.receiveNoWait();

				/** if no message then wait and then retry */
				if (message == null)
				{
					/** wait and then retry */
					try
					{
						// The wait doubles after each empty poll and is capped at one second, so
						// the waits are 1, 2, 4, ..., 512, 1000, 1000 ms. An interrupt ends the
						// wait, and the method then returns null.
						Thread.sleep(sleepTimeout);
						sleepTimeout *= 2;
						if (sleepTimeout > 1000L)
						{
							sleepTimeout = 1000L; // cap at 1 second
						}
					} 
					catch (InterruptedException e)
					{
						break;
					}
				}

			}  while (message == null);
		}
		else
		{
			message = (WmMessageImpl) super.receive(0);
		}
    	if (message != null)
    	  _activeSessions.add((WmSessionImpl)message.getConsumer().getSession());
		if (_logApi)
	    	  Log.logApi("<--- WmClusterMessageConsumer.receive() message=" + message);

		return getClusterMessage(message);
	}
  
  /**
	 * receive a message (wait with timeout)
	 * @see javax.jms.MessageConsumer#receive(long)
	 */
  public Message receive(long timeout) throws JMSException
	{
		checkState();
		WmMessageImpl message = null;
		if (_logApi)
      	  Log.logApi("---> WmClusterMessageConsumer.receive(" + timeout + ")");

		if (_maxReceive == 1 && _messageListener == null)
		{
			long sleepTimeout = 1;  // start with waiting for 1 ms
			long startTime = System.currentTimeMillis();

			/** if no message then wait and then retry for the timeout duration */
			do
			{
				checkState();
					
				message = (WmMessageImpl) super.receiveNoWait();

				/** if no message then wait and then retry */
				if (message == null)
				{
					/** check to see if we have exceeded the timeout */
					if (timeout != 0 && (System.currentTimeMillis() + sleepTimeout) >= (startTime + timeout))
					{
						break;
					}

					/** wait and then retry */
					try
					{
						Thread.sleep(sleepTimeout);
						sleepTimeout *= 2;	
						if (sleepTimeout > 1000L)
						{
							sleepTimeout = 1000L; // cap at 1 second
						}
					} 
					catch (InterruptedException e)
					{
						break;
					}
				}

			}  while (message == null);
		}
		else
		{
			message = (WmMessageImpl) super.receive(timeout);
		}
    	if (message != null)
      	  _activeSessions.add((WmSessionImpl)message.getConsumer().getSession());

		if (_logApi)
      	  Log.logApi("<--- WmClusterMessageConsumer.receive(" + timeout + ") message=" + message);

		return getClusterMessage(message);
	}
  
  /**
	 * receive a message (no-wait)
	 * @see javax.jms.MessageConsumer#receiveNoWait()
	 */
	public Message receiveNoWait() throws JMSException
	{
		if (_logApi)
	      	  Log.logApi("---> WmClusterMessageConsumer.receiveNoWait()");
		
		WmMessageImpl message = (WmMessageImpl) super.receiveNoWait();
		if (message != null)
		{
			
	      	_activeSessions.add((WmSessionImpl)message.getConsumer().getSession());
			
			if (_logApi)
		      	Log.logApi("<--- WmClusterMessageConsumer.receiveNoWait()");

			return getClusterMessage(message);
		}
		else 
		{
			if (_logApi)
		      	  Log.logApi("<--- WmClusterMessageConsumer.receiveNoWait()");
			return null;
		}
	}
	
	private Message getClusterMessage(WmMessageImpl msg) throws JMSException
	{
		checkState();
		if (msg != null)
		{
		  try
		  {
		    boolean isUUIDPresent = msg.getUUID() != null;
		    
		    // The pre-acknowledge step runs before the message is wrapped, so the other brokers
		    // are told about it even if wrapping later fails.
		    messageAcknowledge(msg,isUUIDPresent);
        
        // Only messages with a UUID, or messages in client-acknowledge mode, are wrapped in a
        // cluster message. Otherwise the broker's own message object is returned.
        if (isUUIDPresent || _session.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE)
          return createClusterMessage(msg);
        else 
          return msg;
		    
		  }
		  catch(JMSException ex)
		  {
		    Log.debug("WmClusterMessageConsumerImpl.receive", ex);
		    throw ex;
		  }
		 }
		  
		 return null; 
	  
	}
  	
  
  public void messageAcknowledge(WmMessageImpl message,boolean isUUIDPresent) throws JMSException
  {
    checkState();
    /** if the message carries a UUID then send pre-ack
     *  to all the other brokers in the list on receiving the message 
     */
    if (isUUIDPresent)
     {
       /**
        * Get the consumer that received the message. We
        * don't want to pre-acknowledge a message on the
        * session that received the message in the first place.
        * Pre-ack the message on all other sessions.
        */
       
       WmMessageConsumerImpl receivedConsumer =
                                   message.getConsumer();
       Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
       while (consumerIter.hasNext())
       {
         WmMessageConsumerImpl oneConsumer = consumerIter.next();
         
         // The consumer that delivered the message is skipped; only the other brokers get a
         // pre-acknowledge for it.
         if (oneConsumer == receivedConsumer) {
           continue;
         }
         
         // A failure on one broker is logged and does not stop the pre-acknowledge on the rest.
         try {
           switch(_session.getAcknowledgeMode())
           {
             case Session.DUPS_OK_ACKNOWLEDGE:
                 oneConsumer.preAcknowledge(message);
               break;
                 
             // In client-acknowledge mode the pre-acknowledge is only queued here and is sent when
             // the application acknowledges. All other modes send it right away.
             case Session.CLIENT_ACKNOWLEDGE:
               /**
                * add the message to pre-ack list (do the preAck 
                * only when acknowledged explicitly from the session).
                */
                 oneConsumer.addToPreAckList(message);
               break;
                 
             case Session.AUTO_ACKNOWLEDGE:
                 oneConsumer.preAcknowledge(message);
       
               break;
             default:
               oneConsumer.preAcknowledge(message);
               break;
                   
           }
         } 
         catch (JMSException jmse) {
           /**exception in any one session shud not stop processing */
           Log.debug("Could not pre-acknowledge", jmse.getLocalizedMessage());
         }
           
         
       }
     }
  }
	private Message createClusterMessage(Message msg) throws JMSException
	{
		checkState();
		Message message = null;

		if (msg != null)
		{
			if (msg instanceof WmTextMessageImpl)
			{
				message = new WmClusterTextMessageImpl((WmTextMessageImpl)msg, this,(WmClusterSessionImpl)_session);
			}
			else if (msg instanceof WmBytesMessageImpl)
			{
				message = new WmClusterBytesMessageImpl((WmBytesMessageImpl)msg, this,(WmClusterSessionImpl)_session);
			}
			else if (msg instanceof WmMapMessageImpl)
			{
				message = new WmClusterMapMessageImpl((WmMapMessageImpl)msg, this,(WmClusterSessionImpl)_session);
			}
			else if (msg instanceof WmObjectMessageImpl)
			{
				message = new WmClusterObjectMessageImpl((WmObjectMessageImpl)msg, this,(WmClusterSessionImpl)_session);
			}
			else if (msg instanceof WmStreamMessageImpl)
			{
				message = new WmClusterStreamMessageImpl((WmStreamMessageImpl)msg, this,(WmClusterSessionImpl)_session);
			}
			else
			{
				message = new WmClusterMessageImpl((WmMessageImpl)msg, this,(WmClusterSessionImpl)_session);
			}
		}
		

		return message;
	}
  
	/**
	 * request events synchronously or asynchronously
	 * @param max The maximum number of message to be received per request
	 * @param synchronous Whether this is a synchronous event request
	 * @exception JMSException This exception is thrown if the event request
	 *            results in a failure.
	 */
	public void requestEvents(int max, 
	                          boolean synchronous) throws JMSException
	{
	  try
	  {
		  _lockManager.takeObjectReadLock(this);
    	
		  boolean success = false;
		  JMSException jmse = null;
	  
		  //If maxReceiveSize = 1, then send a syncronous request to the server.
		  if (max == 1 && _messageListener == null)
		  {
			  // A request for a single message with no listener is always sent synchronously,
			  // whatever the caller passed.
			  synchronous = true;
		  }

		  // Partition the requested max across the available servers.
		  // Ensure that a server always gets a positive capacity, even if
		  // this results in more messages getting pushed into a queue than
		  // is requested.
	  
		  if (_consumers.size() != 0)
		  {
			  // The requested max is split evenly across the broker consumers by integer division.
			  // For example, 10 over 3 consumers asks each for 3; 2 over 3 gives 0, which is
			  // raised to 1 below, so up to 3 messages may arrive for a request of 2.
			  max = max / _consumers.size();
		  }
		  if (max == 0)
		  {
			  max = 1;
		  }
	  
		  //Shuffle so that requests don't always start with the same broker.
		  Collections.shuffle(_consumers);
		  
		  // The consumer list was shuffled just before this, so each request starts with a
		  // different broker and no single broker is always asked first.
		  Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
		  while (consumerIter.hasNext())
		  {
			  WmMessageConsumerImpl oneConsumer = consumerIter.next();
			  try
			  {
				  oneConsumer.requestEvents(max, synchronous);
				  success = true;
		  	  
				  //Come out of the loop if message has come in, Rather then sending request to next 
				  //broker, even if broker is up and running. 
				  if (synchronous && _messageQueue.size() != 0)
				  {
					  // In a synchronous request, once any broker has put a message into the
					  // shared queue, the remaining brokers are not asked at all in this round.
					  break;         
				  }
		  	  
			  } 
			  catch (JMSException ex) 
			  {
				  if (_logApi)
					  Log.logApi("---> ClusterMessageConsumer.requestEvents():  Exception:"+ex.getMessage()+" Error Code:"+ex.getErrorCode());
		  			
				  // Only these error codes mark the broker inactive in the connection status.
				  // Other errors are just remembered.
				  if ("4008".equals(ex.getErrorCode()) || "4011".equals(ex.getErrorCode()) || "4001".equals(ex.getErrorCode())  )  
				  {
					  _clusterConn.getConnectionStatus().setBrokerInActive(((WmSessionImpl)oneConsumer.getSession()).getBrokerName(),true);
				  }
				  jmse = ex;
		  			
			  }
		  }
    	
		  // Failure is reported only when no consumer accepted the request. One successful broker
		  // hides errors from all the others.
		  if (success == false && jmse != null)
			  throw new JMSException(JMSResources.getMessage("10", "9033"), "9033");
	  } 
	  finally 
	  {
      _lockManager.releaseObjectReadLock(this);
    }
	}
	
	/**
	 * request events synchronously or asynchronously
	 * @param brokerURLs brokers to subscribe
	 * @param max The maximum number of message to be received per request
	 * @param synchronous Whether this is a synchronous event request
	 * @exception JMSException This exception is thrown if the event request
	 *            results in a failure.
	 */
  @Deprecated
  public void requestEvents(String[] brokerURLs, int max, 
                            boolean synchronous)
    throws JMSException
  {
    try
    {
		  _lockManager.takeObjectReadLock(this);
    	
		  Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
		  while (consumerIter.hasNext())
		  {
			  WmMessageConsumerImpl oneConsumer = consumerIter.next();
			  
			  for (String brokerURL : brokerURLs)
			  {
				  // Broker consumers are matched by exact string equality of the connection's
				  // broker with each URL. Any failure marks that broker inactive regardless of
				  // error code and is not rethrown.
				  if (((WmSessionImpl)oneConsumer.getSession()).getConnection().getBroker().equals(brokerURL)) 
				  {
					  try
					  {
						  oneConsumer.requestEvents(max, synchronous);
					
					  } 
					  catch (JMSException ex) 
					  {
						  if (_logApi)
							  Log.logApi("---> ClusterMessageConsumer.requestEvents():  Exception:"+ex.getMessage()+" Error Code:"+ex.getErrorCode());
			
						  _clusterConn.getConnectionStatus().setBrokerInActive(((WmSessionImpl)oneConsumer.getSession()).getBrokerName(),true);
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

  public void cancelRequestEvents() throws JMSException
  {
	  try
	  {
		  _lockManager.takeObjectReadLock(this);
    	
		  boolean success = false;
		  JMSException jmse = null;
    	
		  Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
		  while (consumerIter.hasNext())
		  {
			  WmMessageConsumerImpl oneConsumer = consumerIter.next();
			  try
			  {
				  oneConsumer.cancelRequestEvents();
				  success = true;
			  } 
			  catch (JMSException ex)
			  {
				  jmse = ex;
			  }
		  }
    
		  // This throws only when every broker consumer failed to cancel.
		  if (success == false && jmse != null)
			  throw new JMSException(JMSResources.getMessage("10", "9034"), "9034");
	  }
	  finally
	  {
      _lockManager.releaseObjectReadLock(this);
    }
  }

  public Set<WmSessionImpl> getActiveConsumerSessions()
  {
    // This returns the live set, not a copy; changes made by the caller affect later
    // acknowledgement.
    return _activeSessions;
  }
  
  public void setActiveConsumerSessions(Set<WmSessionImpl> sessions)
  {
    _activeSessions = sessions;
  }
  
  public void addActiveConsumerSession(WmSessionImpl session)
  {
    _activeSessions.add(session);
  }
  
  public void clearActiveConsumerSessions()
  {
    _activeSessions.clear();
  }
  
  public List<WmMessageConsumerImpl> getConsumers() 
  {
	return _consumers;
  }  
    
	/**
	 * get the message listener 
	 * @exception JMSException This exception is thrown if the getMessageListener
	 *            results in a failure.
	 */
	public MessageListener getMessageListener() throws JMSException
	{

		checkState();
		// With no broker consumers this reports no listener, even after one was set.
		if(_consumers.size() == 0)
		{
			return null;
		}
		else
		{
			return _messageListener;
		}
	}
	
	
  /**
	 * set the message listener 
	 * @param listener The MessageListener that should be provided as argument to
	 *        setMessageListener method of all individual consumers that make up
	 *        this cluster message consumer.
	 * @exception JMSException This exception is thrown if the setMessageListener
	 *            results in a failure.
	 */
	@Override
	public void setMessageListener(MessageListener listener) throws JMSException
	{
		checkState();
		
		WmClusterMessageListener _clusterListener  = new WmClusterMessageListener(listener, this,(WmClusterSessionImpl)_session);
		// The listener is stored before the broker consumers are updated. A non-null value makes
		// the receive methods take the base-class path and makes checkSynchronous fail.
		_messageListener = listener;
    	
		if (_logApi)
			Log.logApi("---> ClusterMessageConsumer.setMessageListener(): listener=" +
			          (listener != null ? listener.getClass().getName() : "null"));

		if (listener == null)
		{
			Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
			while (consumerIter.hasNext())
			{
				WmMessageConsumerImpl oneConsumer = consumerIter.next();
				oneConsumer.setMessageListener(null);
			}
				
		}
		else
		{
			Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
			while (consumerIter.hasNext())
			{
				WmMessageConsumerImpl oneConsumer = consumerIter.next();
				// Each broker consumer gets the cluster wrapper, not the application listener, and
				// delivers through the session's queue.
				oneConsumer.setMessageListener(_clusterListener,false,_session.get_messageQueue());
			}
			
      _session.setMessageListener(this,_clusterListener);
		}
		
		if (_logApi)
			Log.logApi("<--- ClusterMessageConsumer.setMessageListener()");
	}
	
	@Override
  public void setMessageListener(MessageListener listener,
	                               boolean setonSession,
	                               WmSessionQueue queue) 
	{
	  Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
	  while (consumerIter.hasNext())
	  {
	    WmMessageConsumerImpl oneConsumer = consumerIter.next();
	    // The setonSession argument is not used; each broker consumer is always told not to
	    // register on its session.
	    oneConsumer.setMessageListener(listener,false,queue);
	  }
  }

	
	/**
	 *  close this consumer
	 * @exception JMSException This exception is thrown if the closing the
	 * consumer results in a failure.
	 */	 
	public void close() throws JMSException
	{

	  try
    {
      // Close takes the write lock, so it waits for any read-locked operation in progress and
      // blocks new ones.
      _lockManager.takeObjectWriteLock(this,1);
      
      if (_logApi)
  			Log.logApi("---> ClusterMessageConsumer.close()");

      
      // The shared queue is closed before the broker consumers, so no further messages are handed
      // out while they shut down.
      _messageQueue.close();
      
      // stop the auto-acknowledger
      stopAutoAcknowledger();
      
      
  	  Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();  		 
  		JMSException jmse = null;
  		
  	    // Every broker consumer is closed even if some fail. Only the last failure is rethrown,
  	    // wrapped as a JMSException if needed, after the consumer is marked closed and removed
  	    // from its session.
  	    while(consumerIter.hasNext()) {
  	    	try {
  				WmMessageConsumerImpl oneConsumer = consumerIter.next();
  				oneConsumer.close();
  	    	}
  	    	catch(Exception e)
  	    	{
  	    		if (e instanceof JMSException)
  	    			jmse = (JMSException) e;
  	    		else
  	    			jmse = new JMSException (e.getMessage());
  	    		Log.log(Log.Level.ERROR, e.getMessage());
  	    	}
  	    }
  	    
  		_closed = true;
  		_session.removeMessageConsumer(this);
  		if (_logApi)
  			Log.logApi("<--- ClusterMessageConsumer.close()");

  		if (jmse != null)
  			throw jmse;
    }
	  finally
	  {
	    _lockManager.releaseObjectWriteLock(this,1);
	  }

	}

	/**
	 * clear all messages from the consumer's internal queue.
	 * @exception JMSException This exception is thrown if clearing the
	 * consumer results in a failure.
	 */
  public void clear() throws JMSException
	{
    try
    {
      _lockManager.takeObjectReadLock(this);
      
      checkState();
      
      if (_logApi)
        Log.logApi("---> ClusterMessageConsumer.clear()");

    
      _messageQueue.clear();
      
      Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();       
      while(consumerIter.hasNext()) 
      {
        WmMessageConsumerImpl oneConsumer = consumerIter.next();
        oneConsumer.clear();
      }
      
      if (_logApi)
        Log.logApi("<--- ClusterMessageConsumer.clear()");
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
	}
  
  /**
   * Return the number of messages that are pending for this consumer.
   */
  public long available() throws JMSException
  {
    long totalNo = 0;
    
    try
    {
      _lockManager.takeObjectReadLock(this);
      checkState();
 
      Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
       
      while(consumerIter.hasNext()) {
        WmMessageConsumerImpl oneConsumer =
                       consumerIter.next();
            // The total counts messages still on each broker plus those already fetched into the
            // shared queue.
            totalNo += oneConsumer.availableOnServer();   
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    
    return totalNo + _messageQueue.size(); 
  }
  
	/**
	 * string representation for this consumer
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName());
		buf.append('[');
		Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
		while(consumerIter.hasNext())
		{
			WmMessageConsumerImpl oneConsumer = consumerIter.next();
			// Broker consumer strings are joined with no separator.
			buf.append(oneConsumer.toString());
		}
		buf.append(']');
		return buf.toString();
	}
	
	@Override
	public void acknowledge() throws JMSException
	{
		
    	
		try
		{
			_lockManager.takeObjectReadLock(this);
            checkState();
    		Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
    	
    		while(consumerIter.hasNext())
    		{
    			WmMessageConsumerImpl oneConsumer = consumerIter.next();
    			oneConsumer.acknowledge();
    		}
		}
		finally
		{
			_lockManager.releaseObjectReadLock(this);
		}
	}

  @Override
  public void commit(WmMessageImpl message) throws JMSException
  {
    try
    {
      _lockManager.takeObjectReadLock(this);
      // find the consumer that delivered this message
      WmMessageConsumerImpl actualConsumer = message.getConsumer();
      actualConsumer.commit(message);
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
    
  }
  
  @Override
  public void startLocalTransaction() throws JMSException
  {
	  try
	  {
		  _lockManager.takeObjectReadLock(this);
		  JMSException caughtException = null;
		  boolean success = false;
		  Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();

		  while(consumerIter.hasNext()) 
          {
			  WmMessageConsumerImpl oneConsumer = consumerIter.next();
			  try
			  {
				  oneConsumer.startLocalTransaction();
				  success = true;
			  }
              catch (JMSException e)
              {
				  caughtException = e;
				  // These error codes are tolerated so the transaction can start on the remaining
				  // brokers. Any other error is rethrown at once, and consumers already started
				  // stay started.
				  if ("4001".equals(e.getErrorCode()) || "4008".equals(e.getErrorCode()) || "4043".equals(e.getErrorCode()))
				  {
					  // Do nothing here for these error codes and continue with the other consumers
				  }
				  else
				  {
					  throw e;
				  }
			  }
		  }
                    
                  
		  // This is reached only when every consumer failed with a tolerated code, and it rethrows
		  // the last such error.
		  if (!success) throw caughtException;
	  }
	  finally
	  {
		  _lockManager.releaseObjectReadLock(this);
	  }
  }
  
  /**
   * start a local transaction
   * @param brokerURLs brokers to subscribe
   * @exception JMSException  
   */
  public void startLocalTransaction(String[] brokerURLs) throws JMSException
  	{
	  
    try
    {
      _lockManager.takeObjectReadLock(this);

    		Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
    
    		while(consumerIter.hasNext())
    		{
    			WmMessageConsumerImpl oneConsumer = consumerIter.next();
                try
                {
                  // A null list means all brokers. Otherwise a consumer is started only if its
                  // broker matches one of the URLs, and at most once. This variant reports nothing
                  // when no broker matched.
                  if (brokerURLs != null)
      			  {
                    for (String brokerURL : brokerURLs)
      				{
      					if (((WmSessionImpl)oneConsumer.getSession()).getConnection().getBroker().equals(brokerURL)) 
      					{	
                        	oneConsumer.startLocalTransaction();
                        	break;
    			  		}
             		}
                

      			}else
      			{
      				oneConsumer.startLocalTransaction();
      			}
                  
                } catch (JMSException e) {
                           if ("4001".equals(e.getErrorCode()) || "4008".equals(e.getErrorCode()) || "4043".equals(e.getErrorCode())) 
                                 {
                                   // Do nothing here for these error codes and continue with the other consumers
                                 }
                                 else
                                 {
                                   throw e;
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
   * set transaction ID
   * @param transactionID The transaction ID
   * @exception JMSException 
   */
  public void setTransactionID(long transactionID)
      throws JMSException
  {
    try
    {
      _lockManager.takeObjectReadLock(this);

      Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();

      while(consumerIter.hasNext())
      {
        WmMessageConsumerImpl oneConsumer = consumerIter.next();
        try
        {
          // A failure on one broker is printed and skipped; the transaction ID is still set on the
          // others.
          oneConsumer.setTransactionID(transactionID);
        }
        catch (JMSException e)
        {
          // ignore this exception and continue
          e.printStackTrace();
        }
      }
    }
    finally
    {
      _lockManager.releaseObjectReadLock(this);
    }
  }

  /**
   * check the state of the consumer to see if it has been closed
   * @exception IllegalStateException This exception is thrown if the
   * consumer has already been closed
   */
  @Override
	protected void checkState() throws JMSException
	{
		// Closure is judged only by this flag, which is set in close.
		if (_closed)
		{
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1211"));
		}
	}
  	

  
  /**
   * check to see if the consumer is already asynchronous
   * @exception IllegalStateException This exception is thrown if a
   * message listener is set on the consumer.
   */
  @Override
	protected void checkSynchronous() throws JMSException
	{
		if (_messageListener != null)
		{
			throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1212"));
		}
	}
  
  
  public Set<WmSessionImpl> getTransactedSessions()
  {
    
    
    List<WmSessionImpl> sessions = ((WmClusterSessionImpl) _session).getSubSessions();
    Set<WmSessionImpl> activeSessions = new HashSet<WmSessionImpl>();
    for (WmSessionImpl oneSession : sessions)
    {
      // This scans every consumer on each sub-session, not only the ones owned by this cluster
      // consumer.
      Vector<WmMessageConsumer> consumers = oneSession.getMessageConsumers();
      Iterator<WmMessageConsumer> consumer = consumers.iterator();
      while(consumer.hasNext()) 
      {
        WmMessageConsumerImpl cons = (WmMessageConsumerImpl) consumer.next();
	      if (cons.getTransactionAckCount())
	        activeSessions.add((WmSessionImpl)cons.getSession());        
      }
    }
    
    return activeSessions;
    
  }
  
  /**
   * Set the queue on this consumer and on each individual consumer.
   **/
  @Override
  public void setMessageQueue(WmConsumerQueue queue)
  {
    // The new queue is passed on to every broker consumer, so they keep sharing a single queue
    // with this consumer.
    _messageQueue = queue;
    
    Iterator<WmMessageConsumerImpl>  consumerIter = _consumers.iterator();
    while(consumerIter.hasNext()) 
    {
      WmMessageConsumerImpl oneConsumer = consumerIter.next();
      oneConsumer.setMessageQueue(queue);  
    }
  }


	public void logClusterConsumers()
	{
		Log.info("---> Cluster Message Consumers  ");

		StringBuffer consumerBrokersStr = new StringBuffer();
		Iterator<WmMessageConsumerImpl> consumerIter = _consumers.iterator();
		while(consumerIter.hasNext())
		{
			WmMessageConsumerImpl oneConsumer = consumerIter.next();
			try {
				consumerBrokersStr.append(((WmSessionImpl)oneConsumer.getSession()).getBrokerName());
			} catch (JMSException e) {
				e.printStackTrace();
			}
			// The separator follows every entry, including the last one.
			consumerBrokersStr.append(" , ");
		}
		Log.info(" :  "+consumerBrokersStr.toString());

	}

}
