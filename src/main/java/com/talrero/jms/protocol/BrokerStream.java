package com.talrero.jms.protocol;

import java.io.EOFException;
import java.io.IOException;

/**
 * BrokerStream is a growable byte buffer that is used for reading and writing
 * broker protocol data in network byte order.
 * <p>
 * 
 * It tracks the current logical offset with _pos and the upper bound with
 * _len. In all modes - reading and writing - _pos holds the position of the
 * stream.
 * <p>
 */
public class BrokerStream {

	/** The internal buffer referenced by this stream. */
	protected byte[] _data;

	/**
	 * The upper bound of the buffer: the capacity while writing, or the end of
	 * the valid data while reading.
	 */
	protected int _len;

	/** Pointer in the _data buffer. */
	protected int _pos;

	/** Create a new stream with the default allocated size of 256 bytes. */
	public BrokerStream() {
		// 256 bytes is only a starting size; writes grow the buffer as needed.
		this(256);
	}

	/**
	 * Create a new stream with the given allocated size.
	 * 
	 * @param initialCapacity
	 *            the initial buffer size.
	 */
	public BrokerStream(int initialCapacity) {
		_data = new byte[initialCapacity];
		_len = _data.length;
		_pos = 0;
	}

	/**
	 * Create a stream on an existing buffer for read access.
	 * 
	 * @param data
	 *            the buffer that is wrapped into a stream.
	 * @param off
	 *            the offset into the buffer to start reading
	 * @param len
	 *            the length of valid data in a buffer.
	 */
	public BrokerStream(byte data[], int off, int len) {
		// The array is shared, not copied, so later changes to it are visible to the stream.
		_data = data;

		// _len is an absolute index, not a length. For example, off 4 and len 10 allow reads of
		// bytes 4 through 13.
		_len = off + len; // The 'limit'.
		_pos = off; // The 'position'.
	}

	/**
	 * Create a read stream on an existing buffer. The final size of the data -
	 * defined 'len' - is initially set to the length of the byte array.
	 * 
	 * @param data
	 *            the buffer that is wrapped into a stream.
	 */
	public static BrokerStream wrap(byte[] data) {
		return new BrokerStream(data, 0, data.length);
	}

	/**
	 * Create a stream for read access. The final size of the data - defined
	 * 'len' - is set by explicitly passing it to the constructor.
	 * 
	 * @param data
	 *            the buffer that is wrapped into a stream.
	 * @param off
	 *            the offset of the start of data within 'data'.
	 * @param len
	 *            the length of valid data.
	 */
	public static BrokerStream wrap(byte[] data, int off, int len) {
		return new BrokerStream(data, off, len);
	}

	/**
	 * Setup a stream for writing from the start of the buffer.
	 */
	public final void startWriting() {
		_len = _data.length;
		_pos = 0;
	}

	/**
	 * Prepare the buffer for efficient reading, i.e., only contain the data
	 * (till "used" position).
	 */
	public final void startReading() {
		// The written length becomes the read limit. After writing 10 bytes, _len is 10 and
		// reading restarts at 0.
		_len = _pos;
		_pos = 0;
	}

	/**
	 * Skip a given number of bytes.
	 */
	public final void skipWrite(int len) {
		if (_pos + len > _len) {
			// Skipped bytes are not written; they keep whatever the buffer already held.
			ensureCapacity(len);
		}
		_pos += len;
	}

	/**
	 * Skip a given number of bytes.
	 */
	public final void skipRead(int len) throws IOException {
		if ((_pos + len) > _len) {
			throw new EOFException();
		}
		_pos += len;
	}

	/**
	 * Write the low byte of the integer to the buffer.
	 */
	public final void write(int b) {
		// The test before ensureCapacity avoids a call on the common path. ensureCapacity repeats
		// the test itself.
		if (_pos >= _len) {
			ensureCapacity(1);
		}
		_data[_pos++] = (byte) b;
	}

	/**
	 * Writes a range of a byte array, checking only once for the required
	 * capacity and performing a copy using
	 * <code>java.lang.System.arraycopy()</code>.
	 */
	public final void write(byte[] bytes, int off, int len) {
		ensureCapacity(len);
		System.arraycopy(bytes, off, _data, _pos, len);
		_pos += len;
	}

	/**
	 * Shortcut for <code>write()</code> a complete byte array, identical to
	 * <code>write(b, 0, b.length)</code>.
	 */
	public final void write(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	/**
	 * Write the low 2 bytes of the integer V to the buffer as a short value, in
	 * network byte order (MSB first).
	 */
	public final void writeShort(int v) {
		if (_pos + 2 > _len) {
			ensureCapacity(2);
		}
		// For example, 0x1234 is written as 0x12 then 0x34. Bits above the low 16 are dropped.
		_data[_pos++] = (byte) (v >>> 8);
		_data[_pos++] = (byte) (v >>> 0);
	}

	/**
	 * Write the low 2 bytes of the integer V to the buffer as a short value, in
	 * network byte order (MSB first) at the given position.
	 */
	public final void writeShortAt(int v, int pos) {
		if (pos + 2 > _len) {
			ensureCapacity(2);
		}
		_data[pos++] = (byte) (v >>> 8);
		_data[pos++] = (byte) (v >>> 0);
	}

	/*
	 * Write the integer V to the buffer in network byte order (MSB first).
	 */
	public final void writeInt(int v) {
		if (_pos + 4 > _len) {
			ensureCapacity(4);
		}
		_data[_pos++] = (byte) (v >>> 24);
		_data[_pos++] = (byte) (v >>> 16);
		_data[_pos++] = (byte) (v >>> 8);
		_data[_pos++] = (byte) (v >>> 0);
	}

	/**
	 * Write the integer V to the buffer in network byte order (MSB first) at
	 * the given position.
	 */
	public final void writeIntAt(int v, int pos) {
		if (pos + 4 > _len) {
			ensureCapacity(4);
		}
		_data[pos++] = (byte) (v >>> 24);
		_data[pos++] = (byte) (v >>> 16);
		_data[pos++] = (byte) (v >>> 8);
		_data[pos++] = (byte) (v >>> 0);
	}

	/**
	 * Write the long V to the buffer in network byte order (MSB first).
	 */
	public final void writeLong(long v) {
		if (_pos + 8 > _len) {
			ensureCapacity(8);
		}
		_data[_pos++] = (byte) (v >>> 56);
		_data[_pos++] = (byte) (v >>> 48);
		_data[_pos++] = (byte) (v >>> 40);
		_data[_pos++] = (byte) (v >>> 32);
		_data[_pos++] = (byte) (v >>> 24);
		_data[_pos++] = (byte) (v >>> 16);
		_data[_pos++] = (byte) (v >>> 8);
		_data[_pos++] = (byte) (v >>> 0);
	}

	/**
	 * Write the String as an integer length designator followed by the 2-byte
	 * characters. The string is padded with 2 zero bytes when its length is
	 * odd: &lt;LEN4&gt; &lt;TEXT&gt; &lt;PAD2&gt;
	 */
	public final void writeUCS(String s) {
		// A null string is written as length 0 with no characters, so it reads back as an empty
		// string.
		int strlen = (s == null) ? 0 : s.length();

		// This covers 4 length bytes, 2 bytes per char and up to 2 pad bytes. For example, "abc"
		// needs 4 + 6 + 2 = 12.
		ensureCapacity(strlen * 2 + 6);

		_data[_pos++] = (byte) (strlen >>> 24);
		_data[_pos++] = (byte) (strlen >>> 16);
		_data[_pos++] = (byte) (strlen >>> 8);
		_data[_pos++] = (byte) (strlen >>> 0);

		for (int i = 0; i < strlen; i++) {
			// Note: Assumes -> 2 bytes per char, unsigned char!!!
			int v = s.charAt(i);
			_data[_pos++] = (byte) (v >>> 8);
			_data[_pos++] = (byte) (v >>> 0);
		}

		// The padding keeps every encoded string a multiple of 4 bytes long.
		if ((strlen & 1) != 0) {
			_data[_pos++] = 0;
			_data[_pos++] = 0;
		}
	}

	// ------------------------------------------------------------
	// R E A D E R S
	// ------------------------------------------------------------

	/**
	 * Read a single byte from the buffer defined (0 .. 255). If the end of file
	 * is reached, -1 is returned.
	 */
	public final int read() {
		if (_pos >= _len) {
			return -1;
		} else {
			// Masking returns 128..255 for high bytes, so -1 is never confused with data.
			return _data[_pos++] & 0xff;
		}
	}

	/**
	 * Shortcut method to fill the given byte array.
	 */
	public final int read(byte bytes[]) {
		return read(bytes, 0, bytes.length);
	}

	/**
	 * Fill the given byte array from the current location with data. The
	 * number of bytes read is returned. A return value of -1 indicates
	 * end of file.
	 */
	public final int read(byte[] bytes, int off, int len) {
		if (_pos >= _len) {
			return -1;
		} else {
			len = Math.min(len, _len - _pos);
			System.arraycopy(_data, _pos, bytes, off, len);
			_pos += len;
			return len;
		}
	}

	/**
	 * Read 2 bytes from the buffer and form a short (MSB first).
	 * <p>
	 * 
	 * Throws EOFException if end of stream could not accomodate 2 bytes.
	 */
	public final short readShort() throws IOException {
		if (_pos + 2 > _len) {
			throw new EOFException();
		}
		// Only the low byte is masked. The high byte keeps its sign, so the result is a signed
		// short; for example, 0xFF 0xFE gives -2.
		return (short) ((_data[_pos++] << 8) + (_data[_pos++] << 0 & 0xff));
	}

	/**
	 * Read 4 bytes from the buffer and form an integer (MSB first).
	 */
	public final int readInt() throws IOException {
		if (_pos + 4 > _len) {
			throw new EOFException();
		}
		// The lower bytes are masked because a byte is sign-extended on promotion; unmasked, 0x80
		// would set every bit above it. The top byte needs no mask, since shifting by 24 drops the
		// extension.
		return _data[_pos++] << 24 | _data[_pos++] << 16 & 0xff0000
				| _data[_pos++] << 8 & 0xff00 | _data[_pos++] << 0 & 0xff;
	}

	/**
	 * Read an integer at the given position.
	 */
	public final int readIntAt(int pos) throws IOException {
		if (pos + 4 > _len) {
			throw new EOFException();
		}
		return _data[pos++] << 24 | _data[pos++] << 16 & 0xff0000
				| _data[pos++] << 8 & 0xff00 | _data[pos++] << 0 & 0xff;
	}

	/**
	 * Read 8 bytes from the buffer and form a long (MSB first).
	 */
	public final long readLong() throws IOException {
		if (_pos + 8 > _len) {
			throw new EOFException();
		}
		// Only the first byte keeps its sign; the others are masked. For example, bytes 00 00 00
		// 00 00 00 01 FF give 511.
		return ((long) _data[_pos++]) << 56 | ((long) _data[_pos++] & 0xff)
				<< 48 | ((long) _data[_pos++] & 0xff) << 40
				| ((long) _data[_pos++] & 0xff) << 32
				| ((long) _data[_pos++] & 0xff) << 24
				| (_data[_pos++] & 0xff) << 16 | (_data[_pos++] & 0xff) << 8
				| (_data[_pos++] & 0xff) << 0;
	}

	/**
	 * Read a String using the integer designator PLUS the number of 2-byte
	 * characters. Only the low byte of each character is kept.
	 */
	public final String readUCS() throws IOException {
		int strlen;
		String s;
		byte buf[];

		strlen = readInt();

		int v;

		// Each character occupies 2 bytes in the stream.
		if (strlen < 0 || strlen > (_len - _pos) / 2) {
			throw new EOFException();
		}

		// The length was checked against the remaining bytes first, so a negative or oversized
		// length throws EOFException instead of allocating.
		buf = new byte[strlen];

		for (int i = 0; i < strlen; i++) {
			v = (_data[_pos++] << 8) | (_data[_pos++] << 0 & 0xff);
			buf[i] = (byte) v;
		}

		// Each kept low byte becomes one char, using ISO-8859-1.
		s = new String(buf, "ISO-8859-1");

		// Remove padding.
		if ((strlen & 1) != 0) {
			// Skips the 2 pad bytes that writeUCS adds after an odd-length string.
			_pos += 2;
		}

		return s;
	}

	/**
	 * Get the current position in the stream, i.e. the number of bytes written
	 * while in write mode.
	 * 
	 * @return the current position in this stream.
	 */
	public final int getLength() {
		// This is the position, not the read limit; after startReading it is 0.
		return _pos;
	}

	/**
	 * Access the internal buffer for derived classes or efficient 'packets'
	 * allocated larger than actually required.
	 */
	public final byte[] getData() {
		// Returns the live buffer, which may be longer than the data, so pair it with getLength.
		// The buffer is replaced whenever it grows.
		return _data;
	}

	public final int available() {
		// In write mode this is the free capacity; in read mode it is the number of unread bytes.
		return _len - _pos;
	}

	// Static arrays for effective generation on converting to String/Hex
	private final static char hexchars[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Returns a hex string representation of the buffer used by this stream,
	 * up to its upper bound.
	 * 
	 * @return The string value of the byte array used by the stream.
	 * 
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		int v1, v2, v;

		// Dumps up to _len, so in write mode unwritten capacity is printed too. A line break
		// follows every 16th byte.
		for (int i = 0; i < _len; i++) {
			v = (int) _data[i];
			v2 = v & 0xff;

			v1 = v2 >> 4;
			v2 = v2 & 0xf;

			sb.append(hexchars[v1]);
			sb.append(hexchars[v2]);

			sb.append(' ');

			if (i % 16 == 15) {
				sb.append('\n');
			}
		}

		return sb.toString();
	}

	// ---------------------------------------------------------
	// H E L P E R S
	// ---------------------------------------------------------

	/**
	 * Invoked by the stream in write modes to make sure that the requested
	 * number of bytes can be appended to the buffer without internal gaps.
	 * <p>
	 * 
	 * If the current buffer is too small, a new buffer is allocated and its
	 * contents replaces the current. For large requests, only 1 KB more than
	 * required is allocated; otherwise the required size is doubled.
	 * 
	 * @param size
	 *            The number of bytes to be appended to the current stream in
	 *            order to maintain the current logical stream size.
	 */
	private final void ensureCapacity(int size) {
		// Current capacity is sufficient?
		if (_pos + size <= _len) {
			return; // Nothing to do
		}

		int len = 0;
		// A request over 100 KB grows the buffer to exactly the need plus 1 KB; otherwise the need
		// is doubled. For example, _pos 200 and size 100 give 600 bytes.
		if (size > 100 * 1024) {
			len = _pos + size + 1024;
		} else {
			len = (_pos + size) * 2;
		}

		byte[] data = new byte[len];
		// Only bytes before _pos are copied into the new buffer; anything past the position is not
		// carried over.
		System.arraycopy(_data, 0, data, 0, _pos);
		_data = data;
		_len = len;
	}

}
