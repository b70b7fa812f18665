package com.talrero.jms.impl;

import com.talrero.jms.WmMapMessage;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transport.TransportMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/**
 * A map message whose body is a set of named fields held in _container. Getters apply the JMS
 * conversion table: null, widening and String parsing where allowed, and MessageFormatException
 * otherwise. Every named accessor rejects a null or empty name before touching the container.
 */
public class WmMapMessageImpl
extends WmMessageImpl
implements WmMapMessage, Externalizable
{
	
	/**
	 * Construct a map message by a JMS provider.
	 *
	 * @exception  JMSException  If the JMS provider failed to create a
	 *                           message for some internal error.
	 */
	public WmMapMessageImpl() throws JMSException
	{
		super(6);
	}


	/**
	 * Construct a map message received from the transport.
	 *
	 * @param container  Transport message container. 
	 *
	 */
	protected WmMapMessageImpl(TransportMessage container)
	{
		super(container);
	}


	/**
	 * Construct a type-specific map message by copying from a standard message.
	 *
	 * @param  sourceMsg  Source message.
	 *
	 * @exception  JMSException  If the JMS provider failed to create a
	 *                           message for some internal error.
	 */
	protected WmMapMessageImpl(MapMessage sourceMsg) throws JMSException
	{
		// Each entry goes through setObject, so a source value of an unsupported type aborts the
		// copy with MessageFormatException. A null value is stored as a null string field.
		super(sourceMsg, 6);
		// copy body
		Enumeration mapNames = sourceMsg.getMapNames();
		while (mapNames.hasMoreElements()) {
			String currentName = (String)mapNames.nextElement();
			setObject(currentName, sourceMsg.getObject(currentName));
		}
	}

	/**
	 * Construct a Map message from another Map message by copying.
	 *
	 * @param  sourceMsg  Source message.
	 *
	 * @exception  JMSException  If the JMS provider failed to create a
	 *                           message for some internal error.
	 */
	protected WmMapMessageImpl(WmMapMessageImpl sourceMsg) throws JMSException	{
		super(sourceMsg);
	}


	/**
	 * Return the value of the boolean with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The boolean field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the boolean field value due to some
	 *                           internal error.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setBoolean
	 */
	public boolean getBoolean(String name) throws JMSException
	{
		// Name validation comes first, so a bad name fails with IllegalArgumentException even when
		// the field would be absent.
		verifyName(name);

		Object value = _container.getField(name);
		if (value == null) {
			// According to JMS specification: converts the null to false
			return false;
		} else if (value instanceof Boolean) {
			// Only Boolean and String convert to boolean. A numeric field falls through to
			// MessageFormatException.
			return((Boolean)value).booleanValue();
		} else if (value instanceof String) {
			// Boolean.valueOf is true only for "true" in any letter case. Any other text, such as
			// "yes" or "1", yields false rather than an error.
			return Boolean.valueOf((String)value).booleanValue();
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "Boolean"}));
	}


	/**
	 * Return the value of the byte with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The byte field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the byte field value due to some
	 *                           internal error.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  NumberFormatException  If the field value is null or cannot be parsed.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setByte
	 */
	public byte getByte(String name) throws JMSException
	{
		verifyName(name);

		// A missing field and a field set to null both read as null here, so both take the null
		// branch.
		Object value = _container.getField(name);
		if (value == null) {
			// According to JMS specification: use null for Byte.parseByte
			return Byte.parseByte(null);
		} else if (value instanceof Byte) {
			return((Byte)value).byteValue();
		} else if (value instanceof String) {
			// Parsing is range-checked. For example, "127" gives 127, while "128" throws
			// NumberFormatException.
			return Byte.parseByte((String)value);
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "Byte"}));
	}


	/**
	 * Return the value of the short with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The short field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the short field value due to some
	 *                           internal error.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  NumberFormatException  If the field value is null or cannot be parsed.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setShort
	 */
	public short getShort(String name) throws JMSException
	{
		verifyName(name);

		Object value = _container.getField(name);
		if (value == null) {
			// According to JMS specification: use null for Short.parseShort
			return Short.parseShort(null);
		} else if (value instanceof Short) {
			return((Short)value).shortValue();
		} else if (value instanceof Byte) {
			// Only widening is allowed: a Byte becomes a short, but Integer or Long would be
			// narrowing and is rejected.
			return((Byte)value).shortValue();
		} else if (value instanceof String) {
			return Short.parseShort((String)value);
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "Short"}));
	}


	/**
	 * Return the value of the char with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The character field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the character field value due to some
	 *                           internal error.
	 * @exception  NullPointerException  If the field value is null.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setChar
	 */
	public char getChar(String name) throws JMSException
	{
		verifyName(name);
		Object value = _container.getField(name);
		// A char has no null form and no String conversion, so null raises NullPointerException.
		// Every type other than Character raises MessageFormatException.
		if (value == null) {
			// According to JMS specification: a null char is a NullPointerException
			throw new NullPointerException(JMSResources.getMessage("10",
									"1060",
									new String[] {name, "Char"}));
		} else if (value instanceof Character) {
			return((Character)value).charValue();
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
									"1060",
									new String[] {name, "Char"}));
	}


	/**
	 * Return the value of the int with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The int field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the int field value due to some
	 *                           internal error.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  NumberFormatException  If the field value is null or cannot be parsed.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setInt
	 */
	public int getInt(String name) throws JMSException
	{
		verifyName(name);

		Object value = _container.getField(name);
		// A missing or null field reaches Integer.parseInt(null), which throws
		// NumberFormatException.
		if (value == null) {
			// According to JMS specification: use null for Integer.parseInt
			return Integer.parseInt(null);
		} else if (value instanceof Integer) {
			return((Integer)value).intValue();
		} else if (value instanceof Byte) {
			// Byte and Short widen losslessly. For example, a Short 300 reads as 300. Long is not
			// accepted, because it could lose bits.
			return((Byte)value).intValue();
		} else if (value instanceof Short) {
			return((Short)value).intValue();
		} else if (value instanceof String) {
			// Decimal text only, with no trimming. For example, " 5" or "5.0" throws
			// NumberFormatException.
			return Integer.parseInt((String)value);
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "Integer"}));
	}


	/**
	 * Return the value of the long with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The long field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the long field value due to some
	 *                           internal error.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  NumberFormatException  If the field value is null or cannot be parsed.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setLong
	 */
	public long getLong(String name) throws JMSException
	{
		verifyName(name);

		Object value = _container.getField(name);
		if (value == null) {
			// According to JMS specification: use null for Long.parseLong
			return Long.parseLong(null);
		} else if (value instanceof Long) {
			// Long accepts every integral type narrower than itself plus String. Float and Double
			// are rejected even when the value is whole.
			return((Long)value).longValue();
		} else if (value instanceof Integer) {
			return((Integer)value).longValue();
		} else if (value instanceof Byte) {
			return((Byte)value).longValue();
		} else if (value instanceof Short) {
			return((Short)value).longValue();
		} else if (value instanceof String) {
			return Long.parseLong((String)value);
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "Long"}));
	}


	/**
	 * Return the value of the float with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return      The float field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the float field value due to some
	 *                           internal error.
	 * @exception  NullPointerException  If the field value is null.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  NumberFormatException  If the field value cannot be parsed.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setFloat
	 */
	public float getFloat(String name) throws JMSException
	{
		verifyName(name);
		Object value = _container.getField(name);
		// Unlike the integral getters, null raises NullPointerException here and not
		// NumberFormatException.
		if (value == null) {
			// According to JMS specification: a null float is a NullPointerException
			throw new NullPointerException(JMSResources.getMessage("10",
									"1060",
									new String[] {name, "Float"}));
		} else if (value instanceof Float) {
			// Double is not narrowed to float. A Double field raises MessageFormatException.
			return((Float)value).floatValue();
		} else if (value instanceof String) {
			// Float.parseFloat accepts forms like "1e3" and "NaN" and ignores surrounding
			// whitespace.
			return Float.parseFloat((String)value);
		}

		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "Float"}));
	}


	/**
	 * Return the value of the double with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The double field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the double field value due to some
	 *                           internal error.
	 * @exception  NullPointerException  If the field value is null.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  NumberFormatException  If the field value cannot be parsed.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setDouble
	 */
	public double getDouble(String name) throws JMSException
	{
		verifyName(name);

		Object value = _container.getField(name);
		if (value == null) {
			// According to JMS specification: a null double is a NullPointerException
			throw new NullPointerException(JMSResources.getMessage("10",
									"1060",
									new String[] {name, "Double"}));
		} else if (value instanceof Double) {
			// Double widens from Float only. Integral fields are rejected.
			return((Double)value).doubleValue();
		} else if (value instanceof Float) {
			// Widening keeps the binary float value. For example, Float 0.1f reads as about
			// 0.10000000149, not 0.1.
			return((Float)value).doubleValue();
		} else if (value instanceof String) {
			return Double.parseDouble((String)value);
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "Double"}));
	}


	/**
	 * Return the value of the string with the specified name.
	 *
	 * @param  name  Field name.
	 *
	 * @return  The string field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the string field value due to some
	 *                           internal error.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setString
	 */
	public String getString(String name) throws JMSException
	{
		verifyName(name);
		Object value = _container.getField(name);
		// A missing or null field returns null instead of throwing, matching getBytes but unlike
		// the numeric getters.
		if (value == null) {
			// According to JMS specification: returns the value as a null
			return null;
		}

		// Every stored scalar type converts through toString. For example, Float 1.5f gives "1.5"
		// and Character 'x' gives "x". Only byte[] reaches the MessageFormatException below.
		if (value instanceof String) {
			return(String)value;
		}
		else if (value instanceof Boolean) {
			return value.toString();
		}
		else if (value instanceof Byte) {
			return value.toString();
		}
		else if (value instanceof Short) {
			return value.toString();
		}
		else if (value instanceof Integer) {
			return value.toString();
		}
		else if (value instanceof Long) {
			return value.toString();
		}
		else if (value instanceof Float) {
			return value.toString();
		}
		else if (value instanceof Double) {
			return value.toString();
		}
		else if (value instanceof Character) {
			return value.toString();
		}

		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
											"1060",
											new String[] {name, "String"}));
	}


	/**
	 * Return the value of the byte array with the specified name.
	 *
	 * @param name  Field name.
	 *
	 * @return  The byte array field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the byte array field value due to some
	 *                           internal error.
	 * @exception  MessageFormatException  If this type conversion is invalid.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setBytes
	 */
	public byte[] getBytes(String name) throws JMSException
	{
		verifyName(name);
		Object value = _container.getField(name);
		// A missing or null field returns null. byte[] never converts to or from any other type.
		if (value == null) {
			// According to JMS specification: returns the value as a null
			return null;
		} else if (value instanceof byte[]) {
			return(byte[])value;
		}
		// throw a MessageFormatException according to JMS specification
		throw new MessageFormatException(JMSResources.getMessage("10",
								"1060",
								new String[] {name, "byte[]"}));
	}


	/**
	 * Return the value of the Java primitive object with the specified name.
	 *
	 * @param  name  Object name.
	 *
	 * @return  The Java primitive object value.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the Java primitive object value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 *
	 * @see #setObject
	 */
	public Object getObject(String name) throws JMSException
	{
			verifyName(name);
			// Returns the stored object as is, with no conversion. A missing name returns null.
			return _container.getField(name);
	}


	/**
	 * Return an enumeration of all map message entry names.
	 *
	 * @return  The enumeration of all names in this map message.
	 *
	 * @exception  JMSException  If the JMS provider failed to return
	 *                           the enumeration due to some internal error.
	 */
	public Enumeration<String> getMapNames() throws JMSException
	{
		// Names come in the container's own order. Callers must not assume insertion or sorted
		// order.
		Vector<String> mapNames = _container.getFieldNames();
		return mapNames.elements();
	}


	// Methods on map values

	/**
	 * Set a boolean value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the boolean field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getBoolean
	 */
	public void setBoolean(String name, boolean value) throws JMSException
	{
		verifyName(name);
		// The write check follows name validation, so a bad name on a read-only message reports
		// IllegalArgumentException first.
		checkMessageBodyWriteStatus();
		_container.setBooleanField(name, value);
	}


	/**
	 * Set a byte value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the byte field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getByte
	 */
	public void setByte(String name, byte value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();

		_container.setByteField(name, value);
	}


	/**
	 * Set a short value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the short field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getShort
	 */
	public void setShort(String name, short value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		_container.setShortField(name, value);
	}


	/**
	 * Set a char value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the character field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getChar
	 */
	public void setChar(String name, char value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		_container.setCharField(name, value);
	}


	/**
	 * Set a int value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the int field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getInt
	 */
	public void setInt(String name, int value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		_container.setIntField(name, value);
	}


	/**
	 * Set a long value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the long field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getLong
	 */
	public void setLong(String name, long value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		_container.setLongField(name, value);
	}


	/**
	 * Set a float value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the float field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getFloat
	 */
	public void setFloat(String name, float value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		_container.setFloatField(name, value);
	}


	/**
	 * Set a double value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the double field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getDouble
	 */
	public void setDouble(String name, double value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		_container.setDoubleField(name, value);
	}


	/**
	 * Set a string value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Field value.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the string field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getString
	 */
	public void setString(String name, String value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		_container.setStringField(name, value);
	}


	/**
	 * Set a byte array value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  A byte array field value to set.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the byte array field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getBytes
	 */
	public void setBytes(String name, byte[] value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		// A null array is stored as a null field, which later reads back as null from getBytes and
		// getObject.
		if (value == null) {
			_container.setByteArrayField(name, null);
		} else {
			// The stored array is a copy, so later writes to the caller's array do not change the
			// message body.
			_container.setByteArrayField(name, value.clone());
		}
	}


	/**
	 * Set a portion of the byte array value with the specified name into the Map. 
	 *
	 * @param  name    Field name.
	 *
	 * @param  value   Byte array field value to set.
	 *
	 * @param  offset  Initial offset within the byte array.
	 * @param  length  Length to use within the byte array.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the byte array field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getBytes
	 */
	public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		// A null array is stored as a null field.
		if (value == null) {
			_container.setByteArrayField(name, null);
		} else {
			// The range must fit inside the array. For example, with a 10-byte array, offset 4 and
			// length 6 is accepted, while length 7 raises JMSException.
			if ((offset + length) > value.length) {
				throw new JMSException(JMSResources.getMessage("10",
											"1064",
											new Object[] {name, Integer.valueOf(value.length), Integer.valueOf(offset), Integer.valueOf(length)}));
			}
			// Only the selected slice is stored, so getBytes later returns exactly length bytes
			// starting from index 0.
			byte[] temp = new byte[length];
			System.arraycopy(value, offset, temp, 0, length);
			_container.setByteArrayField(name, temp.clone());
		}
	}


	/**
	 * Set a Java primitive value with the specified name into the Map.
	 *
	 * @param  name   Field name.
	 *
	 * @param  value  Java primitive field value to set.
	 *
	 * @exception  JMSException  If the JMS provider failed to set
	 *                           the Java primitive field value due to some
	 *                           internal error.
	 * @exception  IllegalArgumentException  If name is null or an empty string.
	 * @exception  MessageFormatException  If the value type is not supported.
	 * @exception  MessageNotWriteableException  If the message is in read-only mode.
	 *
	 * @see #getObject
	 */
	public void setObject(String name, Object value) throws JMSException
	{
		verifyName(name);
		checkMessageBodyWriteStatus();
		// A null object is stored as a null string field, so it reads back as null from getString
		// and getObject.
		if (value == null) {
			// According to JMS specification: null is treated similarly to a null string.
			_container.setStringField(name, null);
		} else if (value instanceof Boolean) {
			// Each boxed type is routed to its typed setter, so the stored field keeps its
			// original type for the conversion rules in the getters.
			_container.setBooleanField(name, ((Boolean)value).booleanValue());
		} else if (value instanceof Byte) {
			_container.setByteField(name, ((Byte)value).byteValue());
		} else if (value instanceof Short) {
			_container.setShortField(name, ((Short)value).shortValue());
		} else if (value instanceof Integer) {
			_container.setIntField(name, ((Integer)value).intValue());
		} else if (value instanceof Long) {
			_container.setLongField(name, ((Long)value).longValue());
		} else if (value instanceof Float) {
			_container.setFloatField(name, ((Float)value).floatValue());
		} else if (value instanceof Double) {
			_container.setDoubleField(name, ((Double)value).doubleValue());
		} else if (value instanceof Character) {
			_container.setCharField(name, ((Character)value).charValue());
		} else if (value instanceof String) {
			_container.setStringField(name, (String)value);
		} else if (value instanceof byte[]) {
			_container.setByteArrayField(name, (byte[])value);
		} else {
			// Any class outside the JMS map types is rejected. For example, a java.util.Date value
			// raises MessageFormatException, with the class name in the message.
			throw new MessageFormatException(JMSResources.getMessage("10",
											"1061",
											new String[] {name, value.getClass().getName()}));
		}
	}


	/**
	 * Return true if the item exists in the map.
	 *
	 * @param  name    Map name to check on.
	 *
	 * @return   true if the element exists in the map; false otherwise.
	 *
	 * @exception  JMSException  If the JMS provider failed to perform a
	 *                            mapItemExists() request due to some
	 *                            internal error.
	 */
	public boolean itemExists(String name) throws JMSException
	{
		// Unlike the other accessors, this one does not validate the name first.
		return _container.fieldExists(name);
	}


	/**
	 * Save the state of this instance to the stream. 
	 *
	 * @param  out  Stream to write to.
	 *
	 * @exception  IOException  If an I/O error has occurred.
	 *
	 * @see #readExternal
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The whole body lives in the superclass state, so nothing extra is written. readExternal
		// must stay symmetric and read nothing extra either.
		super.writeExternal(out);	// no extra data
	}


	/**
	 * Load the state of this instance from the stream. 
	 *
	 * @param  in  Stream to read from.
	 *
	 * @exception  IOException  If an I/O error has occurred.
	 * @exception  ClassNotFoundException  If the class of a serialized object cannot be found.
	 *
	 * @see #writeExternal
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);		// no extra data
	}


	/**
	 * Generate string representation of this instance. For map messages, 
	 * this includes all of the map name/value pairs and their types. 
	 *
	 * @return  The string representation of this instance.
	 */
	public String toString()
	{
		// Output has the class name, the header fields, then one line per entry giving the value
		// and its type tag. A byte[] entry shows only its length.
		StringBuffer buf = new StringBuffer(getClass().getName());
		buf.append("[");
		internalToString(buf);
		buf.append("\n  body={\n");
		Vector<String> mapNames = _container.getFieldNames();
		Enumeration<String> entryNames = mapNames.elements();
		while (entryNames.hasMoreElements()) {
			String entryName = entryNames.nextElement();
			buf.append("    ");
			buf.append(entryName);
			buf.append("=");
			Object value = _container.getField(entryName);
			// A field holding null prints as "null" with no type tag.
			if (value == null) {
				buf.append("null");
			} else if (value instanceof Boolean) {
				buf.append(value);
				buf.append(" (boolean)");
			} else if (value instanceof Byte) {
				buf.append(value);
				buf.append(" (byte)");
			} else if (value instanceof Short) {
				buf.append(value);
				buf.append(" (short)");
			} else if (value instanceof Integer) {
				buf.append(value);
				buf.append(" (int)");
			} else if (value instanceof Long) {
				buf.append(value);
				buf.append(" (long)");
			} else if (value instanceof Float) {
				buf.append(value);
				buf.append(" (float)");
			} else if (value instanceof Double) {
				buf.append(value);
				buf.append(" (double)");
			} else if (value instanceof String) {
				buf.append("\"");
				buf.append(value);
				buf.append("\" (string)");
			} else if (value instanceof Character) {
				buf.append("'");
				buf.append(value);
				buf.append("' (char)");
			} else if (value instanceof byte[]) {
				buf.append("size=");
				buf.append(((byte[])value).length);
				buf.append(" (byte[])");
			}
			buf.append("\n");
		}
		buf.append("  }");
		buf.append("\n]");
		return buf.toString();
	}


	/**
	 * Determine if this instance is equal to another message. For map messages, 
	 * the bodies must be equal, which means that they have the same number of
	 * entries with the same names and values.
	 *
	 * @param obj  Object to compare this instance to.
	 *
	 * @return  true if this instance is equal to the supplied object; 
	 *          false otherwise.
	 */
	public boolean equals(Object obj)
	{
		// Can't be null
		if (obj == null) {
			return false;
		}

		// Must be a map message
		if (!(obj instanceof WmMapMessageImpl)) {
			return false;
		}

		// Compare headers
		if (!super.equals(obj)) {
			return false;
		}

		// make sure they have the same name/value pairs
		try {
			WmMapMessage otherMsg = (WmMapMessage)obj;
		
			// Entry counts are compared first. Otherwise a message whose entries are a subset of
			// the other's would pass the per-name check below.
			int numMap1 = 0;
			int numMap2 = 0;
			Enumeration mapNames1 = null;
			mapNames1 = getMapNames();
			Enumeration mapNames2 = otherMsg.getMapNames();

			while (mapNames1.hasMoreElements()){
				mapNames1.nextElement(); 
				numMap1++;
			}
			
			while (mapNames2.hasMoreElements()){
				mapNames2.nextElement(); 
				numMap2++;
			}
			
			if(numMap1 != numMap2){
				return false;
			}
			
			// Fresh enumeration, because the counting loop above has exhausted mapNames1.
			mapNames1 = getMapNames();
			while (mapNames1.hasMoreElements()) {
			Object value1;
				String mapName = (String)mapNames1.nextElement();
				value1 = getObject(mapName);
		
				// A name present here but absent from the other message makes them unequal, even
				// when this value is null.
				if (!otherMsg.itemExists(mapName)) {
					return false;
				}
		
				Object value2 = otherMsg.getObject(mapName);
		
				if(!checkObject(value1, value2)) {
					return false;
				}
			}
		} catch (JMSException ex) {
			// Any failure while reading either body is treated as not equal, not as an error.
			return false;
		}

		return true;
	}


	/**
	 * Return the hash value for this instance. For map messages, this includes
	 * the number of map entries.
	 */
	public int hashCode()
	{
		int hashCode = super.hashCode();

		try {
			int numMap = 0;
			Enumeration<String> mapNames = getMapNames();
			while(mapNames.hasMoreElements()){
				mapNames.nextElement();
				numMap ++;
			}
			// Equal messages have equal entry counts, so adding the count keeps hashCode
			// consistent with equals.
			hashCode += numMap;
         
			while(mapNames.hasMoreElements()){
				String mapName = mapNames.nextElement();
				hashCode += mapName.hashCode();
				Object value = getObjectProperty(mapName);
				if (value != null) {
					hashCode += value.hashCode();
				}
			}
		}
		catch (JMSException ex) {
			; // ignore
		}

		return hashCode;
	}


	/**
	 * Verify the map name string.
	 */
	private static void verifyName(String name)
	{
		// Null and empty names are reported with separate messages. Whitespace-only names are
		// accepted.
		if (name == null) {
			throw new IllegalArgumentException(JMSResources.getMessage("10",
											"1062"));
		} else if (name.equals("")) {
			throw new IllegalArgumentException(JMSResources.getMessage("10",
											"1063"));
		}
	}
}
