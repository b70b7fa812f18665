package com.talrero.jms.impl;

import com.talrero.jms.WmStreamMessage;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transport.TransportMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
* Implementation of the stream message type.
*/

public class WmStreamMessageImpl extends WmMessageImpl
                                 implements WmStreamMessage,
                                            Externalizable
{
    /**
    * Position of the data type that should be read next.
    */
    private int _position = 0;

    /**
    * Current data offset when reading fields 
    * that are byte[]'s.
    */
    private int _offset = 0;

    /**
    * Data to be written to a byte array field.  Only used
    * when doing a partial read and there is more data
    * to be read.
    */
    private byte []_byteArray = null;

    // Constructors

    /**
    * Construct an empty message
    */
    public WmStreamMessageImpl()
        throws JMSException
    {   
	// 5 is the stream message type
	super(5);
    }

    /**
    * Wrap a transport message.
    */
    protected WmStreamMessageImpl(TransportMessage container)
    {
	super(container);
    }

    /**
    * Create a new stream message from a source stream message.
    * All the body data from the source is copied to this
    * message.
    */
    protected WmStreamMessageImpl(StreamMessage sourceMsg)
	throws JMSException
    {
	// The type code 5 marks this as a stream message, the same code the empty constructor passes.
	super(sourceMsg, 5);

	// This switches the source message to read-only and rewinds it to its first field, so the copy
	// always starts at field 0, whatever the source's cursor was.
	sourceMsg.reset();

	// Read all the data as objects and write them into us
	try
	{
	    // Each field is copied in order with its stored type. Only MessageEOFException ends the
	    // loop; any other JMSException leaves this constructor with a partial body.
	    while (true)
	    {
		Object value = sourceMsg.readObject();
		writeObject(value);
	    }
	}
	catch(MessageEOFException e)
	{
	    // All end of data
	}
    }

    /**
    * Copy constructor
    *
    * @param sourceMsg      The source stream message
    */
    protected WmStreamMessageImpl(WmStreamMessageImpl sourceMsg)
        throws JMSException
    {
        super(sourceMsg);
    }

    /**
    * Clear out our body.  This is like setting a new stream message
    * but keep headers and properties intact.
    *
    * @exception JMSException       Some internal JMS error
    */
    public void clearBody()
	throws JMSException
    {
	super.clearBody();

	// Clearing the body also rewinds the cursor and drops any partial byte[] read, so the next
	// write goes to field 0.
	_position = 0;
	_offset = 0;
	_byteArray = null;
    }

    /**
    * Reset the stream message's position to the beginning.
    *
    * @exception JMSException       Internal JMS error
    */
    public void reset()
	throws JMSException
    {
	// Read-only mode is what lets reads in and keeps writes out. Rewinding also ends any byte[]
	// read that was in progress.
	setReadOnlyBody(true);
	_position = 0;
	_offset = 0;
	_byteArray = null;
    }

    /**
    * Read a boolean from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of the stream message
    * @exception MessageFormatException     Invalid field type
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public boolean readBoolean() 
	throws JMSException
    {
	checkReadState();
	// At the end of the stream this throws MessageEOFException before the cursor moves.
	Object value = getValue(_position);

	// Do any type widening as defined by the JMS Spec :
	
	// Widen from null
	boolean result;
	// A null field reads as false, because Boolean.valueOf(String) gives true only for "true" in
	// any case. For example, "TRUE" reads as true, while "yes" and null both read as false.
	if (value == null)
	    result = Boolean.valueOf(null).booleanValue();

	// No widening necessary
	else if (value instanceof Boolean)
	    result = ((Boolean) value).booleanValue();

	// Widen from String to Boolean
	else if (value instanceof String)
	    result = Boolean.valueOf((String) value).booleanValue();

	// Invalid field type for boolean
	else
	{
	    // The cursor is not advanced on a type mismatch, so the same field can be read again as
	    // another type.
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Boolean" }));
	}

	// The cursor moves only after a successful conversion.
	_position++;
	return result;
    }

    /**
    * Read a byte from a stream message.
    *
    * @exception JMSException               Internal error
    * @exception MessageEOFException        End of the stream message
    * @exception MessageFormatException     Invalid field type
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public byte readByte() 
	throws JMSException
    {
	checkReadState();
	Object value = getValue(_position);

	// Do any type widening as defined by the JMS Spec :
	
	// Widen from null
	byte result;
	// Byte.parseByte throws NumberFormatException for null and for out-of-range text, and the
	// cursor does not move. For example, "12" reads as 12, but "200" throws.
	if (value == null)
	    result = Byte.parseByte(null);

	// No widening necessary
	else if (value instanceof Byte)
	    result = ((Byte) value).byteValue();

	// Widen from String to Byte
	else if (value instanceof String)
	    result = Byte.parseByte((String) value);

	// Invalid field type for byte
	else
	{
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Byte" }));
	}

	_position++;
	return result;
    }

    /**
    * Read a short from a stream message.
    *
    * @exception JMSException               Internal error
    * @exception MessageEOFException        End of the stream message
    * @exception MessageFormatException     Invalid field type
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public short readShort() 
	throws JMSException
    {
	checkReadState();
	// Only Byte widens to short. Int, long and other wider types are rejected.
	Object value = getValue(_position);

	// Do any type widening as defined by the JMS Spec :
	
	short result;

	// Widen from null
	if (value == null)
	    result = (Short.parseShort(null));

	// No widening necessary
	else if (value instanceof Short)
	    result = ((Short) value).shortValue();

	// Widen from byte to short
	else if (value instanceof Byte)
	    result = ((Byte) value).shortValue();

	// Widen from string to short
	else if (value instanceof String)
	    result = Short.parseShort((String) value);

	// Invalid field type for short
	else
	{
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Short" }));
	}

	_position++;
	return result;
    }

    /**
    * Read a char from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of stream messages
    * @exception MessageFormatException     Invalid field type.
    *                                       Character conversions not performed.
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public char readChar() 
	throws JMSException
    {
	checkReadState();
	Object value = getValue(_position);

	// Uninitialized char is an NPE
	if (value == null)
	{
	    // A null field cannot become a primitive char, so it is reported as a NullPointerException
	    // and the cursor stays put.
	    throw new NullPointerException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Char" }));
	}
	// Convert char to char
	if (value instanceof Character)
	{
	    char result = ((Character) value).charValue();
	    _position++;
	    return result;
	}
	// Everything else is invalid
	else
	{
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Char" }));
	}
    }


    /**
    * Read an integer from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of stream messages
    * @exception MessageFormatException     Invalid field type
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public int readInt() 
	throws JMSException
    {
	checkReadState();
	// A null field goes to Integer.parseInt(null), which throws NumberFormatException. Text
	// outside the int range, such as "3000000000", throws too.
	Object value = getValue(_position);

	// Do any type widening as defined by the JMS Spec :
	
	// Widen from null
	int result;
	if (value == null)
	    result = (Integer.parseInt(null));

	// No widening necessary
	else if (value instanceof Integer)
	    result = ((Integer) value).intValue();

	// Widen from byte to int
	else if (value instanceof Byte)
	    result = ((Byte) value).intValue();

	// Widen from short to int
	else if (value instanceof Short)
	    result = ((Short) value).intValue();

	// Widen from string to int
	else if (value instanceof String)
	    result = Integer.parseInt((String) value);

	// Invalid field type for int
	else
	{
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Integer" }));
	}

	_position++;
	return result;
    }


    /**
    * Read a long from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of stream messages
    * @exception MessageFormatException     Invalid field type
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public long readLong() 
	throws JMSException
    {
	checkReadState();
	Object value = getValue(_position);

	// Do any type widening as defined by the JMS Spec :
	
	// Widen from null
	long result;
	// Byte, short and int widen to long without loss. Float and double are rejected.
	if (value == null)
	    result = (Long.parseLong(null));

	// No widening necessary
	else if (value instanceof Long)
	    result = ((Long) value).longValue();

	// Widen from int to long
	else if (value instanceof Integer)
	    result = ((Integer) value).longValue();

	// Widen from byte to long
	else if (value instanceof Byte)
	    result = ((Byte) value).longValue();

	// Widen from short to long
	else if (value instanceof Short)
	    result = ((Short) value).longValue();

	// Widen from string to long
	else if (value instanceof String)
	    result = Long.parseLong((String) value);

	// Invalid field type for long
	else
	{
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Long" }));
	}

	_position++;
	return result;
    }

    /**
    * Read a float from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of stream messages
    * @exception MessageFormatException     Invalid field type.
    *                                       Only String conversion is performed.
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public float readFloat() 
	throws JMSException
    {
	checkReadState();
	Object value = getValue(_position);

	// Uninitialized float is an NPE
	if (value == null)
	{
	    // A null float field throws NullPointerException and the cursor does not move.
	    throw new NullPointerException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Float" }));
	}

	float result;

	// Convert float to float
	if (value instanceof Float)
	{
	    result = ((Float) value).floatValue();
	}
	// Convert string to float
	else if (value instanceof String)
	{
	    result = Float.parseFloat((String) value);
	}
	// Everything else is invalid
	else
	{
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Float" }));
	}

	_position++;
	return result;
    }

    /**
    * Read a double from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of stream messages
    * @exception MessageFormatException     Invalid field type
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public double readDouble() 
	throws JMSException
    {
	checkReadState();
	Object value = getValue(_position);

	// Uninitialized double is an NPE
	if (value == null)
	{
	    throw new NullPointerException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Double" }));
	}

	double result;

	// Convert double to double
	if (value instanceof Double)
	{
	    result = ((Double) value).doubleValue();
	}
	// Convert float to double
	else if (value instanceof Float)
	{
	    // Widening float to double keeps the float's binary value. For example, 0.1f reads back as
	    // 0.10000000149011612.
	    result = ((Float) value).doubleValue();
	}
	// Convert string to double
	else if (value instanceof String)
	{
	    result = Double.parseDouble((String) value);
	}
	// Everything else is invalid
	else
	{
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "Double" }));
	}

	_position++;
	return result;
    }

    /**
    * Read a string from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of stream messages
    * @exception MessageFormatException     Invalid field type.
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public String readString() 
	throws JMSException
    {
	checkReadState();
	Object value = getValue(_position);

	// A null field reads as null and still advances the cursor. It is the only read that accepts
	// null without throwing.
	String result = null;
	// Widen from null
	if (value == null)
	    result = null;

	// No widening necessary
	else if (value instanceof String)
	    result = (String) value;

	// Widen from boolean to String
	else if (value instanceof Boolean)
	    result = value.toString();

	// Widen from byte to String
	else if (value instanceof Byte)
	    result = value.toString();

	// Widen from short to String
	else if (value instanceof Short)
	    result = value.toString();

	// Widen from int to String
	else if (value instanceof Integer)
	    result = value.toString();

	// Widen from long to String
	else if (value instanceof Long)
	    result = value.toString();

	// Widen from float to String
	else if (value instanceof Float)
	    result = value.toString();

	// Widen from double to String
	else if (value instanceof Double)
	    result = value.toString();

	// Widen from char to String
	else if (value instanceof Character)
	    result = value.toString();

	// Invalid field type for string
	else
	{
	    // Only a byte[] field gets here, and it cannot be read as text.
	    throw new MessageFormatException(JMSResources.getMessage(
		"10", "1080", new Object[] 
		{ new Integer(_position-1), "String" }));
	}
	_position++;
	return result;
    }


    /**
    * Read a byte[] from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of message stream
    * @exception MessageFormatException     Invalid field type
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public int readBytes(byte []value) 
	throws JMSException
    {
	// This method cannot use checkReadState, because that check rejects the partial byte[] read
	// this method must continue.
	if (!_readOnlyBody)
	{
	     throw new MessageNotReadableException(
		JMSResources.getMessage("10", "1001"));
	}

	// Are we just starting a new read of a byte array?
	if (_byteArray == null)
	{
	    // The cursor passes the field before its type is known. A null field returns -1 with the
	    // cursor already moved past it.
	    Object objValue = getValue(_position++);

	    // Check for a null field
	    if (objValue == null)
		return -1;
	    else if (objValue instanceof byte[])
		_byteArray = (byte[]) objValue;
	    else
	    {
		// Position should point to same value
		_position--;

		throw new MessageFormatException(
		    JMSResources.getMessage("10", "1023"));
	    }

	    // Check if we have a 0 length byte[]
	    if (_byteArray.length == 0)
	    {
		// Offset must be reset to zero
		_offset = 0;
		_byteArray = null;

		// Return that the byte array is now finished
		return 0;
	    }
	}

	// Are we at the end of the current byte array?
	if (_offset >= _byteArray.length)
	{
	    // Clearing the partial state here is what lets the other read methods work again.
	    _byteArray = null;
	    _offset = 0;
	    return -1;
	}

	// Copy the byte array or partial byte array
	// to the caller's buffer
	int lengthToCopy = Math.min(_byteArray.length - _offset,
				     value.length);
	// Bytes always go to the start of the caller's buffer. For example, a 10-byte field read with
	// a 4-byte buffer returns 4, 4 and 2; an 8-byte field returns 4, 4 and then -1.
	System.arraycopy(_byteArray, _offset, value, 0, lengthToCopy);

	// Adding the length copied to the offset will give
	// the new offset.  A copy shorter than the buffer ends
	// the byte[]; a full buffer at its end leaves that
	// to the above check of _offset.
	_offset += lengthToCopy;
	if (lengthToCopy < value.length)
	{
	    _byteArray = null;
	    _offset = 0;
	}

	return lengthToCopy;
    }


    /**
    * Read a Java object from a stream message.
    *
    * @exception JMSException               Internal JMS error
    * @exception MessageEOFException        End of message stream
    * @exception MessageNotReadableException   Trying to read data
    *					from a write-only message
    */
    public Object readObject() 
	throws JMSException
    {
	checkReadState();
	// readObject returns the stored value without conversion and ignores null. A byte[] field
	// comes back whole and does not start a partial read.
	return getValue(_position++);
    }

    /**
    * Write a boolean to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeBoolean(boolean value) 
	throws JMSException
    {
	checkWriteState();
	// Writes always append at the cursor, so after n writes the cursor equals n.
	_container.setBooleanField(_position++, value);
    }

    /**
    * Write a byte to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeByte(byte value) 
	throws JMSException
    {
	checkWriteState();
	_container.setByteField(_position++, value);
    }

    /**
    * Write a short to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeShort(short value) 
	throws JMSException
    {
	checkWriteState();
	_container.setShortField(_position++, value);
    }

    /**
    * Write a char to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeChar(char value) 
	throws JMSException
    {
	checkWriteState();
	_container.setCharField(_position++, value);
    }

    /**
    * Write a int to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeInt(int value) 
	throws JMSException
    {
	checkWriteState();
	_container.setIntField(_position++, value);
    }

    /**
    * Write a long to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeLong(long value) 
	throws JMSException
    {
	checkWriteState();
	_container.setLongField(_position++, value);
    }

    /**
    * Write a float to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeFloat(float value) 
	throws JMSException
    {
	checkWriteState();
	_container.setFloatField(_position++, value);
    }

    /**
    * Write a double to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeDouble(double value) 
	throws JMSException
    {
	checkWriteState();
	_container.setDoubleField(_position++, value);
    }

    /**
    * Write a string to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeString(String value) 
	throws JMSException
    {
	checkWriteState();
	_container.setStringField(_position++, value);
    }

    /**
    * Write a byte[] to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeBytes(byte []value) 
	throws JMSException
    {
	checkWriteState();

	// Do a copy of the byte array
	if (value == null)
	    _container.setByteArrayField(_position++, null);
	else
	{
	    // Storing a clone means later changes to the caller's array do not change the message.
	    _container.setByteArrayField(_position++, (byte []) value.clone());
	}
    }

    /**
    * Write a partial byte[] to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeBytes(byte []value, int offset, int length) 
	throws JMSException
    {
	checkWriteState();

	// A null array is stored as a null field and skips the range check.
	if (value == null)
	{
	    _container.setByteArrayField(_position++, null);
	    return;
	}

	// Range check
	if ((offset + length) > value.length)
	{
	    // Only the upper bound is checked here. For example, offset 2 with length 5 on a 6-byte
	    // array gives 7 > 6 and is rejected.
	    throw new JMSException(JMSResources.getMessage("10", "1084"));
	}

	// Copy the partial byte array
	byte [] temp = new byte[length];
	// Only the requested slice is copied into a new array of exactly length bytes.
	System.arraycopy(value, offset, temp, 0, length);

	_container.setByteArrayField(_position++, temp);
    }

    /**
    * Write an object to a stream message
    *
    * @exception JMSException               Internal error
    * @exception MessageNotWriteableException   Trying to write data
    *					to a read-only message
    */
    public void writeObject(Object value) 
	throws JMSException
    {
        // A null value is stored as a null string field, so readString returns null for it.
        checkWriteState();

        // Write each supported object type into the matching field type
        if (value == null)
            _container.setStringField(_position++, null);
        else if (value instanceof Boolean)
            _container.setBooleanField(_position++, ((Boolean) value).booleanValue());
        else if (value instanceof Byte)
            _container.setByteField(_position++, ((Byte) value).byteValue());
        else if (value instanceof Short)
            _container.setShortField(_position++, ((Short) value).shortValue());
        else if (value instanceof Integer)
            _container.setIntField(_position++, ((Integer) value).intValue());
        else if (value instanceof Long)
            _container.setLongField(_position++, ((Long) value).longValue());
        else if (value instanceof Float)
            _container.setFloatField(_position++, ((Float) value).floatValue());
        else if (value instanceof Double)
            _container.setDoubleField(_position++, ((Double) value).doubleValue());
        else if (value instanceof Character)
            _container.setCharField(_position++, ((Character) value).charValue());
        else if (value instanceof String)
            _container.setStringField(_position++, (String) value);
        else if (value instanceof byte[])
            _container.setByteArrayField(_position++, (byte []) value);
        else
        {
            // An unsupported type is rejected before anything is stored, and the cursor does not
            // move.
            throw new MessageFormatException(
                JMSResources.getMessage("10", "1081",
                    new Object[] {new Integer(_position-1), value.getClass().getName() }));
        }

    }

	//------------------------------------------
	//  Externalizable interface
	//------------------------------------------

	/**
	* Write out this stream message.
	*
	* @param out    Output stream
	*/
	public void writeExternal(ObjectOutput out) throws IOException
	{
	    // Only superclass state is written. The cursor and any partial byte[] read are not saved,
	    // so a restored message starts at field 0.
	    super.writeExternal(out);
	}

	/**
	* Read in this  stream message
	*
	* @param in     Input stream
	*/
	public void readExternal(ObjectInput in)
	    throws IOException,
		   java.lang.ClassNotFoundException
	{
	    super.readExternal(in);
	}


	//------------------------------------------
	//  Java Object methods
	//------------------------------------------

	/**
	* Build and return a string representation of this message.
	*
	* @return       String representation with headers
	*/
	public String toString()
	{
	    // Start with my class's name
	    StringBuffer buf = new StringBuffer(getClass().getName());
            buf.append("[");

	    internalToString(buf);

	    // Add body contents
	    buf.append("\n  body={\n");

	    try
	    {
		// Fields are read by index through getValue, which neither moves the cursor nor checks
		// read or write mode. This works on a message in either state.
		int nEntries = _container.getNumberOfFields();
		for (int i=0; i<nEntries; i++)
		{
		    buf.append("    [");
		    buf.append(i);
		    buf.append("]=");

		    Object value = getValue(i);
		    if (value == null)
			buf.append("null");
		    else if (value instanceof Boolean)
		    {
			buf.append(value);
			buf.append(" (boolean) ");
		    }
		    else if (value instanceof Byte)
		    {
			buf.append(value);
			buf.append(" (byte) ");
		    }
		    else if (value instanceof Short)
		    {
			buf.append(value);
			buf.append(" (short) ");
		    }
		    else if (value instanceof Integer)
		    {
			buf.append(value);
			buf.append(" (int) ");
		    }
		    else if (value instanceof Long)
		    {
			buf.append(value);
			buf.append(" (long) ");
		    }
		    else if (value instanceof Float)
		    {
			buf.append(value);
			buf.append(" (float) ");
		    }
		    else if (value instanceof Double)
		    {
			buf.append(value);
			buf.append(" (double) ");
		    }
		    else if (value instanceof String)
		    {
			buf.append("\"");
			buf.append(value);
			buf.append("\" (string)");
		    }
		    else if (value instanceof Character)
		    {
			buf.append("'");
			buf.append(value);
			buf.append("' (char)");
		    }
		    else if (value instanceof byte[])
		    {
			buf.append("size=");
			buf.append(((byte[]) value).length);
			buf.append(" (byte[]) ");
		    }
		    buf.append("\n");
		}
	    }
	    catch(JMSException exc)
	    {
		// A failure stops the listing partway and is appended to the text instead of thrown.
		buf.append("JMSException: " + exc);
	    }

	    buf.append("  }"); // end body
	    buf.append("\n]");  // end whole message
	    return buf.toString();
	}

    /**
    * Does a match on this message and the passed in message.
    *
    * @param obj The object to check for equality.
    * @return Whether the objects are equal or not.
    **/
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (!(obj instanceof WmStreamMessageImpl)) return false;

        // Let the super element take care of the rest
        if (!super.equals(obj)) return false;
        WmStreamMessageImpl otherMsg = (WmStreamMessageImpl) obj;

        try
        {
            // Compare individual elements
            int nEntries = _container.getNumberOfFields();
            int otherMsgEntries = otherMsg._container.getNumberOfFields();
            // Messages with different field counts are unequal even if their common fields match.
            if (nEntries != otherMsgEntries) return false;

            // Compare all the elements one by one
            for (int i=0; i<nEntries; i++)
            {
                Object ourValue = getValue(i);
                Object otherValue = otherMsg.getValue(i);

                // Fields are compared in order and null only matches null. Arrays inherit
                // Object.equals, so byte[] fields match only when they are the same array.
                if (ourValue == null ? otherValue != null : ! ourValue.equals(otherValue))
                    return false;
            }
        }
        catch(JMSException e)
        {
            // NOP
        }

        return true;

    }

    /**
    * The hashCode is just the super class hash code plus each element's
    * hash code.
    *
    * @return Our hashcode.
    **/
    public int hashCode()
    {
        // The hash is the superclass hash plus the field count plus each non-null field's hash.
        // For example, fields [Integer 1, null] give super + 2 + 1.
        int hashCode = super.hashCode();

        try
        {
            int nEntries = _container.getNumberOfFields();
            hashCode += nEntries;

            for (int i=0; i<nEntries; i++)
            {
                Object value = getValue(i);
                if (value != null)
                    hashCode += value.hashCode();
            }
        }
        catch(JMSException e)
        {
            // NOP
        }

        return hashCode;
    }


    //------------------------------------------
    //  Internal methods
    //------------------------------------------

    /**
    * Check state to see if message can be read from.
    *
    * @exception MessageNotReadableException Not read only
    * @exception MessageFormatException Still reading a byte[]
    */
    private void checkReadState()
	throws MessageNotReadableException,
	       MessageFormatException
    {
	// The mode check comes first, so a write-only message reports not-readable even when a byte[]
	// read is pending.
	if (!_readOnlyBody)
	{
	     throw new MessageNotReadableException(
		JMSResources.getMessage("10", "1001"));
	}

	// Check to see if the current read is a byte[]
	if (_byteArray != null)
	{
	     // While a byte[] is partly read, every other read is refused until readBytes returns -1
	     // or the message is reset.
	     throw new MessageFormatException(
		JMSResources.getMessage("10", "1082"));

	}
    }

    /**
    * Check state to see if message can be written to.
    *
    * @exception MessageNotWriteableException Read only message
    */
    private void checkWriteState()
	throws MessageNotWriteableException
    {
	if (_readOnlyBody)
	{
	     throw new MessageNotWriteableException(
		JMSResources.getMessage("10", "1000"));
	}
    }

    /**
    * Get the value of the current postion.  If there is
    * no value to get when trying to read an end of stream
    * message exception is thrown.
    *
    * @param currentPosition Position to retrieve value from
    * @exception MessageEOFException Attempting to read past end of stream
    */
    private Object getValue(int currentPosition)
	throws JMSException
    {
	// Is there a value to be obtained?
	if (currentPosition >= _container.getNumberOfFields())
	{
	    // The first position past the end throws. For example, with 3 fields, position 3 throws.
	    throw new MessageEOFException(
		JMSResources.getMessage("10", "1083", new Object[] 
		{ new Integer(currentPosition) }));
	}
	// Positions are zero-based field indexes in the transport container.
	return _container.getField(currentPosition);
    }
}
