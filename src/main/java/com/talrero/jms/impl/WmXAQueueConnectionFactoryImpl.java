/*
 * An XA queue connection factory built on the XA connection factory, so it inherits the ban on the
 * multisend best-effort cluster policy. Externalization defers to the parent, since this class has
 * no fields. It overrides `setCompositeChildConnFactories` with the same check-then-store steps as
 * the parent.
 */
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
import javax.jms.XAQueueConnectionFactory;
import javax.naming.Referenceable;

/**
 * class implementation for XAQueueConnectionFactory.
 *
 */
public class WmXAQueueConnectionFactoryImpl extends WmXAConnectionFactoryImpl implements 
                                                    WmQueueConnectionFactory, 
                                                    XAQueueConnectionFactory,
                                                    Referenceable,
                                                    Externalizable {

    /**
     * Fixed serial version for the externalized form.
     */
    static final long serialVersionUID = 3150666485674718907L;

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
            // The loop does nothing but force the element cast. A mismatch throws
            // `ClassCastException` before anything is stored.
            while (cfs.hasNext()) {
                @SuppressWarnings("unused")
                WmConnectionFactory cf = cfs.next();
            }
            
            // Set only when all elements pass, so a rejected list keeps the old value.
            _compositeChildConnFactories = childConnFactories;

        } catch (ClassCastException e) {
            // The `ClassCastException` is turned into a `JMSException` with text from resource
            // keys "10" and "9028".
            throw new JMSException(JMSResources.getMessage("10","9028"));
        }
    }
}
