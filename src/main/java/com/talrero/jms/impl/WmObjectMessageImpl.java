package com.talrero.jms.impl;

import com.talrero.jms.WmObjectMessage;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transport.TransportMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 *  The <CODE>WmObjectMessage</CODE> class is used to send a message
 *  that contains a serializable Java object. It inherits from
 *  <CODE>WmMessageImpl</CODE> and adds a body containing a
 *  single Java reference. It implements <CODE>Externalizable</CODE>
 *  which provides a way to customize the hydration process of the
 *  object from its wire format to its application format.
 * 
 *  @see         javax.jms.ObjectMessage
 *  @see         com.talrero.jms.WmObjectMessage
 *  @see         java.io.Externalizable
 *
 */
public class WmObjectMessageImpl
    extends WmMessageImpl
    implements WmObjectMessage, Externalizable
{
    /**
     *  Constructs an <CODE>WmObjectMessage</CODE>.
     *
     *  @exception JMSException
     *      The JMS service was unable to create a valid object message.
     */
    public WmObjectMessageImpl() throws JMSException
    {
        super(4);
    }

    /**
     *  Constructs an <CODE>WmObjectMessage</CODE> and populates it with a
     *  container message from use with the protocol handler. This is 
     *  used internally through session message creation.
     *
     *  @param      container   Transport message used by protocol handler.
     */
    protected WmObjectMessageImpl(TransportMessage container)
    {
        super(container);
    }

    /**
     *  Constructs a WmObjectMessage and populates it with a copy of 
     *  <CODE>sourceMsg</CODE>.
     * 
     *  @param      sourceMsg   the message to make a copy of.
     * 
     *  @exception javax.jms.JMSException
     *      The JMS service was unable to create a valid object message.
     */
    protected WmObjectMessageImpl(ObjectMessage sourceMsg)
	throws JMSException
    {
	super(sourceMsg, 4);
	setObject(sourceMsg.getObject());
	setReadOnly(true);
    }

    /**
     *  Constructs a WmObjectMessage as a copy of <CODE>sourceMsg</CODE>,
     *  sharing no state with it.
     *
     *  @param      sourceMsg   the message to make a copy of.
     */
    protected WmObjectMessageImpl(WmObjectMessageImpl sourceMsg)
    {
	super(sourceMsg);
    }

    /**
     *  Sets the serializable object containing 
     *  this message's data. It is important to note that an 
     *  <CODE>ObjectMessage</CODE> contains a snap-shot of the object 
     *  in its serialized form.
     * 
     *  @param      object   The object to set as the body
     *      of this message.
     * 
     *  @exception javax.jms.JMSException
     *      Message is in read-only mode, serialization failure.
     */
    public void setObject(Serializable object) throws JMSException
    {
	boolean logApi = Log.isApiLoggable();
	if (logApi) {
	    Log.logApi("---> ObjectMessage.setObject(): " +
		       (object != null ? object.getClass().getName() : "null"));
	}
	checkMessageBodyWriteStatus();
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(object);
	    oos.flush();
	    _container.setObjectBody(baos.toByteArray());
	} catch (Exception exc) {
	    if (logApi) {
		Log.log(1, Log.Level.DEBUG,
			"<--- ObjectMessage.setObject(): EXC");
	    }
	    JMSException jmsExc = new JMSException(JMSResources.getMessage(
		"10", "1070", new String[] {exc.getMessage()}));
	    jmsExc.setLinkedException(exc);
	    throw jmsExc;
	}
	if (logApi) {
	    Log.logApi("<--- ObjectMessage.setObject()");
	}
    }

    /**
     *  Returns the data object contained within this message object.
     *
     *  @return     The contained data object.
     * 
     *  @exception javax.jms.JMSException
     *      Deserialization failure.
     */
    public Serializable getObject() throws JMSException
    {
	try {
	    byte[] bytesBody = _container.getObjectBody();
	    if (bytesBody == null) {
		return null;
	    }
	    
	    class ObjectInputStreamExt extends ObjectInputStream{

	    	ObjectInputStreamExt(InputStream is) throws IOException {
				super(is);
	    	}
	    
			@Override
			protected Class resolveClass(ObjectStreamClass osc)
					throws IOException, ClassNotFoundException {
				Class clazz;
				try {
					clazz = Class.forName(osc.getName(), false,
							Thread.currentThread().getContextClassLoader());
				} catch (ClassNotFoundException e) {
					try {
						clazz = Class.forName(osc.getName(), false,
								ObjectInputStreamExt.class.getClassLoader());
					} catch (ClassNotFoundException ex) {
						clazz = super.resolveClass(osc);
					}
				}

				return clazz;
			}
	    	
	    }
	    
	    ObjectInputStream input = new ObjectInputStreamExt(
		new ByteArrayInputStream(bytesBody));
	    Serializable retObj = (Serializable)input.readObject();
	    input.close();
	    return retObj;
	} catch (Exception exc) {
	    JMSException jmsExc = new JMSException(JMSResources.getMessage(
		"10", "1071", new String[] {exc.getMessage()}));
	    jmsExc.setLinkedException(exc);
	    throw jmsExc;
	}
    }

    /**
     *  Writes the message to the specified <CODE>ObjectOutput</CODE>
     *  instance by delegating to its super class.
     *
     *  @param      out  The stream to write the message to.
     *
     *  @exception java.io.IOException
     *      Exception from stream I/O when writing.
     */
    public void writeExternal(ObjectOutput out)
	throws IOException
    {
	super.writeExternal(out);
    }

    /**
     *  Reads the message from the specified <CODE>ObjectInput</CODE>
     *  instance by delegating to its super class.
     *
     *  @param      in  The stream to read the message from.
     *
     *  @exception java.io.IOException
     *      Exception from stream I/O when reading.
     *
     *  @exception java.lang.ClassNotFoundException
     *      Serializable body class could not be instantiated and read.
     */
    public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
    {
	super.readExternal(in);
    }

    /**
     *  Returns a string representation of the values in the message,
     *  useful for debugging and viewing the contents of a message at
     *  runtime.
     *
     *  <P><B>Note:</B> The body of the message is serialized and sent
     *  as opaque binary data over the wire. To properly inspect its contents,
     *  de-serialization needs to occur so that the enclosed Java object is
     *  contained within the message. Use this method along with the 
     *  <CODE>getObject</CODE> method to get a full representation of the
     *  message in the Java programmer's domain.
     *
     *  @return     String printable message representation.
     */
    public String toString()
    {
	StringBuffer buf = new StringBuffer(this.getClass().getName());
	buf.append("[");
	internalToString(buf);
	buf.append("\n  body={\n");
	try {
	    Serializable serializable = getObject();
	    buf.append(serializable);
	} catch (Throwable throwable) {
	    buf.append(throwable.getMessage());
	}
	buf.append("\n  }");
	buf.append("\n]");
	return buf.toString();
    }

    /**
     *  Indicates whether some other object is "equal to" this one.
     *  <P>
     *  This implementation first checks to see if the passed in Object is an
     *  instance of WmObjectMessageImpl and invokes our super class's equals 
     *  method. This implementation also checks the serialized object bodies
     *  of both this and obj. 
     *  <P>
     *  @param obj the reference object with which to compare.
     *  @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
     * 
     */
    public boolean equals(Object obj)
    {
	if (obj == null) {
	    return false;
	}
	if (!(obj instanceof WmObjectMessageImpl)) {
	    return false;
	}
	if (!super.equals(obj)) {
	    return false;
	}
	WmObjectMessageImpl otherMsg = (WmObjectMessageImpl)obj;
	Object ourObject = _container.getObjectBody();
	Object otherObject = otherMsg._container.getObjectBody();
	return checkObject(ourObject, otherObject);
    }

    /**
     * Returns an integer hash code value for this object. This implementation invokes the super's hashcode and adds the hashcode of the object body (if it is not null).
     * @return an integer hash value
     */
	public int hashCode() {
		int hashCode = super.hashCode();
		// Obj can be null
		Object obj = _container.getObjectBody();
		if (obj != null) {
			hashCode += obj.hashCode();
		}
		return hashCode;
	}    
}
