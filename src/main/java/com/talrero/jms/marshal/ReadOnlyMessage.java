package com.talrero.jms.marshal;

import com.talrero.jms.resources.JMSResources;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/*
 * Read-only view of a Message: getters go to the wrapped message,
 * setters throw.
 */
public class ReadOnlyMessage implements Message {

    /**
     * Create a read-only wrapper matching the type of the given Message.
     * 
     * @param msg
     *          the Message to wrap
     */
    public static ReadOnlyMessage createReadOnlyMessage(Message msg) {
        // The first matching type wins. A message that implements several body interfaces is
        // wrapped by the earliest branch, and BytesMessage is checked first. Passing a view here
        // wraps it again, and the result is still read-only.
        if (msg instanceof BytesMessage) {
            return new ReadOnlyBytesMessage((BytesMessage) msg);
        } else if (msg instanceof MapMessage) {
            return new ReadOnlyMapMessage((MapMessage) msg);
        } else if (msg instanceof ObjectMessage) {
            return new ReadOnlyObjectMessage((ObjectMessage) msg);
        } else if (msg instanceof StreamMessage) {
            return new ReadOnlyStreamMessage((StreamMessage) msg);
        } else if (msg instanceof TextMessage) {
            return new ReadOnlyTextMessage((TextMessage) msg);
        }
        // Any other Message gets the plain wrapper, and so does null. With null, every getter
        // throws NullPointerException, while the setters still throw MessageNotWriteableException
        // because readOnlyException never touches _message.
        return new ReadOnlyMessage(msg);
    }

    /**
     * Our JMSException for failure.
     */
    protected JMSException readOnlyException() {
        // A new exception is built on each call, so its stack trace starts at the rejected call.
        // Its text is looked up from JMSResources by the two keys shown.
        return new MessageNotWriteableException(JMSResources.getMessage("10", "1000")); //$NON-NLS-1$
    }

    /** The message we're wrapping */
    protected Message _message;

    /**
     * Wrap the specified Message.
     * 
     * @param msg
     *          the message to wrap
     */
    public ReadOnlyMessage(Message msg) {
        // Only the reference is kept, so later changes made through the original message show
        // through this view.
        _message = msg;
    }

    /**
     * Get the message ID.
     */
    @Override
    public String getJMSMessageID() throws JMSException {
        // Header getters ask the wrapped message on every call, so they return its current values
        // rather than a snapshot.
        return _message.getJMSMessageID();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSMessageID(String messageId) throws JMSException {
        // Every setter throws whatever its argument is. MessageNotWriteableException is a
        // JMSException, so callers catching JMSException also catch it.
        throw readOnlyException();
    }

    /**
     * Get the timestamp.
     */
    @Override
    public long getJMSTimestamp() throws JMSException {
        return _message.getJMSTimestamp();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSTimestamp(long timestamp) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Get the correlation ID.
     */
    @Override
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        return _message.getJMSCorrelationIDAsBytes();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSCorrelationID(String correlationId) throws JMSException {
        // Both the String and the byte-array form of the correlation ID are blocked, so neither
        // path can change it.
        throw readOnlyException();
    }

    /**
     * Get the correlation ID.
     */
    @Override
    public String getJMSCorrelationID() throws JMSException {
        return _message.getJMSCorrelationID();
    }

    /**
     * Get the reply destination.
     */
    @Override
    public Destination getJMSReplyTo() throws JMSException {
        return _message.getJMSReplyTo();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSReplyTo(Destination destination) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Get the destination.
     */
    @Override
    public Destination getJMSDestination() throws JMSException {
        return _message.getJMSDestination();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSDestination(Destination destination) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Get the delivery mode.
     */
    @Override
    public int getJMSDeliveryMode() throws JMSException {
        return _message.getJMSDeliveryMode();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Get the redelivered flag.
     */
    @Override
    public boolean getJMSRedelivered() throws JMSException {
        return _message.getJMSRedelivered();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Get the message type.
     */
    @Override
    public String getJMSType() throws JMSException {
        return _message.getJMSType();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSType(String type) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Get the expiration time.
     */
    @Override
    public long getJMSExpiration() throws JMSException {
        return _message.getJMSExpiration();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSExpiration(long expiration) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Get the message priority.
     */
    @Override
    public int getJMSPriority() throws JMSException {
        return _message.getJMSPriority();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setJMSPriority(int priority) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off property clearing.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void clearProperties() throws JMSException {
        // Clearing properties counts as a write and is refused like the setters.
        throw readOnlyException();
    }

    /**
     * Test if a property exists.
     */
    @Override
    public boolean propertyExists(String propName) throws JMSException {
        return _message.propertyExists(propName);
    }

    /**
     * Get boolean property.
     */
    @Override
    public boolean getBooleanProperty(String propName) throws JMSException {
        return _message.getBooleanProperty(propName);
    }

    /**
     * Get byte property.
     */
    @Override
    public byte getByteProperty(String propName) throws JMSException {
        return _message.getByteProperty(propName);
    }

    /**
     * Get short property.
     */
    @Override
    public short getShortProperty(String propName) throws JMSException {
        return _message.getShortProperty(propName);
    }

    /**
     * Get integer property.
     */
    @Override
    public int getIntProperty(String propName) throws JMSException {
        return _message.getIntProperty(propName);
    }

    /**
     * Get long property.
     */
    @Override
    public long getLongProperty(String propName) throws JMSException {
        return _message.getLongProperty(propName);
    }

    /**
     * Get float property.
     */
    @Override
    public float getFloatProperty(String propName) throws JMSException {
        return _message.getFloatProperty(propName);
    }

    /**
     * Get double property.
     */
    @Override
    public double getDoubleProperty(String propName) throws JMSException {
        return _message.getDoubleProperty(propName);
    }

    /**
     * Get String property.
     */
    @Override
    public String getStringProperty(String propName) throws JMSException {
        return _message.getStringProperty(propName);
    }

    /**
     * Get Object property.
     */
    @Override
    public Object getObjectProperty(String propName) throws JMSException {
        // The object is returned just as the wrapped message gives it; nothing here copies it.
        return _message.getObjectProperty(propName);
    }

    /**
     * Get property name enumeration
     */
    @Override
    public Enumeration<String> getPropertyNames() throws JMSException {
        // The enumeration comes straight from the wrapped message.
        return _message.getPropertyNames();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setByteProperty(String name, byte value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setShortProperty(String name, short value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setIntProperty(String name, int value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setLongProperty(String name, long value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setFloatProperty(String name, float value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setDoubleProperty(String name, double value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setStringProperty(String name, String value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off writability.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void setObjectProperty(String name, Object value) throws JMSException {
        throw readOnlyException();
    }

    /**
     * Turn off session acknowledgement.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void acknowledge() throws JMSException {
        // Acknowledging is refused too, with the same not-writeable exception. Code holding only
        // this view cannot acknowledge, so acknowledging must go through the original message.
        throw readOnlyException();
    }

    /**
     * Turn off body clearing.
     * 
     * @exception JMSException
     *              by default always
     */
    @Override
    public void clearBody() throws JMSException {
        // Clearing the body is refused. In the bytes and stream subclasses, reset and the reads
        // are then the only calls that change the wrapped message's state.
        throw readOnlyException();
    }
}
