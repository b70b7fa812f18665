package com.talrero.jms.transport;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Collection of static methods used to marshal and unmarshal basic data types.
 */
public class TransportUtils {
	/** Hexadecimal characters */
	protected static final String hexChars = "0123456789ABCDEF0123456789abcdef";
	// Hexadecimal digits to be used in serialization of Unicode strings
	private static final byte[] hexDigits = new byte[] { (byte) '0',
			(byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
			(byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a',
			(byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };
	// Masks and shifts used to unmarshal date
	private static final long BITS_YEAR = 0x0fff000000000000L;
	private static final long BITS_MONTH = 0x00000f0000000000L;
	private static final long BITS_DAY = 0x0000001f00000000L;
	private static final int SHIFT_YEAR = 48;
	private static final int SHIFT_MONTH = 40;
	private static final int SHIFT_DAY = 32;
	/**
	 * Time-of-day layout in the low 32 bits: bit 29 is the UTC flag, hour takes 5 bits from bit
	 * 24, minute 6 bits from 16, second 6 bits from 10, millisecond 10 bits (0-1023) from bit 0.
	 */
	private static final long BITS_UTC = 0x20000000L;
	private static final long BITS_HOUR = 0x1f000000L;
	private static final long BITS_MIN = 0x003f0000L;
	private static final long BITS_SEC = 0x0000fc00L;
	private static final long BITS_MSEC = 0x000003FFL;
	private static final int SHIFT_HOUR = 24;
	private static final int SHIFT_MIN = 16;
	private static final int SHIFT_SEC = 10;
	private static final int SHIFT_MSEC = 0;
	
	/**
	 * Writes the specified short value to a buffer.
	 * @param dest buffer in which the value is written
	 * @param offset the first offset in the buffer to which the value is written
	 * @param value value to be marshaled
	 * @return offset after marshaling the value
	 * @category helper method
	 */
	static int marshalShort(byte[] dest, int offset, short value) {
		// Big-endian: high byte first, so 0x1234 is written as 0x12, 0x34.
		dest[offset++] = (byte) ((value >> 8) & 0xFF);
		dest[offset++] = (byte) (value & 0xFF);
		return offset;
	}
	
	/**
	 * Writes an int value to a buffer.
	 * @param dest buffer in which the value is written
	 * @param offset the first offset in the buffer to which the value is written
	 * @param value value to be marshaled
	 * @return offset after marshaling the value
	 * @category helper method
	 */
	static int marshalInt(byte[] dest, int offset, int value) {
		dest[offset++] = (byte) ((value >> 24) & 0xFF);
		dest[offset++] = (byte) ((value >> 16) & 0xFF);
		dest[offset++] = (byte) ((value >>  8) & 0xFF);
		dest[offset++] = (byte) (value & 0xFF);
		
		return offset;
	}
	
	/**
	 * Writes a long value to a buffer.
	 * @param dest buffer in which the value is written
	 * @param offset the first offset in the buffer to which the value is written
	 * @param value value to be marshaled
	 * @return offset after marshaling the value
	 * @category helper method
	 */
	static int marshalLong(byte[] dest, int offset, long value) {
		dest[offset++] = (byte) ((value >> 56) & 0xFF);
		dest[offset++] = (byte) ((value >> 48) & 0xFF);
		dest[offset++] = (byte) ((value >> 40) & 0xFF);
		dest[offset++] = (byte) ((value >> 32) & 0xFF);
		dest[offset++] = (byte) ((value >> 24) & 0xFF);
		dest[offset++] = (byte) ((value >> 16) & 0xFF);
		dest[offset++] = (byte) ((value >>  8) & 0xFF);
		dest[offset++] = (byte) (value & 0xFF);

		return offset;
	}

	/**
	 * Writes a string into a buffer.
	 * @param data buffer to which the string is written
	 * @param offset the first offset in the buffer to which the string is written
	 * @param value string to be marshaled
	 * @return offset after marshaling the string
	 * @category helper method
	 */
	static int marshalString16(byte[] data, int offset, String value) {
		// A null buffer is a sizing pass that returns the end offset without writing, two bytes
		// per char. value must not be null in either pass.
		if (data == null)
			return offset + value.length() * 2;

		char[] chars = value.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			// The cast keeps all 16 bits of the char. The masks drop the sign extension that the
			// shift brings in for chars at 0x8000 and above.
			short word = (short) chars[i];
			data[offset++] = (byte) ((word >> 8) & 0xFF);
			data[offset++] = (byte) (word & 0xFF);
		}
		
		return offset;
	}

	/**
	 * Writes an array of shorts to a buffer.
	 * @param data buffer to which the array is written
	 * @param offset the first offset in the buffer to which the array is written
	 * @param value the array to be marshaled
	 * @return offset after marshaling the array
	 * @category helper method
	 */
	static int marshalShortArray(byte[] data, int offset, short[] value) {
		// The sizing pass rounds up to a 4-byte boundary, like the pad4 call below. For example, 3
		// shorts take 6 bytes, reported as 8.
		if (data == null)
			return offset + round4(value.length * 2);

		for (int i = 0; i < value.length; i++)
			offset = marshalShort(data, offset, value[i]);
		// The bytes between the end of the data and the next multiple of 4 are set to zero.
		offset = pad4(data, offset);
		
		return offset;
	}

	/**
	 * Writes a string using one byte per character; characters above 0xFF are
	 * written as escape sequences. A null buffer only computes the resulting offset.
	 */
	static int marshalString16AsA(byte[] data, int offset, String value) {
		int valueLength = value.length();
 		
 		for (int i = 0; i < valueLength; i++) {
			short word = (short) value.charAt(i);
			
			if ((word & 0xFF00) != 0) {
				if (data != null) {
					data[offset++] = (byte) '\\';
					data[offset++] = (byte) 'u';
					data[offset++] = hexDigits[(word >> 12) & 0x0F];
					data[offset++] = hexDigits[(word >> 8) & 0x0F];
					data[offset++] = hexDigits[(word >> 4) & 0x0F];
					data[offset++] = hexDigits[word & 0x0F];
				} else
					offset += 6;
 				
			} else if ((value.charAt(i) == '\\') && (i + 1) < valueLength && (value.charAt(i + 1) == 'u')) {
				if (data != null) {
					data[offset++] = (byte) '\\';
					data[offset++] = (byte) 'u';
					data[offset++] = (byte) '\\';
					data[offset++] = (byte) 'u';
				} else
					offset += 4;
					
				i++;
			} else {
				// Chars up to 0xFF take one byte each.
				if (data != null)
					data[offset++] = (byte) (word & 0xFF);
				else
					offset++;
			}
		}

		return offset;
	}



	/**
	 * Reads a short value from a buffer.
	 * @param data buffer from which the value is read
	 * @param offset the first offset in the buffer from which the value is read
	 * @return short value from the buffer
	 * @category helper method
	 */
	protected static short unmarshalShort(byte[] data, int offset) {
		// Any sign extension of the first byte falls outside the short cast. The second byte is
		// masked so it cannot set the high bits.
		return (short) ((data[offset++] << 8) | (data[offset++] & 0xFF));
	}

	/**
	 * Reads a int value from a buffer.
	 * @param data buffer from which the value is read
	 * @param offset the first offset in the buffer from which the value is read
	 * @return int value from the buffer
	 * @category helper method
	 */
	protected static int unmarshalInt(byte[] data, int offset) {
		// The top byte needs no mask because the shift by 24 pushes its sign bits out of the int.
		return  (data[offset++] << 24)
						| ((data[offset++] << 16) & 0x00FF0000)
						| ((data[offset++] << 8) & 0x0000FF00)
						| (data[offset++] & 0x000000FF);
	}

	/**
	 * Reads a long value from a buffer.
	 * @param data buffer from which the value is read
	 * @param offset the first offset in the buffer from which the value is read
	 * @return long value from the buffer
	 * @category helper method
	 */
	protected static long unmarshalLong(byte[] data, int offset) {
		// Each byte is sign-extended when cast to long, so each shifted value is masked down to
		// its own 8 bits.
		return  (((long) data[offset++] << 56) & 0xFF00000000000000L)
						| (((long) data[offset++] << 48) & 0x00FF000000000000L)
						| (((long) data[offset++] << 40) & 0x0000FF0000000000L)
						| (((long) data[offset++] << 32) & 0x000000FF00000000L)
						| (((long) data[offset++] << 24) & 0x00000000FF000000L)
						| (((long) data[offset++] << 16) & 0x0000000000FF0000L)
						| (((long) data[offset++] << 8) & 0x000000000000FF00L)
						| ((long) data[offset++] & 0x00000000000000FFL);
	}

	/**
	 * Reads a float value from a buffer.
	 * @param data buffer from which the value is read
	 * @param offset the first offset in the buffer from which the value is read
	 * @return float value from the buffer
	 * @category helper method
	 */
	protected static float unpackFloat(byte[] data, int offset) {
		return Float.intBitsToFloat(unmarshalInt(data, offset));
	}

	/**
	 * Reads a double value from a buffer.
	 * @param data buffer from which the value is read
	 * @param offset the first offset in the buffer from which the value is read
	 * @return double value from the buffer
	 * @category helper method
	 */
	protected static double unpackDouble(byte[] data, int offset) {
		return Double.longBitsToDouble(unmarshalLong(data, offset));
	}

	/**
	 * Reads a string from a buffer where each character for the string is
	 * represented in two bytes of the buffer.
	 * @param data buffer from which the string is read
	 * @param offset the first offset in the buffer from which the string is read
	 * @param byteLength number of bytes of buffer from which the string is read
	 * @return string value from the buffer
	 * @category helper method
	 */
	protected static String unmarshalString16(byte[] data, int offset, int byteLength)  {
		// An odd byteLength drops the last byte.
		int charLength = byteLength / 2;
		StringBuffer chars = new StringBuffer(charLength);

		for (int i = 0; i < charLength; i++)
			chars.append((char) ((data[offset++] << 8) | (data[offset++] & 0xFF)));

		return new String(chars);
	}

	
	/**
	 * Reads a string from a buffer in which it is serialized using type 'A'.
	 * @param data buffer from which the string is read
	 * @param offset the first offset in the buffer from which the string is read
	 * @param byteLength number of bytes of buffer from which the string is read
	 * @return string value from the buffer
	 * @category helper method
	 */
	protected static String unmarshalString16FromA(byte[] data, int offset, int byteLength) {
 		StringBuffer chars = new StringBuffer(byteLength);

 		for (int i = 0; i < byteLength; i++) {
			// The mask maps bytes 0x80-0xFF to chars 0x80-0xFF instead of negative values.
			char c = (char) (data[offset + i] & 0xFF);
			
			if (c == '\\') {
				if ((i + 3) < byteLength && 
					((char) data[offset + i + 1]) == 'u' &&
					((char) data[offset + i + 2]) == '\\' &&
					((char) data[offset + i + 3]) == 'u') {
					chars.append('\\');
					c = 'u';
					i += 3;
				} else if ((i + 1) < byteLength && ((char) data[offset + i + 1]) == 'u') {
					i++;
					short word = 0;
					int x = hexChars.indexOf((char) data[offset + i + 1]);

					if (((i + 1) < byteLength) && (x >= 0)) {
						// hexChars lists the digits twice, upper case then lower case, so index &
						// 0x0F gives the digit value for both. For example, 'a' is at index 26 and
						// 26 & 0x0F is 10.
						word = (short) (x & 0x0F);
						i++;
						x = hexChars.indexOf((char) data[offset + i + 1]);
						
						if (((i + 1) < byteLength) && (x >= 0)) {
							word = (short) ((word << 4) + (x & 0x0F));
							i++;
							x = hexChars.indexOf((char) data[offset + i + 1]);
							
							if (((i + 1) < byteLength) && (x >= 0)) {
								word = (short) ((word << 4) + (x & 0x0F));
								i++;
								x = hexChars.indexOf((char) data[offset + i + 1]);
								
								if (((i + 1) < byteLength) && (x >= 0)) {
									word = (short) ((word << 4) + (x & 0x0F));
									i++;
								}
							}
						}
					}
					c = (char) word;
				}
			}
			
			chars.append(c);
		}

		return new String(chars);
	}

	/**
	 * Reads a string from a buffer where each character for the string is
	 * represented in one byte of the buffer.
	 * @param data buffer from which the string is read
	 * @param offset the first offset in the buffer from which the string is read
	 * @param byteLength number of bytes of buffer from which the string is read
	 * @return string value from the buffer
	 * @category helper method
	 */
	protected static String unmarshalString8(byte[] data, int offset, int byteLength) {
		char[] chars = new char[byteLength];

		for (int i = 0; i < chars.length; i++) {
			// The mask maps each byte to a char from 0 to 255, so the string is read as
			// ISO-8859-1.
			short word = (short) ((short) data[offset++] & 0xFF);
			chars[i] = (char) word;
		}

		return new String(chars, 0, chars.length);
	}

	/**
	 * Rounds the given value up to the nearest multiple of 4.
	 * @param x value to be rounded
	 * @return smallest multiple of 4 not less than the value
	 * @category helper method
	 */
	static int round4(int x) {
		// Adds 3, then clears the low two bits. For example, 5 becomes 8, 8 stays 8 and 0 stays 0.
		return (x + 3) >> 2 << 2;
	}

	/**
	 * Advances an offset into a buffer to the nearest multiple on 4 of it's current value.
	 * @param data buffer into which values are being written or read
	 * @param offset current offset
	 * @return advanced offset
	 */
	static int pad4(byte[] data, int offset) {
		int pos = round4(offset);
		
		// A null buffer only computes the aligned offset. Otherwise the gap bytes are zeroed.
		if (data == null)
			return pos;
		
		for (int i = offset; i < pos; i++)
			data[i] = 0;
		
		return pos;
	}

	/**
	 * Converts a packed broker date to epoch milliseconds. The year takes 12 bits from bit 48, the
	 * month 4 bits from bit 40 (1-based) and the day 5 bits from bit 32. Without the UTC flag the
	 * default time zone applies. Any exception yields 0.
	 */
	static long brokerDateToJmsDate(long brokerDate) {
		int year = (int) (((brokerDate & BITS_YEAR) >> SHIFT_YEAR) & 0x0FFFL);
		int month = (int) (((brokerDate & BITS_MONTH) >> SHIFT_MONTH) & 0x000FL);
		int day = (int) (((brokerDate & BITS_DAY) >> SHIFT_DAY) & 0x001FL);
		int hour = (int) (((brokerDate & BITS_HOUR) >> SHIFT_HOUR) & 0x001FL);
		int min = (int) (((brokerDate & BITS_MIN) >> SHIFT_MIN) & 0x003FL);
		int sec = (int) (((brokerDate & BITS_SEC) >> SHIFT_SEC) & 0x003FL);
		int msec = (int) (((brokerDate & BITS_MSEC) >> SHIFT_MSEC) & 0x03FFL);
		boolean isUTC = (brokerDate & BITS_UTC) != 0;

		try {
			Calendar c = new GregorianCalendar();
			if (isUTC)
				c.setTimeZone(TimeZone.getTimeZone("UTC"));
	
			// The stored month is 1-based and Calendar's is 0-based, so a stored 3 becomes
			// Calendar.MARCH (2). The calendar is lenient, so out-of-range values roll over
			// instead of throwing. For example, a stored month of 0 means December of the year
			// before.
			c.set(year, month - 1, day, hour, min, sec);
			// A new calendar starts at the current time, and the six-argument set leaves
			// MILLISECOND alone. Without this line the current milliseconds would leak into the
			// result.
			c.set(Calendar.MILLISECOND, msec);
	
			return c.getTimeInMillis();
		} catch (Exception ex) {
		}

		return 0;
	}
}
