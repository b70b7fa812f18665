/*
 * Wraps a StreamMessage so its typed values can be read in order but not written. Reads forward to
 * the wrapped message in the inherited _message field, so this wrapper and the original share one
 * stream position. Writes throw the MessageNotWriteableException from readOnlyException, and reset
 * forwards so the shared stream can be rewound.
 */
package com.talrero.jms.marshal;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

public class ReadOnlyStreamMessage extends ReadOnlyMessage implements StreamMessage {
    
    /**
     * Accepting only a StreamMessage keeps the casts below valid while _message is not reassigned.
     */
    public ReadOnlyStreamMessage(StreamMessage msg) {
        super(msg);
    }
    
    @Override
    public boolean readBoolean() throws JMSException {
        // Each read takes the next value from the shared stream; conversion from the stored type,
        // and failure when it cannot convert, are handled by the wrapped message.
        return ((StreamMessage)_message).readBoolean();
    }
    
    @Override
    public byte readByte() throws JMSException {
        return ((StreamMessage)_message).readByte();
    }
    
    @Override
    public short readShort() throws JMSException {
        return ((StreamMessage)_message).readShort();
    }
    
    @Override
    public char readChar() throws JMSException {
        return ((StreamMessage)_message).readChar();
    }
    
    @Override
    public int readInt() throws JMSException {
        return ((StreamMessage)_message).readInt();
    }
    
    @Override
    public long readLong() throws JMSException {
        return ((StreamMessage)_message).readLong();
    }
    
    @Override
    public float readFloat() throws JMSException {
        return ((StreamMessage)_message).readFloat();
    }
    
    @Override
    public double readDouble() throws JMSException {
        return ((StreamMessage)_message).readDouble();
    }
    
    @Override
    public String readString() throws JMSException {
        return ((StreamMessage)_message).readString();
    }
    
    @Override
    public int readBytes(byte[] bytes) throws JMSException {
        // A byte array field may come back over several calls; each returns the count copied and
        // -1 once that field is finished, as StreamMessage defines.
        return ((StreamMessage)_message).readBytes(bytes);
    }
    
    @Override
    public Object readObject() throws JMSException {
        return ((StreamMessage)_message).readObject();
    }
    
    @Override
    public void writeBoolean(boolean value) throws JMSException {
        // Throws without touching the wrapped message, so the stream keeps its content and
        // position; every write below works the same way.
        throw readOnlyException();
    }
    
    @Override
    public void writeByte(byte value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeShort(short value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeChar(char value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeInt(int value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeLong(long value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeFloat(float value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeDouble(double value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeString(String value) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeBytes(byte[] bytes) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeBytes(byte[] bytes, int offset, int length) throws JMSException {
        throw readOnlyException();
    }
    
    @Override
    public void writeObject(Object value) throws JMSException {
        throw readOnlyException();
    }
    
    /**
     * Delegates because rewinding only moves the read position to the start and makes the body
     * read-only.
     */
    @Override
    public void reset() throws JMSException {
        ((StreamMessage)_message).reset();
    }
}
