/*
 * Implements a JMS text message whose body string is held in the transport container `_container`
 * inherited from the base message class. `getText` and `setText` read and write that container
 * directly, and `setText` first calls the base body write-status check. Constructors create an
 * empty message by passing 3 to the base, wrap an existing container, or copy another message.
 * Externalization adds nothing of its own. `equals`, `hashCode` and `toString` each combine the
 * base class's result with the body text.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmTextMessage;
import com.talrero.jms.transport.TransportMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class WmTextMessageImpl extends WmMessageImpl implements WmTextMessage, Externalizable {
    
    // Constructors
    
    public WmTextMessageImpl() throws JMSException {
        super(3);
    }
    

    protected WmTextMessageImpl(TransportMessage container) {
        super(container);
    }
    

    protected WmTextMessageImpl(final TextMessage sourceMsg) throws JMSException {
        super(sourceMsg, 3);
        // The body of a foreign `TextMessage` is copied through `setText`, so the copy passes the
        // same write-status check as any other body write.
        setText(sourceMsg.getText());
    }


    protected WmTextMessageImpl(final WmTextMessageImpl sourceMsg) throws JMSException {
        super(sourceMsg);
    }
    
    
    // Methods
    
    public void setText(String text) throws JMSException {
        // Runs before the container is touched.
        checkMessageBodyWriteStatus();
        _container.setText(text);
    }
    
    public String getText() throws JMSException {
        return _container.getText();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }
    
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof WmTextMessageImpl)) {
            return false;
        } else if (!super.equals(obj)) {
            return false;
        }
        
        WmTextMessageImpl otherMsg = (WmTextMessageImpl) obj;
        
        // Reads the containers directly instead of calling `getText`, because `getText` declares
        // `JMSException` and `equals` cannot throw it. The bodies are compared with the base
        // class's `checkString` helper.
        return WmMessageImpl.checkString(_container.getText(), otherMsg._container.getText());
    }
    
    public int hashCode() {
        
        int hashcode;
        try {
            // `getText` may throw `JMSException`, which `hashCode` cannot declare. On failure the
            // body contributes 0, so the result is just the base hash; for example, base hash 41
            // gives 41.
            hashcode = WmMessageImpl.hashObject(getText());
        } catch (JMSException e) {
            hashcode = 0;
        }
       
        return hashcode + super.hashCode();
    }
        

    public String toString() {
        StringBuffer buf = new StringBuffer(this.getClass().getName());
        buf.append('[');
        internalToString(buf);
        buf.append("\n  body={\n");
        // Appended unchanged. A null body prints as "null", because `StringBuffer.append` writes
        // null strings that way.
        buf.append(_container.getText());
        buf.append("\n  }");
        buf.append("\n]");
        return buf.toString();
    }
}
