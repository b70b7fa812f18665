package com.talrero.jms.impl;

import com.talrero.jms.WmTemporaryDestination;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
* An implementation of a temporary topic.
*/

public class WmTemporaryTopicImpl extends WmTopicImpl
				implements TemporaryTopic,
					   WmTemporaryDestination
{

    /**
    * Number of users of this temporary topic.
    */
    private int             _refCount;

    /**
    * Whether this temporary topic has been deleted.
    */
    private boolean         _deleted;

    // Constructors
	public WmTemporaryTopicImpl()
	{

	}

    /**
    * Create a WmTemporaryTopicImpl from a topic name
    *
    * @param name   Topic name
    */
    WmTemporaryTopicImpl(String name)
	throws JMSException
    {
	// Creates the topic with no options.
	this(name, null);
    }


    /**
    * Create a WmTemporaryTopicImpl from a topic name
    *
    * @param name   Topic name
    */
    WmTemporaryTopicImpl(String name, HashMap<String,String> options)
	throws JMSException
    {
	super(name, options);
    }

    
    // TemporaryTopic Methods

    /**
    * Undefine this temporary topic.  No more messages can be sent
    * or delivered.
    */
    public void delete() 
	throws JMSException
    {
        // Cannot delete temporary destinations that are being used.
        if (_refCount > 0)
        {
            // Deleting while the reference count is above zero is refused, and the deleted flag is
            // unchanged.
            throw new JMSException(JMSResources.getMessage(
                    "10", "1217", _name));
        }

	boolean logApi = Log.isApiLoggable();
	if (logApi)
	    Log.logApi("---> TemporaryTopic.delete(): " + _name);

	// Deleting only sets the flag. Nothing here touches the connection, and repeated calls have no
	// further effect.
	_deleted = true;

	if (logApi)
	    Log.logApi("<--- TemporaryTopic.delete()");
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
            // The event type can change only while no user holds a reference.
            throw new JMSException(JMSResources.getMessage(
                    "10", "1217", _name));
        }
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
        // Nothing here stops the count from going below zero. delete() refuses only when the count
        // is above zero.
        --_refCount;
    }

    
    //------------------------------------------
    //  Java Object methods
    //------------------------------------------

    /**
    * Build and return a string representation of 
    * this temporary topic.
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
	// With no explicit event type, the raw topic name is shown.
	buf.append((_eventType != null) ?
	    _eventType : _name);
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

}
