package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmConsumerQueue;
import com.talrero.jms.impl.WmMessageConsumerImpl;
import com.talrero.jms.impl.WmMessageImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WmClusterConsumerQueueImpl extends WmClusterSessionQueueImpl implements WmConsumerQueue  {
	// Time out for MessageConsumer::receive(time)
	private long                  _timeOut;
	
	/**
	 * Constructor
	 */
	public WmClusterConsumerQueueImpl()
	{
	}

	/**
	 * Constructor
	 * @param queue Message queue
	 * @param readWriteLock Read-write-lock object to synchronize internal variables
	 */
	public WmClusterConsumerQueueImpl(
		LinkedBlockingQueue<WmMessageImpl> queue,
		ReentrantReadWriteLock readWriteLock)
	{
		super(queue, readWriteLock);
	}

	/**
	 * Retrieves the next message. The method will wait until a message is
	 * available, or returns null if the queue has been closed.
	 * @return message object (or null)
	 */
	public WmMessageImpl removeWait()
	{
		// Zero means wait with no time limit.
		return removeWait(0);
	}

	/**
	 * Clear the queue of any messages for the specified consumer.
	 * @param consumer the consumer whose messages are removed
	 */
	public void clearMessages(WmMessageConsumerImpl consumer)
	{
		// The write lock is held from the drain to the re-add, so no reader sees the queue partly
		// emptied. Other consumers' messages keep their order, and this consumer's messages are
		// dropped.
		_readWriteLock.writeLock().lock();
		try
		{
			List<WmMessageImpl> tempList = new ArrayList<WmMessageImpl>(_queue.size());
			_queue.drainTo(tempList);
			WmMessageImpl msg = null;
			while (!tempList.isEmpty())
			{
				msg = tempList.remove(0);
				if(msg.getConsumer() != consumer)
					_queue.add(msg);
			}
		}
		finally
		{
			_readWriteLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the messages of the specified consumer from the queue and returns them.
	 * @param consumer the consumer whose messages are removed
	 * @return the removed messages
	 */
	public List<WmMessageImpl> removeConsumerQueueMessages(WmMessageConsumerImpl consumer){
		_readWriteLock.writeLock().lock();
		try
		{
			List<WmMessageImpl> tempList = new ArrayList<WmMessageImpl>(_queue.size());
			List<WmMessageImpl> consumerList = new ArrayList<WmMessageImpl>();
			_queue.drainTo(tempList);
			WmMessageImpl msg = null;
			
			while (!tempList.isEmpty())
			{
				msg = tempList.remove(0);
				// Matches consumers by identity.
				if(msg.getConsumer() == consumer){					
					consumerList.add(msg);
				} else {
					_queue.add(msg);
				}
			}
			
			return consumerList;
		}
		finally
		{
			_readWriteLock.writeLock().unlock();
		}
		
	}

	/**
	 * Waits until the queue has one or more messages available.
	 * @param timeout wait timeout (0 means forever)
	 * @return true if the queue contains a message, false if timeout
	 */
	public synchronized boolean waitForMessages(long timeout)
	{
		try
		{
			long startMillis = 0;
			long timeRemaining = timeout;
			
			int i = 1;
			while (true) 
			{
				// Breaks when closed, or when messages are queued and the session is running (&&
				// binds before ||).
				if (_closed || !_queue.isEmpty() && !_stopped) 
				{
					break;
				}
				if (timeout == 0)
				{
					if(_queue.isEmpty()){
						// The wait cycles through 200, 400, 600, 800 and 1000 ms, then starts
						// again at 200.
						i = ( i%10 ) + 1;
						wait(100*i);
						i++;
					} else {
						break;
					}
				}
				else 
				{
					if (timeRemaining <= 0) 
					{
						break;
					}
					startMillis = System.currentTimeMillis();
					if(!_queue.isEmpty() ){
						break;
					}
					// Waits at most the time remaining; timeRemaining is reduced afterwards by
					// the time actually spent.
					wait(timeRemaining);	
					timeRemaining -= System.currentTimeMillis() - startMillis;
				}
			}
		}
		catch (InterruptedException e)
		{
		}
		// A stopped queue reports false even when messages are waiting.
		if (_stopped ||  _closed) 
		{
			return false;
		}
		return !_queue.isEmpty();
	}

	/**
	 * Retrieves the next message. The method will wait for the specified
	 * number of milliseconds for a message to be available, or
	 * returns null if the timeout expires.
	 * @param timeout wait timeout (0 means forever)
	 * @return a message object (or null)
	 */
	public WmMessageImpl removeWait(long timeout)
	{
		WmMessageImpl message = null;
		if (_closed) 
		{
			return null;
		}
		long startMillis = System.currentTimeMillis();
		long timeRemaining = timeout;
		
		int i = 1;
		while(true) 
		{
			if (_closed || !_queue.isEmpty() && !_stopped) 
			{
				break;
			}
			if (timeout == 0) 
			{						
				try 
				{
					if (_stopped)
					{	i = (i % 10) + 1;					
						synchronized (this) {
							wait(100*i);
						}					
						i++;
						continue;
					}					
					// Polling in 500 ms slices means stop and close are rechecked at least twice a
					// second.
					message = _queue.poll(500, TimeUnit.MILLISECONDS);
					if(message != null){
						return message;
					}
				}
				catch (InterruptedException e) 
				{
				}
			}
			else if (timeRemaining <= 0) 
			{
				break;
			}
			else 
			{	
				try 
				{
					if (_stopped)
					{							
						synchronized (this) 
						{
							wait(timeRemaining);
						}	
						// Remaining time is measured from the start of the call, not from the last
						// wait.
						timeRemaining = timeout -(System.currentTimeMillis() - startMillis);
					}
					else
					{
						message = _queue.poll(timeRemaining, TimeUnit.MILLISECONDS);						
						if(message == null){
							break;
						}
						return message;
					}		
				}
				catch (InterruptedException e) 
				{
				}
			}
		}
		// A final poll happens only while the queue is running and open.
		if(!_stopped && !_closed && !_queue.isEmpty())
		{
			message =  _queue.poll();
		}
		else
		{
			message = null;	
		}
		return message;
	}

	/**
	 * Indicates that the session has been started.
	 */
	public void start()
	{
		// Cleared before notifyAll so woken waiters see the session as started.
		_stopped = false;
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	/**
	 * Indicates that the session has been stopped.
	 */
	public void stop()
	{
		// Sends no notify; waiters notice on their next timed check.
		_stopped = true;
	}

	/**
	 * Set the Time Out
	 * @param time the time out to use for receive if time out is not explicitly specified
	 */
	public void setTimeOut(long time) {
		_timeOut = time;		
	}
	

}
