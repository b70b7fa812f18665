package com.talrero.jms.impl;

import java.util.LinkedList;

/**
 * LinkedList based implementation of WmSessionQueue.
 */
class WmSessionQueueImpl
    implements WmSessionQueue
{
    //--------------------------------------------------------------------------
    // Protected Data:
    protected LinkedList<WmMessageImpl> _queue;
    protected boolean _stopped;
    protected boolean _closed;
    protected boolean _interrupt;

    //--------------------------------------------------------------------------
    // Public Interface:
    /**
     *  Constructs a <CODE>WmSessionQueue</CODE>.
     */
    public WmSessionQueueImpl()
    {
	_queue = new LinkedList<WmMessageImpl>();
	_stopped = true;
	_closed = false;
    }

    /**
     *  Returns whether the queue has been stopped or not.
     *
     *  @return true if the queue has been stopped, false otherwise.
     */
    public boolean isStopped()
    {
	return _stopped;
    }

    /**
     *  Returns whether the queue has been closed or not.
     *
     *  @return true if the queue has been closed, false otherwise.
     */
    public boolean isClosed()
    {
	return _closed;
    }

    /**
     *  Returns whether the queue is currently empty or not.
     *
     *  @return true if the queue is empty, false otherwise.
     */
    public boolean isEmpty()
    {
	return _queue.isEmpty();
    }

    /**
     *  Returns the current size of the queue.
     *
     *  @return the size of the queue.
     */
    public int size()
    {
	return _queue.size();
    }

    /**
     *  Adds a message onto the queue.
     *
     *  @param      message    The message to be queued.
     */
    public synchronized void add(WmMessageImpl message)
    {
	_queue.add(message);
    }

    /**
     *  Adds a message onto the front of the queue.
     *
     *  @param      message    The message to be queued.
     */
    public synchronized void addFirst(WmMessageImpl message)
    {
	if (message != null) {
	    _queue.addFirst(message);
	}
    }

    /**
     *  Adds a message onto the queue and notifies anyone who is
     *  waiting for a message.
     *
     *  @param      message    The message to be queued.
     */
    public synchronized void addNotify(WmMessageImpl message)
    {
	add(message);
	notifyAll();
    }

    /**
     *  Removes a message from the queue. If there are no messages
     *  on the queue, <CODE>null</CODE> is returned.
     *
     *  @return The message removed from the queue.
     */
    public synchronized WmMessageImpl remove()
    {
	Object obj = null;
	if (!_queue.isEmpty()) {
	    obj = _queue.removeFirst();
	}
	return (WmMessageImpl)obj;
    }

    /**
     *  Removes a message from the queue, blocking the calling thread
     *  if there is currently no messages waiting.
     *
     *  @return The message removed from the queue.
     */
    public synchronized WmMessageImpl removeWait()
    {
	while (_queue.isEmpty() || _stopped) {
	    if (_closed)
		return null;
	    if (_stopped)
		notifyAll();
	    if (_interrupt) {
		_interrupt = false;
		return null;
	    }
	    try {
		wait();
	    }
	    catch (InterruptedException exc) {}
	}
	return remove();
    }

    /**
     *  Interrupts anyone who is currently waiting for a message.
     */
    public synchronized void interrupt()
    {
	_interrupt = true;
	notifyAll();
    }

    /**
     *  Starts the queue for message delivery.
     */
    public synchronized void start()
    {
	_stopped = false;
	notifyAll();
    }

    /**
     *  Stops message delivery through the queue.
     */
    public synchronized void stop(boolean wait)
    {
	_stopped = true;
	notifyAll();
    }

    /**
     *  Clears all messages in the queue.
     */
    public synchronized void clear()
    {
	_queue.clear();
    }

    /**
     *  Closes the queue. This is needed to wake up any blocking
     *  threads waiting to consume messages off the queue.
     */
    public synchronized void close()
    {
	_closed = true;
	_stopped = false;
	notifyAll();
    }

    /**
     * Converts the queue into an Object[] such that it is consistent with
     * the <CODE>LinkedList</CODE> interface for this internal collection.
     *
     * @param      array Array to be filled
     * @return     Object[] representation of queue
     */
    public synchronized Object[] toArray(Object[] array)
    {
	return _queue.toArray(array);
    }

    /**
     * Converts the queue into an Object[] such that it is consistent with
     * the <CODE>LinkedList</CODE> interface for this internal collection.
     *
     * @return     Object[] representation of queue
     */
    public synchronized Object[] toArray()
    {
	return _queue.toArray();
    }
}
