/*
 * Consumes from every sub-session of a cluster session by creating one child cluster consumer per
 * sub-session, and all children deliver into one shared blocking queue. A fair read/write lock
 * guards that queue, and a WmClusterConsumerQueueImpl worker is started on it. Construction copies
 * the settings first, then builds and starts the queue, then creates the children, because
 * createConsumer reads those fields and hands each child the queue. Acknowledgements go to every
 * child. Local transactions go one level further down, to each child's own consumers, and can be
 * limited to chosen broker URLs.
 */
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmSession;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterConsumerQueueImpl;
import com.talrero.jms.loadbalance.connection.WmClusterMessageConsumerImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionImpl;
import com.talrero.jms.log.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

public class WmCompositeMessageConsumerImpl extends WmClusterMessageConsumerImpl {

	protected WmCompositeMessageConsumerImpl(WmSessionImpl session, WmDestinationImpl destination, String selector, boolean noLocal) throws JMSException {
		// A null durable name makes createConsumer build plain consumers rather than durable
		// subscribers.
		this(session, destination, null, selector, noLocal);
	}
	
	protected WmCompositeMessageConsumerImpl(WmSessionImpl session, WmDestinationImpl destination,String durableName,String selector,boolean noLocal) throws JMSException {
		super(session);
		
		// These must be set before the loop below, since createConsumer reads the destination,
		// durable name, selector and noLocal flag.
		_session = session;
		_destination = destination;
		_durableName = durableName;
		_selector = selector;
		_noLocal = noLocal;
		
		_activeSessions = new HashSet<>();
		sharedQueue = new LinkedBlockingQueue<>();
		sharedReadWriteLock = new ReentrantReadWriteLock(true);
		// The queue must exist and be started before any child is created, because each child is
		// attached to it through setMessageQueue.
		_messageQueue = new WmClusterConsumerQueueImpl(sharedQueue, sharedReadWriteLock);
		_messageQueue.start();		
		setMaxReceive(WmJMSConfig.getMaxReceive());	
		
		// The session must be a WmClusterSessionImpl; any other type fails this cast with a
		// ClassCastException.
		List<WmSessionImpl> sessions = ((WmClusterSessionImpl)_session).getSubSessions();
		_consumers = new ArrayList<WmMessageConsumerImpl>();
		for (WmSessionImpl oneSession: sessions){
			try {
		       createConsumer(oneSession);
			}
			catch(JMSException e){
				// If creating one child fails, every child created so far is closed. Close errors
				// are swallowed so they cannot hide the original exception, which is then
				// rethrown.
				for (WmMessageConsumerImpl consumerToBeClosed:_consumers )
				{
					if (consumerToBeClosed != null)
					{
						try{
							consumerToBeClosed.close();
						} catch (Exception e1){
							
						}
					}
				}
		    	throw e;
			}
	    }	
		
		_logApi = Log.isApiLoggable();
		

	}
	
    @Override
    public MessageConsumer createConsumer(WmSessionImpl oneSession) throws JMSException{
      WmClusterMessageConsumerImpl consumer = null;
      // A durable name selects createDurableSubscriber, which requires the destination to be a
      // WmTopic; otherwise a plain consumer is created.
      if (_durableName == null)
      {
         consumer = (WmClusterMessageConsumerImpl)oneSession.createConsumer(_destination, _selector, _noLocal);
		 // The child is attached to the shared queue and recorded in _consumers, so acknowledge
		 // and transaction calls reach it.
		 consumer.setMessageQueue(_messageQueue);
		 _consumers.add(consumer);
      }
      else
      {
    	 consumer = (WmClusterMessageConsumerImpl) oneSession.createDurableSubscriber((WmTopic)_destination, _durableName, _selector, _noLocal);
    	 consumer.setMessageQueue(_messageQueue);
    	 _consumers.add(consumer);   	 
      }
      
      return consumer;
    }

	/**
	 * Adds a consumer for a session that joins after construction, and gives it the listener
	 * currently held by this consumer.
	 */
	public void addConsumer(WmSession clusterSession ) throws JMSException{
		MessageConsumer consumer = createConsumer((WmSessionImpl)clusterSession);
		consumer.setMessageListener(_messageListener);
	}

	@Override
	public void messageAcknowledge(WmMessageImpl message,boolean isUUIDPresent) throws JMSException {
      // After checkState, the acknowledgement is forwarded to each child. A child's JMSException
      // is only logged at debug level, so one failing child does not stop the rest and no
      // exception reaches the caller.
      checkState();
      for(WmMessageConsumerImpl oneConsumer : _consumers) {
          try{
        	  ((WmClusterMessageConsumerImpl)oneConsumer).messageAcknowledge(message,isUUIDPresent);
          }catch(JMSException jmse){
        	  Log.debug("Could not acknowledge to cluster consumer",jmse.getLocalizedMessage());
          }
      }
	}

	@Override
	public void startLocalTransaction(String[] brokerURLs) throws JMSException {
		
		try{
			// The object read lock is held across the whole two-level walk and is released in
			// finally, even when an error is rethrown.
			_lockManager.takeObjectReadLock(this);
		
			for(WmMessageConsumerImpl oneClusterConsumer : _consumers) {
				List<WmMessageConsumerImpl> childConsumers = ((WmClusterMessageConsumerImpl)oneClusterConsumer).getConsumers();
				Iterator<WmMessageConsumerImpl> consumerIter = childConsumers.iterator();
				while(consumerIter.hasNext()) {
					WmMessageConsumerImpl oneConsumer = consumerIter.next();
					try {
						if (brokerURLs!=null){
							//brokerURLs have been specified. Find if this child consumer is 
							//from one of the specified brokers
							for (String brokerURL:brokerURLs){
								// A child's broker is compared with each given URL, and the loop
								// breaks on the first match. For example, with URLs {b1, b2}, a
								// child on b2 is started once and a child on b3 is skipped.
								if (((WmSessionImpl)oneConsumer.getSession()).getConnection().getBroker().equals(brokerURL)){
									oneConsumer.startLocalTransaction();
									break;
								}
							}
						} else {
							//brokerURLs is null. Start the transaction
							oneConsumer.startLocalTransaction();
						}
					}
					catch(JMSException e)
					{
						// Error codes 4001, 4008 and 4043 are ignored; any other error is rethrown.
						if (!("4001".equals(e.getErrorCode())||"4008".equals(e.getErrorCode())||"4043".equals(e.getErrorCode()))){
				    	    // Rethrowing stops the walk, so children already started stay in their
				    	    // transaction and later ones are not started.
				    	    throw(e);
						}
					}
				}
			}
		} finally{
			_lockManager.releaseObjectReadLock(this);
		}
	}
}
