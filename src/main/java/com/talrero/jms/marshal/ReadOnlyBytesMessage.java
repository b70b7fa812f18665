/*
 * Wraps a BytesMessage so callers can read its body but never change it. Every read and
 * getBodyLength forward to the wrapped message held in the inherited _message field, and every
 * write throws the MessageNotWriteableException built by readOnlyException. The body cursor lives
 * in the wrapped message, so reads through this wrapper and reads on the original share one
 * position. reset also forwards, which lets a caller rewind that shared body and read it again.
 */
package com.talrero.jms.marshal;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/*
 * Read-only view of a BytesMessage: reads go to the wrapped message,
 * writes throw.
 */
public class ReadOnlyBytesMessage extends ReadOnlyMessage implements BytesMessage {

    /**
     * Taking a BytesMessage rather than any Message is what keeps the casts below valid while
     * _message is not reassigned; createReadOnlyMessage tests BytesMessage first, so a message
     * that is also another type still lands here.
     */
    public ReadOnlyBytesMessage(BytesMessage msg) {
        super(msg);
    }

    @Override
    public long getBodyLength() throws JMSException {
        // Nothing switches the wrapped message into read mode first, so if it is still write-only
        // this call and the reads below fail as the wrapped message decides.
        return ((BytesMessage) _message).getBodyLength();
    }

    @Override
    public boolean readBoolean() throws JMSException {
        return ((BytesMessage) _message).readBoolean();
    }

    @Override
    public byte readByte() throws JMSException {
        return ((BytesMessage) _message).readByte();
    }

    @Override
    public int readUnsignedByte() throws JMSException {
        return ((BytesMessage) _message).readUnsignedByte();
    }

    @Override
    public short readShort() throws JMSException {
        return ((BytesMessage) _message).readShort();
    }

    @Override
    public int readUnsignedShort() throws JMSException {
        return ((BytesMessage) _message).readUnsignedShort();
    }

    @Override
    public char readChar() throws JMSException {
        return ((BytesMessage) _message).readChar();
    }

    @Override
    public int readInt() throws JMSException {
        return ((BytesMessage) _message).readInt();
    }

    @Override
    public long readLong() throws JMSException {
        return ((BytesMessage) _message).readLong();
    }

    @Override
    public float readFloat() throws JMSException {
        return ((BytesMessage) _message).readFloat();
    }

    @Override
    public double readDouble() throws JMSException {
        return ((BytesMessage) _message).readDouble();
    }

    @Override
    public String readUTF() throws JMSException {
        return ((BytesMessage) _message).readUTF();
    }

    @Override
    public int readBytes(byte[] bytes) throws JMSException {
        // Fills the caller's array in place and returns the count read, or -1 once the body is
        // exhausted, as BytesMessage defines.
        return ((BytesMessage) _message).readBytes(bytes);
    }

    @Override
    public int readBytes(byte[] bytes, int length) throws JMSException {
        // length must not exceed bytes.length; the check is left to the wrapped message.
        return ((BytesMessage) _message).readBytes(bytes, length);
    }

    @Override
    public void writeBoolean(boolean value) throws JMSException {
        // Throws before touching the wrapped message, so the value is never examined and the body
        // stays unchanged; each write below behaves the same way.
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
    public void writeUTF(String value) throws JMSException {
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
     * Delegates rather than throws because reset only repositions the body and makes it read-only
     * without altering its content.
     */
    @Override
    public void reset() throws JMSException {
        ((BytesMessage) _message).reset();
    }
}
