package com.talrero.jms.impl;

import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
* An implementation of a temporary queue.
*/

public class WmTemporaryQueueImpl extends WmQueueImpl
				implements TemporaryQueue,
					   WmTemporaryDestination
{

    /**
    * Number of users of this temporary queue.
    */
    private int             _refCount;

    /**
    * Whether this temporary queue has been deleted.
    */
    private boolean         _deleted;

    /**
     * 	Session ID
     */
    private int _sessionID;
    /**
     * Collection Will have List of Associated Temporary Queues 
     */
    private ArrayList<WmTemporaryQueueImpl> tempQueues = new ArrayList<WmTemporaryQueueImpl>();

    /**
     * Create an unnamed temporary queue.
     */
    public WmTemporaryQueueImpl()
    {
    	super();
    }
    
    // Constructors

    /**
    * Create a WmTemporaryQueueImpl from a queue name
    *
    * @param name   Queue name
    */
    public WmTemporaryQueueImpl(String name)
	throws JMSException
    {
	this(name, null);
    }


    /**
    * Create a WmTemporaryQueueImpl from a queue name
    *
    * @param name   Queue name
    */
    WmTemporaryQueueImpl(String name, HashMap<String,String> options)
	throws JMSException
    {
	super(name, options);
    }

    /**
    * Undefine this temporary queue.  No more messages can be sent
    * or delivered.
    */
    public synchronized void delete()
        throws JMSException
    {
        // Cannot delete temporary destinations that are being used.
        if (_refCount > 0)
        {
            // Deleting while the reference count is above zero is refused, and nothing has changed
            // yet.
            throw new JMSException(JMSResources.getMessage(
                    "10", "1217", _name));
        }
        
	boolean logApi = Log.isApiLoggable();
	if (logApi)
	    Log.logApi("---> TemporaryQueue.delete(): " + _name);

	// A second delete does no further work beyond logging.
	if (!_deleted)
	{
	    try
	    {
	    	// The connection must exist and be open. If this throws, the finally block still marks
	    	// the queue deleted.
	    	if (_connection == null || _connection._closed)
	    		throw new JMSException(JMSResources.getMessage("10", "1204"));
	    	
	    	if(_connection._protocolHandler != null)
	    	{
	    		// This releases the session ID that create() obtained from the connection.
	    		_connection._protocolHandler.disconnect(_sessionID);
	    	}	 
	    	// If there are any additional temporary queues associated with
	    	// the current queue then delete them as well
	    	if(tempQueues != null && tempQueues.size() > 0)
	    	{
	    		JMSException jmse = null;
	    		// Every associated queue is tried even if some fail. Failures with error code
	    		// "4008" are ignored, and the last other failure is rethrown after the loop.
	    		for (Iterator<WmTemporaryQueueImpl> iterator = tempQueues.iterator(); iterator.hasNext();) 
	    		{
					WmTemporaryQueueImpl t = iterator.next();
					try
					{
						t.delete();
					}
					catch(JMSException e)
					{
						if (!"4008".equals(e.getErrorCode()))
							jmse = e;
					}
				}
	    		
	    		if (jmse != null)
	    		{
	    			throw jmse;
	    		}
	    	}
	    }
	    finally
	    {
	    	// The queue is marked deleted even when disconnecting or deleting an associated queue
	    	// throws.
	    	_deleted = true;
	    }
	}

	if (logApi)
	    Log.logApi("<--- TemporaryQueue.delete()");

    }

    /**
    * Set the event type of this destination.  This is the
    * the same event type that is used for Trading Networks
    * event subscriptions.
    *
    * @param eventType      The new event type
    *
    * @exception JMSException       Internal error
    */
    public void setEventType(String eventType)
	throws JMSException
    {
        // Cannot change temporary destinations that are being used.
        if (_refCount > 0)
        {
            throw new JMSException(JMSResources.getMessage(
                    "10", "1217", _name));
        }
	// The event type can change only while no user holds a reference.
	_eventType = eventType;
    }

    /**
    * Are topics or queues with the same name the same thing
    *
    * @param sharedState    The new shared state
    *
    * @exception JMSException       Internal error
    */
    public void setSharedState(boolean sharedState)
	throws JMSException
    {
        // Shared state cannot be changed on temporary destinations.
        throw new JMSException(JMSResources.getMessage(
                "10", "1217", _name));
    }

    /**
    * Set the behavior in how shared topic state is ordered.
    * 
    * @param sharedStateOrdering the integer representing how ordering
    * 		 shared topic state.
    */
    public void setSharedStateOrdering(int sharedStateOrdering)
	throws JMSException
    {
        // Shared state ordering cannot be changed on temporary destinations.
        throw new JMSException(JMSResources.getMessage(
                "10", "1217", _name));
    }
    
    //------------------------------------------
    //  Internal Methods
    //------------------------------------------

    /**
    * Get whether this destination is deleted or not.
    *
    * @return       Whether deleted or not
    */
    public boolean isDeleted()
    {
	return _deleted;
    }

    /**
    * Increment the reference count of this destination.
    * Used to determine if a temporary destination can be 
    * deleted or not.
    */
    public void incrementRefCount()
    {
        ++_refCount;
    }

    /**
    * Decrement the reference count of this destination.
    * Used to determine if a temporary destination can be 
    * deleted or not.
    */
    public void decrementRefCount()
    {
        --_refCount;
    }

    /**
     * Register this temporary queue as a receiver on the connection.
     */
    public void create() throws JMSException {
    	// Initialize the temporary destination with auto acknowledge (1).
        if(_connection != null && !_connection._closed)
        {
        	// The returned session ID is kept so that delete() can disconnect it.
        	_sessionID = _connection.initializeReceiver(this, 1);
        }
        else
        {
        	// Creating on a missing or closed connection throws, and no session ID is stored.
        	throw new JMSException(JMSResources.getMessage("10", "1204"));
        }
		
	}

    
    //------------------------------------------
    //  Java Object methods
    //------------------------------------------

    /**
    * Build and return a string representation of 
    * this temporary queue.
    *
    * @return       String representation
    */
    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	buf.append(getClass().getName());
	buf.append('[');
	buf.append("name=");
	buf.append(_name);
	buf.append(" eventType=");
	// With no explicit event type, the name built from the queue name is shown.
	buf.append((_eventType != null) ?
	    _eventType : makeEventTypeName(_name));
	buf.append(" sharedState=");
	buf.append(_sharedState);
	buf.append(" sharedStateOrdering=");
	buf.append(getSharedStateOrderingString());
	buf.append(" deleted=");
	buf.append(_deleted);
	buf.append(" refCount=");
	buf.append(_refCount);
	buf.append(']');
	return buf.toString();
    }
    
    /**
     * Associate a temporary queue with this queue.
     * 
     * @param tq
     */
    public void addTemporaryQueue(WmTemporaryQueueImpl tq)
    {
    	tempQueues.add(tq);	
    }
    
    /**
     * Associate a list of temporary queues with this queue.
     * 
     * @param tq
     */
    public void addTemporaryQueue(List<WmTemporaryQueueImpl> tq)
    {
    	// Associated queues are deleted in list order when this queue is deleted.
    	tempQueues.addAll(tq);	
    }
    
    /**
     * Returns List of Temporary Queues Associated with this Queue  
     */
    public List<WmTemporaryQueueImpl> getTemporaryQueues()
    {
    	// The internal list itself is returned, so changes made by the caller change which queues
    	// delete() removes.
    	return tempQueues;    	
    }
    
    /**
    * Just returns the joined hash code of the super object and the 
    * queue name.
    *
    * @return The hash of this destination
    **/
    public int hashCode()
    {
        int hash = super.hashCode();
        try
        {
	        final int prime = 31;
	        // A null queue name adds only 31. If getQueueName throws, only the superclass hash is
	        // used.
	        hash += (prime + ((getQueueName() == null) ? 0 : getQueueName().hashCode()));
        }
        catch(JMSException e)
        {
        	// Do nothing
        }
        return hash;
    }    
    
 
}
