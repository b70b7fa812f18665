/*
 * Reads and writes one named field of a binary record: a header holding the total field length, a
 * type code and the encoded name, padded to a 4-byte boundary, then a value that subclasses
 * handle. marshal writes the header and returns the offset where the value begins. The static
 * unmarshal reads a header, picks a subclass by type code and passes it the rest of the bytes
 * through unmarshalValue. _fieldLength includes the header, so the constructors and changeName
 * keep it in step with _headerSize.
 */
package com.talrero.jms.transport;

public abstract class TransportField implements Cloneable {

	public static final short FIELD_TYPE_BYTE = (short) 0x0001;
	public static final short FIELD_TYPE_SHORT = (short) 0x0002;
	public static final short FIELD_TYPE_INT = (short) 0x0004;
	public static final short FIELD_TYPE_LONG = (short) 0x0008;
	public static final short FIELD_TYPE_FLOAT = (short) 0x0014;
	public static final short FIELD_TYPE_DOUBLE = (short) 0x0018;
	public static final short FIELD_TYPE_BOOLEAN = (short) 0x0021;
	public static final short FIELD_TYPE_UNICODE_STRING = (short) 0x0042;
	public static final short FIELD_TYPE_SEQUENCE = (short) 0x0081;
	public static final short FIELD_TYPE_STRUCT = (short) 0x0082;
	public static final short FIELD_TYPE_EVENT = (short) 0x7fff;
	
	public static final short FIELD_TYPE_DATE = 40;
	public static final short FIELD_TYPE_CHAR = 49;
	public static final short FIELD_TYPE_UNICODE_CHAR = 50;
	public static final short FIELD_TYPE_STRING = 65;
	
	public static final short FIELD_TYPE_UNKNOWN = 0;
	public static final short FIELD_TYPE_VIRTUAL = 3822;
	
	protected static final int FIELD_LENGTH_SIZE = 4;
	protected static final int TYPE_SIZE = 2;
	protected static final int NAME_LENGTH_SIZE = 2;
	protected static final int VALUE_LENGTH_SIZE = 4;
	protected static final int SEQUENCE_SIZE = 4;
	protected static final int ELEMENT_TYPE_SIZE = 2;
	
	/**
	 * Byte offsets within the header, each the running sum of the sizes above: the length at 0,
	 * the type at 4, the name length at 6 and the name bytes from 8.
	 */
	protected static final int LOC_FIELD_LENGTH = 0;
	protected static final int LOC_FIELD_TYPE = 4;
	protected static final int LOC_FIELD_NAME_LENGTH = 6;
	protected static final int LOC_FIELD_NAME = 8;
	/**
	 * Header bytes including the name and padding; recomputed whenever _nameLength changes.
	 */
	protected int _headerSize;
	
	protected int _valueLength;
	protected int _fieldLength;
	protected short _type;

	protected short _nameLength;
	protected byte[] _nameEncoded;
	protected String _name;

	/**
	 * With no name the header is round4(8) = 8 bytes, so the field starts with a length of 8 and
	 * no value.
	 */
	public TransportField() {
		_name = null;
		_nameEncoded = null;
		_nameLength = 0;
		_headerSize = calcHeaderSize();
		_fieldLength = _headerSize;
	}
	
	/**
	 * The buffer holds six bytes per character; only the first _nameLength bytes, the count the
	 * encoder returns, are used by marshal and getName.
	 */
	public TransportField(String name) {
		_name = name;
		_nameEncoded = new byte[6 * name.length()];
		_nameLength = (short)TransportUtils.marshalString16AsA(_nameEncoded, 0, name);
		_headerSize = calcHeaderSize();
		_fieldLength = _headerSize;
	}

	/**
	 * Used by unmarshal: the length comes from the wire instead of the header size, and the name
	 * stays undecoded until getName asks for it.
	 */
	protected TransportField(int length, short type, short nameLength, byte[] nameEncoded) {
		_type = type;
		_nameLength = nameLength;
		_nameEncoded = nameEncoded;
		
		_headerSize = calcHeaderSize();
		_fieldLength = length;
		_name = null;
	}
	
	
	/**
	 * Copies just the _nameLength meaningful name bytes, so the copy's buffer is exactly that long
	 * and is not shared with the source.
	 */
	protected TransportField(TransportField sourceField) {
		_type = sourceField._type;
		_valueLength = sourceField._valueLength;
		_fieldLength = sourceField._fieldLength;
		_headerSize = sourceField._headerSize;
		_name = sourceField._name;
		_nameLength = sourceField._nameLength;
		if (sourceField._nameLength > 0) {
			_nameEncoded = new byte[_nameLength];
			System.arraycopy(sourceField._nameEncoded, 0, _nameEncoded, 0, _nameLength);
		} else {
			_nameEncoded = null;
		}
	}
	
	/**
	 * super.clone copies fields shallowly, so the name bytes are cloned to keep the two fields
	 * from sharing one array.
	 */
	public Object clone() {
        try {
			TransportField f = (TransportField)super.clone();
			if (_nameEncoded != null) {
				f._nameEncoded = _nameEncoded.clone();
			}
			return f;
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	
	/**
	 * The old header size is removed and the new one added, so the value part of the length is
	 * kept. Example: length 20 with a 4-byte name (header 12), renamed to a 6-byte name (header
	 * 16), becomes 24.
	 */
	protected void changeName(String name) {
		_fieldLength -= _headerSize;
		_name = name;
		_nameEncoded = new byte[6*name.length()];
		_nameLength = (short)TransportUtils.marshalString16AsA(_nameEncoded, 0, name);
		_headerSize = calcHeaderSize();
		_fieldLength += _headerSize;
	}
	
	/**
	 * Eight fixed bytes plus the name, rounded up to a multiple of four; a 5-byte name gives 13,
	 * so the header is 16.
	 */
	protected int calcHeaderSize() {
		return TransportUtils.round4(FIELD_LENGTH_SIZE + TYPE_SIZE + NAME_LENGTH_SIZE + _nameLength);
	}
	
	public int getLength() {
		return _fieldLength;
	}
	
	public short getType() {
		return _type;
	}
	
	public int getValueLength() {
		return _valueLength;
	}
	
	abstract protected int unmarshalValue(byte[] data, int offset);
	
	/**
	 * Decodes the name on the first call and caches it in _name; a field built without a name
	 * returns null.
	 */
	public String getName() {
		if (_name==null && _nameEncoded != null) {
			_name = TransportUtils.unmarshalString16FromA(_nameEncoded, 0, _nameLength);
		}
		return _name;
	}

	/**
	 * Writes the header only and returns the padded offset where the value begins; copying
	 * _nameLength bytes skips the unused tail of an oversized name buffer.
	 */
	public int marshal(byte[] dest, int offset) {
		offset = TransportUtils.marshalInt(dest, offset, _fieldLength);
		offset = TransportUtils.marshalShort(dest, offset, _type);
		offset = TransportUtils.marshalShort(dest, offset, _nameLength);
		if (_nameLength > 0) {
			System.arraycopy(_nameEncoded, 0, dest, offset, _nameLength);
		}
		offset += _nameLength;
		offset = TransportUtils.pad4(dest, offset);
		return offset;
	}
	
	public static TransportField unmarshal(byte[] data, int offset) {
		
		// Unmarshal the length, type and name information into the correct element.
		int length = TransportUtils.unmarshalInt(data, offset + LOC_FIELD_LENGTH);
		short type = TransportUtils.unmarshalShort(data, offset + LOC_FIELD_TYPE);
		short nameLength = TransportUtils.unmarshalShort(data, offset + LOC_FIELD_NAME_LENGTH);
		byte[] nameEncoded = new byte[nameLength];
        System.arraycopy(data, offset + LOC_FIELD_NAME, nameEncoded, 0, nameLength);
		
		// The value starts at the next multiple of four at or after the name's end. A field at
		// offset 0 with a 5-byte name has its value at 16.
		offset = TransportUtils.round4(offset + LOC_FIELD_NAME + nameLength);
		
		TransportField field = null;
    
		// Wrap the remaining field in the correct data type
		switch(type) {
		// All scalar and string types share one class; only sequences and structs or events get
		// their own.
		case FIELD_TYPE_UNKNOWN:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_BYTE:
			field = new TransportBasicField(length, type, nameLength, nameEncoded); 
			break;
		case FIELD_TYPE_SHORT:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_INT:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_FLOAT:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_DATE:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_LONG:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_DOUBLE:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_CHAR:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_UNICODE_CHAR:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_STRING:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_BOOLEAN:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_UNICODE_STRING:
			field = new TransportBasicField(length, type, nameLength, nameEncoded);
			break;
		case FIELD_TYPE_SEQUENCE:
			field = new TransportSequenceField(length, type, nameLength, nameEncoded);
			break;
		// Events are read with the same class as structs.
		case FIELD_TYPE_STRUCT:
		case FIELD_TYPE_EVENT:
			field = new TransportStructField(length, type, nameLength, nameEncoded);
			break;
		}
		
		// Now unmarshal the remaining value into the correct field.
		if (field != null) {
			field.unmarshalValue(data, offset);
		}
		
		// A type code not listed, such as FIELD_TYPE_VIRTUAL, yields null, and its value bytes are
		// not read.
		return field;
	}
}
