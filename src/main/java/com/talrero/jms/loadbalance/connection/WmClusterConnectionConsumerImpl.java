/*
 * Pulls messages from a cluster message consumer in batches and hands each batch to one server
 * session from the pool. dispatch() fills _messages with up to _maxMessages non-blocking receives,
 * does one blocking receive when that got nothing, then queues the messages on the session and
 * starts it. In transacted mode, before each receive it starts a local transaction over the broker
 * that delivered the last message plus any brokers queued by addBroker. The pending broker list
 * and the first-time flag are shared between dispatch and the broker status callbacks, and the
 * object's monitor guards them.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmConnectionConsumerImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmConnectionStatusListener;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmSessionImpl;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/**
 * WmConnectionConsumer implementation.
 */
public class WmClusterConnectionConsumerImpl extends WmConnectionConsumerImpl implements WmConnectionStatusListener
{
    /**
     * Last result of a receive, or null after an empty one; its consumer's session broker is the
     * broker kept in the next local transaction.
     */
    private Message lastMessage = null;
    
    /**
     * Brokers reported by addBroker and not yet handed to the consumer, without duplicates;
     * guarded by this and drained by dispatch or makeAddedBrokersConsistentWithCluster.
     */
    private List<String> _newlyAddedBrokers = new ArrayList<String>();
    /**
     * Lets the first transacted pass start a local transaction even though lastMessage is still
     * null.
     */
    private boolean _firstTime = true;
        

	// CONSTRUCTOR
	protected WmClusterConnectionConsumerImpl(WmConnectionImpl connection, 
									   Destination destination, 
									   String messageSelector, 
									   ServerSessionPool sessionPool, 
									   int maxMessages) 
		throws JMSException
	{
		// Non-durable form: the subscription name is null.
		this(connection, destination, null, messageSelector, sessionPool, maxMessages);
	}

	// CONSTRUCTOR for durable subscriptions
	protected WmClusterConnectionConsumerImpl(WmConnectionImpl connection, 
									   Destination destination, 
									   String subscriptionName,
									   String messageSelector, 
									   ServerSessionPool sessionPool, 
									   int maxMessages) 
		throws JMSException
	{
		super(connection, destination, subscriptionName, messageSelector, sessionPool, maxMessages);
		// From here the connection status calls addBroker and removeBroker on this consumer.
		connection.getConnectionStatus().registerListener(this);
	}

	/**
	 * Returns true after any completed pass, even one that delivered nothing; returns false on any
	 * exception.
	 */
	public boolean dispatch()
	{
		try
		{
			_messages.clear();
			WmSessionImpl lastMessageSession = null;		
			String brokerURL = null;
			String[] brokerURLsArr = null;
			ArrayList <String> brokerURLs = null;			
			do 
			{	
				if (_isTransacted){
					brokerURLs = null;
					// Broker of the previous message, read from its consumer's session connection;
					// null when the previous receive returned nothing.
					lastMessageSession =  lastMessage==null?null:(WmSessionImpl)((WmMessageImpl) lastMessage).getConsumer().getSession();				
					brokerURL = lastMessageSession==null?null:((WmConnectionImpl)lastMessageSession.getConnection()).getBroker();
					if(brokerURL!=null){
						brokerURLs =  new ArrayList<String>();
						brokerURLs.add(brokerURL);
					}
					 //Add the newly added brokers which are to be added to a the active brokerURLs.
					synchronized (this) {
						if(!_newlyAddedBrokers.isEmpty()){
							if(brokerURLs == null){
								brokerURLs = new ArrayList<String>();
							}
							brokerURLs.addAll(_newlyAddedBrokers);
							_newlyAddedBrokers.clear();
						}						
						// An empty list becomes a null array, so with no last message and no
						// pending brokers the transaction gets null.
						brokerURLsArr = (brokerURLs == null || brokerURLs.size() == 0)? null : brokerURLs.toArray(new String[brokerURLs.size()]);
						// A transaction is started on the first pass and after each receive that
						// returned a message; after an empty receive the open transaction is kept.
						if(_firstTime || lastMessage != null){
							_firstTime = false;
							((WmClusterMessageConsumerImpl)_consumer).startLocalTransaction(brokerURLsArr);	
						}						
					}
				}
				Message msg = _consumer.receiveNoWait(); 
				// Set before the null check, so an empty receive also clears the broker used for
				// the next transaction.
				lastMessage = msg;
				if (msg == null) {
					break;
				}
				_messages.add(msg);
			}
			while (_messages.size() < _maxMessages);
			// Blocks until one message arrives; a null result leaves the batch empty and no server
			// session is taken.
			if (_messages.size() == 0) 
			{
				Message msg = _consumer.receive();
				lastMessage = msg;				
				if(msg!=null){
					_messages.add(msg);
				}
			}
			int size = _messages.size();
			if (size > 0) 
			{
				boolean disableTransactions = false;
				// Every message of the batch goes to this one server session.
				ServerSession serversession = _sessionPool.getServerSession();
				Session session = serversession.getSession();				
				WmMessageImpl msg;
				for (int i = 0; i < size; i++) 
				{
					msg = (WmMessageImpl) _messages.get(i);
					((WmClusterSessionImpl) session).addMessageToQueue(msg);
					if (_isTransacted) 
					{
						msg.getConsumer().setTransactionTimeout(msg.getTransactionID(), 0);	
						// A non-transacted server session gets each message committed here, and
						// after the loop this consumer leaves transacted mode for all later
						// passes.
						if (!session.getTransacted()) 
						{						
							_consumer.commit(msg);
							disableTransactions = true;
						}
					}
				}	
				if (disableTransactions) 
				{
					_isTransacted = false;
					// Resets the consumer's transaction ID once transacted mode is switched off.
					_consumer.setTransactionID(0L);
				}
				// Started only after the whole batch is queued on its session.
				serversession.start();
			}
			
			
			return true;
			
		} 
		catch (javax.jms.IllegalStateException ex)
		{
			// Returns false without calling the exception listener; other exceptions reach the
			// listener unless the consumer is closed.
			return false;
		} 
		catch (Exception ex) 
		{
			if (!_closed)
			{
				_connection.invokeExceptionListener(ex);
			}
			return false;
		}
	}
    
    /**
     * Returns a description of this connection consumer.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append('[');
        buf.append("destination=");
        buf.append(_destination);
        buf.append(" messageSelector=");
        buf.append(_messageSelector);
		buf.append(" subscriptionName=");
		buf.append(_subscriptionName);
        buf.append(" maxMessages=");
        buf.append(_maxMessages);
        buf.append(']');
        return buf.toString();
    }
    
	/**
	 * Queues the broker once, then tries to hand all pending brokers over at once; if that fails
	 * they stay queued for the next dispatch pass.
	 */
	public void addBroker(String brokerString) {
		synchronized (this) {
			if (!_newlyAddedBrokers.contains(brokerString)) {
				_newlyAddedBrokers.add(brokerString);
			}
		}
		makeAddedBrokersConsistentWithCluster();
	}

	/**
	 * Drops only a broker still pending; brokers already handed over are not affected here.
	 */
	public void removeBroker(String brokerString) {
		synchronized (this) {
			if (_newlyAddedBrokers.contains(brokerString)) {
				_newlyAddedBrokers.remove(brokerString);
			}
		}
	}
    
    /**
     * Hands the pending brokers to the consumer while holding the monitor, and clears them once
     * handed over. A JMSException goes to the exception listener, and the brokers stay pending.
     */
    private void makeAddedBrokersConsistentWithCluster() {
        ArrayList <String> brokerURLs = null;	
		String[] brokerURLsArr = null;
		//Add the newly added brokers which are to be added to a the active brokerURLs.
		synchronized (this) {
			if(!_newlyAddedBrokers.isEmpty()){
				if(brokerURLs == null){
					brokerURLs = new ArrayList<String>();
				}
				brokerURLs.addAll(_newlyAddedBrokers);			
				try {
					// brokerURLs is non-empty at this point, so the array is never null; pending
					// [a, b] gives {"a", "b"}.
					brokerURLsArr = (brokerURLs == null || brokerURLs.size() == 0)? null : brokerURLs.toArray(new String[brokerURLs.size()]);
					// A transaction is started only in transacted mode with a message outstanding;
					// requestEvents below then runs for the new brokers with the consumer's max
					// receive.
					if(_isTransacted && lastMessage != null ){									
						((WmClusterMessageConsumerImpl)_consumer).startLocalTransaction(brokerURLsArr);	
					}
					((WmClusterMessageConsumerImpl)_consumer).requestEvents(brokerURLsArr, _consumer.getMaxReceive(), false);
					// Cleared only after both consumer calls succeed.
					_newlyAddedBrokers.clear();
				} catch (JMSException e) {
					if (!_closed)
					{
						_connection.invokeExceptionListener(e);
					}
				}
			}						
		}
	}
}
