package com.talrero.jms.impl;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmQueueConnectionFactory;
import com.talrero.jms.resources.JMSResources;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.naming.Referenceable;

/**
 * QueueConnectionFactory is the webMethods implementation of the QueueConnectionFactory
 * object. QueueConnectionFactory instances are used to create
 * QueueConnection objects.
 * 
 * @see com.talrero.jms.impl.WmConnectionFactoryImpl WmConnectionFactoryImpl
 * @see com.talrero.jms.WmConnectionFactory WmConnectionFactory
 * @see javax.jms.QueueConnectionFactory QueueConnectionFactory
 * 
 *  */
public class WmQueueConnectionFactoryImpl
    extends WmConnectionFactoryImpl
    implements WmQueueConnectionFactory, Referenceable, Externalizable
{
    //--------------------------------------------------------------------------
    // Class Variables:
    static final long serialVersionUID = -2460629677614311330L;

    /**
     *  Implements <CODE>Externalizable.writeExternal()</CODE>
     *  by delegating to super.
     * 
     *  @param      out    The stream to write the object to.
     * 
     *  @exception java.io.IOException
     *      Should not normally be thrown. Underlying stream implementations
     *      can throw this.
     * 
     */
    public void writeExternal(ObjectOutput out)
	throws IOException
    {
	super.writeExternal(out);
    }

    /**
     *  Implements <CODE>Externalizable.readExternal()</CODE>
     *  by delegating to super.
     * 
     *  @param      in   The stream to read the object from.
     * 
     *  @exception java.io.IOException
     *      An I/O error has occurred reading from the stream.
     * 
     *  @exception java.lang.ClassNotFoundException
     *      A class that was in the stream could not be found.
     * 
     */
    public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
    {
	super.readExternal(in);
    }
    
	public void setCompositeChildConnFactories(
			CopyOnWriteArrayList<WmConnectionFactory> childConnFactories)
			throws JMSException {
		try {
			Iterator<WmConnectionFactory> cfs = childConnFactories.iterator();
			while (cfs.hasNext()) {
				cfs.next();
			}
			_compositeChildConnFactories = childConnFactories;
		} catch (ClassCastException e) {
			throw new JMSException(JMSResources.getMessage(
					"10", "9028"));
		}
	}
}
