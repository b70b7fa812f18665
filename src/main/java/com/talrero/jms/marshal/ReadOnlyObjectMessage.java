/*
 * Gives read access to an ObjectMessage's payload: getObject forwards to the wrapped message,
 * while setObject throws MessageNotWriteableException.
 */
package com.talrero.jms.marshal;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class ReadOnlyObjectMessage extends ReadOnlyMessage implements ObjectMessage {
    
    public ReadOnlyObjectMessage(ObjectMessage msg) {
        super(msg);
    }
    
    @Override
    public void setObject(Serializable object) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public Serializable getObject() throws JMSException {
        // No copy is made here; the wrapped message decides how the payload is produced.
        return ((ObjectMessage)_message).getObject();
    }
}
