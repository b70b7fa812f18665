package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmSessionQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Message queue of a cluster session.
 */
public class WmClusterSessionQueueImpl implements WmSessionQueue
{

    /** JMS message queue */
    protected LinkedBlockingQueue<WmMessageImpl> _queue;

    /** Session is stopped */
    protected boolean _stopped;
    /** Session is closed */
    protected boolean _closed;

    /** removeWait() was interrupted */
    protected boolean _interrupt;
    /**
     * Set by removeWait() once it has seen the stop. stop(true) waits on this flag, and start()
     * resets it.
     */
    protected boolean _removeWaitStopped;
    /** synchronized add/remove */
    protected ReentrantReadWriteLock _readWriteLock = null;

    /**
     * WmClusterSessionQueueImpl constructor.
     */
    public WmClusterSessionQueueImpl()
    {
        _queue = new LinkedBlockingQueue<WmMessageImpl>();
        // A new queue starts stopped. removeWait() delivers nothing until start() is called.
        _stopped = true;
        _closed = false;
        _removeWaitStopped = false;
        // Fair lock. add() takes the read lock, so several producers can append together.
        // addFirst() takes the write lock, so it can rebuild the queue without an add slipping in
        // between.
        _readWriteLock = new ReentrantReadWriteLock(true);
    }

    /**
     * WmClusterSessionQueueImpl constructor.
     */
    public WmClusterSessionQueueImpl(LinkedBlockingQueue<WmMessageImpl> queue,ReentrantReadWriteLock readWriteLock)
    {
        _queue = queue;
        _stopped = true;
        _closed = false;
        _removeWaitStopped = false;
        // The caller supplies the queue and the lock. No defaults are created here, so both must
        // be non-null.
        _readWriteLock = readWriteLock;
    }

    /**
     * @see com.talrero.jms.impl.WmSessionQueue#isStopped()
     */
    public boolean isStopped()
    {
        return _stopped;
    }

    /**
     * @see com.talrero.jms.impl.WmSessionQueue#isClosed()
     */
    public boolean isClosed()
    {
        return _closed;
    }

    /**
     * Determine whether queue is empty. See definition in WmSessionQueue.
     */
    public boolean isEmpty()
    {
        return _queue.isEmpty();
    }

    /**
     * Return the number of messages in the queue.
     */
    public int size()
    {
        return _queue.size();
    }

    /**
     * Add message to the queue using JMS message queueing rules. See definition in WmSessionQueue.
     */
    public synchronized void addNotify(WmMessageImpl message)
    {
        // add message to queue
        if (message != null)
        {
            add(message);
        }

        // notify all waiting threads that there are new messages
        notifyAll();
    }

    /**
     * Add message to the queue regardless of queue state. See definition in WmSessionQueue.
     */
    public void add(WmMessageImpl message)
    {
        // Read lock rather than write lock: concurrent adds may overlap each other and only
        // exclude addFirst(). A null message is ignored.
        _readWriteLock.readLock().lock();
        try
        {

            // add message to queue
            if (message != null)
            {
                _queue.add(message);
            }
        }
        finally
        {
            _readWriteLock.readLock().unlock();
        }

    }

    /**
     * Add message to the front of the queue. See definition in WmSessionQueue.
     */
    public void addFirst(WmMessageImpl message)
    {

        // add message to the front of the queue
        if (message != null)
        {
            _readWriteLock.writeLock().lock();
            try
            {
                // LinkedBlockingQueue cannot insert at the head. The queue is drained, the new
                // message added, then the old contents re-added. Example: [a, b] plus x gives [x,
                // a, b].
                List<WmMessageImpl> tempList = new ArrayList<WmMessageImpl>(_queue.size());
                _queue.drainTo(tempList);
                _queue.add(message);
                _queue.addAll(tempList);
            }
            finally
            {
                _readWriteLock.writeLock().unlock();
            }
        }
    }

    /**
     * Remove message from the queue. See definition in WmSessionQueue.
     */
    public WmMessageImpl remove()
    {

        // Returns null at once when the queue is empty. Ignores the stopped state and never waits.
        return _queue.poll();
    }

    /**
     * Wait for message and remove it from the queue. See definition in WmSessionQueue.
     */
    public synchronized WmMessageImpl removeWait()
    {
        // Loops until a message is present and the queue is started. A close makes it return null
        // even while messages remain.
        while (_queue.isEmpty() || _stopped)
        {
            // exit immediately if session is closed
            if (_closed)
            {
                return null;
            }

            if (_stopped)
            {
                // Releases a stop(true) caller blocked in wait(), telling it that this consumer
                // has seen the stop.
                _removeWaitStopped = true;
                notifyAll();
            }

            // exit if remove was interrupted
            if (_interrupt)
            {
                // The flag is cleared, so each interrupt() ends only one removeWait() call.
                _interrupt = false;
                return null;
            }

            // wait for new messages
            try
            {
                // Thread interruption is swallowed and the loop re-checks its conditions. Only
                // interrupt(), close() or a start with messages present ends the wait.
                wait();
            }
            catch (InterruptedException e)
            {}
        }
        // do not deliver messages if session is stopped
        if (_stopped)
        {
            return null;
        }
        // return message in the beginning of the queue
        return _queue.poll();
    }

    /**
     * interrupt removeWait() - will exit from remove wait loop. See definition in WmSessionQueue.
     */
    public synchronized void interrupt()
    {
        _interrupt = true;
        notifyAll();
    }

    /**
     * Start message queue. See definition in WmSessionQueue.
     */
    public synchronized void start()
    {
        _stopped = false;
        _removeWaitStopped = false;
        notifyAll();
    }

    /**
     * Stop message queue. See definition in WmSessionQueue.
     */
    public synchronized void stop(boolean wait)
    {
        _stopped = true;
        notifyAll();

        // wait until removeWait() has noticed the stop, unless the queue is closed
        if (wait)
        {
            try
            {
                // Returns once removeWait() sets _removeWaitStopped, or once start() or close()
                // changes the state. If no thread is inside removeWait(), only start() or close()
                // ends this wait.
                while (_stopped && !_removeWaitStopped && !_closed)
                {
                    wait();
                }
            }
            catch (InterruptedException e)
            {}
        }
    }

    /**
     * remove all messages from queue. See definition in WmSessionQueue.
     */
    public void clear()
    {
        _queue.clear();
    }

    /**
     * Close message queue. See definition in WmSessionQueue.
     */
    public synchronized void close()
    {
        _closed = true;
        // Setting _closed and clearing _stopped together releases any stop(true) waiter. It also
        // makes every removeWait() return null.
        _stopped = false;
        notifyAll();
    }

    /**
     * Dump message queue into array. See definition in WmSessionQueue.
     */
    public Object[] toArray(Object[] a)
    {
        return _queue.toArray(a);
    }

    /**
     * Dump message queue into array. See definition in WmSessionQueue.
     */
    public Object[] toArray()
    {
        return _queue.toArray();
    }
}
