/*
 * Models a sequence field whose elements, all of one primitive type, are kept as raw encoded bytes
 * after the common field header. The setters and unmarshalValue derive _valueLength from the
 * element count and the per-type size in ELEMENT_SIZES. calcLength turns that length into a
 * 4-byte-aligned field length. marshal writes the parent header, then the sequence header and
 * values, and back-fills the total sequence length.
 */
package com.talrero.jms.transport;

public class TransportSequenceField extends TransportField implements Cloneable {

	/**
	 * Offsets after the field header: total length, element count, a zero pad short, element type,
	 * then the elements.
	 */
	protected static final int LOC_SEQUENCE_LENGTH = 0;
	protected static final int LOC_N_ELEMENTS = 4;
	protected static final int LOC_PAD = 8;
	protected static final int LOC_ELEMENT_TYPE = 10;
	protected static final int LOC_FIRST_ELEMENT = 12;

	protected static final int SEQUENCE_HEADER_SIZE = LOC_FIRST_ELEMENT;

	// The part of the sequence containing all the values.
	private byte[] _value;

	// data type of the sequence.
	private short _elementType;
	private int _nElements;

	/**
	 * Used when reading; the value and element type stay unset until unmarshalValue runs.
	 */
	public TransportSequenceField(int length, short type, short nameLength, byte[] nameEncoded) {
		super(length, type, nameLength, nameEncoded);
	}

	/**
	 * Starts as an empty byte sequence, so its length is the header plus the 12-byte sequence
	 * header, rounded to 4.
	 */
	public TransportSequenceField(String name) {
		super(name);
		_type = TransportField.FIELD_TYPE_SEQUENCE;
		_elementType = TransportField.FIELD_TYPE_BYTE;
		_nElements = 0;
		_fieldLength = calcLength();
	}

	public TransportSequenceField(TransportSequenceField sourceField) {
		super(sourceField);
		if (sourceField._value != null) {
			_value = new byte[sourceField._value.length];
			System.arraycopy(sourceField._value, 0, _value, 0, _value.length);
		}
		_elementType = sourceField._elementType;
		_nElements = sourceField._nElements;
	}

	public Object clone() {
		TransportSequenceField f = (TransportSequenceField) super.clone();
		if (_value != null) {
			f._value = _value.clone();
		}
		else {
			f._value = null;
		}
		return f;
	}

	/**
	 * Shorts are padded to a 4-byte multiple: three shorts need 6 bytes, rounded to 8, and the
	 * last 2 stay zero.
	 */
	public int setShortArrayValue(short[] value) {
		_type = TransportField.FIELD_TYPE_SEQUENCE;
		_elementType = FIELD_TYPE_SHORT;
		_nElements = value.length;
		_valueLength = TransportUtils.round4(calcValueLength());
		_value = new byte[_valueLength];
		_fieldLength = calcLength();
		TransportUtils.marshalShortArray(_value, 0, value);
		return _fieldLength;
	}

	/**
	 * Bytes are kept at their exact count; only the total field length is rounded.
	 */
	public int setByteArrayValue(byte[] value) {
		_type = TransportField.FIELD_TYPE_SEQUENCE;
		_elementType = FIELD_TYPE_BYTE;
		_nElements = value.length;
		_value = new byte[value.length];
		_valueLength = value.length;
		_fieldLength = calcLength();
		System.arraycopy(value, 0, _value, 0, value.length);
		return _fieldLength;
	}

	/**
	 * Returns a copy of the encoded bytes, padding included, whatever the element type.
	 */
	public byte[] getByteArrayValue() {
		if (_value == null) {
			return null;
		}
		byte[] returnValue = new byte[_value.length];
		System.arraycopy(_value, 0, returnValue, 0, _value.length);
		return returnValue;
	}

	/**
	 * The length word is written last because it includes padding. With 5 value bytes, the 12-byte
	 * header plus values reaches 17, which pads to 20 when aligned, and 20 is stored.
	 */
	public int marshal(byte[] dest, int offset) {
		offset = super.marshal(dest, offset);
		int start = offset;
		TransportUtils.marshalInt(dest, start + LOC_N_ELEMENTS, _nElements);
		TransportUtils.marshalShort(dest, start + LOC_PAD, (short) 0);
		TransportUtils.marshalShort(dest, start + LOC_ELEMENT_TYPE, _elementType);
		if (_value != null) {
			System.arraycopy(_value, 0, dest, start + LOC_FIRST_ELEMENT, _valueLength);
		}
		offset += LOC_FIRST_ELEMENT + _valueLength;
		offset = TransportUtils.pad4(dest, offset);
		TransportUtils.marshalInt(dest, start + LOC_SEQUENCE_LENGTH, offset - start);
		return offset;
	}

	/**
	 * offset points at the sequence length word. For an element type missing from ELEMENT_SIZES,
	 * the value length comes from the field length given at construction.
	 */
	protected int unmarshalValue(byte[] data, int offset) {
		// Unmarshal the number of elements and the element type.
		_nElements = TransportUtils.unmarshalInt(data, offset + LOC_N_ELEMENTS);
		_elementType = TransportUtils.unmarshalShort(data, offset + LOC_ELEMENT_TYPE);

		// Use the information to unmarshal the value
		_valueLength = this.calcValueLength();
		if (_valueLength != -1) {
			checkValueLength(data, offset);
			_value = (_valueLength > 0) ? new byte[_valueLength] : null;
			_fieldLength = calcLength();
			if (_value != null) {
				System.arraycopy(data, offset + LOC_FIRST_ELEMENT, _value, 0, _value.length);
			}
		}
		else {
			_valueLength = _fieldLength - (_headerSize + LOC_FIRST_ELEMENT);
			checkValueLength(data, offset);
			_value = new byte[_valueLength];
			System.arraycopy(data, offset + LOC_FIRST_ELEMENT, _value, 0, _value.length);
			_fieldLength = calcLength();
		}

		return 0;
	}

	/**
	 * Rejects a negative length or offset, and any value that would run past the end of data.
	 */
	private void checkValueLength(byte[] data, int offset) {
		if (_valueLength < 0 || offset < 0 || _valueLength > data.length - offset - LOC_FIRST_ELEMENT) {
			throw new IndexOutOfBoundsException("Sequence value length " + _valueLength + " exceeds available data");
		}
	}

	// Ordered to match the field types.
	private static int[][] ELEMENT_SIZES = { { TransportField.FIELD_TYPE_BYTE, 1 }, { TransportField.FIELD_TYPE_SHORT, 2 }, { TransportField.FIELD_TYPE_INT, 4 },
		{ TransportField.FIELD_TYPE_LONG, 8 }, { TransportField.FIELD_TYPE_FLOAT, 4 }, { TransportField.FIELD_TYPE_DOUBLE, 8 }, { TransportField.FIELD_TYPE_BOOLEAN, 1 },
		{ TransportField.FIELD_TYPE_DATE, 8 }, { TransportField.FIELD_TYPE_CHAR, 1 }, { TransportField.FIELD_TYPE_UNICODE_CHAR, 2 } };

	protected int calcLength() {
		int length = _headerSize + LOC_FIRST_ELEMENT;
		length += _valueLength;
		return TransportUtils.round4(length);
	}

	/**
	 * The product is formed as a long so it cannot wrap: 600,000,000 eight-byte elements give
	 * 4,800,000,000, which is above Integer.MAX_VALUE and throws. An unknown type returns -1.
	 */
	private int calcValueLength() {
		for (int i = 0; i < ELEMENT_SIZES.length; ++i) {
			if (ELEMENT_SIZES[i][0] == _elementType) {
				long length = (long) _nElements * ELEMENT_SIZES[i][1];
				if (_nElements < 0 || length > Integer.MAX_VALUE) {
					throw new IndexOutOfBoundsException("Invalid sequence element count " + _nElements);
				}
				return (int) length;
			}
		}
		return -1;
	}

	public short getElementType() {
		return _elementType;
	}

}
