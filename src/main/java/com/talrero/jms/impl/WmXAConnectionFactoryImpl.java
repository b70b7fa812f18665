/*
 * An XA connection factory with no fields of its own, so externalization defers to the parent
 * factory. It adds a checked setter for child connection factories and forbids one cluster policy.
 * Both `setClusterPolicy` and `setClusterPolicyName` store a policy name in the inherited
 * `_clusterPolicyName`, so the latest call wins.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.resources.JMSResources;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.naming.Referenceable;

/**
 * class implementation for XAConnectionFactory.
 *
 */
public class WmXAConnectionFactoryImpl extends WmConnectionFactoryImpl implements XAConnectionFactory, Referenceable, 
									                                              Externalizable {
    static final long serialVersionUID = 5241513627436280328L;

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
            // Each `next()` is cast to `WmConnectionFactory`, and a wrong element type fails here
            // with `ClassCastException`. Null elements pass the check.
            while (cfs.hasNext()) {
                @SuppressWarnings("unused")
                WmConnectionFactory cf = cfs.next();
            }
            
            // Reached only when every element passed, and it stores the caller's list itself.
            _compositeChildConnFactories = childConnFactories;

        } catch (ClassCastException e) {
            // The `ClassCastException` is replaced and not linked, so its detail is lost.
            throw new JMSException(JMSResources.getMessage("10","9028"));
        }
    }


    public void setClusterPolicy(int policy) throws JMSException {
        // the multisend best effort policy is not allowed for XA
        if (policy == 5) {
            throw new JMSException(JMSResources.getMessage("10","9026"));
        }
        
        // The code is turned into a name via `getPolicyName`, so both setters leave the same kind
        // of value.
        this._clusterPolicyName = getPolicyName(policy);
    }


    public void setClusterPolicyName(String policyName) throws JMSException {
        // Exact, case-sensitive match, so only this spelling is rejected. A null name throws
        // `NullPointerException` here.
        if (policyName.equals("MULTISEND_BEST_EFFORT")) {
            throw new JMSException(JMSResources.getMessage("10","9026"));
        }
        
        // Any other name is stored without checking.
        this._clusterPolicyName = policyName;
    }

}
