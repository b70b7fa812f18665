/*
 * Holds one scalar or string field value as raw encoded bytes in _value, with the inherited _type
 * deciding how they are read. The inherited _valueLength and _fieldLength give the value size and
 * the whole field size. Each setter sets the type, encodes the value through TransportUtils, keeps
 * the array where the sizes allow and returns the field length from calcLength. The typed getters
 * decode only when the type matches and otherwise return a fixed default. marshal writes the
 * inherited header, a length prefix for strings, the value bytes and padding. unmarshalValue reads
 * a value back and turns 8-bit chars and strings into their 16-bit forms.
 */
package com.talrero.jms.transport;

/**
 * Concrete definition of <tt>TransportField</tt> to handle basic data types.
 * 
 */
public class TransportBasicField extends TransportField implements Cloneable {
	/**
	 * Value is stored as byte array.
	 */
	protected byte[] _value;

	/**
	 * Construct field with name.
	 * @param name Name of field.
	 */
	public TransportBasicField(String name) {
		// _value stays null, so getValue returns null until a setter or unmarshalValue fills it.
		super(name);
	}

	/**
	 * Construct field from location in packet.
	 * @param type Field type
	 */
	public TransportBasicField(int length, short type, short nameLength, byte[] nameEncoded) {
		//  _value allocation is skipped since field will unmarshal itself
		super(length, type, nameLength, nameEncoded);
	}
	
	/**
	 * The value bytes are deep-copied, so the copy and the source can be changed independently.
	 */
	public TransportBasicField(TransportBasicField sourceField) {
		super (sourceField);
		if (sourceField._value != null) {
			_value = new byte[sourceField._value.length];
			System.arraycopy(sourceField._value, 0, _value, 0, _value.length);
		} else {
			_value = null;
		}
	}
	
	/**
	 * The inherited clone shares the array, so it is replaced with a copy here.
	 */
	public Object clone() {
		TransportBasicField f = (TransportBasicField) super.clone();
		f._value = _value == null? null : _value.clone();
		return f;
	}

	/**
	 * Return value as native Java object.
	 * The object type is determined by extracting the type information
	 * of the field. Supported types are the native Java scalars and
	 * <tt>String</tt>.
	 * @return Value as object.
	 */
	public Object getValue() {
		// The result is boxed as Byte, Short, Integer, Long, Float, Double, Boolean, Character or
		// String; a date field yields null here, while getLongValue returns its value.
		if (_value == null) return null;

		switch(_type) {
			case FIELD_TYPE_UNKNOWN:  return null;
			case FIELD_TYPE_BYTE:  return _value[0];
			case FIELD_TYPE_SHORT:  return TransportUtils.unmarshalShort(_value, 0);
			case FIELD_TYPE_INT:  return TransportUtils.unmarshalInt(_value, 0);
			case FIELD_TYPE_LONG:  return TransportUtils.unmarshalLong(_value, 0);
			case FIELD_TYPE_FLOAT: return Float.intBitsToFloat(TransportUtils.unmarshalInt(_value, 0));
			case FIELD_TYPE_DOUBLE: return Double.longBitsToDouble(TransportUtils.unmarshalLong(_value, 0));
			// Only the byte 1 reads as true; any other byte, including 2, reads as false.
			case FIELD_TYPE_BOOLEAN: return _value[0] == 1;
			case FIELD_TYPE_UNICODE_CHAR: return (char)TransportUtils.unmarshalShort(_value, 0);
			case FIELD_TYPE_UNICODE_STRING: return TransportUtils.unmarshalString16(_value, 0, _valueLength);
		}
		return null;
	}
	
	/**
	 * Returns text only for 16-bit string fields; other types are not converted and give null.
	 */
	public String getStringValue(){
	    if (_value == null || _type == FIELD_TYPE_UNKNOWN) return null;
	    if (_type == FIELD_TYPE_UNICODE_STRING) return TransportUtils.unmarshalString16(_value, 0, _valueLength);
	    return null;
	}
	
    /**
     * The typed getters below return a fixed default (' ', false or zero) when the type differs,
     * rather than converting the value.
     */
    public char getCharValue(){
        if (_type == FIELD_TYPE_UNICODE_CHAR) return (char) TransportUtils.unmarshalShort(_value, 0);
        return ' ';
    }
    
    public boolean getBooleanValue(){
        if (_type == FIELD_TYPE_BOOLEAN) return _value[0] == 1;
        return false;
    }
    
    public byte getByteValue(){
        if (_type == FIELD_TYPE_BYTE) return _value[0];
        return 0;
    }
    
    public short getShortValue(){
        if (_type == FIELD_TYPE_SHORT) return TransportUtils.unmarshalShort(_value, 0);
        return 0;
    }
    
    public int getIntValue(){
        if (_type == FIELD_TYPE_INT) return TransportUtils.unmarshalInt(_value, 0);
        return 0;
    }
    
    public long getLongValue(){
        if (_type == FIELD_TYPE_LONG) return TransportUtils.unmarshalLong(_value, 0);
        // Dates are stored as eight bytes and decode the same way as longs.
        if (_type == FIELD_TYPE_DATE) return TransportUtils.unmarshalLong(_value, 0);
        return 0;
    }
    
    public float getFloatValue(){
        if (_type == FIELD_TYPE_FLOAT){
            int floatBits = TransportUtils.unmarshalInt(_value, 0);
            return Float.intBitsToFloat(floatBits);
        }
        return 0;
    }
    
    public double getDoubleValue(){
        if (_type == FIELD_TYPE_DOUBLE){
            long doubleBits = TransportUtils.unmarshalLong(_value, 0);
            return  Double.longBitsToDouble(doubleBits);
        }
        return 0;
    }

    /**
     * A null value is stored as type unknown with no value bytes, so the field shrinks to the
     * length calcLength gives for that type.
     */
    public int setNullValue() {
        _type = FIELD_TYPE_UNKNOWN;
        _value = null;
        _valueLength = 0; 
        _fieldLength = calcLength();
        return _fieldLength;
    }

	/**
	 * Sets the field type to be <tt>STRING</tt> and value is initialized
	 * to specified <tt>String</tt>.
	 * @param value Value to be set to field.
	 */
	public int setStringValue(String value) {
		// Two bytes are reserved per char: "abc" needs a 6-byte array. A null argument throws
		// NullPointerException at value.length().
		_type = FIELD_TYPE_UNICODE_STRING;
		// check if string length has changed since last assignment (will be very expensive otherwise)
		if (_value == null || _valueLength != (2 * value.length())) {
			// reserve string length only if not the same or when string has not been set yet
			_value = new byte[2 * value.length()];
			_valueLength = TransportUtils.marshalString16(_value, 0, value);
			_fieldLength = calcLength();
		} else {
	        _valueLength = TransportUtils.marshalString16(_value, 0, value);
			_fieldLength = calcLength();
		}
        return _fieldLength;
	}

    /**
     * Sets the field type to be <tt>STRING</tt> and copies the given bytes as value.
     * @param value byte array value
     * @param length length of valid data
     */
    public int setStringValue(byte[] value, int length) {
        // The first length bytes of value are copied as already encoded 16-bit text. When the
        // length matches the current one, the array and _fieldLength are kept as they are.
        _type = FIELD_TYPE_UNICODE_STRING;
        // check if string length has changed since last assignment (will be very expensive otherwise)
        if (_value == null || _valueLength != length) {
            // reserve string length only if not the same or when string has not been set yet
            _value = new byte[length];
            _valueLength = length;
            _fieldLength = calcLength();
        } 
        System.arraycopy(value, 0, _value, 0, length);
        return _fieldLength;
    }
    
    public int setCharValue(char value) {
        _type = FIELD_TYPE_UNICODE_CHAR;
        if(_value == null){
        	_value = new byte[2];
        	_valueLength = 2; 
			_fieldLength = calcLength();
        } 
        _valueLength = TransportUtils.marshalShort(_value, 0, (short) value);
        return _fieldLength;
    }
    
    public int setBooleanValue(boolean value) {
        _type = FIELD_TYPE_BOOLEAN;
        if(_value == null){ 
            _valueLength = 1;
        	_value = new byte[1];
        	_fieldLength = calcLength();
        }
        _value[0] = value ? (byte)1:(byte)0;
        return _fieldLength;
    }

    public int setByteValue(byte value) {
        _type = FIELD_TYPE_BYTE;
        if(_value == null){
        	_valueLength = 1;
        	_value = new byte[] {value};
        	_fieldLength = calcLength();
        } else {
        	_value[0] = value;
        }
        return _fieldLength;
    }

	public int setShortValue(short value) {
		_type = FIELD_TYPE_SHORT; 
		if(_value == null){
		    _valueLength = 2;
			_value = new byte[2];
			_fieldLength = calcLength();
		}
		TransportUtils.marshalShort(_value, 0, value);
		return _fieldLength;
	}

	public int setIntValue(int value) {
		_type = FIELD_TYPE_INT;
		// Switching from an 8-byte value to an int gets a new 4-byte array; the field length is
		// recomputed on every call.
		if(_value == null || _valueLength != 4){
		    _valueLength = 4;
			_value = new byte[4];
		}
		_fieldLength = calcLength();
        TransportUtils.marshalInt(_value, 0, value);
		return _fieldLength;
	} 

	public int setLongValue(long value) {
		_type = FIELD_TYPE_LONG;
		if (_value == null || _valueLength != 8){
		    _valueLength = 8;
			_value = new byte[8];
		}
		_fieldLength = calcLength();
        TransportUtils.marshalLong(_value, 0, value);
        return _fieldLength;
	} 

	public int setFloatValue(float value) {
		// floatToIntBits maps every NaN to one canonical bit pattern, so distinct NaN payloads are
		// not kept.
		int v = Float.floatToIntBits(value);
		_type = FIELD_TYPE_FLOAT;
		if(_value == null || _valueLength != 4){
		    _valueLength = 4;
			_value = new byte[4];
		}
		_fieldLength = calcLength();
        TransportUtils.marshalInt(_value, 0, v);
        return _fieldLength;
	}

	public int setDoubleValue(double value) {
		// doubleToLongBits likewise maps every NaN to one canonical pattern.
		long v = Double.doubleToLongBits(value);
		_type = FIELD_TYPE_DOUBLE;
		if(_value == null || _valueLength != 8){
		    _valueLength = 8;
			_value = new byte[8];
		}
		_fieldLength = calcLength();
        TransportUtils.marshalLong(_value, 0, v);
        return _fieldLength;
	}
	
	/**
	 * Returns the offset after the field. The caller must size dest for _fieldLength bytes
	 * starting at offset.
	 */
	public int marshal(byte[] dest, int offset) {
		int start = offset;
		offset = super.marshal(dest, offset);
		if (_type == FIELD_TYPE_UNICODE_STRING) {
			// The prefix counts itself: a 4-byte value ("ab" in 16-bit form) is written with the
			// prefix 8.
			offset = TransportUtils.marshalInt(dest, offset, (_valueLength + 4));	
		}
		if (_value != null) {
			System.arraycopy(_value, 0, dest, offset, _valueLength);
			offset += _valueLength;
			offset = TransportUtils.pad4(dest, offset);
		}
		
		// A size that differs from calcLength is only reported on standard error; the returned
		// offset still reflects what was actually written.
		if ((offset - start) != _fieldLength)
		    System.err.println("Marshal length != field length: " + (offset - start) + " != " + _fieldLength);
		    
		return offset;
	}
	
	/**
	 * Expects offset just past the header and _type already set from it; returns the offset after
	 * the value bytes.
	 */
	protected int unmarshalValue(byte[] data, int offset) {
        switch(_type) {
            case FIELD_TYPE_UNKNOWN:
            	_value = null;
            	_valueLength = 0;
                _type = FIELD_TYPE_UNKNOWN;
                break;
            case FIELD_TYPE_BYTE:
            case FIELD_TYPE_BOOLEAN:
            	_valueLength=1;
            	_value = new byte[_valueLength];
            	_value[0] = data[offset];
            	offset += _valueLength;
                break;
            case FIELD_TYPE_SHORT:
            	_valueLength=2;
            	_value = new byte[_valueLength];
            	_value[0] = data[offset];
            	_value[1] = data[offset + 1];
				offset += _valueLength;
                break;  
            case FIELD_TYPE_INT:
            case FIELD_TYPE_FLOAT:
                _valueLength=4;
				_value = new byte[_valueLength];
				_value[0] = data[offset];
				_value[1] = data[offset + 1];
				_value[2] = data[offset + 2];
				_value[3] = data[offset + 3];
				offset += _valueLength;
				break;
            case FIELD_TYPE_LONG:
            case FIELD_TYPE_DOUBLE:
            case FIELD_TYPE_DATE:
    			_valueLength=8;
				_value = new byte[_valueLength];
				System.arraycopy(data, offset, _value, 0, _valueLength);
				offset += _valueLength;
				break;
            case FIELD_TYPE_CHAR:
                // single-byte character is widened to a two-byte character
                _type = FIELD_TYPE_UNICODE_CHAR;
                _valueLength=2;
                _value = new byte[_valueLength];
                _value[0] = 0;
                _value[1] = data[offset];
                offset++;
                break;
            case FIELD_TYPE_UNICODE_CHAR:
    			_valueLength=2;
				_value = new byte[_valueLength];
				_value[0] = data[offset];
				_value[1] = data[offset + 1];
				offset += _valueLength;
                break;
            case FIELD_TYPE_UNICODE_STRING:
    			// The prefix includes its own four bytes: a prefix of 10 means 6 value bytes. A
    			// negative or oversized result throws IndexOutOfBoundsException before any array
    			// is made.
    			_valueLength = checkValueLength(data, offset + 4, TransportUtils.unmarshalInt(data, offset) - 4);
    			_value = new byte[_valueLength];
                offset += 4;
                System.arraycopy(data, offset, _value, 0, _valueLength);
				offset += _valueLength;
                break;
            case FIELD_TYPE_STRING:
                // 8-bit strings are decoded and re-encoded as 16-bit text, and the type is changed
                // to match, so later reads and marshal see only the 16-bit form.
                _valueLength = checkValueLength(data, offset + 4, TransportUtils.unmarshalInt(data, offset) - 4);
				offset += 4;
                String tempString = TransportUtils.unmarshalString8(data, offset, _valueLength);
				offset += _valueLength;
                _value = new byte[6 * tempString.length()];
                _valueLength = TransportUtils.marshalString16(_value, 0, tempString);
                _type = FIELD_TYPE_UNICODE_STRING;
                break;
        }      
        
		return offset;
	}

	private static int checkValueLength(byte[] data, int offset, int length) {
		// Comparing against data.length - offset rather than offset + length means a very large
		// length cannot wrap around and pass the check.
		if (length < 0 || length > data.length - offset) {
			throw new IndexOutOfBoundsException("Invalid value length: " + length);
		}
		return length;
	}
	
	/**
	 * Calculates length of field.
	 * Field length depends on type and value length. For string fields the length
	 * is add by four for encoding the length.
	 * @return Field length.
	 */
	protected int calcLength() {
		// For example, an int takes the header plus 4 bytes, a short the header plus round4(2),
		// and a 4-byte string the header plus 4 + round4(4). A sequence uses a fixed 12 instead of
		// the header, and the types not listed, unknown and date among them, count the header
		// alone.
		int size = _headerSize;
		
		switch(_type) {
			case FIELD_TYPE_BYTE:
			case FIELD_TYPE_SHORT:
			case FIELD_TYPE_BOOLEAN:
			case FIELD_TYPE_UNICODE_CHAR:
				size += TransportUtils.round4(_valueLength);
			    break;
			case FIELD_TYPE_INT:    
			case FIELD_TYPE_LONG:
			case FIELD_TYPE_FLOAT:
			case FIELD_TYPE_DOUBLE:
				size += _valueLength;
				break;
			case FIELD_TYPE_UNICODE_STRING:
				size += 4 + TransportUtils.round4(_valueLength);
				break;
			case FIELD_TYPE_SEQUENCE:
				size = 12 + TransportUtils.round4(_valueLength);
			    break;
		}
		return size;
	}
}
