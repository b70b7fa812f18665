/*
 * Holds a broker name and its Integer weight, printed as name=weight. The externalized form is two
 * objects in fixed order: the name, then the weight as a decimal String, which readExternal parses
 * back. A null weight makes writeExternal throw NullPointerException.
 */
package com.talrero.jms.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WeightedRoundRobin implements Externalizable
{
    String brokerName;
    Integer weight;
    static final long serialVersionUID = 4027159343564035908L;

    public String getBrokerName()
    {
        return brokerName;
    }

    public void setBrokerName( String brokerName )
    {
        this.brokerName = brokerName;
    }

    public Integer getWeight()
    {
        return weight;
    }

    public void setWeight( Integer weight )
    {
        this.weight = weight;
    }

    public String toString()
    {
        return brokerName + "=" + weight;
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        setBrokerName( (String) in.readObject() );
        setWeight( Integer.parseInt( (String) in.readObject() ) );
    }

    public void writeExternal( ObjectOutput out ) throws IOException
    {
        out.writeObject( brokerName );
        out.writeObject( weight.toString() );
    }
}
