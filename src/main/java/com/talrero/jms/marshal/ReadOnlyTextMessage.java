package com.talrero.jms.marshal;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/*
 * Read-only view of a TextMessage: reads go to the wrapped message,
 * writes throw.
 */
public class ReadOnlyTextMessage extends ReadOnlyMessage implements TextMessage {
    
    /**
     * Wrap the specified TextMessage.
     * 
     * @param msg
     *            the TextMessage to wrap
     */
    public ReadOnlyTextMessage(TextMessage msg) {
        super(msg);
    }
    
    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *                by default always
     */
    @Override
    public void setText(String text) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public String getText() throws JMSException {
        // This asks the wrapped message on every call, so the text reflects its current body,
        // including null when no text was set.
        return ((TextMessage)_message).getText();
    }
    
}
