/*
 * Blocking message queue built on the session-queue base, which supplies _queue, _stopped and
 * _closed. Readers wait on this object's monitor until a message is present while the queue runs,
 * the queue closes, or the timeout passes. addNotify and start wake them.
 */
package com.talrero.jms.impl;

import java.util.ArrayList;
import java.util.List;

class WmConsumerQueueImpl extends WmSessionQueueImpl
    implements WmConsumerQueue
{
    private long _timeOut;

    public WmConsumerQueueImpl ()
    {
    }

    public synchronized WmMessageImpl removeWait ()
    {
        // A timeout of 0 means wait with no limit.
        return removeWait(0);
    }

    public synchronized void addNotify (WmMessageImpl message)
    {
        add(message);
        // While stopped, the message is stored without waking anyone; start issues the wake-up
        // later if the queue is not empty.
        if (!_stopped)
        {
            this.notifyAll();
        }
    }
    
    public synchronized void clearMessages(WmMessageConsumerImpl consumer) {
    	List<WmMessageImpl> tempList = new ArrayList<WmMessageImpl>(_queue.size());
    	WmMessageImpl msg = null;
    	tempList.addAll(_queue);
    	_queue.clear();
    	// Rebuilds the queue in its original order, dropping null entries as well as the given
    	// consumer's messages.
    	while(!tempList.isEmpty()) {
    		msg = tempList.remove(0);
    		if(msg != null)
    			if(msg.getConsumer() != consumer) {
    				_queue.add(msg);
    			}
    	}
    }
    
    /**
     * Same pass as clearMessages, but the consumer's messages are returned in queue order instead
     * of discarded.
     */
    public synchronized List<WmMessageImpl> removeConsumerQueueMessages(WmMessageConsumerImpl consumer) {
    	List<WmMessageImpl> tempList = new ArrayList<WmMessageImpl>(_queue.size());
    	List<WmMessageImpl> consumerList = new ArrayList<WmMessageImpl>();
    	WmMessageImpl msg = null;
    	tempList.addAll(_queue);
    	_queue.clear();
    	while(!tempList.isEmpty()) {
    		msg = tempList.remove(0);
    		if(msg != null) {
    		if(msg.getConsumer() != consumer) {
    			_queue.add(msg);
    		}
    		else {
    			consumerList.add(msg);
    		}
    	}
    	}
    	return consumerList;
    }
    
    

    public synchronized boolean waitForMessages (long timeout)
    {
        try
        {
            if (_closed) return false;
            long timeRemaining = timeout;
            // The condition is rechecked after every wake-up, so a spurious wake-up, or a notify
            // while stopped, just waits again.
            while ( (!_closed) && (_queue.isEmpty() || (_stopped)) )
            {
                if ( timeout == 0 )
                {
                    wait();
                    continue;
                }

                if ( timeRemaining <= 0 )
                {
                    break;
                }

                // get the time we started waiting
                long startTime = System.currentTimeMillis();
                // With timeout 500 and a wake-up after 200 ms, the remaining wait is 300; once it
                // reaches 0 or below, the loop ends.
                wait(timeRemaining);
                // see how long we waited
                timeRemaining -= ( System.currentTimeMillis() - startTime );
            }
        }
        catch (InterruptedException e)
        {
        }

        // The result is decided here, so after a timeout or interrupt it is still true if a
        // message is ready and the queue is running.
        if ((!_stopped) &&
                (!_closed) && (!_queue.isEmpty()) )
        {
            return true;
        }
        return false;
    }

    public synchronized WmMessageImpl removeWait (long timeout)
    {
        if (waitForMessages(timeout))
        {
            return remove();
        }
        return null;
    }

    public synchronized void start ()
    {
        _stopped = false;

        if (!_queue.isEmpty())
        {
            this.notifyAll();
        }
    }

    public synchronized void stop ()
    {
        _stopped = true;
    }

    public synchronized void setTimeOut (long time)
    {
        _timeOut = time;
    }

    public long getTimeOut()
    {
        return _timeOut;
    }
}
