package com.talrero.jms.impl;

import com.talrero.jms.WmQueue;
import com.talrero.jms.resources.JMSResources;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Referenceable;

/**
 * This class implements the WmQueue interface and represents a destination
 * where messages are delivered, stored, and consumed in a point-to-point manner.
 * 
 * @see com.talrero.jms.WmQueue
 */
public class WmQueueImpl 
	extends WmDestinationImpl
	implements WmQueue, Referenceable, Externalizable
{
    // Class Variables:
    static final long serialVersionUID = -2346751964181354883L;
    protected WmConnectionImpl _connection;
    private String _territory;
    private String _broker;
    private String _localName;
    /*
     * ------------------------------------------------------------------------
     * Constructors for public API ------------------------------------------------------------------------
     */
    /**
	 * Public no-argument constructor used only as part of Externalizable
	 * interface. Never call this method. Call
	 * {@link #WmQueueImpl(String, HashMap)} instead.
	 */
	public WmQueueImpl() {
		super();
	}//constructor

    /**
	 * Constructor taking the queue name.
	 * @param queueName : name of the queue.
	 * @exception javax.jms.JMSException
	 */
	public WmQueueImpl(String queueName) 
	throws JMSException
	{
		this(queueName, null);
    }//constructor
	
    /**
     * Constructor taking the queue name and destination options.
	 * @param queueName : name of the queue to be created
     * @param options : a HashMap of destination options
	 * @exception javax.jms.JMSException
	 */
	public WmQueueImpl(String queueName, HashMap<String,String> options) throws JMSException
    {
		super(queueName, options);
	}

    /**
     * returns the queue name.
	 * @return String : current name of this queue.
     */
    public String getQueueName() throws JMSException
    {
		return getFullyQualifiedName();
	}//end of method getQueueName

    /**
	 * @see   javax.jms.Destination#getEventType()
	 */
	public String getEventType()
	    throws JMSException
	{
	    checkSetName();
	    return _eventType != null ? _eventType : makeEventTypeName(_name); 
	}


	@Override
	public void setName(String name) throws JMSException {
		super.setName(name);
		parseQueueName();
	}


	/**
	 * A stored name is split into territory, broker and local name as setName does; a name
	 * setName would reject is kept as it is.
	 */
	@Override
	protected void setAttribute(String name, Object value) {
		super.setAttribute(name, value);
		if (NAME_ATTRIBUTE.equalsIgnoreCase(name) && _name != null) {
			try {
				parseQueueName();
			} catch (JMSException e) {
			}
		}
	}

	/**
	 * Return the JMS server territory of the destination
	 */
	@Override
	public String getTerritory() throws JMSException {
		return _territory;
	}


	/**
	 * Return the JMS server broker name of the destination
	 */
	@Override
	public String getBroker() throws JMSException {
		return _broker;
	}


	/**
	 * Return the destination name local to the JMS server
	 */
	@Override
	public String getLocalName() throws JMSException {
		return _localName;
	}
	

    /**
     * Get the event name transformed from this destination name
     */
    public static String makeEventTypeName(String queueName)
    {
	// don't include broker or territory name: only local.
	int startIndex;
	if((startIndex = queueName.lastIndexOf('/')) != -1){
		startIndex++;
	} else {
		startIndex = 0;
	}
	
	return "JMS::Queues::" + queueName.substring(startIndex);
    }
	
	/**
	 * Sets the connection through which this destination will be referred.
	 * @param connection : active connection.
	 */
    public void setConnection(WmConnectionImpl connection)
    {
		_connection = connection;
    }//end of setConnection
	
	/**
	 * Returns the connection through which this object will be referred.
	 * @return WmConnectionImpl : current connection object associated with this Queue.
	 */
    protected WmConnectionImpl getConnection()
    {
		return _connection;
    }//end of getConnection()

	/**
	 * Implements {@link Externalizable#writeExternal(ObjectOutput)}.
	 */
	public void writeExternal(ObjectOutput out)
	   throws IOException
	{
		super.writeExternal(out);
	}//end of writeExternal

	/**
	 * Implements {@link Externalizable#readExternal(ObjectInput)}.
	 */
	public void readExternal(ObjectInput in)
	   throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
	}//end of readExternal	

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    public boolean equals(Object obj)
    {
	if (obj instanceof WmQueueImpl) {
	    return super.equals(obj);
	}
	else {
	    return false;
	}
    }

	@Override
	public int hashCode() {

		int hash = super.hashCode();

		final int prime = 31;
			
		hash += prime + (_localName == null ? 0: _localName.hashCode());
			
		return hash;
	}
    
	//--------------------------------------------------------------------------------------------------
	// Private methods
	// --------------------------------------------------------------------------------------------------
	
	private void parseQueueName() throws JMSException {
		_territory = null;
		_broker = null;
		_localName = _name;
		int territoryIndex;
		if ((territoryIndex = _name.indexOf('/'))!=-1) {
			int brokerIndex;
			if ((brokerIndex = _name.indexOf('/', territoryIndex+1))==-1) {
				throw new InvalidDestinationException(JMSResources.getMessage(
						"10", "2216", _name));
			} 
			int nameIndex;
			if ((nameIndex = _name.indexOf('/',brokerIndex+1))==-1) {
				throw new InvalidDestinationException(JMSResources.getMessage(
						"10", "2216", _name));
			}
			
			_territory = _name.substring(territoryIndex+1, brokerIndex);
			_broker = _name.substring(brokerIndex+1, nameIndex);
			_localName = _name.substring(nameIndex+1);
		}
		validateLocalName(_localName);
	}
	
	private static void validateLocalName(String localName) throws JMSException {
		if (localName==null 
				|| localName.length()==0
				|| !Character.isLetter(localName.charAt(0))) {
			throw new InvalidDestinationException(JMSResources.getMessage(
					"10", "2216", localName));
		}
		for (int i=1; i<localName.length(); i++) {
			char c = localName.charAt(i);
			// "::" is allowed as a separator
			if (c==':' && i+1<localName.length() && localName.charAt(i+1)==':') {
				i++;
				continue;
			}
			if (!Character.isJavaIdentifierPart(c) && 
					!Character.isWhitespace(c)) {
				throw new InvalidDestinationException(JMSResources.getMessage(
						"10", "2216", localName));
			}
		}
	}
}//end of class
