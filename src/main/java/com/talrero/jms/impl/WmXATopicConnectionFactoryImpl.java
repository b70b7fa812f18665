/*
 * Supplies an XA connection factory that also serves as a topic connection factory, keeping the
 * base XA factory's serialized form and behaviour.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmTopicConnectionFactory;
import com.talrero.jms.resources.JMSResources;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Referenceable;

public class WmXATopicConnectionFactoryImpl extends WmXAConnectionFactoryImpl 
    implements WmTopicConnectionFactory, XATopicConnectionFactory, Referenceable, Externalizable
{
	
    static final long serialVersionUID = -560102951644554463L;

    /**
     * The serialized form is exactly that of the XA factory; this class adds no instance fields.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in) 
        throws IOException, ClassNotFoundException 
    {
        super.readExternal(in);
    }
    
    /**
     * @see com.talrero.jms.WmConnectionFactory#setCompositeChildConnFactories(CopyOnWriteArrayList)
     */
    public void setCompositeChildConnFactories(CopyOnWriteArrayList<WmConnectionFactory> childConnFactories) throws JMSException 
    {
        // Walks every element before storing the list. A ClassCastException raised during the walk
        // becomes a JMSException with a resource message, and the previous list is kept.
        try {
            Iterator<WmConnectionFactory> cfs = childConnFactories.iterator();
            while (cfs.hasNext()) {
                cfs.next();
            }
            // The caller's list itself is stored, not a copy.
            _compositeChildConnFactories = childConnFactories;
        }
        catch (ClassCastException e) {
            throw new JMSException(JMSResources.getMessage("10", "9028"));
        }       
    }
}
