/*
 * Holds the fixed event header that precedes an event's fields. It is kept either as a cached copy
 * of the raw header bytes or as decoded values that marshal re-encodes. The byte constructor and
 * marshal fill _transportData. Setters that keep the layout size patch those bytes in place, while
 * setJmsMsgType, or a name of a different encoded length, drops them so the next marshal rebuilds
 * the header. The name and JMS message type are decoded lazily from the cached bytes.
 */
package com.talrero.jms.transport;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;

public class TransportHeader implements Cloneable {

	/**
	 * The JMS extension is a 16-byte block: magic number, version, a length of 8 covering the
	 * id/value pair, then the type id and the value.
	 */
	private static final int JMS_EXTENSION_MAGIC_NUMBER = 17107231;
	private static final short JMS_EXTENSION_VERSION = (short) 1;
	private static final int JMS_EXTENSION_MSG_TYPE_ID = 1;
	private static final int JMS_EXTENSION_HEADER_SIZE = 16;
	private static final int JMS_EXTENSION_SIZE = 16;

	private static final int BROKER_EVENT_COOKIE = 15786192;
	private static final int HEADER_VERSION = 65537;
	private static final int EVENT_TYPE_VERSION = 0;
	private static final int BROKER_LOGCIAL_CLOCK = 0;

	/**
	 * Byte offsets of the fixed header fields. marshal writes them in this order, and the event
	 * type name starts at LOC_HEADER_TYPE_NAME.
	 */
	protected static final int LOC_HEADER_EVENT_LENGTH = 0;
	protected static final int LOC_HEADER_COOKIE = 4;
	protected static final int LOC_HEADER_VERSION = 8;
	protected static final int LOC_HEADER_ET_VERSION = 12;
	protected static final int LOC_HEADER_HEADER_LENGTH = 16;
	protected static final int LOC_HEADER_LOGICAL_CLOCK = 20;
	protected static final int LOC_HEADER_NUM_FIELDS = 24;
	protected static final int LOC_HEADER_NUM_NAMES = 26;
	protected static final int LOC_HEADER_NAME_LENGTH = 28;
	protected static final int LOC_HEADER_TYPE_NAME = 30;

	/**
	 * Offsets within the extension area, which begins at the first 4-byte boundary after the name:
	 * two event id words, then the JMS block.
	 */
	protected static final int LOC_EXTENSION_EVENT_ID_HIGH = 0;
	protected static final int LOC_EXTENSION_EVENT_ID_LOW = 4;

	protected static final int LOC_EXTENSION_JMS_MAGIC_NUMBER = 8;
	protected static final int LOC_EXTENSION_JMS_VERSION = 12;
	protected static final int LOC_EXTENSION_JMS_LENGTH = 14;
	protected static final int LOC_EXTENSION_JMS_ID = 16;
	protected static final int LOC_EXTENSION_JMS_VALUE = 20;

	/**
	 * When _transportData is null, the fields below are authoritative and marshal rebuilds the
	 * bytes from them.
	 */
	private byte[] _transportData;
	private String _eventTypeName;
	private short _nameLength;
	private byte[] _nameEncoded;
	private short _nFields;
	private int _eventLength;
	private int _headerLength;
	private int _jmsMsgType;

	public TransportHeader() {
		_transportData = null;
		_eventTypeName = null;
	}

	/**
	 * Both lengths are compared with data.length. The first headerLength bytes from offset become
	 * the cached header, and the name and JMS type are decoded from them only when asked for.
	 */
	public TransportHeader(byte[] data, int offset) throws JMSException {
		if (data.length < 4) {
			throw new JMSException(JMSResources.getMessage("10", "2225", "Event length < 4 bytes"));
		}

		_eventLength = TransportUtils.unmarshalInt(data, offset + LOC_HEADER_EVENT_LENGTH);

		if (_eventLength > data.length) {
			throw new JMSException(JMSResources.getMessage("10", "2225", "Event length > actual event length"));
		}

		// Get the number of fields from the header.
		_nFields = TransportUtils.unmarshalShort(data, offset + LOC_HEADER_NUM_FIELDS);

		// Get the header length and copy the header into an internal buffer.
		_headerLength = TransportUtils.unmarshalInt(data, offset + LOC_HEADER_HEADER_LENGTH);

		if (_headerLength > data.length) {
			throw new JMSException(JMSResources.getMessage("10", "2225", "Header length > event length"));
		}

		_transportData = new byte[_headerLength];
		System.arraycopy(data, offset, _transportData, 0, _headerLength);
	}

	/**
	 * The header bytes are copied so each copy can be patched on its own. _nameEncoded is shared,
	 * but setEventTypeName replaces that array rather than writing into it. super.clone cannot
	 * fail here, because the class implements Cloneable.
	 */
	public Object clone() {
		try {
			TransportHeader copy = (TransportHeader) super.clone();
			if (_transportData != null) {
				copy._transportData = _transportData.clone();
			}
			return copy;
		}
		catch (CloneNotSupportedException e) {
		}
		return null;
	}

	/**
	 * Decodes once and caches the result, taken from the stored header or else from the bytes last
	 * encoded by setEventTypeName. A zero name length leaves the result null.
	 */
	public String getEventTypeName() {
		if (_eventTypeName == null) {
			if (_transportData != null) {
				// Decode the command name from the currently held header.
				_nameLength = TransportUtils.unmarshalShort(_transportData, LOC_HEADER_NAME_LENGTH);
				if (_nameLength > 0) {
					_eventTypeName = TransportUtils.unmarshalString16FromA(_transportData, LOC_HEADER_TYPE_NAME, _nameLength);
				}
			}
			else {
				// Use the command name previously encoded.
				if (_nameLength > 0) {
					_eventTypeName = TransportUtils.unmarshalString16FromA(_nameEncoded, 0, _nameLength);
				}
			}
		}
		return _eventTypeName;
	}

	public void setEventTypeName(String name) {
		if (_eventTypeName != null && _eventTypeName.equals(name)) {
			return;
		}
		_eventTypeName = name;
		short oldNameLength = _nameLength;
		// The buffer allows six bytes per character, and the returned value becomes the encoded
		// name length.
		_nameEncoded = new byte[6 * _eventTypeName.length()];
		_nameLength = (short) TransportUtils.marshalString16AsA(_nameEncoded, 0, _eventTypeName);
		// Patching in place works only when the new name encodes to the same byte count, so all
		// later offsets stay valid. Otherwise the JMS type is first read out of the old bytes so
		// it survives when the cache is dropped.
		if (_transportData != null && oldNameLength == _nameLength) {
			System.arraycopy(_nameEncoded, 0, _transportData, LOC_HEADER_TYPE_NAME, _nameLength);
		}
		else {
			getJmsMsgType();
			_transportData = null;
		}
	}

	public short getNumberOfFields() {
		return _nFields;
	}

	/**
	 * Writes the count into the cached header at its fixed offset so no re-marshal is needed;
	 * setEventLength does the same for the first word.
	 */
	public void setNumberOfFields(short nFields) {
		_nFields = nFields;
		if (_transportData != null) {
			TransportUtils.marshalShort(_transportData, LOC_HEADER_NUM_FIELDS, _nFields);
		}
	}

	public int getEventLength() {
		return _eventLength;
	}

	public void setEventLength(int length) {
		_eventLength = length;
		if (_transportData != null) {
			TransportUtils.marshalInt(_transportData, LOC_HEADER_EVENT_LENGTH, _eventLength);
		}
	}

	/**
	 * Reads at the first 4-byte boundary after the name, so a 5-byte name gives 28 + 2 + 5 = 35,
	 * rounded to 36. Any size, magic, version, length or id mismatch returns early and leaves the
	 * -1 set by getJmsMsgType.
	 */
	private void decodeJmsExtensions() {
		int nameLen = TransportUtils.unmarshalShort(_transportData, LOC_HEADER_NAME_LENGTH);
		int extensionStart = TransportUtils.pad4(null, LOC_HEADER_NAME_LENGTH + 2 + nameLen);
		int offset = extensionStart;
		if (offset + JMS_EXTENSION_HEADER_SIZE > _transportData.length) {
			return;
		}
		int magicNumber = TransportUtils.unmarshalInt(_transportData, offset + LOC_EXTENSION_JMS_MAGIC_NUMBER);
		if (magicNumber != JMS_EXTENSION_MAGIC_NUMBER) {
			return;
		}
		short version = TransportUtils.unmarshalShort(_transportData, offset + LOC_EXTENSION_JMS_VERSION);
		if (version == JMS_EXTENSION_VERSION) {
			short length = TransportUtils.unmarshalShort(_transportData, offset + LOC_EXTENSION_JMS_LENGTH);
			if (length == JMS_EXTENSION_HEADER_SIZE - 8) {
				int id = TransportUtils.unmarshalInt(_transportData, offset + LOC_EXTENSION_JMS_ID);
				if (id == JMS_EXTENSION_MSG_TYPE_ID) {
					_jmsMsgType = TransportUtils.unmarshalInt(_transportData, offset + LOC_EXTENSION_JMS_VALUE);
				}
			}
		}
	}

	private int encodeJmsExtensions(byte[] dest, int offset) {
		offset = TransportUtils.marshalInt(dest, offset, JMS_EXTENSION_MAGIC_NUMBER);
		offset = TransportUtils.marshalShort(dest, offset, JMS_EXTENSION_VERSION);
		offset = TransportUtils.marshalShort(dest, offset, (short) 8);
		offset = TransportUtils.marshalInt(dest, offset, JMS_EXTENSION_MSG_TYPE_ID);
		offset = TransportUtils.marshalInt(dest, offset, _jmsMsgType);
		return offset;
	}

	/**
	 * With cached bytes, the value is re-read on each call and is -1 if no matching extension
	 * exists. Without them, it is the last stored value, 0 for a new header.
	 */
	public int getJmsMsgType() {
		if (_transportData != null) {
			_jmsMsgType = -1;
			decodeJmsExtensions();
		}
		return _jmsMsgType;
	}

	public void setJmsMsgType(int msgType) {
		// The header needs to marshaled again to write the jms message type.
		_jmsMsgType = msgType;
		_transportData = null;
	}

	/**
	 * Cached bytes are copied unchanged. Otherwise the header length is written as -1 until the
	 * end is known, and the result is cached for later calls. For a 5-byte name, 30 + 5 = 35 pads
	 * to 36; adding 8 zero id bytes and the 16-byte extension gives 60.
	 */
	public int marshal(byte[] dest, int offset) {
		if (_transportData != null) {
			System.arraycopy(_transportData, 0, dest, offset, _transportData.length);
			return offset + _transportData.length;
		}

		int start = offset;
		offset = TransportUtils.marshalInt(dest, offset, _eventLength);
		offset = TransportUtils.marshalInt(dest, offset, BROKER_EVENT_COOKIE);
		offset = TransportUtils.marshalInt(dest, offset, HEADER_VERSION);
		offset = TransportUtils.marshalInt(dest, offset, EVENT_TYPE_VERSION);
		int headerLengthOffset = offset;
		offset = TransportUtils.marshalInt(dest, offset, -1);
		offset = TransportUtils.marshalInt(dest, offset, BROKER_LOGCIAL_CLOCK);
		offset = TransportUtils.marshalShort(dest, offset, _nFields);
		offset = TransportUtils.marshalShort(dest, offset, (short) 1);
		offset = TransportUtils.marshalShort(dest, offset, _nameLength);

		if (_nameLength > 0) {
			System.arraycopy(_nameEncoded, 0, dest, offset, _nameLength);
			offset += _nameLength;
		}
		offset = TransportUtils.pad4(dest, offset);

		offset = TransportUtils.marshalInt(dest, offset, 0);
		offset = TransportUtils.marshalInt(dest, offset, 0);

		offset = encodeJmsExtensions(dest, offset);

		// Overwrite the header length placeholder.
		TransportUtils.marshalInt(dest, headerLengthOffset, offset - start);

		// Copy the marshaled buffer.
		_transportData = new byte[TransportUtils.round4(offset - start)];
		System.arraycopy(dest, start, _transportData, 0, TransportUtils.round4(offset - start));

		return offset;
	}

	/**
	 * Predicts the size marshal would write: for a 5-byte name, round4(35) = 36, then + 8 + 16 =
	 * 60.
	 */
	public int getHeaderLength() {
		if (_transportData != null) {
			return _transportData.length;
		}
		return TransportUtils.round4(LOC_HEADER_TYPE_NAME + _nameLength) + 8 + JMS_EXTENSION_SIZE;
	}

}
