package com.talrero.jms;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 *
 * This interface is supported by <A HREF="com/talrero/JMS/WmDestination.html">
 * WmDestination</A> and extends
 * <A HREF="javax/jms/Destination.html">javax.jms.Destination</A>. A Destination is the
 * JMS administered object where messages are delivered.
 *
 * @see javax.jms.Destination
 *
 */

public interface WmDestination extends Destination
{
	/**
	* Allow the caller to use the wildcard character in place of a complete
	* name (destination name, event type). For example, a destination name
	* equal to a single wildcard means all destinations where as an event type
	* equal to the wildcard means only destinations having a null event type.
	*/
	public final static String WILDCARD = "*";

	/**
	* For no ordering
	*/
	public final static int SHARED_STATE_ORDERING_NONE = 0;

	/**
	* Per user or publisher
	*/
	public final static int SHARED_STATE_ORDERING_PUBLISHER = 1;

	/**
	* Per session
	*/
	public final static int SHARED_STATE_ORDERING_SESSION = 2;

	//
	// Set and get
	//

	/**
	* Set the destination name.
	*
	* @param  name of the destination
	*
	* @exception javax.jms.JMSException
	*/
	public void setName(String name)
	throws JMSException;

	/**
	* Get the destination name.
	*
	* @return Destination name
	*
	* @exception javax.jms.JMSException
	*/
	public String getName()
	throws JMSException;

	/**
	* Set the event type.
	*
	* @param  event type
	*
	* @exception javax.jms.JMSException
	*/
	public void setEventType(String eventType)
	throws JMSException;

	/**
	* Get the event type.
	*
	* @return Event type
	*
	* @exception javax.jms.JMSException
	*/
	public String getEventType()
	throws JMSException;

	/**
	* Set the destination to be a shared state destination.
	*
	* @see #setSharedStateOrdering
	* @see #setLocalOnly
	*
	* @exception javax.jms.JMSException
	*/
	public void setSharedState(boolean sharedState)
	throws JMSException;

	/**
	* Get the shared state flag.
	*
	* @see #getSharedStateOrdering
	* @see #getLocalOnly
	*
	* @return shared state flag
	*
	* @exception javax.jms.JMSException
	*/
	public boolean getSharedState()
	throws JMSException;

	/**
	* Set the shared state ordering.
	* Defaults to SHARED_STATE_ORDERING_SESSION.
	*
	* @see #setSharedState
	*
	* @exception javax.jms.JMSException
	*/
	public void setSharedStateOrdering(int ordering)
	throws JMSException;

	/**
	* Get the shared state ordering.
	* Defaults to SHARED_STATE_ORDERING_SESSION.
	*
	* @see #setSharedState
	*
	* @exception javax.jms.JMSException
	*/
	public int getSharedStateOrdering()
	throws JMSException;

	/**
	* Set the destination to be one that is for deadletters only.  This means
	* the destination will only used to hold deadletter messages.  It will
	* not act as a regular destination.
	* Defaults to false
	*
	* @see #setSharedState
	*
	* @exception javax.jms.JMSException
	*/
	public void setDeadLetterOnly(boolean deadLetterOnly)
	throws JMSException;

	/**
	* Get if the destination is restricted to only receiving dead letter
	* messages from the server.
	*
	* @return dead letter only flag
	*
	* @see #setDeadLetterOnly
	* @see #getSharedState
	*
	* @exception javax.jms.JMSException
	*/
	public boolean getDeadLetterOnly()
	throws JMSException;

	/**
	* Set the destination to be local only.
	* Defaults to false.
	*
	* @see #setSharedState
	*
	* @exception javax.jms.JMSException
	*/
	public void setLocalOnly(boolean localOnly)
	throws JMSException;

	/**
	* Get the local only flag.
	*
	* @return local only flag
	*
	* @see #setLocalOnly
	* @see #getSharedState
	*
	* @exception javax.jms.JMSException
	*/
	public boolean getLocalOnly()
	throws JMSException;

	/**
	* Set the destination to be priority ordered by priority.
	* Defaults to false.
	*
	* @see com.talrero.jms.server.WmTopic
	* @see com.talrero.jms.server.WmQueue
	*
	* @exception javax.jms.JMSException
	*/
	public void setPriorityOrdering(boolean priorityOrdering)
	throws JMSException;

	/**
	* Get the priority ordering flag.
	*
	* @return priority ordering flag
	*
	* @see #setPriorityOrdering
	*
	* @exception javax.jms.JMSException
	*/
	public boolean getPriorityOrdering()
	throws JMSException;


	/**
	 * A WmDestination can be ReadOnly, ReadWrite.  ReadWrite can be
	 * obtained from a JNDI lookup.  ReadOnly ones are returned from Session
	 * methods and getting and setting fields is restricted.
	 *
	 * @exception JMSException JMS Exception
	 */
	public void setReadOnly()
	throws JMSException;

	/**
	 * Reports whether setReadOnly has put this destination into the restricted state, where
	 * getting and setting fields is limited.
	 */
	public boolean getReadOnly()
	throws JMSException;

	/**
	* Is the destination name a wildcard.
	*
	* @return
	* true
	* if the destination name is just the wildcard token.
	*
	* @see #WILDCARD
	*
	* @exception JMSException A JMS exception.
	*/
	public boolean isWildCard()
	throws JMSException;
}
