/*
 * A topic connection factory with no fields of its own: externalization passes straight to the
 * parent factory. The one behavior it adds is storing a list of child connection factories.
 * `setCompositeChildConnFactories` first walks the list, so that an element of the wrong runtime
 * type, which generics do not block at runtime, raises `ClassCastException` before the field is
 * set. That exception is reported to the caller as a `JMSException`.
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
import javax.naming.Referenceable;

public class WmTopicConnectionFactoryImpl extends WmConnectionFactoryImpl
                                         implements WmTopicConnectionFactory, 
                                                    Referenceable, 
                                                    Externalizable {
    static final long serialVersionUID = -7372284503743555238L;
    
    // don't bother to write a static writeObject because this
    // class has no fields of it's own.
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }


    @SuppressWarnings("boxing")
    public void setCompositeChildConnFactories(CopyOnWriteArrayList<WmConnectionFactory> childConnFactories)
                                               throws JMSException {
        try {
            // verify that every element is a WmConnectionFactory
            Iterator<WmConnectionFactory> cfs = childConnFactories.iterator();
            // The cast hidden in assigning `next()` to a `WmConnectionFactory` is the actual
            // check. Null elements and an empty list pass, and a null list throws
            // `NullPointerException`, which is not caught.
            while (cfs.hasNext()) {
                @SuppressWarnings("unused")
                WmConnectionFactory cf = cfs.next();
            }
            
            // Set only after every element passes, so a rejected list leaves the previous value.
            // The caller's list object is stored as is, not copied.
            _compositeChildConnFactories = childConnFactories;

        } catch (ClassCastException e) {
            throw new JMSException(JMSResources.getMessage("10","9028"));
        }
    }

}
