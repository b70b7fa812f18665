/*
 * Exposes a MapMessage's named entries for reading only. Each get method, getMapNames and
 * itemExists forward to the wrapped message kept in the inherited _message field, while every set
 * method throws the MessageNotWriteableException from readOnlyException. Type conversion between
 * stored and requested types, unknown names and null results are therefore all decided by the
 * wrapped message, not here.
 */
package com.talrero.jms.marshal;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class ReadOnlyMapMessage extends ReadOnlyMessage implements MapMessage {
    
    /**
     * Requiring a MapMessage is what keeps the MapMessage casts below valid as long as _message is
     * not reassigned.
     */
    public ReadOnlyMapMessage(MapMessage msg) {
        super(msg);
    }
    
    @Override
    public boolean getBoolean(String name) throws JMSException {
        return ((MapMessage)_message).getBoolean(name);
    }
    
    @Override
    public byte getByte(String name) throws JMSException {
        return ((MapMessage)_message).getByte(name);
    }
    
    @Override
    public short getShort(String name) throws JMSException {
        return ((MapMessage)_message).getShort(name);
    }
    
    @Override
    public char getChar(String name) throws JMSException {
        return ((MapMessage)_message).getChar(name);
    }
    
    @Override
    public int getInt(String name) throws JMSException {
        return ((MapMessage)_message).getInt(name);
    }
    
    @Override
    public long getLong(String name) throws JMSException {
        return ((MapMessage)_message).getLong(name);
    }
    
    @Override
    public float getFloat(String name) throws JMSException {
        return ((MapMessage)_message).getFloat(name);
    }
    
    @Override
    public double getDouble(String name) throws JMSException {
        return ((MapMessage)_message).getDouble(name);
    }
    
    @Override
    public String getString(String name) throws JMSException {
        return ((MapMessage)_message).getString(name);
    }
    
    @Override
    public byte[] getBytes(String name) throws JMSException {
        // The array comes straight from the wrapped message with no copy made here, so whether
        // editing it affects the stored entry depends on the wrapped implementation.
        return ((MapMessage)_message).getBytes(name);
    }
    
    @Override
    public Object getObject(String name) throws JMSException {
        return ((MapMessage)_message).getObject(name);
    }
    
    @Override
    public Enumeration<String> getMapNames() throws JMSException {
        // The enumeration is the wrapped message's own, so it reflects the names exactly as the
        // wrapped message reports them.
        return ((MapMessage)_message).getMapNames();
    }
    
    @Override
    public void setBoolean(String name, boolean value) throws JMSException {
        // Throws before any lookup, so neither name nor value is checked and the map stays
        // untouched; every set method below does the same.
        throw readOnlyException();
    }
    
    @Override
    public void setByte(String name, byte value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setShort(String name, short value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setChar(String name, char value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setInt(String name, int value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setLong(String name, long value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setFloat(String name, float value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setDouble(String name, double value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setString(String name, String value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setBytes(String name, byte[] bytes) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setBytes(String name, byte[] bytes, int offset, int length) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void setObject(String name, Object value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public boolean itemExists(String name) throws JMSException {
        // Lets a caller test for a name before calling a getter, whose result for an absent name
        // is left to the wrapped message.
        return ((MapMessage)_message).itemExists(name);
    }
}
