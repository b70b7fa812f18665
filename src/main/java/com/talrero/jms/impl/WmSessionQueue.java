package com.talrero.jms.impl;

/**
 * Queue of messages waiting for delivery within a session.
 */
public interface WmSessionQueue
{
    //--------------------------------------------------------------------------
    // Public Interface:
    /**
     *  Returns whether the queue has been stopped or not.
     *
     *  @return true if the queue has been stopped, false otherwise.
     */
    public boolean isStopped();

    /**
     *  Returns whether the queue has been closed or not.
     *
     *  @return true if the queue has been closed, false otherwise.
     */
    public boolean isClosed();

    /**
     *  Returns whether the queue is currently empty or not.
     *
     *  @return true if the queue is empty, false otherwise.
     */
    public boolean isEmpty();

    /**
     *  Returns the current size of the queue.
     *
     *  @return the size of the queue.
     */
    public int size();
    
    /**
     *  Adds a message onto the queue.
     *
     *  @param      message    The message to be queued.
     */
    public void add(WmMessageImpl message);

    /**
     *  Adds a message onto the front of the queue.
     *
     *  @param      message    The message to be queued.
     */
    public void addFirst(WmMessageImpl message);

    /**
     *  Adds a message onto the queue and notifies anyone who is
     *  waiting for a message.
     *
     *  @param      message    The message to be queued.
     */
    public void addNotify(WmMessageImpl message);

    /**
     *  Removes a message from the queue. If there are no messages
     *  on the queue, <CODE>null</CODE> is returned.
     *
     *  @return The message removed from the queue.
     */
    public WmMessageImpl remove();

    /**
     *  Removes a message from the queue, blocking the calling thread
     *  if there is currently no messages waiting.
     *
     *  @return The message removed from the queue.
     */
    public WmMessageImpl removeWait();

    /**
     *  Interrupts anyone who is currently waiting for a message.
     */
    public void interrupt();

    /**
     *  Starts the queue for message delivery.
     */
    public void start();

    /**
     *  Stops message delivery through the queue.
     */
    public void stop(boolean destroy);

    /**
     *  Clears all messages in the queue.
     */
    public void clear();

    /**
     *  Closes the queue. This is needed to wake up any blocking
     *  threads waiting to consume messages off the queue.
     */
    public void close();

    /**
     * Converts the queue into an Object[] such that it is consistent with
     * the <CODE>LinkedList</CODE> interface for this internal collection.
     *
     * @param      array Array to be filled
     * @return     Object[] representation of queue
     */
    public Object[] toArray(Object[] array);
    
    /**
     * Converts the queue into an Object[] such that it is consistent with
     * the <CODE>LinkedList</CODE> interface for this internal collection.
     *
     * @return     Object[] representation of queue
     */
    public Object[] toArray();
}
