package com.talrero.jms.impl;

import com.talrero.jms.WmTopic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.naming.Referenceable;

/**
 * A topic destination built on the base destination class, which takes the name and an optional
 * map of string options. The topic name and the wildcard flag come from state the base class
 * holds. Serialization and equality defer to the base, with equality also requiring a topic.
 */
public class WmTopicImpl extends WmDestinationImpl
                         implements WmTopic, Referenceable, Externalizable
{
    static final long serialVersionUID = -7173409715489983745L;
    /**
     * Public no-argument constructor, which `Externalizable` requires so that deserialization can
     * create the object before calling `readExternal`.
     */
    public WmTopicImpl() {}


    public WmTopicImpl(final String topicName) throws JMSException 
    {
        // A null options map is passed when no options are given.
        this(topicName, null);
    }


    public WmTopicImpl(final String topicName, 
                       final HashMap<String, String> options) throws JMSException 
    {
        super(topicName, options);
    }


    public String getTopicName() throws JMSException
    {
        // Reports the fully qualified name from the base class, not the name as it was passed in.
        return this.getFullyQualifiedName();
    }
    
    

    public boolean isWildCard() throws JMSException {
         return this._wildCard;
    }

    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
        super.readExternal(in);
    }

    public boolean equals(Object obj)
    {
        // Only another topic can be equal, so a destination of another kind is rejected here
        // before the base comparison runs.
        if(obj instanceof WmTopicImpl)
        {
            return super.equals(obj);
        }
        return false;
    }
}
